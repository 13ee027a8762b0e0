package com.quatetix.asn1;

import java.io.IOException;

/**
 * 可进行DER编码的对象
 */
public interface DEREncodable {

	/**
	 * 获得DER编码
	 * 
	 * @return 编码结果
	 * @throws IOException 编码失败
	 */
	public byte[] getEncoded() throws IOException;
}
