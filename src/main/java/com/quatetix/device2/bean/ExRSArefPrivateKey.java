/*
 * Holds an RSA private key as fixed-size byte buffers: 512 bytes each for n, e and d, and 256
 * bytes each for the five CRT components. The component constructor right-aligns each input in its
 * buffer and works out bits from n. encode and decode move the whole key to and from a flat
 * 2820-byte record whose order matches the field order.
 */
package com.quatetix.device2.bean;

import com.quatetix.device2.bean.inf.IRSArefPrivateKey;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * RSA私钥
 * 
 */
public class ExRSArefPrivateKey implements IRSArefPrivateKey {
	/**
	 * Key size in bits, derived from the length of n or read back by decode; it is the first field
	 * of the encoded record.
	 */
	private int bits;

	private byte[] n;

	private byte[] e;

	private byte[] d;

	private byte[] prime1;

	private byte[] prime2;

	private byte[] dPrime1;

	private byte[] dPrime2;

	private byte[] coef;
	
	/**
	 * 构造函数.
	 * 各分量右对齐存入定长缓冲区，去掉符号位前导0。
	 * 
	 * @param n n
	 * @param e e
	 * @param d d
	 * @param prime1 prime1
	 * @param prime2 prime2
	 * @param dPrime1 dPrime1
	 * @param dPrime2 dPrime2
	 * @param coef coef
	 */
	public ExRSArefPrivateKey(byte[] n, byte[] e, byte[] d, byte[] prime1, byte[] prime2, byte[] dPrime1,
			byte[] dPrime2, byte[] coef) {
		// The buffers are zero-filled on creation, so a shorter input leaves leading zero bytes as
		// padding ahead of its right-aligned value.
		this.n = new byte[512];
		this.e = new byte[512];
		this.d = new byte[512];
		this.prime1 = new byte[256];
		this.prime2 = new byte[256];
		this.dPrime1 = new byte[256];
		this.dPrime2 = new byte[256];
		this.coef = new byte[256];
		
		if (n.length > 513) {
			throw new RuntimeException("n length[ " + n.length + " ]");
		}

		// A 257-byte n that starts with 0 counts as 2048 bits, and its last 256 bytes land at
		// offset 256. A 256-byte n reaches the same result through the else branch. An empty array
		// throws ArrayIndexOutOfBoundsException at n[0].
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

		// For e and d the leading zero is dropped only at lengths 257 or 513. Any other length is
		// copied whole, so a 4-byte e starting with 0 keeps that byte as one more padding zero.
		if (e[0] == 0 && e.length % 256 == 1) {
			System.arraycopy(e, 1, this.e, 512 - (e.length - 1), e.length - 1);
		} else {
			System.arraycopy(e, 0, this.e, 512 - e.length, e.length);
		}

		if (d.length > 513) {
			throw new RuntimeException("d length[ " + d.length + " ]");
		}

		if (d[0] == 0 && d.length % 256 == 1) {
			System.arraycopy(d, 1, this.d, 512 - (d.length - 1), d.length - 1);
		} else {
			System.arraycopy(d, 0, this.d, 512 - d.length, d.length);
		}

		// CRT components are limited to 257 bytes, and their zero byte is dropped only at lengths
		// 129 or 257. For example, a 129-byte prime1 starting with 0 fills the last 128 bytes of
		// its 256-byte buffer.
		if (prime1.length > 257) {
			throw new RuntimeException("p1 length[ " + prime1.length + " ]");
		}

		if (prime1[0] == 0 && prime1.length % 128 == 1) {
			System.arraycopy(prime1, 1, this.prime1, 256 - (prime1.length - 1), prime1.length - 1);
		} else {
			System.arraycopy(prime1, 0, this.prime1, 256 - prime1.length, prime1.length);
		}

		if (prime2.length > 257) {
			throw new RuntimeException("p2 length[ " + prime2.length + " ]");
		}

		if (prime2[0] == 0 && prime2.length % 128 == 1) {
			System.arraycopy(prime2, 1, this.prime2, 256 - (prime2.length - 1), prime2.length - 1);
		} else {
			System.arraycopy(prime2, 0, this.prime2, 256 - prime2.length, prime2.length);
		}

		if (dPrime1.length > 257) {
			throw new RuntimeException("q1 length[ " + dPrime1.length + " ]");
		}

		if (dPrime1[0] == 0 && dPrime1.length % 128 == 1) {
			System.arraycopy(dPrime1, 1, this.dPrime1, 256 - (dPrime1.length - 1), dPrime1.length - 1);
		} else {
			System.arraycopy(dPrime1, 0, this.dPrime1, 256 - dPrime1.length, dPrime1.length);
		}

		if (dPrime2.length > 257) {
			throw new RuntimeException("q2 length[ " + dPrime2.length + " ]");
		}

		if (dPrime2[0] == 0 && dPrime2.length % 128 == 1) {
			System.arraycopy(dPrime2, 1, this.dPrime2, 256 - (dPrime2.length - 1), dPrime2.length - 1);
		} else {
			System.arraycopy(dPrime2, 0, this.dPrime2, 256 - dPrime2.length, dPrime2.length);
		}

		if (coef.length > 257) {
			throw new RuntimeException("coef length[ " + coef.length + " ]");
		}

		if (coef[0] == 0 && coef.length % 128 == 1) {
			System.arraycopy(coef, 1, this.coef, 256 - (coef.length - 1), coef.length - 1);
		} else {
			System.arraycopy(coef, 0, this.coef, 256 - coef.length, coef.length);
		}
	}

