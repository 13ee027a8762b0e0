package com.quatetix.svs;

import static org.junit.Assert.*;

import com.quatetix.TestDevice;
import com.quatetix.device2.bean.ExRSArefPrivateKey;
import com.quatetix.device2.bean.SM2refPrivateKey;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;

import java.util.concurrent.Callable;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

/**
 * PKCS#7与GM/T 0010格式的签名、数字信封、带签名的数字信封和摘要数据
 */
public class Pkcs7Test {
	private static final byte[] DATA = "PKCS#7 数据".getBytes();
	private static final byte[] PIN = TestDevice.PIN;
	private final SVSCrypto crypto;
	private final byte[] sm2Sign;
	private final byte[] sm2Enc;

	public Pkcs7Test() throws Exception {
		crypto = TestDevice.crypto();
		sm2Sign = TestDevice.der("sm2-1-sign.cer");
		sm2Enc = TestDevice.der("sm2-1-enc.cer");
	}

	/**
	 * Passes only if the call throws SVSException. The AssertionError from fail() is an Error, not
	 * an Exception, so it escapes this catch and still fails the test when the call succeeds.
	 */
	private static void fails(Callable<?> call) {
		try {
			call.call();
			fail("应抛出SVSException");
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof SVSException);
		}
	}

	private static byte[] changed(byte[] data, int pos) {
		byte[] copy = data.clone();
		// Flips the lowest bit of one byte in a copy, so the shared input stays intact for later
		// assertions.
		copy[pos] ^= 1;
		return copy;
	}

	private static String type(byte[] p7) {
		return ContentInfo.getInstance(p7).getContentType().getId();
	}

	private static void assertVerified(byte[] data, byte[] cert, P7VerifyData result) {
		assertArrayEquals(data, result.getData());
		assertArrayEquals(cert, result.getSignerCert());
	}

	@Test
	public void signedData() throws Exception {
		byte[] p7 = crypto.p7SignData(1, 1, 1, DATA, null);
		assertEquals("1.2.840.113549.1.7.2", type(p7));
		assertVerified(DATA, sm2Sign, crypto.p7VerifySignedData(p7, false));
		// With true as the second argument the result carries no content, only the signer
		// certificate.
		assertVerified(null, sm2Sign, crypto.p7VerifySignedData(p7, true));
		assertVerified(DATA, sm2Sign, crypto.p7VerifySignedData(crypto.p7SignData("sm2key1", 1, 4, DATA, null), false));
		// A one-bit change, here ten bytes from the end, must make verification throw rather than
		// return a result.
		fails(() -> crypto.p7VerifySignedData(changed(p7, p7.length - 10), false));
		// 软算法SM2私钥：没有证书，验证时缺少签名者证书
		SM2refPrivateKey sm2 = new SM2refPrivateKey(BigIntegers.asUnsignedByteArray(32,
				((ECPrivateKeyParameters) TestDevice.privateKey("sm2-1-sign.key")).getD()));
		fails(() -> crypto.p7VerifySignedData(crypto.p7SignData(sm2, 1, DATA, null), false));
		RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters) TestDevice.privateKey("rsa-1-sign.key");
		// toByteArray adds a zero sign byte when the top bit is set; a 2048-bit modulus, for
		// example, becomes 257 bytes. The device key structure accepts that form.
		ExRSArefPrivateKey rsa = new ExRSArefPrivateKey(key.getModulus().toByteArray(),
				key.getPublicExponent().toByteArray(), key.getExponent().toByteArray(), key.getP().toByteArray(),
				key.getQ().toByteArray(), key.getDP().toByteArray(), key.getDQ().toByteArray(),
				key.getQInv().toByteArray());
		byte[] rsaSign = TestDevice.der("rsa-1-sign.cer");
		// Unlike the SM2 software key above, the certificate is passed here, so verification can
		// name the signer.
		assertVerified(DATA, rsaSign, crypto.p7VerifySignedData(crypto.p7SignData(rsa, 4, DATA, rsaSign), false));
		// 带签名属性的标准签名数据：签名值针对签名属性，原文由其中的消息摘要确认
		AlgorithmIdentifier sha256WithRsa = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider()).build(
				new BcRSAContentSignerBuilder(sha256WithRsa, new DefaultDigestAlgorithmIdentifierFinder()
						.find(sha256WithRsa)).build(key), new X509CertificateHolder(rsaSign)));
		generator.addCertificate(new X509CertificateHolder(rsaSign));
		// generate with false leaves the content out, so the decoder must check the supplied DATA
		// against the signed attributes. A one-bit change in DATA must then be rejected.
		byte[] standard = generator.generate(new CMSProcessableByteArray(DATA), false).getEncoded();
		assertVerified(DATA, rsaSign, crypto.saf_Pkcs7_DecodeSignedData_Detached(standard, DATA));
		fails(() -> crypto.saf_Pkcs7_DecodeSignedData_Detached(standard, changed(DATA, 0)));
		assertVerified(DATA, rsaSign, crypto.saf_Pkcs7_DecodeSignedData(crypto.saf_Pkcs7_EncodeSignedData(rsaSign, 2,
				DATA, 1, null)));
		assertVerified(DATA, sm2Sign, crypto.saf_Pkcs7_DecodeSignedData(crypto.saf_Pkcs7_EncodeSignedData(sm2Sign, 1,
				DATA, 1, null)));
		// In this call the PIN is the last argument. A wrong PIN fails during encoding, before any
		// decode happens.
		byte[] detached = crypto.saf_Pkcs7_EncodeSignedData_Detached(sm2Sign, 1, DATA, 1, PIN);
		assertVerified(DATA, sm2Sign, crypto.saf_Pkcs7_DecodeSignedData_Detached(detached, DATA));
		fails(() -> crypto.saf_Pkcs7_DecodeSignedData_Detached(detached, changed(DATA, 0)));
		fails(() -> crypto.saf_Pkcs7_EncodeSignedData_Detached(sm2Sign, 1, DATA, 1, "wrong".getBytes()));
	}

	@Test
	public void envelopedData() throws Exception {
		// The code 0x402 is accepted as the symmetric algorithm and 0x401 is rejected at encoding.
		// Decoding needs the PIN and key index 1, and fails with a wrong PIN.
		byte[] p7 = crypto.saf_Pkcs7_EncodeEnvelopedData(sm2Enc, DATA, 0x402);
		assertEquals("1.2.840.113549.1.7.3", type(p7));
		assertArrayEquals(DATA, crypto.saf_Pkcs7_DecodeEnvelopedData(PIN, 1, p7));
		fails(() -> crypto.saf_Pkcs7_DecodeEnvelopedData("wrong".getBytes(), 1, p7));
		byte[] rsaEnc = TestDevice.der("rsa-1-enc.cer");
		// An envelope made for a recipient certificate opens either by key index or by that
		// certificate, for both RSA and SM2 recipients.
		byte[] envelope = crypto.pkcs7_EncodeEnvelope(0, rsaEnc, DATA);
		assertArrayEquals(DATA, crypto.pkcs7_DecodeEnvelope(1, 2, envelope));
		assertArrayEquals(DATA, crypto.pkcs7_DecodeEnvelope(1, rsaEnc, envelope));
		assertArrayEquals(DATA, crypto.pkcs7_DecodeEnvelope(1, 2, crypto.pkcs7_EncodeEnvelope(0, sm2Enc, DATA)));
		fails(() -> crypto.saf_Pkcs7_EncodeEnvelopedData(sm2Enc, DATA, 0x401));
	}

	@Test
	public void signedAndEnvelopedData() throws Exception {
		// Two encoder overloads are checked. One signs by key index and takes only a recipient
		// certificate; the other also takes the signer certificate and the PIN. Each result opens
		// by key index or by recipient certificate.
		byte[] p7 = crypto.pkcs7_EncodeSignedEnvelopedData(1, DATA, 1, 1, sm2Enc, null, null);
		assertArrayEquals(DATA, crypto.pkcs7_DecodeSignedEnvelopedData(1, 2, p7));
		p7 = crypto.pkcs7_EncodeSignedEnvelopedData(1, 1, 1, 1, DATA, sm2Sign, PIN);
		assertArrayEquals(DATA, crypto.pkcs7_DecodeSignedEnvelopedData(1, sm2Enc, p7));
		// saf_Pkcs7_EncodeData signs and envelopes in a single call. Decoding returns the content
		// together with sm2-1-sign as the signer, the certificate that belongs to key index 1.
		p7 = crypto.saf_Pkcs7_EncodeData(sm2Enc, 0x402, DATA, 1, PIN, 1, null);
		assertVerified(DATA, sm2Sign, crypto.saf_Pkcs7_DecodeData(PIN, 1, p7));
	}

	@Test
	public void digestedData() throws Exception {
		byte[] p7 = crypto.saf_Pkcs7_EncodeDigestedData(4, DATA);
		assertEquals("1.2.840.113549.1.7.5", type(p7));
		P7DigestedData digested = crypto.saf_Pkcs7_DecodeDigestedData(4, p7);
		assertArrayEquals(DATA, digested.getData());
		// Algorithm code 4 gives a 32-byte digest. Decoding rechecks the digest, so a flipped last
		// byte or a different algorithm code makes it throw.
		assertEquals(32, digested.getDigest().length);
		fails(() -> crypto.saf_Pkcs7_DecodeDigestedData(4, changed(p7, p7.length - 1)));
		fails(() -> crypto.saf_Pkcs7_DecodeDigestedData(1, p7));
	}

	@Test
	public void sm2Forms() throws Exception {
		byte[] p7 = crypto.saf_SM2_EncodeSignedData(sm2Sign, 1, DATA, 1, null);
		// The GM/T 0010 forms carry their own content type OIDs in place of the PKCS#7 ones
		// checked above.
		assertEquals("1.2.156.10197.6.1.4.2.2", type(p7));
		assertVerified(DATA, sm2Sign, crypto.saf_SM2_DecodeSignedData(p7));
		byte[] detached = crypto.saf_SM2_EncodeSignedData_Detached(sm2Sign, 1, DATA, 1, null);
		assertVerified(DATA, sm2Sign, crypto.saf_SM2_DecodeSignedData_Detached(detached, DATA));
		p7 = crypto.saf_SM2_EncodeEnvelopedData(sm2Enc, DATA, 0x402);
		assertEquals("1.2.156.10197.6.1.4.2.3", type(p7));
		assertArrayEquals(DATA, crypto.saf_SM2_DecodeEnvelopedData(PIN, 1, p7));
		p7 = crypto.saf_SM2_EncodeSignedAndEnvelopedData(sm2Enc, 1, DATA, 1, null, 0x402, PIN);
		assertVerified(DATA, sm2Sign, crypto.saf_SM2_DecodeSignedAndEnvelopedData(sm2Sign, 1, p7));
	}
}
