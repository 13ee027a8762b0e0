package com.quatetix.svs;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.SM2refPrivateKey;
import com.quatetix.device2.bean.inf.IRSArefPrivateKey;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import com.quatetix.svs.bean.RSAKeyStatus;
import com.quatetix.svs.bean.SM2KeyStatus;
import com.quatetix.svs.bean.UserCert;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * 定义加密机设备提供的所有服务接口。
 * 
 */
public abstract class SVSCrypto {
	/**
	 * 日志记录
	 */
	protected static final Logger logger = GlobalData.log;

	// 支持的hash算法
	protected static final int HASH_SM3 = 0x01;
	/**
	 * Each hash code is a single distinct bit. Values are not in digest-size order: SHA256 0x04,
	 * SHA512 0x08, SHA384 0x10, SHA224 0x20. Being protected, these can be named only in this
	 * package or by subclasses. Other callers must pass the raw number.
	 */
	protected static final int HASH_MD5 = 0x80;
	protected static final int HASH_SHA1 = 0x02;
	protected static final int HASH_SHA224 = 0x20;
	protected static final int HASH_SHA256 = 0x04;
	protected static final int HASH_SHA384 = 0x10;
	/**
	 * These are the only hash codes declared here. Any hashAlg or hashType argument is meant to be
	 * one of them.
	 */
	protected static final int HASH_SHA512 = 0x08;

	// 在P1接口定义中使用的keyType定义
	// 签名密钥类型
	protected static final int KEY_TYPE_SIGN = 0x01;
	// 加密密钥类型
	protected static final int KEY_TYPE_ENC = 0x02;

	/**
	 * Public RSA/SM2 key-type codes 0x11 to 0x14. They do not overlap the protected P1 codes 0x01
	 * and 0x02, so a value from one set never equals one from the other.
	 */
	public static final int KEY_TYPE_RSA_SIGN = 0x11;

	public static final int KEY_TYPE_RSA_ENC = 0x12;

	/**
	 * SM2 codes follow the RSA ones: 0x13 is sign and 0x14 is enc. Keep the sign/enc pairing if
	 * new types are added.
	 */
	public static final int KEY_TYPE_SM2_SIGN = 0x13;

	public static final int KEY_TYPE_SM2_ENC = 0x14;

	// 证书信息获取的枚举类型定义
	// 证书版本
	public static final int CERT_ELEMENT_VERSION = 1;
	// 证书序列号
	public static final int CERT_ELEMENT_SID = 2;
	// 签名算法
	public static final int CERT_ELEMENT_SIGN_ALG = 3;
	// 国家代码
	public static final int CERT_ELEMENT_COUNTRY = 4;
	// 组织
	public static final int CERT_ELEMENT_ORG = 5;
	// 组织部门
	public static final int CERT_ELEMENT_DEPART = 6;
	// 省份
	public static final int CERT_ELEMENT_PROVINCE = 7;
	// 通用名称
	public static final int CERT_ELEMENT_COMM_NAME = 8;
	// 城市
	public static final int CERT_ELEMENT_CITY = 9;
	// 邮件
	public static final int CERT_ELEMENT_PUB_EMAIL = 10;
	// 生效日期
	public static final int CERT_ELEMENT_START_TIME = 11;
	// 过期日期
	public static final int CERT_ELEMENT_DEAD_TIME = 12;
	// 以下为主体信息
	// 国家代码
	public static final int CERT_ELEMENT_USR_COUNTRY = 13;
	// 组织
	public static final int CERT_ELEMTNT_USR_ORG = 14;
	// 部门
	public static final int CERT_ELEMTNT_USR_DEPART = 15;
	// 省份
	public static final int CERT_ELEMTNT_USR_PROVINCE = 16;
	// 通用名称
	public static final int CERT_ELEMTNT_USR_COMM_NAME = 17;
	// 区域
	public static final int CERT_ELEMTNT_USR_CITY = 18;
	// 邮件
	public static final int CERT_ELEMTNT_USR_EMAIL = 19;
	// 公钥信息
	public static final int CERT_ELEMTNT_USR_PUB_KEY = 20;
	// 客户等级
	public static final int CERT_ELEMTNT_CUSTOME_LEVEL = 21;
	// 公钥哈希值
	public static final int CERT_ELEMTNT_PUB_KEY_SHA1 = 22;