	/**
	 * 构造函数.
	 * 
	 */
	public ExRSArefPrivateKey() {
		// Leaves bits at 0 and every buffer zeroed until decode fills them.
		this.n = new byte[512];
		this.e = new byte[512];
		this.d = new byte[512];
		this.prime1 = new byte[256];
		this.prime2 = new byte[256];
		this.dPrime1 = new byte[256];
		this.dPrime2 = new byte[256];
		this.coef = new byte[256];
	}

	/**
	 * The getters return the internal buffers themselves, so writing into a returned array changes
	 * this key.
	 */
	public int getBits() {return bits;}

	public byte[] getN() {return n;}

	public byte[] getE() {return e;}

	public byte[] getD() {return d;}

	public byte[] getPrime1() {return prime1;}

	public byte[] getPrime2() {return prime2;}

	public byte[] getDPrime1() {return dPrime1;}

	public byte[] getDPrime2() {return dPrime2;}

	public byte[] getCoef() {return coef;}

	/**
	 * Reads the layout written by encode. bits comes from Bytes.bytes2int on the start of the
	 * array. The buffers follow at offsets 4, 516, 1028, 1540, 1796, 2052, 2308 and 2564, and an
	 * array shorter than 2820 bytes makes System.arraycopy throw.
	 */
	public void decode(byte[] bytes) {
	    bits = Bytes.bytes2int(bytes);
	    int pos  = 4;
	    
		System.arraycopy(bytes, pos, n, 0, 512);
		pos += n.length;
		System.arraycopy(bytes, pos, e, 0, 512);
		pos += e.length;
		System.arraycopy(bytes, pos, d, 0, 512);
		pos += d.length;
		System.arraycopy(bytes, pos, prime1, 0, 256);
		pos += prime1.length;
		System.arraycopy(bytes, pos, prime2, 0, 256);
		pos += prime2.length;
		System.arraycopy(bytes, pos, dPrime1, 0, 256);
		pos += dPrime1.length;
		System.arraycopy(bytes, pos, dPrime2, 0, 256);
		pos += dPrime2.length;
		System.arraycopy(bytes, pos, coef, 0, 256);
	}

	/**
	 * Each buffer is printed as unsigned hex, so padding zeros do not show; the output includes d
	 * and the primes.
	 */
	public String toString() {
	    StringBuffer buf = new StringBuffer();
	    String nl = System.getProperty("line.separator"); 
	    buf.append(nl);
	    buf.append("bits: " + bits).append(nl);
	    buf.append("   n: " + new BigInteger(1, n).toString(16)).append(nl);
	    buf.append("   e: " + new BigInteger(1, e).toString(16)).append(nl);
	    buf.append("   d: " + new BigInteger(1, d).toString(16)).append(nl);
	    buf.append("   p: " + new BigInteger(1, prime1).toString(16)).append(nl);
	    buf.append("   q: " + new BigInteger(1, prime2).toString(16)).append(nl);
	    buf.append("  dp: " + new BigInteger(1, dPrime1).toString(16)).append(nl);
	    buf.append("  dq: " + new BigInteger(1, dPrime2).toString(16)).append(nl);
	    buf.append("coef: " + new BigInteger(1, coef).toString(16)).append(nl);
	    return buf.toString();
	}

	public byte[] encode() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		// The catch is needed because OutputStream.write(byte[]) declares IOException, while
		// ByteArrayOutputStream only writes to memory.
		try {
			buf.write(Bytes.int2bytes(bits));
			buf.write(n);
			buf.write(e);
			buf.write(d);
			buf.write(prime1);
			buf.write(prime2);
			buf.write(dPrime1);
			buf.write(dPrime2);
			buf.write(coef);
		} catch (Exception ex) {}

		return buf.toByteArray();
	}

	/**
	 * 2820 is 4 bytes of bits plus 3 × 512 plus 5 × 256, the length encode returns and decode
	 * reads.
	 */
	public int size() {return 2820;}
	
}
