package com.quatetix.device2.bean.inf;

/**
 * RSA公钥接口
 */
public interface IRSArefPublicKey {
	public int getBits();

	public byte[] getN();

	public byte[] getE();

	public void decode(byte[] bytes);

	public byte[] encode();

	public int size();
}