	/**
	 * Dotted-decimal object identifier string. It shares the prefix 1.2.156.1.8888 with OID_COMMON
	 * and differs only in the last arc.
	 */
	public static final String OID_UNIQUE = "1.2.156.1.8888.148";

	/**
	 * Same prefix as OID_UNIQUE, with last arc 167.
	 */
	public static final String OID_COMMON = "1.2.156.1.8888.167";

	/**
	 * 获得系统随机数
	 * 
	 * @param len
	 *            随机数长度
	 * @return 系统产生的随机数
	 */
	public abstract String getRandom(int len) throws SVSException;

	/**
	 * 获得RSA密钥状态
	 * 
	 * @return RSA密钥状态对象
	 */
	public abstract RSAKeyStatus getRSAKeyStatus() throws SVSException;

	/**
	 * 获得国密密钥状态
	 * 
	 * @return 国密密钥状态
	 */
	public abstract SM2KeyStatus getSM2KeyStatus() throws SVSException;

	/**
	 * 使用标签获得密钥索引。
	 * 
	 * @param keyType
	 *            密钥类型
	 * @param labelName
	 *            密钥标签
	 * @return 密钥索引
	 */
	public abstract int getIndexByLabel(int keyType, String labelName) throws SVSException;

	/**
	 * 导出公钥。
	 * 
	 * @param labelName
	 *            密钥标签。
	 * @param type
	 *            密钥类型。
	 * @return 公钥数据。
	 */
	public abstract byte[] exportPublicKey(String labelName, int type) throws SVSException;

	/**
	 * 将签名证书名称与签名证书存入签名服务器。
	 * 
	 * @param keyType
	 *            密钥类型。
	 * @param labelName
	 *            密钥标签。
	 * @param certData
	 *            签名证书数据。
	 * @return true：存储成功，false：存储失败。
	 */
	public abstract boolean addSignerCert(int keyType, String labelName, byte[] certData) throws SVSException;

	/**
	 * 删除证书签名对服务器中的信息。
	 * 
	 * @param keyType
	 *            密钥类型。
	 * @param labelName
	 *            密钥标签。
	 * @return true：删除成功，false：删除失败。
	 */
	public abstract boolean removeSignerCert(int keyType, String labelName) throws SVSException;

	/**
	 * 获取证书链。
	 * 
	 * @param keyType
	 *            密钥类型。
	 * @param labelName
	 *            密钥标签。
	 * @return 数字证书列表。
	 */
	public abstract Certificate[] getCertChain(int keyType, String labelName) throws SVSException;

	/**
	 * P1接口：获得证书取得信息项
	 * 
	 * @param certData
	 *            证书数据
	 * @param nElement
	 *            证书信息项枚举类型(CERT_ELEMENT_*)
	 * @return 信息项值
	 */
	public abstract String getCertDetail(byte[] certData, int nElement) throws SVSException;

	/**
	 * P1接口：获得证书扩展项中指定对象标识的信息
	 * 
	 * @param certData
	 *            证书数据
	 * @param oid
	 *            证书对象标识
	 * @return 对象标识值
	 */
	public abstract String getCertExtInfoByOID(byte[] certData, String oid) throws SVSException;

	/**
	 * P1接口：获得证书对象标识列表
	 * 
	 * @param certData
	 *            证书数据
	 * @return 对象标识列表
	 */
	public abstract String[] enumCertExtOIDInfo(byte[] certData) throws SVSException;

	/**
	 * P1接口：获得证书标识信息
	 * 
	 * @param certData
	 *            证书数据
	 * @param oid
	 *            证书对象标识
	 * @return 对象标识值
	 */
	public abstract String getCertInfoByOID(byte[] certData, String oid) throws SVSException;

