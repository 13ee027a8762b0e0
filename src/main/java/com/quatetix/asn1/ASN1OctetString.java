/*
 * Base type for octet strings: it holds content bytes, either given directly or taken from another
 * object's DER encoding, and builds its own encoding by having the subclass's encode write into a
 * DEROutputStream over a byte buffer.
 */
package com.quatetix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 字节串基类
 */
public abstract class ASN1OctetString implements DEREncodable {
	/**
	 * 字节内容
	 */
	protected byte[] string;

	public ASN1OctetString(byte[] string) {
		this.string = string;
	}

	/**
	 * 以另一对象的DER编码作为内容
	 * 
	 * @param obj 要编码的对象
	 */
	public ASN1OctetString(DEREncodable obj) {
		try {
			this.string = obj.getEncoded();
		} catch (IOException e) {
			throw new IllegalArgumentException("对象编码失败: " + e.getMessage(), e);
		}
	}

	abstract void encode(DEROutputStream out) throws IOException;

	public byte[] getEncoded() throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		encode(new DEROutputStream(bOut));
		return bOut.toByteArray();
	}
}
