/*
 * Implements the signature-server operations by splitting work between the device and local code.
 * Every device request goes through call, which packs integer, string and byte-array parameters
 * into one body, sends it through the shared HSMPool, and turns a non-zero error code into an
 * SVSException carrying that code. Private-key signing and decryption, random bytes, key status,
 * the certificate store, trusted CA certificates and the CRL come from the device. Hashing, the
 * SM2 Z and e values, verification, public-key encryption, certificate parsing and PKCS#7 or GM/T
 * 0010 encoding run locally with Bouncy Castle. Labels, stored certificates and CA lists are
 * fetched again on each use.
 */
package com.quatetix.svs;

import com.quatetix.device2.Digest;
import com.quatetix.device2.HashFactory;
import com.quatetix.device2.bean.ExRSArefPublicKey;
import com.quatetix.device2.bean.SM2refPrivateKey;
import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.bean.inf.IRSArefPrivateKey;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.socket.HSMPool;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.svs.bean.KeyStatus;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.bean.RSAKeyStatus;
import com.quatetix.svs.bean.SM2KeyStatus;
import com.quatetix.svs.bean.UserCert;
import com.quatetix.util.Bytes;
import com.quatetix.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.DigestedData;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * 签名验证服务器接口的实现：私钥运算与证书存储由加密机完成（经HSMPool），
 * 摘要、SM2的Z值、公钥运算、证书解析与PKCS#7编解码在本地完成。
 * 
 */
public class CryptoImpl extends SVSCrypto {
	// 加密机指令
	private static final int CMD_RANDOM = 1;
	/**
	 * Each command code is sent as the Request command by call; the parameter layout for each is
	 * set by its call sites below.
	 */
	private static final int CMD_KEY_STATUS = 2;
	private static final int CMD_EXPORT_PUBLIC_KEY = 3;
	private static final int CMD_ACCESS_RIGHT = 4;
	private static final int CMD_SM2_SIGN = 5;
	private static final int CMD_SM2_DECRYPT = 6;
	private static final int CMD_RSA_SIGN = 7;
	private static final int CMD_RSA_DECRYPT = 8;
	private static final int CMD_CERT_ADD = 9;
	private static final int CMD_CERT_REMOVE = 10;
	private static final int CMD_CERT_LIST = 11;
	private static final int CMD_CA_CERTS = 12;
	private static final int CMD_CRL = 13;

	// 加密机密钥算法
	private static final int ALG_RSA = 1;
	/**
	 * Algorithm selectors, sent as an integer parameter with the key status, export and
	 * access-right commands.
	 */
	private static final int ALG_SM2 = 2;

	// 对称算法标识：SM4 CBC模式
	private static final int SGD_SM4_CBC = 0x402;

	// 默认用户标识
	private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

	// hash算法标识与对应的OID
	private static final int[] HASH_IDS = { HASH_SM3, HASH_SHA1, HASH_SHA256, HASH_SHA512, HASH_SHA384, HASH_SHA224,
			HASH_MD5 };
	/**
	 * Parallel to HASH_IDS: entry i of one belongs to entry i of the other, so both arrays must
	 * keep the same length and order, since hashOid and hashId search them by position.
	 */
	private static final String[] HASH_OIDS = { "1.2.156.10197.1.401", "1.3.14.3.2.26", "2.16.840.1.101.3.4.2.1",
			"2.16.840.1.101.3.4.2.3", "2.16.840.1.101.3.4.2.2", "2.16.840.1.101.3.4.2.4", "1.2.840.113549.2.5" };

	// 算法OID
	private static final ASN1ObjectIdentifier OID_SM2_SIGN = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
	private static final ASN1ObjectIdentifier OID_SM2_ENC = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
	private static final ASN1ObjectIdentifier OID_SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104.2");