	/**
	 * 使用签名私钥进行数字签名(Encode)。
	 * 
	 * @param keyName
	 *            签名密钥名称。
	 * @param hashAlg
	 *            hash值计算算法。
	 * @param hashedData
	 *            原文的hash运算结果。
	 * @return 签名结果。
	 */
	public abstract byte[] sm2Sign(String keyName, int hashAlg, byte[] hashedData) throws SVSException;

	/**
	 * 校验签名(Encode)。
	 * 
	 * @param hashedData
	 *            原文hash值。
	 * @param signValue
	 *            数字签名值(R+S)。
	 * @param publicKey
	 *            公钥。
	 * @return true：校验成功，false：校验失败。
	 */
	public abstract boolean sm2Verify(byte[] hashedData, byte[] signValue, byte[] publicKey) throws SVSException;

	/**
	 * 证书体系校验。
	 * 
	 * @param certFlag
	 *            证书类型：1：签名证书，0：加密证书。
	 * @param cert
	 *            X.509证书数据。
	 * @return ture:认证成功，false：认证失败。
	 */
	public abstract boolean sm2VerifyCert(int certFlag, byte[] cert) throws SVSException;

	/**
	 * 根据密钥索引、密钥类型、摘要算法对摘要进行数字签名，可以是签名密钥也可以是加密密钥
	 * 
	 * @param keyIndex
	 *            密钥索引值
	 * @param keyType
	 *            密钥类型：1-签名、2-加密
	 * @param hashAlg
	 *            算法标识
	 * @param hashedData
	 * @param userID
	 * @return 签名值
	 */
	public abstract byte[] p1SignData(int keyIndex, int keyType, int hashAlg, byte[] hashedData, byte[] userID)
			throws SVSException;

	/**
	 * Same inputs as the keyIndex overload, except the key is picked by its label string. keyType
	 * uses the same 1 (KEY_TYPE_SIGN) and 2 (KEY_TYPE_ENC) codes.
	 */
	public abstract byte[] p1SignData(String labelName, int keyType, int hashAlg, byte[] hashedData, byte[] userID)
			throws SVSException;

	/**
	 * Takes the SM2 private key object itself, so there is no keyIndex, label or keyType argument.
	 */
	public abstract byte[] p1SignData(SM2refPrivateKey pk, int hashAlg, byte[] inData, byte[] userId)
			throws SVSException;

	/**
	 * 对已经编码的待签名数据进行数字签名。
	 * 
	 * @param pk
	 *            RSA私钥
	 * @param hashAlg
	 *            算法标识
	 * @param inData
	 *            待签名的数据
	 * @return 签名值
	 */
	public abstract byte[] p1SignData(IRSArefPrivateKey pk, int hashAlg, byte[] inData) throws SVSException;

	/**
	 * 验证SM2格式签名值
	 * 
	 * @param signValue
	 *            签名值
	 * @param hashAlg
	 *            算法标识
	 * @param keyType
	 *            密钥类型：1-签名、2-加密
	 * @param publicKey
	 *            SM2公钥
	 * @param hashedData
	 * @param userId
	 * @return
	 */
	public abstract boolean p1VerifySignedData(byte[] signValue, int hashAlg, int keyType, byte[] publicKey,
			byte[] hashedData, byte[] userId) throws SVSException;

	/**
	 * PKCS#7格式数据签名
	 * 
	 * @param keyIndex
	 * @param keyType
	 *            密钥类型：1-签名、2-加密
	 * @param hashAlg
	 *            算法标识
	 * @param hashedData
	 * @param userID
	 * @return
	 */
	public abstract byte[] p7SignData(int keyIndex, int keyType, int hashAlg, byte[] hashedData, byte[] userID)
			throws SVSException;

	/**
	 * Label-based counterpart of the keyIndex p7SignData. keyType again takes KEY_TYPE_SIGN or
	 * KEY_TYPE_ENC.
	 */
	public abstract byte[] p7SignData(String labelName, int keyType, int hashAlg, byte[] hashedData, byte[] userID)
			throws SVSException;

