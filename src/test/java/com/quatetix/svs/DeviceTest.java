package com.quatetix.svs;

import static org.junit.Assert.*;

import com.quatetix.TestDevice;
import com.quatetix.device2.bean.ExRSArefPublicKey;
import com.quatetix.device2.bean.SwError;
import com.quatetix.svs.bean.UserCert;
import com.quatetix.util.encoders.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * 随机数、密钥、证书存储、证书信息与证书验证
 */
public class DeviceTest {
	private final SVSCrypto crypto;
	private final byte[] sm2Sign;

	public DeviceTest() throws Exception {
		crypto = TestDevice.crypto();
		sm2Sign = TestDevice.der("sm2-1-sign.cer");
	}

	/**
	 * Returns the bytes inside the certificate's subject public key bit string, without the
	 * algorithm identifier or the SubjectPublicKeyInfo wrapper.
	 */
	private static byte[] keyBits(byte[] cert) throws Exception {
		return new X509CertificateHolder(cert).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
	}

	@Test
	public void random() throws Exception {
		// getRandom returns Base64 text, so the 16 requested bytes are counted after decoding. A
		// request for 0 bytes must raise SVSException carrying the device error number.
		assertEquals(16, Base64.decode(crypto.getRandom(16)).length);
		try {
			crypto.getRandom(0);
			fail();
		} catch (SVSException e) {
			assertEquals(SwError.SDR_UNKNOWERR, e.getErrno());
		}
	}

	@Test
	public void keys() throws Exception {
		assertTrue(crypto.getSM2KeyStatus().toString().contains("sm2key1"));
		assertTrue(crypto.getRSAKeyStatus().toString().contains("rsakey1"));
		assertEquals(256, crypto.getSM2KeyStatus().getKeyEnc()[0]);
		// Label lookup returns the key index, which is 1 for rsakey1 here. An unknown label throws
		// rather than returning a sentinel.
		assertEquals(1, crypto.getIndexByLabel(SVSCrypto.KEY_TYPE_RSA_ENC, "rsakey1"));
		try {
			crypto.getIndexByLabel(SVSCrypto.KEY_TYPE_SM2_SIGN, "nokey");
			fail();
		} catch (SVSException e) {
			// 预期
		}
		byte[] sm2 = crypto.exportPublicKey("sm2key1", SVSCrypto.KEY_TYPE_SM2_SIGN);
		// The exported SM2 key is 64 bytes: bytes 1 to 64 of the certificate's 65-byte key bits,
		// with the leading point-format byte dropped.
		assertArrayEquals(Arrays.copyOfRange(keyBits(sm2Sign), 1, 65), sm2);
		ExRSArefPublicKey rsa = new ExRSArefPublicKey();
		rsa.decode(crypto.exportPublicKey("rsakey1", SVSCrypto.KEY_TYPE_RSA_SIGN));
		assertEquals(2048, rsa.getBits());
		// BigInteger(1, ...) ignores any leading zero bytes in getN, so only the numeric modulus
		// has to match the certificate's.
		assertEquals(RSAPublicKey.getInstance(keyBits(TestDevice.der("rsa-1-sign.cer"))).getModulus(),
				new BigInteger(1, rsa.getN()));
	}

	@Test
	public void certificateStore() throws Exception {
		List<UserCert> certs = crypto.saf_EnumCertificateInfo();
		assertEquals(4, certs.size());
		for (UserCert cert : certs) {
			// Maps each stored entry back to its PEM file. A key usage not above KEY_TYPE_RSA_ENC
			// selects an rsa-1- file, any other an sm2-1- file. An odd usage selects -sign, an
			// even one -enc.
			String name = (cert.getKeyUsage() <= SVSCrypto.KEY_TYPE_RSA_ENC ? "rsa-1-" : "sm2-1-")
					+ (cert.getKeyUsage() % 2 == 1 ? "sign" : "enc") + ".cer";
			assertArrayEquals(name, TestDevice.der(name), cert.getCertificate());
			assertEquals(name.startsWith("rsa") ? "rsakey1" : "sm2key1", cert.getContainerName());
		}
		Certificate[] chain = crypto.getCertChain(SVSCrypto.KEY_TYPE_SM2_SIGN, "sm2key1");
		assertEquals(2, chain.length);
		assertArrayEquals(sm2Sign, chain[0].getEncoded());
		assertArrayEquals(TestDevice.der("ca.cer"), chain[1].getEncoded());
		// Adding the SM2 signing certificate under the RSA container returns false instead of
		// throwing. A second removal returns false because the entry is already gone.
		assertFalse(crypto.addSignerCert(SVSCrypto.KEY_TYPE_SM2_SIGN, "rsakey1", sm2Sign));
		assertTrue(crypto.removeSignerCert(SVSCrypto.KEY_TYPE_SM2_SIGN, "sm2key1"));
		assertFalse(crypto.removeSignerCert(SVSCrypto.KEY_TYPE_SM2_SIGN, "sm2key1"));
		try {
			crypto.getCertChain(SVSCrypto.KEY_TYPE_SM2_SIGN, "sm2key1");
			fail();
		} catch (SVSException e) {
			// 预期
		} finally {
			// Runs in finally, so the shared store gets its signer certificate back even if the
			// chain check fails. The size check that follows confirms four entries again.
			assertTrue(crypto.addSignerCert(SVSCrypto.KEY_TYPE_SM2_SIGN, "sm2key1", sm2Sign));
		}
		assertEquals(4, crypto.saf_EnumCertificateInfo().size());
	}

