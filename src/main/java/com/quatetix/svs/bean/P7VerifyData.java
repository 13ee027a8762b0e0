/*
 * Holds the content and signer certificate decoded from PKCS#7 signed data.
 */
package com.quatetix.svs.bean;

/**
 * PKCS#7数据解码结果：原文与签名者证书
 *
 */
public class P7VerifyData {
	private byte[] data;//原文（不带原文的签名为null）
	private byte[] signerCert;//签名者证书

	/**
	 * Stores both arrays by reference, so later changes to them show through the getters.
	 */
	public P7VerifyData(byte[] data, byte[] signerCert) {
		this.data = data;
		this.signerCert = signerCert;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getSignerCert() {
		return signerCert;
	}
}