	/**
	 * Takes the SM2 private key object directly, so no device key index or keyType is passed.
	 */
	public abstract byte[] p7SignData(SM2refPrivateKey pk, int AlgoID, byte[] inData, byte[] userID)
			throws SVSException;

	/**
	 * 对已经编码的待签名数据进行数字签名。
	 * 
	 * @param pk
	 *            RSA私钥
	 * @param AlgoID
	 *            算法标识
	 * @param inData
	 *            待签名的数据
	 * @param pCert
	 *            签名者证书
	 * @return 签名值
	 */
	public abstract byte[] p7SignData(IRSArefPrivateKey pk, int AlgoID, byte[] inData, byte[] pCert) throws SVSException;

	/**
	 * PKCS#7格式数据验证签名
	 * 
	 * @param p7SignedData
	 * @param detached
	 * @return
	 */
	public abstract P7VerifyData p7VerifySignedData(byte[] p7SignedData, boolean detached) throws SVSException;

	/**
	 * 使用接收方证书进行SM2加密
	 * 
	 * @param receiverCert
	 * @param plainData
	 * @return
	 */
	public abstract byte[] sm2EncryptData(byte[] receiverCert, byte[] plainData) throws SVSException;

	/**
	 * 使用设备内部指定索引的密钥进行SM2解密
	 * 
	 * @param keyIndex
	 * @param encData
	 * @return
	 */
	public abstract byte[] sm2DecryptData(int keyIndex, byte[] encData) throws SVSException;

	/**
	 * 使用用户证书进行SM2解密
	 * 
	 * @param signerCert
	 * @param keyIndex
	 * @param encData
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] sm2DecryptData(byte[] signerCert, int keyIndex, byte[] encData) throws SVSException;

	/**
	 * 使用 RSA 公钥加密明文
	 * 
	 * @param receiverCert
	 *            证书
	 * @param plainData
	 *            明文
	 * @return 加密数据
	 */
	public abstract byte[] rsaEncryptData(byte[] receiverCert, byte[] plainData) throws SVSException;

	/**
	 * 使用 RSA 密钥解密密文
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @param encData
	 *            加密数据
	 * @return 明文
	 */
	public abstract byte[] rsaDecryptData(int keyIndex, byte[] encData) throws SVSException;

	/**
	 * 使用 RSA 密钥解密密文
	 * 
	 * @param receiverCert
	 *            证书
	 * @param keyIndex
	 *            密钥索引
	 * @param encData
	 *            加密数据
	 * @return 明文
	 */
	public abstract byte[] rsaDecryptData(byte[] receiverCert, int keyIndex, byte[] encData) throws SVSException;

	/**
	 * 验证数字证书的有效性
	 * 
	 * @param keyType
	 *            证书类型
	 * @param cert
	 *            证书数据
	 * @return true：有效 false：无效
	 */
	public abstract boolean verifyCert(int keyType, byte[] cert) throws SVSException;

	/**
	 * 对输入的数据进行数字信封编码
	 * 
	 * @param keyIndex
	 *            密码机密钥索引号
	 * @param receiverCert
	 *            接收方证书对象
	 * @param plainData
	 *            被加密数据
	 * @return 打包数据
	 */
	public abstract byte[] pkcs7_EncodeEnvelope(int keyIndex, byte[] receiverCert, byte[] plainData) throws SVSException;

	/**
	 * 数字信封解码
	 * 
	 * @param keyIndex
	 *            密码机密钥索引号
	 * @param keyType
	 *            密钥类型：1-签名、2-加密
	 * @param envelopData
	 *            数字信封数据
	 * @return 明文数据
	 */
	public abstract byte[] pkcs7_DecodeEnvelope(int keyIndex, int keyType, byte[] envelopData) throws SVSException;