	@Test
	public void certificateInformation() throws Exception {
		// These are the expected getCertDetail results for items 1 to 22; slot 0 is unused because
		// the loop starts at 1. Item 20 is the Base64 of the encoded SubjectPublicKeyInfo. Item 22
		// is the upper-case hex SHA-1 of the public key bits. Both are computed from the same
		// certificate.
		String[] expected = { null, "3", "1002", "SM3WITHSM2", "CN", "Quatetix", "CA", "Beijing", "Quatetix Test CA",
				"Haidian", "quatetixtestca@quatetix.com", "20240101000000", "20491231235959", "CN", "Quatetix", "SVS",
				"Beijing", "SM2 Sign User", "Haidian", "sm2signuser@quatetix.com",
				new String(Base64.encode(new X509CertificateHolder(sm2Sign).getSubjectPublicKeyInfo().getEncoded())),
				"VIP", Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(keyBits(sm2Sign))).toUpperCase() };
		for (int i = 1; i < expected.length; i++) {
			assertEquals("信息项" + i, expected[i], crypto.getCertDetail(sm2Sign, i));
		}
		// A certificate that lacks the custom level item yields "" rather than an error. Item 23,
		// past the last one, throws.
		assertEquals("", crypto.getCertDetail(TestDevice.der("revoked.cer"), SVSCrypto.CERT_ELEMTNT_CUSTOME_LEVEL));
		try {
			crypto.getCertDetail(sm2Sign, 23);
			fail();
		} catch (SVSException e) {
			// 预期
		}
		assertEquals("user0001", crypto.getCertExtInfoByOID(sm2Sign, SVSCrypto.OID_UNIQUE));
		// Extension values come back as upper-case hex. An OID the certificate does not carry
		// gives "".
		assertEquals("030206C0", crypto.getCertExtInfoByOID(sm2Sign, "2.5.29.15"));
		assertEquals("", crypto.getCertExtInfoByOID(sm2Sign, "2.5.29.31"));
		assertArrayEquals(new String[] { "2.5.29.19", "2.5.29.15", "2.5.29.14", "2.5.29.35", SVSCrypto.OID_UNIQUE,
				SVSCrypto.OID_COMMON }, crypto.enumCertExtOIDInfo(sm2Sign));
		assertEquals("SM2 Sign User", crypto.getCertInfoByOID(sm2Sign, "2.5.4.3"));
		assertEquals("VIP", crypto.getCertInfoByOID(sm2Sign, SVSCrypto.OID_COMMON));
	}

	@Test
	public void certificateChecks() throws Exception {
		for (String name : new String[] { "sm2-1-sign.cer", "sm2-1-enc.cer", "rsa-1-sign.cer", "rsa-1-enc.cer" }) {
			byte[] cert = TestDevice.der(name);
			assertTrue(name, crypto.saf_VerifyCertificate(cert) && crypto.verifyCert(0, cert)
					&& crypto.sm2VerifyCert(1, cert));
		}
		byte[] revoked = TestDevice.der("revoked.cer");
		byte[] crl = TestDevice.der("ca.crl");
		// The revoked certificate still passes saf_VerifyCertificate and sm2VerifyCert with 0. It
		// fails the CRL check, verifyCert with 0 and sm2VerifyCert with 1.
		assertTrue(crypto.saf_VerifyCertificate(revoked));
		assertTrue(crypto.sm2VerifyCert(0, revoked));
		assertFalse(crypto.saf_VerifyCertificateByCrl(revoked, crl));
		assertTrue(crypto.saf_VerifyCertificateByCrl(sm2Sign, crl));
		assertFalse(crypto.verifyCert(0, revoked));
		assertFalse(crypto.sm2VerifyCert(1, revoked));
		assertEquals("20250601080000", crypto.saf_GetCertificateRevocationTime(revoked));
		assertEquals("", crypto.saf_GetCertificateRevocationTime(sm2Sign));
		// 签名被改动：不是CA签发的证书
		byte[] forged = sm2Sign.clone();
		// Flipping the low bit of the second-to-last byte changes the signature value at the end
		// of the DER. The certificate still parses, but both checks must return false instead of
		// throwing.
		forged[forged.length - 2] ^= 1;
		assertFalse(crypto.saf_VerifyCertificate(forged));
		assertFalse(crypto.sm2VerifyCert(0, forged));
	}
}
