package com.quatetix.svs;

import static org.junit.Assert.*;

import com.quatetix.TestDevice;
import com.quatetix.device2.bean.ExRSArefPrivateKey;
import com.quatetix.device2.bean.ExRSArefPublicKey;
import com.quatetix.device2.bean.SM2refPrivateKey;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

/**
 * SM2、RSA签名与加解密
 */
public class SignatureTest {
	private static final byte[] DATA = "签名验证服务器".getBytes();
	private static final byte[] OTHER = "other data".getBytes();
	private final SVSCrypto crypto;
	private final byte[] sm2Sign;
	private final byte[] rsaSign;

	public SignatureTest() throws Exception {
		crypto = TestDevice.crypto();
		sm2Sign = TestDevice.der("sm2-1-sign.cer");
		rsaSign = TestDevice.der("rsa-1-sign.cer");
	}

	/**
	 * The saf_ digest-level calls take a ready SHA-256 digest with algorithm code 4. This helper
	 * produces that digest.
	 */
	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/**
	 * Each call writes a new temp file that is deleted when the JVM exits, so the two files
	 * compared in a test differ only in content.
	 */
	private static File tempFile(byte[] content) throws Exception {
		File file = File.createTempFile("svs", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void sm2Signatures() throws Exception {
		byte[] pub = crypto.exportPublicKey("sm2key1", SVSCrypto.KEY_TYPE_SM2_SIGN);
		byte[] sig = crypto.sm2Sign("sm2key1", 1, DATA);
		// The signature made under the label sm2key1 is checked against the 64-byte public key
		// exported for the same label.
		assertTrue(crypto.sm2Verify(DATA, sig, pub));
		assertFalse(crypto.sm2Verify(OTHER, sig, pub));
		assertTrue(crypto.p1VerifySignedData(crypto.p1SignData(1, 1, 1, DATA, null), 1, 1, pub, DATA, null));
		byte[] uid = "alice@quatetix".getBytes();
		sig = crypto.p1SignData("sm2key1", 1, 4, DATA, uid);
		assertTrue(crypto.p1VerifySignedData(sig, 4, 1, pub, DATA, uid));
		// The user ID enters the SM2 signed value, so verifying with null instead of the ID used
		// at signing must fail.
		assertFalse(crypto.p1VerifySignedData(sig, 4, 1, pub, DATA, null));
		SM2refPrivateKey pk = new SM2refPrivateKey(BigIntegers.asUnsignedByteArray(32,
				((ECPrivateKeyParameters) TestDevice.privateKey("sm2-1-sign.key")).getD()));
		// The software key padded to exactly 32 bytes by asUnsignedByteArray yields signatures
		// that the exported device public key accepts.
		assertTrue(crypto.p1VerifySignedData(crypto.p1SignData(pk, 1, DATA, null), 1, 1, pub, DATA, null));

		// The public key is read either from the certificate with 0 or from the device with null
		// and 1. Both must equal the exported key.
		assertArrayEquals(pub, crypto.saf_GetSm2PublicKey(sm2Sign, 0));
		assertArrayEquals(pub, crypto.saf_GetSm2PublicKey(null, 1));
		byte[] digest = sha256(DATA);
		// saf_EccSign takes the certificate and a ready digest. The signature verifies both from
		// the raw public key and from the certificate, and is rejected for another digest.
		sig = crypto.saf_EccSign(sm2Sign, 4, digest);
		assertTrue(crypto.saf_EccVerifySign(digest, 4, sig, pub));
		assertTrue(crypto.saf_EccVerifySignByCert(4, digest, sig, sm2Sign));
		assertFalse(crypto.saf_EccVerifySignByCert(4, sha256(OTHER), sig, sm2Sign));
		String file = tempFile(DATA).getPath();
		sig = crypto.saf_Sm2SignFile(sm2Sign, 1, file);
		assertTrue(crypto.saf_Sm2VerifySignFile(1, file, sig, sm2Sign));
		assertFalse(crypto.saf_Sm2VerifySignFile(1, tempFile(OTHER).getPath(), sig, sm2Sign));
	}

	@Test
	public void rsaSignatures() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		ExRSArefPrivateKey pk = new ExRSArefPrivateKey(key.getModulus().toByteArray(),
				key.getPublicExponent().toByteArray(), key.getPrivateExponent().toByteArray(),
				key.getPrimeP().toByteArray(), key.getPrimeQ().toByteArray(), key.getPrimeExponentP().toByteArray(),
				key.getPrimeExponentQ().toByteArray(), key.getCrtCoefficient().toByteArray());
		byte[] softPub = new ExRSArefPublicKey(key.getModulus().toByteArray(), key.getPublicExponent().toByteArray())
				.encode();
		// p1SignData hashes DATA itself, while saf_RsaVerifySign takes the SHA-256 digest. The
		// pair only verifies because both use algorithm code 4 for the same hash.
		byte[] sig = crypto.p1SignData(pk, 4, DATA);
		assertTrue(crypto.saf_RsaVerifySign(4, sha256(DATA), sig, softPub));
		assertFalse(crypto.saf_RsaVerifySign(4, sha256(OTHER), sig, softPub));

		// The public key read from the certificate with 0 must equal the device key fetched with
		// null and 1.
		byte[] pub = crypto.saf_GetRsaPublicKey(rsaSign, 0);
		assertArrayEquals(crypto.saf_GetRsaPublicKey(null, 1), pub);
		sig = crypto.saf_RsaSign(rsaSign, 4, sha256(DATA));
		assertTrue(crypto.saf_RsaVerifySign(4, sha256(DATA), sig, pub));
		assertTrue(crypto.saf_VerifySignByCert(4, sha256(DATA), sig, rsaSign));
		assertFalse(crypto.saf_VerifySignByCert(4, sha256(OTHER), sig, rsaSign));
		String file = tempFile(DATA).getPath();
		sig = crypto.saf_RsaSignFile(rsaSign, 2, file);
		assertTrue(crypto.saf_RsaVerifySignFile(2, file, sig, rsaSign));
		assertFalse(crypto.saf_RsaVerifySignFile(2, tempFile(OTHER).getPath(), sig, rsaSign));
		try {
			// The revoked certificate matches no device key, so signing with it must throw.
			crypto.saf_RsaSign(TestDevice.der("revoked.cer"), 4, sha256(DATA));
			fail("没有设备密钥的证书");
		} catch (SVSException e) {
			// 预期
		}
	}

	@Test
	public void encryption() throws Exception {
		byte[] sm2Enc = TestDevice.der("sm2-1-enc.cer");
		byte[] rsaEnc = TestDevice.der("rsa-1-enc.cer");
		// Decryption works by key index or by the encryption certificate. RSA ciphertext from both
		// rsaEncryptData and saf_RsaPublicKeyEncByCert decrypts.
		assertArrayEquals(DATA, crypto.sm2DecryptData(1, crypto.sm2EncryptData(sm2Enc, DATA)));
		assertArrayEquals(DATA, crypto.sm2DecryptData(sm2Enc, 1, crypto.sm2EncryptData(sm2Enc, DATA)));
		assertArrayEquals(DATA, crypto.rsaDecryptData(1, crypto.rsaEncryptData(rsaEnc, DATA)));
		assertArrayEquals(DATA, crypto.rsaDecryptData(rsaEnc, 1, crypto.saf_RsaPublicKeyEncByCert(rsaEnc, DATA)));
		try {
			// Ciphertext made for the signing certificate's key must not decrypt with encryption
			// key 1; the call has to throw.
			crypto.sm2DecryptData(1, crypto.sm2EncryptData(sm2Sign, DATA));
			fail("为其它密钥加密的密文");
		} catch (SVSException e) {
			// 预期
		}
	}
}