	/**
	 * 使用证书进行数字信封解码
	 * 
	 * @param keyIndex
	 * @param receiverCert
	 * @param envelopData
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] pkcs7_DecodeEnvelope(int keyIndex, byte[] receiverCert, byte[] envelopData) throws SVSException;

	/**
	 * 对数据进行数字签名并制作数字信封
	 * 
	 * @param signKeyIndex
	 * @param plainData
	 * @param hashAlg
	 * @param keyType
	 * @param receiverCert
	 * @param signerCert
	 * @param userId
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] pkcs7_EncodeSignedEnvelopedData(int signKeyIndex, byte[] plainData, int hashAlg, int keyType,
			byte[] receiverCert, byte[] signerCert, byte[] userId) throws SVSException;

	/**
	 * 使用加密机内部的密钥进行数字签名并制作数字信封
	 * 
	 * @param receiverKeyIndex
	 * @param signKeyIndex
	 * @param hashAlg
	 * @param keyType
	 * @param plainData
	 * @param signerCert
	 * @param keyPin
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] pkcs7_EncodeSignedEnvelopedData(int receiverKeyIndex, int signKeyIndex, int hashAlg, int keyType,
			byte[] plainData, byte[] signerCert, byte[] keyPin) throws SVSException;

	/**
	 * 使用加密机内部密钥对带签名的数字信封进行解码
	 * 
	 * @param keyIndex
	 * @param keyType
	 * @param envelopedSignedData
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] pkcs7_DecodeSignedEnvelopedData(int keyIndex, int keyType, byte[] envelopedSignedData)
			throws SVSException;

	/**
	 * 使用证书对带签名的数字信封进行解码
	 * 
	 * @param keyIndex
	 * @param receiverCert
	 * @param envelopedSignedData
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] pkcs7_DecodeSignedEnvelopedData(int keyIndex, byte[] receiverCert, byte[] envelopedSignedData)
			throws SVSException;

	/**
	 * 对输入的数字证书进行签名认证
	 * 
	 * @param cert
	 *            数字证书
	 * @return true：认证成功 false：认证失败
	 */
	public abstract boolean saf_VerifyCertificate(byte[] cert) throws SVSException;

	/**
	 * Same input as saf_VerifyCertificate, plus a CRL passed as raw bytes.
	 */
	public abstract boolean saf_VerifyCertificateByCrl(byte[] cert, byte[] crlBuffer) throws SVSException;

	/**
	 * 根据keyIndex及数字证书获得RSA公钥
	 * 
	 * @param signCert
	 *            证书
	 * @param keyIndex
	 *            密钥索引
	 * @return 公钥
	 * @throws SVSException
	 */
	public abstract byte[] saf_GetRsaPublicKey(byte[] signCert, int keyIndex) throws SVSException;

	/**
	 * 使用 RSA 密钥,对摘要值进行数字签名
	 * 
	 * @param signCert
	 *            签名证书
	 * @param hashType
	 *            HashAlg
	 * @param sha1Hash
	 *            摘要数据
	 * @return 签名值
	 * @throws SVSException
	 */
	public abstract byte[] saf_RsaSign(byte[] signCert, int hashType, byte[] sha1Hash) throws SVSException;

	/**
	 * 使用数字证书对文件进行RSA数字签名
	 * 
	 * @param signCert
	 *            签名证书
	 * @param hashType
	 *            Hash算法
	 * @param hashFilePath
	 *            文件路径
	 * @return 签名值
	 * @throws SVSException
	 */
	public abstract byte[] saf_RsaSignFile(byte[] signCert, int hashType, String hashFilePath) throws SVSException;

	/**
	 * 验证RSA签名
	 * 
	 * @param hashType
	 *            Hash算法
	 * @param hashedData
	 *            摘要结果
	 * @param sValue
	 *            签名值
	 * @param publicKey
	 *            公钥
	 * @return true：验证成功
	 * @throws SVSException
	 */
	public abstract boolean saf_RsaVerifySign(int hashType, byte[] hashedData, byte[] sValue, byte[] publicKey)
			throws SVSException;

	/**
	 * 验证文件的RSA数字签名
	 * 
	 * @param hashType
	 *            Hash算法
	 * @param hashFilePath
	 *            文件路径
	 * @param signedData
	 *            签名值
	 * @param signCert
	 *            签名证书
	 * @return true：验证成功
	 * @throws SVSException
	 */
	public abstract boolean saf_RsaVerifySignFile(int hashType, String hashFilePath, byte[] signedData, byte[] signCert)
			throws SVSException;

