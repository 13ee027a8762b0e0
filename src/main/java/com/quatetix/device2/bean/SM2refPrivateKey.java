package com.quatetix.device2.bean;

/**
 * SM2私钥
 */
public class SM2refPrivateKey {
	private byte[] d;

	/**
	 * 构造函数
	 * 
	 * @param d 私钥分量D（32字节）
	 */
	public SM2refPrivateKey(byte[] d) {
		// The array is kept as passed, not copied. Callers read it as an unsigned number.
		this.d = d;
	}

	public byte[] getD() {return d;}
}
