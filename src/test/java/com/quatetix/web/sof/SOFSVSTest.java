/*
 * Tests SOFSVS through its SOF_ calls: choosing a configured app, reading certificate fields,
 * validating certificates, signing and verifying, and generating random bytes. Most tests take the
 * certificate as Base64 text of the DER file, as the SOF_ calls expect. Signing and validation
 * depend on the app chosen with SOF_setWebAppName, so those tests choose it first.
 */
package com.quatetix.web.sof;

import static org.junit.Assert.*;

import com.quatetix.TestDevice;
import com.quatetix.util.encoders.Base64;
import com.quatetix.web.sof.bean.APPConfig;
import com.quatetix.web.sof.exception.SOFException;
import com.quatetix.web.sof.exception.impl.SOR_CertEncodeException;
import com.quatetix.web.sof.exception.impl.SOR_InitException;
import com.quatetix.web.sof.util.ConfigParser;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;

public class SOFSVSTest {
	private final SOFSVS sof;
	private final String cert;

	/**
	 * JUnit 4 builds a new instance for each test method, so every test starts with no app chosen;
	 * appConfiguration relies on this when it expects signing to fail.
	 */
	public SOFSVSTest() throws Exception {
		TestDevice.crypto();
		sof = new SOFSVS();
		cert = new String(Base64.encode(TestDevice.der("sm2-1-sign.cer")));
	}

	@Test
	public void appConfiguration() throws Exception {
		APPConfig config = new ConfigParser("demo").getAppConfig();
		assertEquals("demo", config.getAppName());
		assertEquals("sm2key1", config.getKeyLable());
		assertEquals(1, config.getSignKeyType());
		assertTrue(config.isVerifyCRL());
		try {
			sof.SOF_SignData("data");
			fail("未设置应用");
		} catch (SOR_InitException e) {
			// 预期
		}
		assertTrue(sof.SOF_setWebAppName("demo"));
		// Choosing the same app again is accepted and still returns true.
		assertTrue(sof.SOF_setWebAppName("demo"));
		try {
			sof.SOF_setWebAppName("unknown");
			fail();
		} catch (SOR_InitException e) {
			// 预期
		}
	}

	@Test
	public void certificateInformation() throws Exception {
		X509CertificateHolder holder = new X509CertificateHolder(TestDevice.der("sm2-1-sign.cer"));
		// Pairs of field code and expected text. Issuer, subject, public key and extensions are
		// computed from the same DER with Bouncy Castle. Validity is two yyyyMMddHHmmss times
		// joined by " - ", key usage is hex, and an absent CRL distribution point gives "".
		Object[][] expected = { { SOFSVS.SGD_CERT_VERSION, "3" }, { SOFSVS.SGD_CERT_SERIAL, "1002" },
				{ SOFSVS.SGD_CERT_ISSUER, holder.getIssuer().toString() },
				{ SOFSVS.SGD_CERT_VALID_TIME, "20240101000000 - 20491231235959" },
				{ SOFSVS.SGD_CERT_SUBJECT, holder.getSubject().toString() },
				{ SOFSVS.SGD_CERT_DER_PUBLIC_KEY, new String(Base64.encode(holder.getSubjectPublicKeyInfo().getEncoded())) },
				{ SOFSVS.SGD_CERT_DER_EXTENSIONS, new String(Base64.encode(holder.getExtensions().getEncoded())) },
				{ SOFSVS.SGD_EXT_KEYUSAGE_INFO, "030206C0" }, { SOFSVS.SGD_EXT_CRLDISTRIBUTIONPOINTS_INFO, "" },
				{ SOFSVS.SGD_EXT_SELFDEFINED_EXTENSION_INFO, "user0001" },
				{ SOFSVS.SGD_CERT_ISSUER_CN, "Quatetix Test CA" }, { SOFSVS.SGD_CERT_ISSUER_O, "Quatetix" },
				{ SOFSVS.SGD_CERT_ISSUER_OU, "CA" }, { SOFSVS.SGD_CERT_SUBJECT_CN, "SM2 Sign User" },
				{ SOFSVS.SGD_CERT_SUBJECT_O, "Quatetix" }, { SOFSVS.SGD_CERT_SUBJECT_OU, "SVS" },
				{ SOFSVS.SGD_CERT_SUBJECT_EMAIL, "sm2signuser@quatetix.com" } };
		for (Object[] item : expected) {
			// The message carries the field code, so a failure names the field.
			assertEquals("SGD " + item[0], item[1], sof.SOF_getCertInfo(cert, (Integer) item[0]));
		}
		assertEquals(sof.SOF_getCertInfo(cert, SOFSVS.SGD_EXT_SUBJECTKEYIDENTIFIER_INFO).length(), 44);
		assertEquals("user0001", sof.SOF_getCertInfoByOid(cert, SOFSVS.OID_UNIQUE));
		assertEquals("Haidian", sof.SOF_getCertInfoByOid(cert, "2.5.4.7"));
		try {
			// 3 is not among the field codes above, so the call must throw.
			sof.SOF_getCertInfo(cert, 3);
			fail();
		} catch (SOFException e) {
			// 预期
		}
		try {
			// Text that is not Base64 fails while decoding, whatever field is asked for.
			sof.SOF_getCertInfo("不是Base64!", SOFSVS.SGD_CERT_VERSION);
			fail();
		} catch (SOR_CertEncodeException e) {
			// 预期
		}
	}

	@Test
	public void certificateCheckFollowsTheApp() throws Exception {
		String revoked = new String(Base64.encode(TestDevice.der("revoked.cer")));
		// The demo app checks the CRL (asserted in appConfiguration), so the revoked certificate
		// is rejected; under nocrl the same certificate passes.
		sof.SOF_setWebAppName("demo");
		assertTrue(sof.SOF_validateCert(cert));
		assertFalse(sof.SOF_validateCert(revoked));
		sof.SOF_setWebAppName("nocrl");
		assertTrue(sof.SOF_validateCert(revoked));
	}

	@Test
	public void signAndVerify() throws Exception {
		sof.SOF_setWebAppName("demo");
		// The signature is made with the app's key and checked against the certificate; changed
		// data must fail.
		String signature = sof.SOF_SignData("SOF数据");
		assertTrue(sof.SOF_verifySignedData(cert, "SOF数据", signature));
		assertFalse(sof.SOF_verifySignedData(cert, "其它数据", signature));
	}

	@Test
	public void random() throws Exception {
		// The argument is a byte count; the result is Base64 text of that many bytes.
		assertEquals(32, Base64.decode(sof.SOF_genRandom(32)).length);
	}
}