	/**
	 * 使用数字证书公钥进行加密
	 * 
	 * @param signCert
	 *            证书
	 * @param plainData
	 *            数据
	 * @return 加密数据
	 * @throws SVSException
	 */
	public abstract byte[] saf_RsaPublicKeyEncByCert(byte[] signCert, byte[] plainData) throws SVSException;

	/**
	 * 使用数字证书，根据输出的Hash结果进行数字签名认证
	 * 
	 * @param hashType
	 *            Hash算法
	 * @param hashedData
	 *            数据摘要
	 * @param signedData
	 *            签名值
	 * @param signCert
	 *            证书
	 * @return true：认证成功 false：认证失败
	 * @throws SVSException
	 */
	public abstract boolean saf_VerifySignByCert(int hashType, byte[] hashedData, byte[] signedData, byte[] signCert)
			throws SVSException;

	/**
	 * 根据keyIndex及数字证书获得SM2公钥
	 * 
	 * @param signCert
	 *            证书
	 * @param keyIndex
	 *            密钥索引
	 * @return 公钥
	 * @throws SVSException
	 */
	public abstract byte[] saf_GetSm2PublicKey(byte[] signCert, int keyIndex) throws SVSException;

	/**
	 * 使用 SM2 密钥,对摘要值进行数字签名
	 * 
	 * @param signCert
	 *            签名证书
	 * @param hashType
	 *            Hash算法
	 * @param sha1Hash
	 *            摘要数据
	 * @return 签名值
	 * @throws SVSException
	 */
	public abstract byte[] saf_EccSign(byte[] signCert, int hashType, byte[] sha1Hash) throws SVSException;

	/**
	 * 验证SM2签名
	 * 
	 * @param hashedData
	 *            摘要结果
	 * @param hashType
	 *            Hash算法
	 * @param sValue
	 *            签名值
	 * @param publicKey
	 *            公钥
	 * @return true：验证成功
	 * @throws SVSException
	 */
	public abstract boolean saf_EccVerifySign(byte[] hashedData, int hashType, byte[] sValue, byte[] publicKey)
			throws SVSException;

	/**
	 * 使用SM2数字证书，根据摘要验证数字签名
	 * 
	 * @param hashType
	 *            Hash算法
	 * @param hashedData
	 *            摘要结果
	 * @param signedData
	 *            签名值
	 * @param signCert
	 *            证书
	 * @return true：认证成功
	 * @throws SVSException
	 */
	public abstract boolean saf_EccVerifySignByCert(int hashType, byte[] hashedData, byte[] signedData, byte[] signCert)
			throws SVSException;

	/**
	 * 使用SM2格式根据证书进行文件数字签名验证
	 * 
	 * @param hashType
	 *            Hash算法
	 * @param filePath
	 *            文件路径
	 * @param sValue
	 *            签名值
	 * @param signCert
	 *            签名证书
	 * @return true：认证成功
	 * @throws SVSException
	 */
	public abstract boolean saf_Sm2VerifySignFile(int hashType, String filePath, byte[] sValue, byte[] signCert)
			throws SVSException;

	/**
	 * 使用SM2格式根据证书进行文件数字签名操作
	 * 
	 * @param signCert
	 *            签名证书
	 * @param hashType
	 *            Hash算法
	 * @param filePath
	 *            文件路径
	 * @return 签名值
	 * @throws SVSException
	 */
	public abstract byte[] saf_Sm2SignFile(byte[] signCert, int hashType, String filePath) throws SVSException;

	/**
	 * PKCS#7格式，对数据进行签名及数字信封编码
	 * 
	 * @param receiverCert
	 *            证书
	 * @param encAlg
	 *            加密算法
	 * @param plainData
	 *            待加密数据
	 * @param hashAlg
	 *            Hash算法
	 * @param keyPin
	 *            密钥认证码
	 * @param keyIndex
	 *            密钥索引
	 * @param userId
	 * @return 编码后的数据
	 * @throws SVSException
	 */
	public abstract byte[] saf_Pkcs7_EncodeData(byte[] receiverCert, int encAlg, byte[] plainData, int hashAlg,
			byte[] keyPin, int keyIndex, byte[] userId) throws SVSException;

