/*
 * Unit checks that run without the device. They cover software digests from HashFactory against
 * known values for "abc", and PEM encoding and decoding. They also cover the DEROctetString
 * encoding and byte-level round trips of the RSA key and SM2 key status structures.
 */
package com.quatetix.util;

import static org.junit.Assert.*;

import com.quatetix.asn1.DEROctetString;
import com.quatetix.device2.HashFactory;
import com.quatetix.device2.Digest;
import com.quatetix.device2.bean.ExRSArefPrivateKey;
import com.quatetix.device2.bean.ExRSArefPublicKey;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.svs.bean.SM2KeyStatus;
import com.quatetix.util.encoders.Pem;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * 软算法摘要、PEM、DER字节串与设备数据结构
 */
public class UtilTest {

	@Test
	public void softHashes() throws Exception {
		// Each row pairs a HashFactory algorithm code with the expected hex digest of "abc". The
		// hex length fixes the output size, which getDigestSize must report so the buffer fits;
		// for code 4, 64 hex digits mean 32 bytes.
		String[][] known = { { "1", "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0" },
				{ "2", "a9993e364706816aba3e25717850c26c9cd0d89d" },
				{ "4", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" },
				{ "8", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f" },
				{ "16", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7" },
				{ "32", "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7" },
				{ "128", "900150983cd24fb0d6963f7d28e17f72" } };
		for (String[] item : known) {
			Digest digest = HashFactory.getInstance(Integer.parseInt(item[0]));
			digest.update("abc".getBytes(), 0, 3);
			byte[] out = new byte[digest.getDigestSize()];
			digest.doFinal(out, 0);
			assertEquals(digest.getAlgorithmName(), item[1], Hex.toHexString(out));
		}
		// Code 3 is not accepted and raises CryptoException.
		try {
			HashFactory.getInstance(3);
			fail();
		} catch (CryptoException e) {
			// 预期
		}
	}

	@Test
	public void pem() {
		byte[] der = new byte[100];
		for (int i = 0; i < der.length; i++) {
			der[i] = (byte) i;
		}
		// The 100 bytes become 136 Base64 characters, split into lines of 64, 64 and 8. With the
		// header and footer, the CRLF-joined text has 5 lines.
		String text = new Pem(der, "-----BEGIN TEST-----", "-----END TEST-----").toString();
		String[] lines = text.split("\r\n");
		assertEquals(5, lines.length);
		assertEquals(64, lines[1].length());
		assertEquals(8, lines[3].length());
		assertEquals("-----END TEST-----", lines[4]);
		assertArrayEquals(der, Pem.decode(text));
		assertArrayEquals(der, new Pem(text).decode());
		// Decoding tolerates a trailing CRLF or a bare LF after the footer.
		assertArrayEquals(der, Pem.decode(text + "\r\n"));
		assertArrayEquals(der, Pem.decode(text + "\n"));
	}

	@Test
	public void derOctetString() throws Exception {
		// The DER octet string is tag 4, then a single length byte 2, then the two content bytes.
		assertArrayEquals(new byte[] { 4, 2, 1, 2 }, new DEROctetString(new byte[] { 1, 2 }).getEncoded());
		assertArrayEquals(new byte[] { 4, 1, 2 }, new DEROctetString(new byte[] { 1, 2 }, false).getEncoded());
		byte[] encoded = new DEROctetString(new byte[300]).getEncoded();
		// 300 bytes need the long-form length: 0x82 says two length bytes follow, and 0x01 0x2C is
		// 300. The total is 4 header bytes plus 300, which is 304.
		assertArrayEquals(new byte[] { 4, (byte) 0x82, 1, 44 }, Arrays.copyOf(encoded, 4));
		assertEquals(304, encoded.length);
		// Wrapping an octet string nests its full encoding, 4, 1, 9, as the outer content, which
		// gives the outer length 3.
		assertArrayEquals(new byte[] { 4, 3, 4, 1, 9 },
				new DEROctetString(new DEROctetString(new byte[] { 9 })).getEncoded());
	}

	@Test
	public void deviceStructures() throws Exception {
		// Setting bits 2047 and 0 gives an odd 2048-bit modulus. toByteArray returns 257 bytes
		// because of the zero sign byte, yet getBits must report 2048 and getN must hold the same
		// value.
		byte[] n = new BigInteger(1, new byte[256]).setBit(2047).setBit(0).toByteArray();
		ExRSArefPublicKey pub = new ExRSArefPublicKey(n, new byte[] { 1, 0, 1 });
		ExRSArefPublicKey decoded = new ExRSArefPublicKey();
		decoded.decode(pub.encode());
		assertEquals(2048, decoded.getBits());
		assertEquals(new BigInteger(1, n), new BigInteger(1, decoded.getN()));
		assertEquals(65537, new BigInteger(1, decoded.getE()).intValue());
		assertEquals(pub.size(), pub.encode().length);
		byte[] seven = { 7 };
		ExRSArefPrivateKey pk = new ExRSArefPrivateKey(n, seven, seven, seven, seven, seven, seven, seven);
		ExRSArefPrivateKey pkDecoded = new ExRSArefPrivateKey();
		pkDecoded.decode(pk.encode());
		assertArrayEquals(pk.encode(), pkDecoded.encode());
		assertEquals(pk.size(), pk.encode().length);
		// 1024位模数带符号位（129字节）
		byte[] n1024 = new BigInteger(1, new byte[128]).setBit(1023).setBit(0).toByteArray();
		assertEquals(1024, new ExRSArefPublicKey(n1024, seven).getBits());
		assertEquals(1024, new ExRSArefPrivateKey(n1024, seven, seven, seven, seven, seven, seven, seven).getBits());
		// 最高位为1的32字节数：去掉符号位，恰为32字节
		BigInteger top = BigInteger.ONE.shiftLeft(255).add(BigInteger.ONE);
		// 2^255 + 1 has its top bit set, so toByteArray gives 33 bytes. toNBytes must return
		// exactly 32 bytes with the same unsigned value.
		byte[] fixed = ConvertUtil.toNBytes(top, 32);
		assertEquals(32, fixed.length);
		assertEquals(top, new BigInteger(1, fixed));

		// Builds a raw SM2 key status block. It holds 50 ints with 4, the byte count of "key3", at
		// slot 2. Then come 50 labels of 128 bytes, of which the first two are zero and the third
		// starts with "key3". Last come 100 ints with 256 at position 2.
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		for (int i = 0; i < 50; i++) {
			block.write(Bytes.int2bytes(i == 2 ? 4 : 0));
		}
		byte[] label = Arrays.copyOf("key3".getBytes(), 128 * 50 - 128 * 2);
		block.write(new byte[256]);
		block.write(label);
		for (int i = 0; i < 100; i++) {
			block.write(Bytes.int2bytes(i == 2 ? 256 : 0));
		}
		SM2KeyStatus status = new SM2KeyStatus();
		status.decode(block.toByteArray());
		assertEquals("key3", status.getKeyLabel()[2]);
		// Position 2 of the last 100 ints must surface as the sign entry of slot 2, while the
		// encryption entry of slot 2 stays 0.
		assertEquals(256, status.getKeySign()[2]);
		assertEquals(0, status.getKeyEnc()[2]);
		// In the toString table a zero encryption entry is shown as ---.
		assertTrue(status.toString().contains(" 02 |    256      |    ---      |    key3"));
	}
}
