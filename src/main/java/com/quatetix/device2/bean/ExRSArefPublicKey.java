/*
 * Holds an RSA public key as two right-aligned 512-byte buffers plus a bit count. It is built from
 * component arrays, or decoded from and encoded to a 1028-byte record.
 */
package com.quatetix.device2.bean;

import com.quatetix.device2.bean.inf.IRSArefPublicKey;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * RSA公钥
 * 
 */
public class ExRSArefPublicKey implements IRSArefPublicKey {
	/**
	 * Set from the length of n by the constructor or read by decode; being public, it can also be
	 * changed directly by callers.
	 */
	public int bits;

	private byte[] n;

	private byte[] e;
	
	/**
	 * 构造函数.
	 * 各分量右对齐存入定长缓冲区，去掉符号位前导0。
	 * 
	 * @param n n
	 * @param e e
	 */
	public ExRSArefPublicKey(byte[] n, byte[] e) {
		this.n = new byte[512];
		this.e = new byte[512];
		
		if (n.length > 513) {
			throw new RuntimeException("n length[ " + n.length + " ]");
		}

		// A leading 0 is dropped from n only at lengths 65, 129, … 513, so a 129-byte n starting
		// with 0 gives bits 1024.
		if (n[0] == 0 && n.length % 64 == 1) {
			bits = (n.length - 1) << 3;
			System.arraycopy(n, 1, this.n, 512 - (n.length - 1), n.length - 1);
		} else {
			bits = n.length << 3;
			System.arraycopy(n, 0, this.n, 512 - n.length, n.length);
		}

		if (e.length > 513) {
			throw new RuntimeException("e length[ " + e.length + " ]");
		}

		// e loses its first byte only at lengths 257 or 513; shorter values are copied whole.
		if (e[0] == 0 && e.length % 256 == 1) {
			System.arraycopy(e, 1, this.e, 512 - (e.length - 1), e.length - 1);
		} else {
			System.arraycopy(e, 0, this.e, 512 - e.length, e.length);
		}
	}

	/**
	 * 构造函数.
	 * 
	 */
	public ExRSArefPublicKey() {
		this.n = new byte[512];
		this.e = new byte[512];
	}

	public byte[] getN() {return n;}

	public byte[] getE() {return e;}

	public int getBits() {return bits;}

	/**
	 * Expects at least 1028 bytes: bits from the start, n at offset 4 and e at 516.
	 */
	public void decode(byte[] bytes) {
	    bits = Bytes.bytes2int(bytes);
	    int pos  = 4;
	    
	    System.arraycopy(bytes, pos, n, 0, 512);
	    pos += n.length;
	    System.arraycopy(bytes, pos, e, 0, 512);
	}

	public String toString() {
	    StringBuffer buf = new StringBuffer();
	    String nl = System.getProperty("line.separator"); 
	    buf.append(nl);
	    buf.append("bits: " + bits).append(nl);
	    buf.append("   n: " + new BigInteger(1, n).toString(16)).append(nl);
	    buf.append("   e: " + new BigInteger(1, e).toString(16)).append(nl);
	    return buf.toString();
	}

	public byte[] encode() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		try {
			buf.write(Bytes.int2bytes(bits));
			buf.write(n);
			buf.write(e);
		} catch (Exception ex) {}

		return buf.toByteArray();
	}

	/**
	 * 1028 is 4 + 512 + 512, the length encode produces.
	 */
	public int size() {return 1028;}
	
}