	/**
	 * PKCS#7格式，进行数据解码
	 * 
	 * @param authCode
	 *            密钥认证码
	 * @param index
	 *            密钥索引
	 * @param signedData
	 *            编码的数据
	 * @return P7VerifyData
	 * @throws SVSException
	 */
	public abstract P7VerifyData saf_Pkcs7_DecodeData(byte[] authCode, int index, byte[] signedData) throws SVSException;

	/**
	 * PKCS#7格式，对数据进行签名编码
	 * 
	 * @param signCert
	 *            证书
	 * @param hashType
	 *            Hash算法
	 * @param plainData
	 *            数据
	 * @param keyIndex
	 *            密钥索引
	 * @param userId
	 * @return pkcs7格式数据
	 * @throws SVSException
	 */
	public abstract byte[] saf_Pkcs7_EncodeSignedData(byte[] signCert, int hashType, byte[] plainData, int keyIndex,
			byte[] userId) throws SVSException;

	/**
	 * PKCS#7格式签名数据解码
	 * 
	 * @param pkcs7Data
	 *            编码的数据
	 * @return
	 * @throws SVSException
	 */
	public abstract P7VerifyData saf_Pkcs7_DecodeSignedData(byte[] pkcs7Data) throws SVSException;

	/**
	 * PKCS#7格式数字信封加密
	 * 
	 * @param receiverCert
	 *            接收方证书
	 * @param plainData
	 *            待加密数据
	 * @param encAlg
	 *            算法标识
	 * @return pkcs7格式数据
	 * @throws SVSException
	 */
	public abstract byte[] saf_Pkcs7_EncodeEnvelopedData(byte[] receiverCert, byte[] plainData, int encAlg)
			throws SVSException;

	/**
	 * PKCS#7格式数字信封解密
	 * 
	 * @param keyPin
	 *            密钥认证码
	 * @param keyIndex
	 *            密钥索引
	 * @param pkcs7Data
	 *            编码的数据
	 * @return
	 */
	public abstract byte[] saf_Pkcs7_DecodeEnvelopedData(byte[] keyPin, int keyIndex, byte[] pkcs7Data) throws SVSException;

	/**
	 * 对数据进行digest打包操作
	 * 
	 * @param hashType
	 *            Hash算法标示
	 * @param plainData
	 *            数据
	 * @return 打包数据
	 */
	public abstract byte[] saf_Pkcs7_EncodeDigestedData(int hashType, byte[] plainData) throws SVSException;

	/**
	 * 对已经打包的摘要数据进行解包验证操作
	 * 
	 * @param hashType
	 *            Hash算法标示
	 * @param digestData
	 *            数据
	 * @return 解包结果
	 */
	public abstract P7DigestedData saf_Pkcs7_DecodeDigestedData(int hashType, byte[] digestData) throws SVSException;

	/**
	 * 以SM2格式对数据进行签名及数字信封打包
	 * 
	 * @param receiverCert
	 *            接收方证书
	 * @param signAlg
	 *            签名算法标识
	 * @param plainData
	 *            被加密的数据
	 * @param signKeyPvid
	 *            公钥/私钥索引
	 * @param userId
	 * @param encAlg
	 *            对称算法标识
	 * @param keyPin
	 *            公钥/私钥认证码
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] saf_SM2_EncodeSignedAndEnvelopedData(byte[] receiverCert, int signAlg, byte[] plainData,
			int signKeyPvid, byte[] userId, int encAlg, byte[] keyPin) throws SVSException;

	/**
	 * 以SM2格式对签名及数字信封数据进行解码
	 * 
	 * @param signCert
	 * @param encPvid
	 *            公钥/私钥索引
	 * @param signedAndEnvelopedData
	 * @return
	 * @throws SVSException
	 */
	public abstract P7VerifyData saf_SM2_DecodeSignedAndEnvelopedData(byte[] signCert, int encPvid, byte[] signedAndEnvelopedData)
			throws SVSException;

