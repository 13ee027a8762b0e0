/*
 * Holds the content and digest value decoded from PKCS#7 digested data.
 */
package com.quatetix.svs.bean;

/**
 * PKCS#7摘要数据解码结果：原文与摘要
 *
 */
public class P7DigestedData {
	private byte[] data;//原文
	private byte[] digest;//摘要值

	/**
	 * Keeps the caller's arrays as given, without copying them.
	 */
	public P7DigestedData(byte[] data, byte[] digest) {
		this.data = data;
		this.digest = digest;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getDigest() {
		return digest;
	}
}
