/*
 * Supplies the eight RSA CRT private-key components as raw byte arrays, one getter each.
 */
package com.quatetix.device2.bean.inf;

/**
 * RSA私钥接口
 */
public interface IRSArefPrivateKey {
	public byte[] getN();

	public byte[] getE();

	public byte[] getD();

	public byte[] getPrime1();

	public byte[] getPrime2();

	public byte[] getDPrime1();

	public byte[] getDPrime2();

	public byte[] getCoef();
}