	/**
	 * 以SM2格式对数据进行数字签名
	 * 
	 * @param signCert
	 *            签名证书
	 * @param signAlg
	 *            签名算法标识
	 * @param plainData
	 *            被签名的数据
	 * @param signKeyPvid
	 *            公钥/私钥索引
	 * @param userId
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] saf_SM2_EncodeSignedData(byte[] signCert, int signAlg, byte[] plainData, int signKeyPvid,
			byte[] userId) throws SVSException;

	/**
	 * 验证SM2数据格式，解码验证
	 * 
	 * @param signedData
	 *            签名数据
	 * @return P7VerifyData
	 * @throws SVSException
	 */
	public abstract P7VerifyData saf_SM2_DecodeSignedData(byte[] signedData) throws SVSException;

	/**
	 * 以SM2格式对数据进行数字信封打包
	 * 
	 * @param receiverCert
	 *            接收方证书
	 * @param plainData
	 *            被加密的数据
	 * @param encAlg
	 *            算法标识
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] saf_SM2_EncodeEnvelopedData(byte[] receiverCert, byte[] plainData, int encAlg)
			throws SVSException;

	/**
	 * 以SM2格式对数字信封进行解码
	 * 
	 * @param keyPin
	 *            公钥/私钥认证码
	 * @param keyPvid
	 *            公钥/私钥索引
	 * @param envelopedData
	 *            被解密的数据
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] saf_SM2_DecodeEnvelopedData(byte[] keyPin, int keyPvid, byte[] envelopedData)
			throws SVSException;

	/**
	 * 以SM2格式进行不带原文的数字签名
	 * 
	 * @param signCert
	 *            证书
	 * @param signAlg
	 *            签名算法标识
	 * @param plainData
	 *            被签名的数据
	 * @param keyPvid
	 *            公钥/私钥索引
	 * @param userId
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] saf_SM2_EncodeSignedData_Detached(byte[] signCert, int signAlg, byte[] plainData,
			int keyPvid, byte[] userId) throws SVSException;

	/**
	 * 以SM2格式验证不带原文的数字签名
	 * 
	 * @param signedData
	 *            签名数据
	 * @param plainData
	 *            原始数据
	 * @return
	 * @throws SVSException
	 */
	public abstract P7VerifyData saf_SM2_DecodeSignedData_Detached(byte[] signedData, byte[] plainData)
			throws SVSException;

	/**
	 * PKCS#7格式进行不带原文的数字签名
	 * 
	 * @param signCert
	 *            证书
	 * @param signAlg
	 *            签名算法标识
	 * @param plainData
	 *            被签名的数据
	 * @param keyPvid
	 *            公钥/私钥索引
	 * @param keyPin
	 * @return
	 * @throws SVSException
	 */
	public abstract byte[] saf_Pkcs7_EncodeSignedData_Detached(byte[] signCert, int signAlg, byte[] plainData,
			int keyPvid, byte[] keyPin) throws SVSException;

	/**
	 * PKCS#7格式验证不带原文的数字签名
	 * 
	 * @param signedData
	 *            签名数据
	 * @param plainData
	 *            原始数据
	 * @return
	 * @throws SVSException
	 */
	public abstract P7VerifyData saf_Pkcs7_DecodeSignedData_Detached(byte[] signedData, byte[] plainData)
			throws SVSException;

	/**
	 * 获取证书的作废时间
	 * 
	 * @param Cert
	 *            证书
	 * @return 作废时间
	 * @throws SVSException
	 */
	public abstract String saf_GetCertificateRevocationTime(byte[] Cert) throws SVSException;

	/**
	 * 枚举所有证书信息
	 * 
	 * @return UserCert list集合
	 * @throws SVSException
	 */
	public abstract ArrayList<UserCert> saf_EnumCertificateInfo() throws SVSException;
}