	// PKCS#7内容类型：数据、签名数据、数字信封
	private static final ASN1ObjectIdentifier[] PKCS7_TYPES = { PKCSObjectIdentifiers.data,
			PKCSObjectIdentifiers.signedData, PKCSObjectIdentifiers.envelopedData };
	// GM/T 0010内容类型：数据、签名数据、数字信封
	private static final ASN1ObjectIdentifier[] SM2_TYPES = { new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"),
			new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"), new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3") };

	// SM2曲线参数
	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
	/**
	 * Curve domain used to build SM2 encryption keys; signing and verification work on SM2_CURVE
	 * directly.
	 */
	private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE);

	/**
	 * Passed as an object to the verifier builders and CertificateFactory rather than looked up by
	 * name.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * One shared generator supplies SM2 nonces, SM2 encryption randomness and fresh SM4 keys and
	 * IVs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 向加密机发送指令，参数依次为int（4字节）或字节数组/字符串（长度+内容）
	 * 
	 * @return 响应数据
	 * @throws SVSException
	 *             通信失败或加密机返回错误码
	 */
	private byte[] call(int cmd, Object... fields) throws SVSException {
		// Integers are written as 4 bytes; strings (UTF-8) and byte arrays as a 4-byte length
		// followed by the bytes. For call(CMD_SM2_SIGN, 3, 1, e) with a 32-byte e the body is
		// 4+4+4+32 = 44 bytes. Any other argument type fails the byte[] cast.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object field : fields) {
			byte[] b = (field instanceof Integer) ? Bytes.int2bytes((Integer) field)
					: (field instanceof String) ? ((String) field).getBytes(StandardCharsets.UTF_8) : (byte[]) field;
			if (!(field instanceof Integer)) {
				out.write(Bytes.int2bytes(b.length), 0, 4);
			}
			out.write(b, 0, b.length);
		}
		Response response = HSMPool.getPool().execute(new Request(cmd, out.toByteArray()));
		// HSMPool.execute leaves the error code to callers; converting it here keeps the code in
		// getErrno, which addSignerCert and removeSignerCert test for SDR_KEYNOTEXIST.
		int code = response.getErrorCode();
		if (code != SwError.SDR_OK) {
			throw new SVSException(SwError.toErrorInfo(code), code);
		}
		return response.getData();
	}

	// 读取响应数据中off处的字节数组字段（长度+内容）
	private static byte[] field(byte[] data, int off) {
		// Reads the 4-byte length at off and that many bytes after it; callers advance off by 4
		// plus that length.
		return Bytes.subbytes(data, off + 4, Bytes.bytes2int(data, off));
	}

	// 将其它异常包装为SVSException
	private static SVSException error(String message, Exception e) {
		// An SVSException passes through unchanged, so device error codes and specific messages
		// survive the catch-all blocks that call this.
		if (e instanceof SVSException) {
			return (SVSException) e;
		}
		return new SVSException(message + ": " + e, e);
	}

	// 计算hash
	private static byte[] hash(int hashAlg, byte[]... parts) throws SVSException {
		try {
			// An unknown algorithm id makes HashFactory throw CryptoException, which is rethrown
			// with its message.
			Digest digest = HashFactory.getInstance(hashAlg);
			// Parts are fed in order, so hash(alg, a, b) equals the hash of a followed by b.
			for (byte[] part : parts) {
				digest.update(part, 0, part.length);
			}
			byte[] out = new byte[digest.getDigestSize()];
			digest.doFinal(out, 0);
			return out;
		} catch (CryptoException e) {
			throw new SVSException(e.getMessage(), e);
		}
	}

	// hash算法OID
	private static ASN1ObjectIdentifier hashOid(int hashAlg) throws SVSException {
		for (int i = 0; i < HASH_IDS.length; i++) {
			if (HASH_IDS[i] == hashAlg) {
				return new ASN1ObjectIdentifier(HASH_OIDS[i]);
			}
		}
		throw new SVSException("hash算法不支持: " + hashAlg);
	}

	// OID对应的hash算法标识
	private static int hashId(ASN1ObjectIdentifier oid) throws SVSException {
		for (int i = 0; i < HASH_IDS.length; i++) {
			if (HASH_OIDS[i].equals(oid.getId())) {
				return HASH_IDS[i];
			}
		}
		throw new SVSException("hash算法不支持: " + oid);
	}

	private static byte[] der(ASN1Encodable obj) throws SVSException {
		try {
			// Forces DER, so re-encoded structures such as signed attribute sets come out in the
			// canonical form that signatures are computed over.
			return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw error("编码失败", e);
		}
	}

	private static byte[] readFile(String path) throws SVSException {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			throw error("读取文件失败", e);
		}
	}

	private static String formatTime(Date date) {
		// Times are rendered in GMT as 14 zero-padded digits: year, month, day, hour, minute,
		// second.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	// ---------------------------------------------------------------- 证书解析

	private static X509CertificateHolder parseCert(byte[] cert) throws SVSException {
		try {
			return new X509CertificateHolder(cert);
		} catch (Exception e) {
			throw error("证书格式错误", e);
		}
	}

	// 证书公钥（SubjectPublicKeyInfo中的公钥比特串）
	private static byte[] keyBits(byte[] cert) throws SVSException {
		// Returns the raw subjectPublicKey bits: for SM2 the encoded curve point with its format
		// byte, for RSA the DER RSAPublicKey.
		return parseCert(cert).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
	}

	private static boolean isRsaCert(byte[] cert) throws SVSException {
		return parseCert(cert).getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm()
				.equals(PKCSObjectIdentifiers.rsaEncryption);
	}

	// 证书的RSA公钥
	private static RSAKeyParameters rsaKey(byte[] cert) throws SVSException {
		try {
			RSAPublicKey key = RSAPublicKey.getInstance(keyBits(cert));
			return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
		} catch (Exception e) {
			throw error("不是RSA证书", e);
		}
	}

	// 证书的SM2公钥（X||Y）
	private static byte[] sm2Key(byte[] cert) throws SVSException {
		byte[] bits = keyBits(cert);
		// Drops the first byte, the uncompressed-point marker, leaving X||Y; a 65-byte key gives
		// the 64 bytes that sm2Point and sm2VerifyDigest expect.
		return Arrays.copyOfRange(bits, 1, bits.length);
	}

	// 名称中指定OID的属性值，没有时为""
	private static String rdn(X500Name name, ASN1ObjectIdentifier oid) {
		RDN[] rdns = name.getRDNs(oid);
		// Only the first matching RDN and its first value are used.
		return rdns.length == 0 ? "" : text(rdns[0].getFirst().getValue());
	}

	private static String text(ASN1Encodable value) {
		return (value instanceof ASN1String) ? ((ASN1String) value).getString() : value.toString();
	}

	// 扩展项的值：字符串类型取文本，否则为扩展值的十六进制，没有时为""
	private static String extValue(X509CertificateHolder cert, String oid) throws SVSException {
		// A missing extension gives an empty string; a parsed string type other than a bit string
		// returns its text, and every other case returns the raw extension octets as uppercase
		// hex.
		Extension ext = cert.getExtension(new ASN1ObjectIdentifier(oid));
		if (ext == null) {
			return "";
		}
		byte[] octets = ext.getExtnValue().getOctets();
		try {
			ASN1Primitive value = ASN1Primitive.fromByteArray(octets);
			if (value instanceof ASN1String && !(value instanceof ASN1BitString)) {
				return ((ASN1String) value).getString();
			}
		} catch (Exception e) {
			// 不是ASN.1编码，按十六进制返回
		}
		return Hex.toHexString(octets).toUpperCase();
	}

	// 加密机中的可信CA证书
	private List<X509CertificateHolder> caCerts() throws SVSException {
		byte[] data = call(CMD_CA_CERTS);
		List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();
		// Layout: a 4-byte count, then that many length-prefixed certificates; off starts after
		// the count and moves by 4 plus each length.
		for (int i = 0, n = Bytes.bytes2int(data), off = 4; i < n; i++) {
			byte[] cert = field(data, off);
			off += 4 + cert.length;
			certs.add(parseCert(cert));
		}
		return certs;
	}

	// 由issuer签发且签名正确
	private static boolean signedBy(X509CertificateHolder cert, X509CertificateHolder issuer) {
		try {
			// The name comparison runs first, so signatures are checked only against matching
			// issuers; any verifier failure, such as a key type the issuer cannot check, counts as
			// not signed.
			return cert.getIssuer().equals(issuer.getSubject())
					&& cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuer));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 证书验证：颁发者在可信CA证书中且签名正确、在有效期内，有CRL（由该颁发者签发）时序列号不在其中
	 */
	private boolean checkCert(byte[] cert, byte[] crl) throws SVSException {
		X509CertificateHolder holder = parseCert(cert);
		// The first trusted CA that signed the certificate decides the result; if none did, the
		// result is false.
		for (X509CertificateHolder issuer : caCerts()) {
			if (!signedBy(holder, issuer)) {
				continue;
			}
			if (!holder.isValidOn(new Date())) {
				return false;
			}
			// A null or empty CRL skips revocation. A CRL counts only if its signature verifies
			// with this same CA; otherwise its entries are not consulted. A malformed CRL throws
			// instead of returning false.
			if (crl != null && crl.length > 0) {
				try {
					X509CRLHolder crlHolder = new X509CRLHolder(crl);
					if (crlHolder.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(issuer))
							&& crlHolder.getRevokedCertificate(holder.getSerialNumber()) != null) {
						return false;
					}
				} catch (Exception e) {
					throw error("CRL格式错误", e);
				}
			}
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- 密钥

	private static int algOf(int keyType) {
		// Only the two RSA key types map to RSA; every other value is treated as SM2.
		return (keyType == KEY_TYPE_RSA_SIGN || keyType == KEY_TYPE_RSA_ENC) ? ALG_RSA : ALG_SM2;
	}

	private static int usageOf(int keyType) {
		// Only the two sign types map to KEY_TYPE_SIGN; every other value is treated as an
		// encryption key.
		return (keyType == KEY_TYPE_RSA_SIGN || keyType == KEY_TYPE_SM2_SIGN) ? KEY_TYPE_SIGN : KEY_TYPE_ENC;
	}

	// 密钥访问授权（pin为null时不需要）
	private void accessRight(int alg, int keyIndex, byte[] pin) throws SVSException {
		// A null PIN skips the access-right command entirely; any non-null PIN, even an empty one,
		// is sent.
		if (pin != null) {
			call(CMD_ACCESS_RIGHT, alg, keyIndex, pin);
		}
	}

	// 设备SM2公钥（X||Y）
	private byte[] sm2PublicKey(int keyIndex, int usage) throws SVSException {
		return call(CMD_EXPORT_PUBLIC_KEY, ALG_SM2, keyIndex, usage);
	}

	// 签名服务器中存储的证书，没有时为null
	private byte[] storedCert(int keyType, String labelName) throws SVSException {
		// Enumerates the whole store on each call and returns the first certificate whose key type
		// and container name both match.
		for (UserCert cert : saf_EnumCertificateInfo()) {
			if (cert.getKeyUsage() == keyType && cert.getContainerName().equals(labelName)) {
				return cert.getCertificate();
			}
		}
		return null;
	}

	// SM2密钥索引对应的存储证书
	private byte[] storedSm2Cert(int keyIndex, int usage) throws SVSException {
		// Key indexes are 1-based, matching getIndexByLabel: index 1 reads label 0 from the SM2
		// key status.
		String label = getSM2KeyStatus().getKeyLabel()[keyIndex - 1];
		return storedCert(usage == KEY_TYPE_SIGN ? KEY_TYPE_SM2_SIGN : KEY_TYPE_SM2_ENC, label);
	}

	// 存储了该证书的设备密钥
	private UserCert certOwner(byte[] cert) throws SVSException {
		// Matching is byte-for-byte, so a certificate encoded differently from the stored copy is
		// not found.
		for (UserCert userCert : saf_EnumCertificateInfo()) {
			if (Arrays.areEqual(userCert.getCertificate(), cert)) {
				return userCert;
			}
		}
		throw new SVSException("证书没有对应的设备密钥");
	}

	// 用存储了该证书的设备密钥对e（SM2）或DigestInfo（RSA）签名
	private byte[] signByCert(byte[] cert, byte[] input) throws SVSException {
		// Three device exchanges: enumerate the store, resolve the label to an index, then sign.
		// The input goes to the device as given, so callers pass e for SM2 and a DER DigestInfo
		// for RSA.
		UserCert owner = certOwner(cert);
		int index = getIndexByLabel(owner.getKeyUsage(), owner.getContainerName());
		int cmd = algOf(owner.getKeyUsage()) == ALG_RSA ? CMD_RSA_SIGN : CMD_SM2_SIGN;
		return call(cmd, index, usageOf(owner.getKeyUsage()), input);
	}

	// ---------------------------------------------------------------- SM2运算

	/**
	 * e = H(Z || data)，Z由用户标识（null时为默认标识）和公钥（X||Y）计算
	 */
	private static byte[] sm2E(int hashAlg, byte[] userId, byte[] publicKey, byte[] data) throws SVSException {
		byte[] id = (userId == null) ? DEFAULT_USER_ID : userId;
		// ENTL is the user id length in bits as two big-endian bytes: a 16-byte id is 128 bits,
		// giving 0x00 0x80.
		byte[] entl = { (byte) (id.length >> 5), (byte) (id.length << 3) };
		// Z hashes ENTL, the id, curve coefficients a and b, the base point coordinates and the
		// 64-byte public key; e then hashes Z followed by the data, both with hashAlg.
		byte[] z = hash(hashAlg, entl, id, SM2_CURVE.getCurve().getA().getEncoded(),
				SM2_CURVE.getCurve().getB().getEncoded(), SM2_CURVE.getG().getAffineXCoord().getEncoded(),
				SM2_CURVE.getG().getAffineYCoord().getEncoded(), publicKey);
		return hash(hashAlg, z, data);
	}

	private static ECPoint sm2Point(byte[] publicKey) {
		// Bytes 0-31 give X and bytes 32-63 give Y, each read as an unsigned integer.
		return SM2_CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(publicKey, 0, 32)),
				new BigInteger(1, Arrays.copyOfRange(publicKey, 32, 64)));
	}

	// 软算法SM2签名，返回R||S
	private static byte[] sm2SignDigest(BigInteger d, byte[] e) {
		BigInteger n = SM2_CURVE.getN();
		BigInteger eInt = new BigInteger(1, e);
		while (true) {
			// k is drawn from [1, n-1] each round; r = (e + x1) mod n, where x1 is the
			// x-coordinate of kG, and rounds with r = 0 or r + k = n are discarded.
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
			BigInteger r = eInt.add(SM2_CURVE.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			// s = (1 + d)^-1 * (k - r*d) mod n, and a zero s also restarts. r and s are each
			// left-padded to 32 bytes, so the result is always 64 bytes.
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
			}
		}
	}

	// 验证SM2签名值R||S
	private static boolean sm2VerifyDigest(byte[] e, byte[] signValue, byte[] publicKey) {
		// Anything other than a 64-byte R||S and a 64-byte X||Y key is rejected without an
		// exception.
		if (signValue == null || signValue.length != 64 || publicKey == null || publicKey.length != 64) {
			return false;
		}
		BigInteger n = SM2_CURVE.getN();
		BigInteger r = new BigInteger(1, Arrays.copyOfRange(signValue, 0, 32));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(signValue, 32, 64));
		BigInteger t = r.add(s).mod(n);
		// r and s must lie in [1, n-1] and t = (r + s) mod n must be non-zero, otherwise the
		// signature is invalid.
		if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
			return false;
		}
		try {
			// Computes sG + tP and accepts when (e + x of that point) mod n equals r; a public key
			// that is not a valid curve point throws IllegalArgumentException, reported as false.
			ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2_CURVE.getG(), s, sm2Point(publicKey), t).normalize();
			return new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	// 软算法SM2私钥对应的公钥（X||Y）
	private static byte[] sm2PublicKey(BigInteger d) {
		// P = dG in uncompressed form, with the format byte removed to give X||Y.
		byte[] point = SM2_CURVE.getG().multiply(d).normalize().getEncoded(false);
		return Arrays.copyOfRange(point, 1, point.length);
	}

	private static byte[] sm2Encrypt(byte[] publicKey, byte[] data) throws SVSException {
		try {
			// Ciphertext is laid out as C1, then the C3 hash, then C2; each call takes a fresh
			// ephemeral key from RANDOM.
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sm2Point(publicKey), SM2_DOMAIN), RANDOM));
			return engine.processBlock(data, 0, data.length);
		} catch (Exception e) {
			throw error("SM2加密失败", e);
		}
	}

	// ---------------------------------------------------------------- RSA运算

	private static byte[] digestInfo(int hashAlg, byte[] digest) throws SVSException {
		// Wraps the digest with its hash OID and NULL parameters; an unsupported hash id throws
		// from hashOid.
		return der(new DigestInfo(new AlgorithmIdentifier(hashOid(hashAlg), DERNull.INSTANCE), digest));
	}

	// PKCS#1 v1.5 RSA运算
	private static byte[] rsa(boolean forEncryption, CipherParameters key, byte[] data) throws SVSException {
		try {
			// PKCS#1 v1.5 over blinded RSA: a private key with forEncryption true yields a
			// signature block, and a public key with false recovers the padded content.
			AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
			cipher.init(forEncryption, key);
			return cipher.processBlock(data, 0, data.length);
		} catch (Exception e) {
			throw error("RSA运算失败", e);
		}
	}

	private static boolean rsaVerifyDigest(RSAKeyParameters key, int hashAlg, byte[] digest, byte[] signValue)
			throws SVSException {
		// The DigestInfo is built outside the try, so an unsupported hash throws, while a
		// signature that fails to unpad returns false; the comparison runs in constant time.
		byte[] expected = digestInfo(hashAlg, digest);
		try {
			return Arrays.constantTimeAreEqual(expected, rsa(false, key, signValue));
		} catch (SVSException e) {
			return false;
		}
	}

	private static RSAKeyParameters rsaKey(ExRSArefPublicKey key) {
		// Both components are read as unsigned big-endian magnitudes.
		return new RSAKeyParameters(false, new BigInteger(1, key.getN()), new BigInteger(1, key.getE()));
	}

	private static byte[] rsaSoftSign(IRSArefPrivateKey pk, byte[] digestInfo) throws SVSException {
		// Rebuilds a CRT private key from all eight components, each read unsigned, then pads and
		// signs the given DigestInfo.
		return rsa(true, new RSAPrivateCrtKeyParameters(new BigInteger(1, pk.getN()), new BigInteger(1, pk.getE()),
				new BigInteger(1, pk.getD()), new BigInteger(1, pk.getPrime1()), new BigInteger(1, pk.getPrime2()),
				new BigInteger(1, pk.getDPrime1()), new BigInteger(1, pk.getDPrime2()),
				new BigInteger(1, pk.getCoef())), digestInfo);
	}

	// ---------------------------------------------------------------- 随机数与密钥

	@Override
	public String getRandom(int len) throws SVSException {
		// len goes to the device as a 4-byte integer; the random bytes come back Base64-encoded as
		// text.
		return new String(Base64.encode(call(CMD_RANDOM, len)));
	}

	@Override
	public RSAKeyStatus getRSAKeyStatus() throws SVSException {
		RSAKeyStatus status = new RSAKeyStatus();
		status.decode(call(CMD_KEY_STATUS, ALG_RSA));
		return status;
	}

	@Override
	public SM2KeyStatus getSM2KeyStatus() throws SVSException {
		SM2KeyStatus status = new SM2KeyStatus();
		status.decode(call(CMD_KEY_STATUS, ALG_SM2));
		return status;
	}

	@Override
	public int getIndexByLabel(int keyType, String labelName) throws SVSException {
		// A slot counts as present when its entry is positive; the first present slot whose label
		// equals labelName wins and its 1-based index is returned, so a match at position 2 gives
		// 3.
		KeyStatus status = (algOf(keyType) == ALG_RSA) ? getRSAKeyStatus() : getSM2KeyStatus();
		int[] keys = (usageOf(keyType) == KEY_TYPE_SIGN) ? status.getKeySign() : status.getKeyEnc();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] > 0 && status.getKeyLabel()[i].equals(labelName)) {
				return i + 1;
			}
		}
		throw new SVSException("没有标签为" + labelName + "的密钥");
	}

	@Override
	public byte[] exportPublicKey(String labelName, int type) throws SVSException {
		// Resolves the label to an index first, so exporting costs two device exchanges.
		return call(CMD_EXPORT_PUBLIC_KEY, algOf(type), getIndexByLabel(type, labelName), usageOf(type));
	}

	// ---------------------------------------------------------------- 证书存储

	@Override
	public boolean addSignerCert(int keyType, String labelName, byte[] certData) throws SVSException {
		try {
			// A missing key (SDR_KEYNOTEXIST) is reported as false; every other device or
			// transport error propagates.
			call(CMD_CERT_ADD, keyType, labelName, certData);
			return true;
		} catch (SVSException e) {
			if (e.getErrno() == SwError.SDR_KEYNOTEXIST) {
				return false;
			}
			throw e;
		}
	}

	@Override
	public boolean removeSignerCert(int keyType, String labelName) throws SVSException {
		try {
			// Same error handling as addSignerCert.
			call(CMD_CERT_REMOVE, keyType, labelName);
			return true;
		} catch (SVSException e) {
			if (e.getErrno() == SwError.SDR_KEYNOTEXIST) {
				return false;
			}
			throw e;
		}
	}

	@Override
	public Certificate[] getCertChain(int keyType, String labelName) throws SVSException {
		byte[] stored = storedCert(keyType, labelName);
		if (stored == null) {
			throw new SVSException("没有存储标签为" + labelName + "的证书");
		}
		List<X509CertificateHolder> chain = new ArrayList<X509CertificateHolder>();
		chain.add(parseCert(stored));
		List<X509CertificateHolder> caCerts = caCerts();
		X509CertificateHolder current = chain.get(0);
		// Follows issuer links through the device's CA list until a self-signed certificate, no
		// signing CA, or a CA already in the chain, which stops loops. For leaf, intermediate and
		// self-signed root the result holds those three in that order.
		while (!current.getIssuer().equals(current.getSubject())) {
			X509CertificateHolder issuer = null;
			// There is no break, so when several CAs verify, the last one in the list is taken.
			for (X509CertificateHolder ca : caCerts) {
				if (signedBy(current, ca)) {
					issuer = ca;
				}
			}
			if (issuer == null || chain.contains(issuer)) {
				break;
			}
			chain.add(issuer);
			current = issuer;
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", BC);
			Certificate[] result = new Certificate[chain.size()];
			for (int i = 0; i < result.length; i++) {
				// Each holder is re-encoded and parsed into a JCA certificate with the Bouncy
				// Castle provider.
				result[i] = factory.generateCertificate(new ByteArrayInputStream(chain.get(i).getEncoded()));
			}
			return result;
		} catch (Exception e) {
			throw error("证书转换失败", e);
		}
	}

	@Override
	public ArrayList<UserCert> saf_EnumCertificateInfo() throws SVSException {
		byte[] data = call(CMD_CERT_LIST);
		ArrayList<UserCert> certs = new ArrayList<UserCert>();
		// Each record is a 4-byte key type, a length-prefixed label and a length-prefixed
		// certificate. The first jump is 8 plus the label length (type plus label length field),
		// so a 2-byte label moves off by 10.
		for (int i = 0, n = Bytes.bytes2int(data), off = 4; i < n; i++) {
			int keyType = Bytes.bytes2int(data, off);
			byte[] label = field(data, off + 4);
			off += 8 + label.length;
			byte[] cert = field(data, off);
			off += 4 + cert.length;
			// Labels are decoded as UTF-8, the same charset call uses when sending strings.
			certs.add(new UserCert(cert, new String(label, StandardCharsets.UTF_8), keyType));
		}
		return certs;
	}

	// ---------------------------------------------------------------- 证书信息

	@Override
	public String getCertDetail(byte[] certData, int nElement) throws SVSException {
		X509CertificateHolder cert = parseCert(certData);
		// names is indexed by offset from the first constant of each range, so the issuer and
		// subject constants must run in the order C, O, OU, ST, CN, L, E.
		ASN1ObjectIdentifier[] names = { BCStyle.C, BCStyle.O, BCStyle.OU, BCStyle.ST, BCStyle.CN, BCStyle.L,
				BCStyle.E };
		if (nElement >= CERT_ELEMENT_COUNTRY && nElement <= CERT_ELEMENT_PUB_EMAIL) {
			return rdn(cert.getIssuer(), names[nElement - CERT_ELEMENT_COUNTRY]);
		}
		if (nElement >= CERT_ELEMENT_USR_COUNTRY && nElement <= CERT_ELEMTNT_USR_EMAIL) {
			return rdn(cert.getSubject(), names[nElement - CERT_ELEMENT_USR_COUNTRY]);
		}
		switch (nElement) {
			case CERT_ELEMENT_VERSION: return String.valueOf(cert.getVersionNumber());
			// The serial is uppercase hex without leading zeros, so 255 gives FF.
			case CERT_ELEMENT_SID: return cert.getSerialNumber().toString(16).toUpperCase();
			case CERT_ELEMENT_SIGN_ALG: return new DefaultAlgorithmNameFinder().getAlgorithmName(cert.getSignatureAlgorithm());
			case CERT_ELEMENT_START_TIME: return formatTime(cert.getNotBefore());
			case CERT_ELEMENT_DEAD_TIME: return formatTime(cert.getNotAfter());
			// The public key element is the whole DER SubjectPublicKeyInfo in Base64, while the
			// SHA-1 element hashes only the key bits inside it.
			case CERT_ELEMTNT_USR_PUB_KEY: return new String(Base64.encode(der(cert.getSubjectPublicKeyInfo())));
			case CERT_ELEMTNT_CUSTOME_LEVEL: return extValue(cert, OID_COMMON);
			case CERT_ELEMTNT_PUB_KEY_SHA1: return Hex.toHexString(hash(HASH_SHA1, keyBits(certData))).toUpperCase();
			default: throw new SVSException("不支持的证书信息项: " + nElement);
		}
	}

	@Override
	public String getCertExtInfoByOID(byte[] certData, String oid) throws SVSException {
		return extValue(parseCert(certData), oid);
	}

	@Override
	public String[] enumCertExtOIDInfo(byte[] certData) throws SVSException {
		X509CertificateHolder cert = parseCert(certData);
		// A certificate without extensions yields an empty array, not null.
		if (!cert.hasExtensions()) {
			return new String[0];
		}
		ASN1ObjectIdentifier[] oids = cert.getExtensions().getExtensionOIDs();
		String[] result = new String[oids.length];
		for (int i = 0; i < oids.length; i++) {
			result[i] = oids[i].getId();
		}
		return result;
	}

	@Override
	public String getCertInfoByOID(byte[] certData, String oid) throws SVSException {
		X509CertificateHolder cert = parseCert(certData);
		String value = rdn(cert.getSubject(), new ASN1ObjectIdentifier(oid));
		// Subject attributes take precedence; an empty or missing subject value falls back to the
		// extension with that OID.
		return value.length() > 0 ? value : extValue(cert, oid);
	}

	// ---------------------------------------------------------------- 证书验证

	@Override
	public boolean sm2VerifyCert(int certFlag, byte[] cert) throws SVSException {
		// certFlag 1 fetches the device CRL; any other value checks only issuer and validity. An
		// empty device CRL also skips revocation inside checkCert.
		return checkCert(cert, certFlag == 1 ? call(CMD_CRL) : null);
	}

	@Override
	public boolean verifyCert(int keyType, byte[] cert) throws SVSException {
		// keyType is not used; the device CRL is always consulted.
		return checkCert(cert, call(CMD_CRL));
	}

	@Override
	public boolean saf_VerifyCertificate(byte[] cert) throws SVSException {
		return checkCert(cert, null);
	}

	@Override
	public boolean saf_VerifyCertificateByCrl(byte[] cert, byte[] crlBuffer) throws SVSException {
		return checkCert(cert, crlBuffer);
	}

	@Override
	public String saf_GetCertificateRevocationTime(byte[] Cert) throws SVSException {
		byte[] crl = call(CMD_CRL);
		// An empty device CRL and a certificate that is not listed both return an empty string.
		if (crl.length == 0) {
			return "";
		}
		try {
			X509CRLEntryHolder entry = new X509CRLHolder(crl).getRevokedCertificate(parseCert(Cert).getSerialNumber());
			return entry == null ? "" : formatTime(entry.getRevocationDate());
		} catch (Exception e) {
			throw error("CRL格式错误", e);
		}
	}

	// ---------------------------------------------------------------- SM2签名

	@Override
	public byte[] sm2Sign(String keyName, int hashAlg, byte[] hashedData) throws SVSException {
		// Resolves the label among SM2 signing keys and signs with the default user id through the
		// device path below.
		int index = getIndexByLabel(KEY_TYPE_SM2_SIGN, keyName);
		return p1SignData(index, KEY_TYPE_SIGN, hashAlg, hashedData, null);
	}

	@Override
	public boolean sm2Verify(byte[] hashedData, byte[] signValue, byte[] publicKey) throws SVSException {
		// Fixed to SM3 and the default user id; keyType plays no part in the verification.
		return p1VerifySignedData(signValue, HASH_SM3, KEY_TYPE_SIGN, publicKey, hashedData, null);
	}

	@Override
	public byte[] p1SignData(int keyIndex, int keyType, int hashAlg, byte[] hashedData, byte[] userID)
			throws SVSException {
		// Exports the device public key to compute Z, derives e locally, then sends only e to the
		// device for signing; keyType is passed as the usage.
		byte[] e = sm2E(hashAlg, userID, sm2PublicKey(keyIndex, keyType), hashedData);
		return call(CMD_SM2_SIGN, keyIndex, keyType, e);
	}

	@Override
	public byte[] p1SignData(String labelName, int keyType, int hashAlg, byte[] hashedData, byte[] userID)
			throws SVSException {
		// KEY_TYPE_SIGN selects the SM2 signing slots; any other value selects the SM2 encryption
		// slots.
		int index = getIndexByLabel(keyType == KEY_TYPE_SIGN ? KEY_TYPE_SM2_SIGN : KEY_TYPE_SM2_ENC, labelName);
		return p1SignData(index, keyType, hashAlg, hashedData, userID);
	}

	@Override
	public byte[] p1SignData(SM2refPrivateKey pk, int hashAlg, byte[] inData, byte[] userId) throws SVSException {
		BigInteger d = new BigInteger(1, pk.getD());
		// Software path: the public key for Z is derived from d, and no device call is made.
		return sm2SignDigest(d, sm2E(hashAlg, userId, sm2PublicKey(d), inData));
	}

	@Override
	public byte[] p1SignData(IRSArefPrivateKey pk, int hashAlg, byte[] inData) throws SVSException {
		// Software path: hashes inData, wraps it in a DigestInfo, then signs with the local CRT
		// key.
		return rsaSoftSign(pk, digestInfo(hashAlg, hash(hashAlg, inData)));
	}

	@Override
	public boolean p1VerifySignedData(byte[] signValue, int hashAlg, int keyType, byte[] publicKey,
			byte[] hashedData, byte[] userId) throws SVSException {
		// publicKey must be 64-byte X||Y; it feeds both Z and the point check.
		return sm2VerifyDigest(sm2E(hashAlg, userId, publicKey, hashedData), signValue, publicKey);
	}

	@Override
	public byte[] saf_GetSm2PublicKey(byte[] signCert, int keyIndex) throws SVSException {
		// With a certificate, keyIndex is ignored and the key comes from the certificate.
		return signCert != null ? sm2Key(signCert) : sm2PublicKey(keyIndex, KEY_TYPE_SIGN);
	}

	@Override
	public byte[] saf_EccSign(byte[] signCert, int hashType, byte[] sha1Hash) throws SVSException {
		// The input is sent to the device unchanged as e; hashType is not used and no Z is added
		// here.
		return signByCert(signCert, sha1Hash);
	}

	@Override
	public boolean saf_EccVerifySign(byte[] hashedData, int hashType, byte[] sValue, byte[] publicKey)
			throws SVSException {
		// hashedData is used directly as e with no Z computation, matching what saf_EccSign sends
		// to the device.
		return sm2VerifyDigest(hashedData, sValue, publicKey);
	}

	@Override
	public boolean saf_EccVerifySignByCert(int hashType, byte[] hashedData, byte[] signedData, byte[] signCert)
			throws SVSException {
		return sm2VerifyDigest(hashedData, signedData, sm2Key(signCert));
	}

	@Override
	public byte[] saf_Sm2SignFile(byte[] signCert, int hashType, String filePath) throws SVSException {
		// The whole file is read into memory, then e is computed with the default user id and the
		// certificate key before device signing.
		return signByCert(signCert, sm2E(hashType, null, sm2Key(signCert), readFile(filePath)));
	}

	@Override
	public boolean saf_Sm2VerifySignFile(int hashType, String filePath, byte[] sValue, byte[] signCert)
			throws SVSException {
		byte[] publicKey = sm2Key(signCert);
		return sm2VerifyDigest(sm2E(hashType, null, publicKey, readFile(filePath)), sValue, publicKey);
	}

	// ---------------------------------------------------------------- RSA签名

	@Override
	public byte[] saf_GetRsaPublicKey(byte[] signCert, int keyIndex) throws SVSException {
		// Without a certificate, the device signing key at keyIndex is exported as the device
		// returns it.
		if (signCert == null) {
			return call(CMD_EXPORT_PUBLIC_KEY, ALG_RSA, keyIndex, KEY_TYPE_SIGN);
		}
		RSAKeyParameters key = rsaKey(signCert);
		// toByteArray is two's complement, so a modulus with its top bit set carries an extra
		// leading zero byte.
		return new ExRSArefPublicKey(key.getModulus().toByteArray(), key.getExponent().toByteArray()).encode();
	}

	@Override
	public byte[] saf_RsaSign(byte[] signCert, int hashType, byte[] sha1Hash) throws SVSException {
		// The given digest is wrapped in a DigestInfo for hashType; the device then applies the
		// RSA private-key operation.
		return signByCert(signCert, digestInfo(hashType, sha1Hash));
	}

	@Override
	public byte[] saf_RsaSignFile(byte[] signCert, int hashType, String hashFilePath) throws SVSException {
		// Hashes the file locally, then signs the digest as saf_RsaSign does.
		return saf_RsaSign(signCert, hashType, hash(hashType, readFile(hashFilePath)));
	}

	@Override
	public boolean saf_RsaVerifySign(int hashType, byte[] hashedData, byte[] sValue, byte[] publicKey)
			throws SVSException {
		ExRSArefPublicKey key = new ExRSArefPublicKey();
		key.decode(publicKey);
		// publicKey is decoded as an ExRSArefPublicKey structure rather than a certificate.
		return rsaVerifyDigest(rsaKey(key), hashType, hashedData, sValue);
	}

	@Override
	public boolean saf_RsaVerifySignFile(int hashType, String hashFilePath, byte[] signedData, byte[] signCert)
			throws SVSException {
		return saf_VerifySignByCert(hashType, hash(hashType, readFile(hashFilePath)), signedData, signCert);
	}

	@Override
	public boolean saf_VerifySignByCert(int hashType, byte[] hashedData, byte[] signedData, byte[] signCert)
			throws SVSException {
		// Any certificate whose key is not rsaEncryption is verified as SM2, with hashedData used
		// directly as e.
		if (!isRsaCert(signCert)) {
			return saf_EccVerifySignByCert(hashType, hashedData, signedData, signCert);
		}
		return rsaVerifyDigest(rsaKey(signCert), hashType, hashedData, signedData);
	}

	// ---------------------------------------------------------------- 加解密

	@Override
	public byte[] sm2EncryptData(byte[] receiverCert, byte[] plainData) throws SVSException {
		// The receiver key is the certificate's point with the format byte removed.
		return sm2Encrypt(sm2Key(receiverCert), plainData);
	}

	@Override
	public byte[] sm2DecryptData(int keyIndex, byte[] encData) throws SVSException {
		// Always uses the encryption key slot at keyIndex.
		return call(CMD_SM2_DECRYPT, keyIndex, KEY_TYPE_ENC, encData);
	}

	@Override
	public byte[] sm2DecryptData(byte[] signerCert, int keyIndex, byte[] encData) throws SVSException {
		// signerCert is not used.
		return sm2DecryptData(keyIndex, encData);
	}

	@Override
	public byte[] rsaEncryptData(byte[] receiverCert, byte[] plainData) throws SVSException {
		// PKCS#1 v1.5 encryption under the certificate's RSA key; a non-RSA certificate throws.
		return rsa(true, rsaKey(receiverCert), plainData);
	}

	@Override
	public byte[] saf_RsaPublicKeyEncByCert(byte[] signCert, byte[] plainData) throws SVSException {
		return rsaEncryptData(signCert, plainData);
	}

	@Override
	public byte[] rsaDecryptData(int keyIndex, byte[] encData) throws SVSException {
		return call(CMD_RSA_DECRYPT, keyIndex, KEY_TYPE_ENC, encData);
	}

	@Override
	public byte[] rsaDecryptData(byte[] receiverCert, int keyIndex, byte[] encData) throws SVSException {
		return rsaDecryptData(keyIndex, encData);
	}

	// ---------------------------------------------------------------- PKCS#7

	private static IssuerAndSerialNumber issuerAndSerial(byte[] cert) throws SVSException {
		X509CertificateHolder holder = parseCert(cert);
		return new IssuerAndSerialNumber(holder.getIssuer(), holder.getSerialNumber());
	}

	// SM4-CBC加解密，PKCS#7填充
	private static byte[] sm4(boolean forEncryption, byte[] key, byte[] iv, byte[] data) throws SVSException {
		try {
			// getOutputSize is an upper bound; the real length is the sum from processBytes and
			// doFinal, and the array is trimmed to it. 20 plaintext bytes encrypt to 32, and a
			// wrong key or bad padding on decryption throws.
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()),
					new PKCS7Padding());
			cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int len = cipher.processBytes(data, 0, data.length, out, 0);
			len += cipher.doFinal(out, len);
			return Arrays.copyOf(out, len);
		} catch (Exception e) {
			throw error("SM4运算失败", e);
		}
	}

	/**
	 * 生成SignedData。key为设备密钥索引（Integer）、SM2refPrivateKey或IRSArefPrivateKey；
	 * cert为签名者证书，为null时以公钥keyBits的SHA-1作为subjectKeyIdentifier。
	 * 
	 * @param types
	 *            内容类型（PKCS7_TYPES或SM2_TYPES）
	 */
	private byte[] encodeSignedData(ASN1ObjectIdentifier[] types, Object key, int usage, int hashAlg, byte[] data,
			byte[] userId, byte[] cert, byte[] keyBits, boolean detached) throws SVSException {
		// RSA is chosen for a software RSA key or an RSA certificate; a device index with no
		// certificate or with an SM2 certificate takes the SM2 branch.
		boolean rsa = (key instanceof IRSArefPrivateKey) || (cert != null && isRsaCert(cert));
		byte[] signature;
		if (rsa) {
			// The device RSA command receives a DER DigestInfo of the content hash.
			byte[] info = digestInfo(hashAlg, hash(hashAlg, data));
			signature = (key instanceof Integer) ? call(CMD_RSA_SIGN, key, usage, info)
					: rsaSoftSign((IRSArefPrivateKey) key, info);
		} else {
			// keyBits is the 65-byte point with its format byte; dropping that byte gives the X||Y
			// needed for Z.
			byte[] e = sm2E(hashAlg, userId, Arrays.copyOfRange(keyBits, 1, keyBits.length), data);
			byte[] rs = (key instanceof Integer) ? call(CMD_SM2_SIGN, key, usage, e)
					: sm2SignDigest(new BigInteger(1, ((SM2refPrivateKey) key).getD()), e);
			// The 64-byte R||S is re-encoded as a DER SEQUENCE of two INTEGERs, the form
			// verifySignedData parses back.
			signature = der(new DERSequence(new ASN1Encodable[] {
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32))),
					new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64))) }));
		}
		AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(hashOid(hashAlg));
		// With no certificate, the signer is identified by the SHA-1 of keyBits as a
		// subjectKeyIdentifier.
		SignerIdentifier sid = (cert != null) ? new SignerIdentifier(issuerAndSerial(cert))
				: new SignerIdentifier(new DEROctetString(hash(HASH_SHA1, keyBits)));
		// No signed or unsigned attributes are added, so the signature covers the content itself,
		// which is the no-attribute path of verifySignedData.
		SignerInfo signer = new SignerInfo(sid, digestAlg, (ASN1Set) null,
				new AlgorithmIdentifier(rsa ? PKCSObjectIdentifiers.rsaEncryption : OID_SM2_SIGN),
				new DEROctetString(signature), (ASN1Set) null);
		ASN1EncodableVector signedData = new ASN1EncodableVector();
		signedData.add(new ASN1Integer(1));
		signedData.add(new DERSet(digestAlg));
		// Detached output keeps the content type but omits the content bytes.
		signedData.add(new ContentInfo(types[0], detached ? null : new DEROctetString(data)));
		if (cert != null) {
			// The signer certificate goes in the implicit [0] certificates field.
			signedData.add(new DERTaggedObject(false, 0, new DERSet(parseCert(cert).toASN1Structure())));
		}
		signedData.add(new DERSet(signer));
		return der(new ContentInfo(types[1], new DERSequence(signedData)));
	}

	// 用设备SM2密钥签名，cert为null时使用签名服务器中该密钥的证书
	private byte[] deviceSignedData(ASN1ObjectIdentifier[] types, int keyIndex, int usage, int hashAlg, byte[] data,
			byte[] userId, byte[] cert, boolean detached) throws SVSException {
		if (cert == null) {
			cert = storedSm2Cert(keyIndex, usage);
		}
		// Without any certificate, 0x04 is prefixed to the exported X||Y to rebuild the
		// uncompressed key bits.
		byte[] keyBits = (cert != null) ? keyBits(cert) : Arrays.prepend(sm2PublicKey(keyIndex, usage), (byte) 4);
		return encodeSignedData(types, keyIndex, usage, hashAlg, data, userId, cert, keyBits, detached);
	}

	/**
	 * 验证SignedData：cert为null时用其中的证书，data为null时用其中的原文（默认用户标识）
	 */
	private P7VerifyData verifySignedData(byte[] p7, byte[] data, byte[] cert) throws SVSException {
		try {
			SignedData signed = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7))
					.getContent());
			if (data == null) {
				// With no external data, the encapsulated content is used.
				data = ASN1OctetString.getInstance(signed.getEncapContentInfo().getContent()).getOctets();
			}
			if (cert == null) {
				if (signed.getCertificates() == null || signed.getCertificates().size() == 0) {
					throw new SVSException("没有签名者证书");
				}
				// Only the first embedded certificate and, below, the first signer are used.
				cert = der(signed.getCertificates().getObjectAt(0));
			}
			SignerInfo signer = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0));
			int hashAlg = hashId(signer.getDigestAlgorithm().getAlgorithm());
			byte[] signature = signer.getEncryptedDigest().getOctets();
			// 有签名属性时签名针对签名属性，原文须与其中的消息摘要一致
			byte[] signedContent = data;
			ASN1Set attributes = signer.getAuthenticatedAttributes();
			// The attribute set is re-encoded with der before verification, and a missing
			// messageDigest attribute fails the same way as a mismatch.
			if (attributes != null) {
				Attribute digest = new AttributeTable(attributes).get(CMSAttributes.messageDigest);
				if (digest == null || !Arrays.constantTimeAreEqual(hash(hashAlg, data),
						ASN1OctetString.getInstance(digest.getAttrValues().getObjectAt(0)).getOctets())) {
					throw new SVSException("签名验证失败");
				}
				signedContent = der(attributes);
			}
			boolean verified;
			if (isRsaCert(cert)) {
				verified = rsaVerifyDigest(rsaKey(cert), hashAlg, hash(hashAlg, signedContent), signature);
			} else {
				// The DER SEQUENCE of r and s is turned back into the 64-byte R||S that
				// sm2VerifyDigest expects; Z uses the default user id.
				ASN1Sequence rs = ASN1Sequence.getInstance(signature);
				byte[] signValue = Arrays.concatenate(
						BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue()),
						BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue()));
				verified = sm2VerifyDigest(sm2E(hashAlg, null, sm2Key(cert), signedContent), signValue, sm2Key(cert));
			}
			// A failed check throws instead of returning false; error passes this SVSException on
			// unchanged.
			if (!verified) {
				throw new SVSException("签名验证失败");
			}
			return new P7VerifyData(data, cert);
		} catch (Exception e) {
			throw error("签名数据格式错误", e);
		}
	}

	/**
	 * 生成数字信封：内容以新的SM4密钥CBC加密，密钥用接收者证书的公钥加密；
	 * cert为null时接收者为设备SM2公钥keyBits
	 */
	private byte[] encodeEnveloped(ASN1ObjectIdentifier[] types, ASN1ObjectIdentifier contentType, byte[] cert,
			byte[] keyBits, int symAlg, byte[] content) throws SVSException {
		// Only SGD_SM4_CBC is accepted; each call draws a fresh 16-byte SM4 key and IV.
		if (symAlg != SGD_SM4_CBC) {
			throw new SVSException("对称算法不支持: " + symAlg);
		}
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		RANDOM.nextBytes(key);
		RANDOM.nextBytes(iv);
		boolean rsa = (cert != null) && isRsaCert(cert);
		RecipientIdentifier rid;
		// A certificate replaces any keyBits passed in and identifies the recipient by issuer and
		// serial; otherwise the SHA-1 of keyBits is the identifier.
		if (cert != null) {
			keyBits = keyBits(cert);
			rid = new RecipientIdentifier(issuerAndSerial(cert));
		} else {
			rid = new RecipientIdentifier(new DEROctetString(hash(HASH_SHA1, keyBits)));
		}
		// The RSA choice needs a certificate, so a bare keyBits recipient is always SM2, and
		// keyBits must then be the 65-byte point with its format byte.
		byte[] encKey = rsa ? rsa(true, rsaKey(cert), key) : sm2Encrypt(Arrays.copyOfRange(keyBits, 1, keyBits.length), key);
		KeyTransRecipientInfo recipient = new KeyTransRecipientInfo(rid,
				new AlgorithmIdentifier(rsa ? PKCSObjectIdentifiers.rsaEncryption : OID_SM2_ENC), new DEROctetString(encKey));
		// The IV is carried as the OCTET STRING parameters of the SM4-CBC algorithm, where
		// decodeEnveloped reads it back.
		EncryptedContentInfo encrypted = new EncryptedContentInfo(contentType,
				new AlgorithmIdentifier(OID_SM4_CBC, new DEROctetString(iv)), new DEROctetString(sm4(true, key, iv, content)));
		// No originator info and no unprotected attributes; contentType marks what the encrypted
		// payload is, plain data or a SignedData.
		return der(new ContentInfo(types[2],
				new EnvelopedData(null, new DERSet(new RecipientInfo(recipient)), encrypted, (ASN1Set) null)));
	}

	// 用设备密钥解开数字信封，返回内容
	private byte[] decodeEnveloped(byte[] p7, int keyIndex, int usage, byte[] pin) throws SVSException {
		try {
			EnvelopedData enveloped = EnvelopedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7))
					.getContent());
			// Only the first recipient is used, and its key-encryption OID picks RSA or SM2 for
			// both the access right and the device decryption.
			KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(
					enveloped.getRecipientInfos().getObjectAt(0)).getInfo());
			boolean rsa = recipient.getKeyEncryptionAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption);
			accessRight(rsa ? ALG_RSA : ALG_SM2, keyIndex, pin);
			// The device returns the plain SM4 key; content decryption happens locally.
			byte[] key = call(rsa ? CMD_RSA_DECRYPT : CMD_SM2_DECRYPT, keyIndex, usage,
					recipient.getEncryptedKey().getOctets());
			EncryptedContentInfo encrypted = enveloped.getEncryptedContentInfo();
			AlgorithmIdentifier alg = encrypted.getContentEncryptionAlgorithm();
			if (!alg.getAlgorithm().equals(OID_SM4_CBC)) {
				throw new SVSException("对称算法不支持: " + alg.getAlgorithm());
			}
			return sm4(false, key, ASN1OctetString.getInstance(alg.getParameters()).getOctets(),
					encrypted.getEncryptedContent().getOctets());
		} catch (Exception e) {
			throw error("数字信封格式错误", e);
		}
	}

	@Override
	public byte[] p7SignData(int keyIndex, int keyType, int hashAlg, byte[] hashedData, byte[] userID)
			throws SVSException {
		// Embedded content with PKCS#7 types, using the stored certificate for the key when there
		// is one.
		return deviceSignedData(PKCS7_TYPES, keyIndex, keyType, hashAlg, hashedData, userID, null, false);
	}

	@Override
	public byte[] p7SignData(String labelName, int keyType, int hashAlg, byte[] hashedData, byte[] userID)
			throws SVSException {
		int index = getIndexByLabel(keyType == KEY_TYPE_SIGN ? KEY_TYPE_SM2_SIGN : KEY_TYPE_SM2_ENC, labelName);
		return p7SignData(index, keyType, hashAlg, hashedData, userID);
	}

	@Override
	public byte[] p7SignData(SM2refPrivateKey pk, int AlgoID, byte[] inData, byte[] userID) throws SVSException {
		// No certificate is passed, so the signer is identified by the SHA-1 of the derived
		// uncompressed key.
		byte[] keyBits = Arrays.prepend(sm2PublicKey(new BigInteger(1, pk.getD())), (byte) 4);
		return encodeSignedData(PKCS7_TYPES, pk, KEY_TYPE_SIGN, AlgoID, inData, userID, null, keyBits, false);
	}

	@Override
	public byte[] p7SignData(IRSArefPrivateKey pk, int AlgoID, byte[] inData, byte[] pCert) throws SVSException {
		// Without a certificate, keyBits is the DER RSAPublicKey, whose SHA-1 becomes the signer
		// identifier.
		byte[] keyBits = (pCert != null) ? keyBits(pCert)
				: der(new RSAPublicKey(new BigInteger(1, pk.getN()), new BigInteger(1, pk.getE())));
		return encodeSignedData(PKCS7_TYPES, pk, KEY_TYPE_SIGN, AlgoID, inData, null, pCert, keyBits, false);
	}

	@Override
	public P7VerifyData p7VerifySignedData(byte[] p7SignedData, boolean detached) throws SVSException {
		P7VerifyData result = verifySignedData(p7SignedData, null, null);
		// Verification always uses the embedded content; detached only drops the data from the
		// result.
		return detached ? new P7VerifyData(null, result.getSignerCert()) : result;
	}

	@Override
	public byte[] saf_Pkcs7_EncodeSignedData(byte[] signCert, int hashType, byte[] plainData, int keyIndex,
			byte[] userId) throws SVSException {
		return deviceSignedData(PKCS7_TYPES, keyIndex, KEY_TYPE_SIGN, hashType, plainData, userId, signCert, false);
	}

	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData(byte[] pkcs7Data) throws SVSException {
		return verifySignedData(pkcs7Data, null, null);
	}

	@Override
	public byte[] saf_Pkcs7_EncodeSignedData_Detached(byte[] signCert, int signAlg, byte[] plainData,
			int keyPvid, byte[] keyPin) throws SVSException {
		// Access right is requested for RSA only with an RSA certificate; otherwise for SM2.
		accessRight(signCert != null && isRsaCert(signCert) ? ALG_RSA : ALG_SM2, keyPvid, keyPin);
		return deviceSignedData(PKCS7_TYPES, keyPvid, KEY_TYPE_SIGN, signAlg, plainData, null, signCert, true);
	}

	@Override
	public P7VerifyData saf_Pkcs7_DecodeSignedData_Detached(byte[] signedData, byte[] plainData)
			throws SVSException {
		return verifySignedData(signedData, plainData, null);
	}

	@Override
	public byte[] saf_Pkcs7_EncodeEnvelopedData(byte[] receiverCert, byte[] plainData, int encAlg) throws SVSException {
		return encodeEnveloped(PKCS7_TYPES, PKCS7_TYPES[0], receiverCert, null, encAlg, plainData);
	}

	@Override
	public byte[] saf_Pkcs7_DecodeEnvelopedData(byte[] keyPin, int keyIndex, byte[] pkcs7Data) throws SVSException {
		return decodeEnveloped(pkcs7Data, keyIndex, KEY_TYPE_ENC, keyPin);
	}

	@Override
	public byte[] pkcs7_EncodeEnvelope(int keyIndex, byte[] receiverCert, byte[] plainData) throws SVSException {
		// keyIndex is not used; the cipher is always SM4-CBC.
		return encodeEnveloped(PKCS7_TYPES, PKCS7_TYPES[0], receiverCert, null, SGD_SM4_CBC, plainData);
	}

	@Override
	public byte[] pkcs7_DecodeEnvelope(int keyIndex, int keyType, byte[] envelopData) throws SVSException {
		return decodeEnveloped(envelopData, keyIndex, keyType, null);
	}

	@Override
	public byte[] pkcs7_DecodeEnvelope(int keyIndex, byte[] receiverCert, byte[] envelopData) throws SVSException {
		return decodeEnveloped(envelopData, keyIndex, KEY_TYPE_ENC, null);
	}

	@Override
	public byte[] pkcs7_EncodeSignedEnvelopedData(int signKeyIndex, byte[] plainData, int hashAlg, int keyType,
			byte[] receiverCert, byte[] signerCert, byte[] userId) throws SVSException {
		byte[] signed = deviceSignedData(PKCS7_TYPES, signKeyIndex, keyType, hashAlg, plainData, userId, signerCert,
				false);
		// Signs first, then envelopes the SignedData with signedData as the inner content type.
		return encodeEnveloped(PKCS7_TYPES, PKCS7_TYPES[1], receiverCert, null, SGD_SM4_CBC, signed);
	}

	@Override
	public byte[] pkcs7_EncodeSignedEnvelopedData(int receiverKeyIndex, int signKeyIndex, int hashAlg, int keyType,
			byte[] plainData, byte[] signerCert, byte[] keyPin) throws SVSException {
		accessRight(ALG_SM2, signKeyIndex, keyPin);
		byte[] signed = deviceSignedData(PKCS7_TYPES, signKeyIndex, keyType, hashAlg, plainData, null, signerCert,
				false);
		byte[] cert = storedSm2Cert(receiverKeyIndex, KEY_TYPE_ENC);
		// The receiver is the stored encryption certificate for receiverKeyIndex or, failing that,
		// its exported SM2 key with 0x04 prefixed.
		byte[] keyBits = (cert != null) ? null : Arrays.prepend(sm2PublicKey(receiverKeyIndex, KEY_TYPE_ENC), (byte) 4);
		return encodeEnveloped(PKCS7_TYPES, PKCS7_TYPES[1], cert, keyBits, SGD_SM4_CBC, signed);
	}

	@Override
	public byte[] pkcs7_DecodeSignedEnvelopedData(int keyIndex, int keyType, byte[] envelopedSignedData)
			throws SVSException {
		// Opens the envelope with the device key, then verifies the inner SignedData with its
		// embedded certificate and returns the content.
		return verifySignedData(decodeEnveloped(envelopedSignedData, keyIndex, keyType, null), null, null).getData();
	}

	@Override
	public byte[] pkcs7_DecodeSignedEnvelopedData(int keyIndex, byte[] receiverCert, byte[] envelopedSignedData)
			throws SVSException {
		return pkcs7_DecodeSignedEnvelopedData(keyIndex, KEY_TYPE_ENC, envelopedSignedData);
	}

	@Override
	public byte[] saf_Pkcs7_EncodeData(byte[] receiverCert, int encAlg, byte[] plainData, int hashAlg,
			byte[] keyPin, int keyIndex, byte[] userId) throws SVSException {
		// PIN check, device signature with the signing slot at keyIndex, then an envelope for
		// receiverCert using encAlg.
		accessRight(ALG_SM2, keyIndex, keyPin);
		byte[] signed = deviceSignedData(PKCS7_TYPES, keyIndex, KEY_TYPE_SIGN, hashAlg, plainData, userId, null, false);
		return encodeEnveloped(PKCS7_TYPES, PKCS7_TYPES[1], receiverCert, null, encAlg, signed);
	}

	@Override
	public P7VerifyData saf_Pkcs7_DecodeData(byte[] authCode, int index, byte[] signedData) throws SVSException {
		return verifySignedData(decodeEnveloped(signedData, index, KEY_TYPE_ENC, authCode), null, null);
	}

	@Override
	public byte[] saf_Pkcs7_EncodeDigestedData(int hashType, byte[] plainData) throws SVSException {
		// Builds a DigestedData holding the content and its hash under the hash OID.
		return der(new ContentInfo(PKCSObjectIdentifiers.digestedData, new DigestedData(new AlgorithmIdentifier(
				hashOid(hashType)), new ContentInfo(PKCS7_TYPES[0], new DEROctetString(plainData)), hash(hashType,
				plainData))));
	}

	@Override
	public P7DigestedData saf_Pkcs7_DecodeDigestedData(int hashType, byte[] digestData) throws SVSException {
		try {
			DigestedData digested = DigestedData.getInstance(ContentInfo.getInstance(
					ASN1Primitive.fromByteArray(digestData)).getContent());
			// The digest algorithm must match hashType, and the stored digest must equal a fresh
			// hash of the content.
			if (!digested.getDigestAlgorithm().getAlgorithm().equals(hashOid(hashType))) {
				throw new SVSException("摘要算法不一致");
			}
			byte[] data = ASN1OctetString.getInstance(digested.getEncapContentInfo().getContent()).getOctets();
			if (!Arrays.areEqual(digested.getDigest(), hash(hashType, data))) {
				throw new SVSException("摘要值验证失败");
			}
			return new P7DigestedData(data, digested.getDigest());
		} catch (Exception e) {
			throw error("摘要数据格式错误", e);
		}
	}

	// ---------------------------------------------------------------- GM/T 0010 SM2格式

	@Override
	public byte[] saf_SM2_EncodeSignedAndEnvelopedData(byte[] receiverCert, int signAlg, byte[] plainData,
			int signKeyPvid, byte[] userId, int encAlg, byte[] keyPin) throws SVSException {
		accessRight(ALG_SM2, signKeyPvid, keyPin);
		// Same flow as the PKCS#7 variant, but the outer and inner content types come from
		// SM2_TYPES.
		byte[] signed = deviceSignedData(SM2_TYPES, signKeyPvid, KEY_TYPE_SIGN, signAlg, plainData, userId, null, false);
		return encodeEnveloped(SM2_TYPES, SM2_TYPES[1], receiverCert, null, encAlg, signed);
	}

	@Override
	public P7VerifyData saf_SM2_DecodeSignedAndEnvelopedData(byte[] signCert, int encPvid,
			byte[] signedAndEnvelopedData) throws SVSException {
		// A supplied signCert replaces the embedded certificate for verification; null falls back
		// to the embedded one.
		return verifySignedData(decodeEnveloped(signedAndEnvelopedData, encPvid, KEY_TYPE_ENC, null), null, signCert);
	}

	@Override
	public byte[] saf_SM2_EncodeSignedData(byte[] signCert, int signAlg, byte[] plainData, int signKeyPvid,
			byte[] userId) throws SVSException {
		return deviceSignedData(SM2_TYPES, signKeyPvid, KEY_TYPE_SIGN, signAlg, plainData, userId, signCert, false);
	}

	@Override
	public P7VerifyData saf_SM2_DecodeSignedData(byte[] signedData) throws SVSException {
		return verifySignedData(signedData, null, null);
	}

	@Override
	public byte[] saf_SM2_EncodeEnvelopedData(byte[] receiverCert, byte[] plainData, int encAlg)
			throws SVSException {
		return encodeEnveloped(SM2_TYPES, SM2_TYPES[0], receiverCert, null, encAlg, plainData);
	}

	@Override
	public byte[] saf_SM2_DecodeEnvelopedData(byte[] keyPin, int keyPvid, byte[] envelopedData)
			throws SVSException {
		return decodeEnveloped(envelopedData, keyPvid, KEY_TYPE_ENC, keyPin);
	}

	@Override
	public byte[] saf_SM2_EncodeSignedData_Detached(byte[] signCert, int signAlg, byte[] plainData,
			int keyPvid, byte[] userId) throws SVSException {
		return deviceSignedData(SM2_TYPES, keyPvid, KEY_TYPE_SIGN, signAlg, plainData, userId, signCert, true);
	}

	@Override
	public P7VerifyData saf_SM2_DecodeSignedData_Detached(byte[] signedData, byte[] plainData)
			throws SVSException {
		return verifySignedData(signedData, plainData, null);
	}
}
