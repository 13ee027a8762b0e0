/*
 * Offers SOF-style certificate, signature and random-number calls over an SVSCrypto instance
 * obtained from SVSFactory. Each public method takes Base64 text, decodes it, delegates to crypto
 * and rethrows SVSException as a logged SOFException subclass. Callers must first choose an
 * application with SOF_setWebAppName before SOF_validateCert and SOF_SignData, or those throw
 * SOR_InitException. Parsed application configs are cached in a static map shared by every
 * instance, while the chosen config is kept per instance. SOF_getCertInfo turns SGD_* codes into
 * CERT_ELEMENT_* lookups, extension OIDs, or fields parsed with BouncyCastle.
 */
package com.quatetix.web.sof;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.svs.SVSCrypto;
import com.quatetix.svs.SVSException;
import com.quatetix.svs.SVSFactory;
import com.quatetix.util.encoders.Base64;
import com.quatetix.web.sof.bean.APPConfig;
import com.quatetix.web.sof.exception.SOFException;
import com.quatetix.web.sof.exception.impl.SOR_CertEncodeException;
import com.quatetix.web.sof.exception.impl.SOR_CertInvalidException;
import com.quatetix.web.sof.exception.impl.SOR_InitException;
import com.quatetix.web.sof.exception.impl.SOR_MessageEncodeException;
import com.quatetix.web.sof.exception.impl.SOR_SignDataException;
import com.quatetix.web.sof.exception.impl.SOR_VerifySignDataException;
import com.quatetix.web.sof.exception.impl.SOR_XmlEncodeException;
import com.quatetix.web.sof.util.ConfigParser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.xml.sax.SAXException;

/**
 * 基于签名验证服务（SVS）的SOF接口
 */
public class SOFSVS {
    /**
     * Shared logger from GlobalData; every caught SVSException and configuration error is logged
     * at SEVERE before being rethrown.
     */
    private static final Logger logger = GlobalData.log;
    /**
     * 证书版本，SOF_getCertInfo中对应的值为“1”。
     */
    public static final int SGD_CERT_VERSION = 1;
    /**
     * 证书序列号，SOF_getCertInfo中对应的值为“2”。
     */
    public static final int SGD_CERT_SERIAL = 2;
    /**
     * 证书发布者，SOF_getCertInfo中对应的值为“5”。
     */
    public static final int SGD_CERT_ISSUER = 5;
    /**
     * 证书有效期，SOF_getCertInfo中对应的值为“6”。
     */
    public static final int SGD_CERT_VALID_TIME = 6;
    /**
     * 证书拥有者，SOF_getCertInfo中对应的值为“7”。
     */
    public static final int SGD_CERT_SUBJECT = 7;
    /**
     * 证书公钥信息中的公钥，SOF_getCertInfo中对应的值为“8”。
     */
    public static final int SGD_CERT_DER_PUBLIC_KEY = 8;
    /**
     * 证书扩展项信息，SOF_getCertInfo中对应的值为“9”。
     */
    public static final int SGD_CERT_DER_EXTENSIONS = 9;
    /**
     * 证书扩展项中的授权密钥标识符，SOF_getCertInfo中对应的值为“17”。
     */
    public static final int SGD_EXT_AUTHORITYKEYIDENTIFIER_INFO = 17;
    /**
     * 证书扩展项中的证书持有者密钥标识符，SOF_getCertInfo中对应的值为“18”。
     */
    public static final int SGD_EXT_SUBJECTKEYIDENTIFIER_INFO = 18;
    /**
     * 证书扩展项中的密钥用途，SOF_getCertInfo中对应的值为“19”。
     */
    public static final int SGD_EXT_KEYUSAGE_INFO = 19;
    /**
     * 证书扩展项中的私钥有效期，SOF_getCertInfo中对应的值为“20”。
     */
    public static final int SGD_EXT_PRIVATEKEYUSAGEPERIOD_INFO = 20;
    /**
     * 证书扩展项中的证书策略，SOF_getCertInfo中对应的值为“21”。
     */
    public static final int SGD_EXT_CERTIFICATEPOLICIES_INFO = 21;
    /**
     * 证书扩展项中的策略映射，SOF_getCertInfo中对应的值为“22”。
     */
    public static final int SGD_EXT_POLICYMAPPINGS_INFO = 22;
    /**
     * 证书扩展项中的基本约束信息，SOF_getCertInfo中对应的值为“23”。
     */
    public static final int SGD_EXT_BASICCONSTRAINTS_INFO = 23;
    /**
     * 证书扩展项中的策略约束项，SOF_getCertInfo中对应的值为“24”。
     */
    public static final int SGD_EXT_POLICYCONSTRAINTS_INFO = 24;
    /**
     * 证书扩展项中的扩展密钥用途，SOF_getCertInfo中对应的值为“25”。
     */
    public static final int SGD_EXT_EXTKEYUSAGE_INFO = 25;
    /**
     * 证书扩展项中的 CRL 发布点，SOF_getCertInfo中对应的值为“26”。
     */
    public static final int SGD_EXT_CRLDISTRIBUTIONPOINTS_INFO = 26;
    /**
     * 证书扩展项中的Netscape证书类型，SOF_getCertInfo中对应的值为“27”。
     */
    public static final int SGD_EXT_NETSCAPE_CERT_TYPE_INFO = 27;
    /**
     * 证书扩展项中的自定义扩展项，SOF_getCertInfo中对应的值为“28”。
     */
    public static final int SGD_EXT_SELFDEFINED_EXTENSION_INFO = 28;
    /**
     * 证书发布者（DN项）中的“CN”，SOF_getCertInfo中对应的值为“33”。
     */
    public static final int SGD_CERT_ISSUER_CN = 33;
    /**
     * 证书发布者（DN项）中的“O”，SOF_getCertInfo中对应的值为“34”。
     */
    public static final int SGD_CERT_ISSUER_O = 34;
    /**
     * 证书发布者（DN项）中的“OU”，SOF_getCertInfo中对应的值为“35”。
     */
    public static final int SGD_CERT_ISSUER_OU = 35;
    /**
     * 证书拥有者（DN项）中的“CN”，SOF_getCertInfo中对应的值为“49”。
     */
    public static final int SGD_CERT_SUBJECT_CN = 49;
    /**
     * 证书拥有者（DN项）中的“O”，SOF_getCertInfo中对应的值为“50”。
     */
    public static final int SGD_CERT_SUBJECT_O = 50;
    /**
     * 证书拥有者（DN项）中的“OU”，SOF_getCertInfo中对应的值为“51”。
     */
    public static final int SGD_CERT_SUBJECT_OU = 51;
    /**
     * 证书拥有者（DN项）中的“E”，SOF_getCertInfo中对应的值为“52”。
     */
    public static final int SGD_CERT_SUBJECT_EMAIL = 52;
    /**
     * 用户唯一标识号
     */
    public static final String OID_UNIQUE = "1.2.156.1.8888.148";
    public static final String OID_COMMON = "1.2.156.1.8888.167";
    // SGD_*信息项与对应的CERT_ELEMENT_*编号
    private static final int[][] SGD_CERT_ELEMENTS = { { SGD_CERT_VERSION, SVSCrypto.CERT_ELEMENT_VERSION },
                    { SGD_CERT_SERIAL, SVSCrypto.CERT_ELEMENT_SID },
                    { SGD_CERT_DER_PUBLIC_KEY, SVSCrypto.CERT_ELEMTNT_USR_PUB_KEY },
                    { SGD_CERT_ISSUER_CN, SVSCrypto.CERT_ELEMENT_COMM_NAME },
                    { SGD_CERT_ISSUER_O, SVSCrypto.CERT_ELEMENT_ORG },
                    { SGD_CERT_ISSUER_OU, SVSCrypto.CERT_ELEMENT_DEPART },
                    { SGD_CERT_SUBJECT_CN, SVSCrypto.CERT_ELEMTNT_USR_COMM_NAME },
                    { SGD_CERT_SUBJECT_O, SVSCrypto.CERT_ELEMTNT_USR_ORG },
                    { SGD_CERT_SUBJECT_OU, SVSCrypto.CERT_ELEMTNT_USR_DEPART },
                    { SGD_CERT_SUBJECT_EMAIL, SVSCrypto.CERT_ELEMTNT_USR_EMAIL } };
    // SGD_EXT_AUTHORITYKEYIDENTIFIER_INFO至SGD_EXT_NETSCAPE_CERT_TYPE_INFO对应的扩展项OID
    private static final String[] SGD_EXT_OIDS = { "2.5.29.35", "2.5.29.14", "2.5.29.15", "2.5.29.16", "2.5.29.32",
                    "2.5.29.33", "2.5.29.19", "2.5.29.36", "2.5.29.37", "2.5.29.31", "2.16.840.1.113730.1.1" };
    /**
     * Assigned only in the constructor; every certificate, signing and random call goes through
     * this instance.
     */
    private SVSCrypto crypto = null;

    /**
     * Static cache keyed by application name and shared across all instances; the shown code only
     * adds entries. Hashtable rejects null keys and values.
     */
    private static final Hashtable<String, APPConfig> APP_SVS_MAP = new Hashtable<String, APPConfig>();
    /**
     * Stays null until SOF_setWebAppName succeeds; validation and signing check it first.
     */
    private APPConfig appConfig = null;

    /**
     * 构造函数,初始化
     * 
     * @throws SOR_InitException
     */
    public SOFSVS(String configPath) throws SOR_InitException {
        try {
            this.crypto = SVSFactory.getInstance(configPath);
        } catch (SVSException e) {

            logger.log(Level.SEVERE, null, e);
            // The factory failure is kept as the cause, so the original SVSException stays
            // available to callers.
            throw new SOR_InitException(e.getMessage(), e);
        }
    }

    public SOFSVS() throws SOR_InitException {
        // Passes a null path on to SVSFactory.getInstance.
        this(null);
    }

    /**
     * 设置当前操作是使用哪个应用的配置
     * 
     * @param appName 应用名称，不能为空
     * @return 设置成功时返回true
     * @throws SOFException
     */
    public boolean SOF_setWebAppName(String appName) throws SOFException {
        // On return this is always true; every failure path throws instead of returning false.
        boolean result = false;
        // 从缓存Map中获取
        APPConfig config = APP_SVS_MAP.get(appName);
        if (config == null) {
            try {
                // 缓存中没有，则解析应用的配置
                ConfigParser parser = new ConfigParser(appName);
                config = parser.getAppConfig();
                // If parsing throws, this line is not reached, so appConfig keeps any previously
                // chosen application.
                this.appConfig = config;
                result = true;
                // Later calls on any instance reuse this parsed config instead of reading the
                // configuration again.
                APP_SVS_MAP.put(appName, config);
            } catch (ParserConfigurationException e) {
                logger.log(Level.SEVERE, null, e);
                // Parser-setup and SAX failures become SOR_XmlEncodeException; I/O failures below
                // become SOR_InitException.
                throw new SOR_XmlEncodeException(e.getMessage(), e);
            } catch (SAXException e) {
                logger.log(Level.SEVERE, null, e);
                throw new SOR_XmlEncodeException(e.getMessage(), e);
            } catch (IOException e) {
                logger.log(Level.SEVERE, null, e);
                throw new SOR_InitException(e.getMessage(), e);
            }

        } else {
            this.appConfig = config;
            result = true;
        }

        return result;
    }

    /**
     * 从X.509格式证书中获取指定的证书信息项。
     * 
     * @param base64EncodeCert Base64编码的证书
     * @param type 需要获取的证书信息项标识（SGD_CERT_*、SGD_EXT_*常量）
     * @return 证书信息内容
     * @exception SOFException 获取失败时抛出
     */
    public String SOF_getCertInfo(String base64EncodeCert, int type) throws SOFException {
        String value = null;
        byte[] certContent = null;
        if (base64EncodeCert == null) {
            // A null certificate raises a plain NullPointerException, not a SOFException.
            throw new NullPointerException();
        }
        try {
            // Any decoding exception, including runtime ones, becomes SOR_CertEncodeException and
            // is not logged.
            certContent = Base64.decode(base64EncodeCert.getBytes());
        } catch (Exception e) {
            throw new SOR_CertEncodeException(e.getMessage(), e);
        }
        try {
            // SOFException from certInfo, such as an unsupported type, passes through unchanged;
            // only SVSException is wrapped here.
            value = certInfo(certContent, type);
        } catch (SVSException e) {
            logger.log(Level.SEVERE, null, e);
            throw new SOFException(e.getMessage(), e);
        }
        return value;
    }

    /**
     * 按SGD_*信息项取证书信息：getCertDetail使用CERT_ELEMENT_*编号，扩展项按OID获取
     */
    private String certInfo(byte[] cert, int type) throws SVSException, SOFException {
        // The table is scanned first; for example type 49 resolves to CERT_ELEMTNT_USR_COMM_NAME
        // through getCertDetail.
        for (int[] pair : SGD_CERT_ELEMENTS) {
            if (pair[0] == type) {
                return this.crypto.getCertDetail(cert, pair[1]);
            }
        }
        if (type >= SGD_EXT_AUTHORITYKEYIDENTIFIER_INFO && type <= SGD_EXT_NETSCAPE_CERT_TYPE_INFO) {
            return this.crypto.getCertExtInfoByOID(cert, SGD_EXT_OIDS[type - SGD_EXT_AUTHORITYKEYIDENTIFIER_INFO]);
        }
        // Only codes 6, 28, 5, 7 and 9 remain; any other value, such as 3, reaches default.
        switch (type) {
            case SGD_CERT_VALID_TIME:
                // Validity is the start time and end time joined by " - ", start first.
                return this.crypto.getCertDetail(cert, SVSCrypto.CERT_ELEMENT_START_TIME) + " - "
                                + this.crypto.getCertDetail(cert, SVSCrypto.CERT_ELEMENT_DEAD_TIME);
            case SGD_EXT_SELFDEFINED_EXTENSION_INFO:
                // The self-defined extension is read through OID_UNIQUE.
                return this.crypto.getCertExtInfoByOID(cert, OID_UNIQUE);
            case SGD_CERT_ISSUER:
            case SGD_CERT_SUBJECT:
            case SGD_CERT_DER_EXTENSIONS:
                try {
                    // BouncyCastle parses the DER bytes here; malformed input throws IOException,
                    // which becomes SOR_CertEncodeException.
                    X509CertificateHolder holder = new X509CertificateHolder(cert);
                    if (type != SGD_CERT_DER_EXTENSIONS) {
                        // The issuer or subject name is returned as its X500Name string form.
                        return (type == SGD_CERT_ISSUER ? holder.getIssuer() : holder.getSubject()).toString();
                    }
                    // The whole extensions block is DER-encoded, then Base64-encoded; a
                    // certificate without extensions yields an empty string.
                    return holder.hasExtensions() ? new String(Base64.encode(holder.getExtensions().getEncoded())) : "";
                } catch (IOException e) {
                    throw new SOR_CertEncodeException(e.getMessage(), e);
                }
            default:
                // The message includes the rejected type code.
                throw new SOFException("不支持的证书信息项: " + type);
        }
    }

    /**
     * 从X.509格式证书中，根据信息项对应的OID获取证书信息内容。
     * 
     * @param base64EncodeCert Base64编码的证书
     * @param oid 证书信息项对应的OID
     * @return 证书信息内容
     * @exception SOFException 获取失败时抛出
     */
    public String SOF_getCertInfoByOid(String base64EncodeCert, String oid) throws SOFException {
        String value = null;
        byte[] certContent = null;
        if (base64EncodeCert == null) {
            // Same null check and decoding path as SOF_getCertInfo; the OID is passed to crypto
            // unchanged.
            throw new NullPointerException();
        }
        try {
            certContent = Base64.decode(base64EncodeCert.getBytes());
        } catch (Exception e) {
            throw new SOR_CertEncodeException(e.getMessage(), e);
        }
        try {
            value = this.crypto.getCertInfoByOID(certContent, oid);
        } catch (SVSException e) {
            logger.log(Level.SEVERE, null, e);
            // SVSException is wrapped as a plain SOFException rather than a more specific
            // subclass.
            throw new SOFException(e.getMessage(), e);
        }
        return value;
    }

    /**
     * 对X.509证书进行验证，应用配置要求CRL验证时一并验证CRL。
     * 
     * @param base64EncodeCert Base64编码的证书
     * @return 验证通过返回true，否则返回false
     * @exception SOFException 验证失败时抛出，请查看错误码
     */
    public boolean SOF_validateCert(String base64EncodeCert) throws SOFException {
        boolean result = false;
        // The config check runs before the null-certificate check, so a missing application is
        // reported first.
        if (this.appConfig == null) {
            throw new SOR_InitException("can't get the app's config,please set the app name correctly first.");
        }
        byte[] certContent = null;
        if (base64EncodeCert == null) {
            throw new NullPointerException();
        }
        try {
            certContent = Base64.decode(base64EncodeCert.getBytes());
        } catch (Exception e) {
            throw new SOR_CertEncodeException(e.getMessage(), e);
        }
        // Level 1 asks for CRL checking when the application config enables it; otherwise level 0.
        int verifyLevel = this.appConfig.isVerifyCRL() ? 1 : 0;
        try {
            // A false result is returned as is; only an SVSException becomes
            // SOR_CertInvalidException.
            result = this.crypto.sm2VerifyCert(verifyLevel, certContent);
        } catch (SVSException e) {
            logger.log(Level.SEVERE, null, e);
            throw new SOR_CertInvalidException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 使用SM2算法对数据进行数字签名，签名使用的密钥取决于 SOF_setWebAppName 所设置的应用配置。
     * 
     * @param inData 需要签名的数据
     * @return Base64编码的签名值
     * @exception SOFException 签名失败时抛出
     */
    public String SOF_SignData(String inData) throws SOFException {
        String signData = null;
        if (this.appConfig == null) {
            throw new SOR_InitException("can't get the app's config,please set the app name correctly first.");
        }
        if (inData == null) {
            throw new NullPointerException();
        }
        try {

            // The key label and signing key type come from the selected application's config.
            // inData is encoded with the platform default charset, and SOF_verifySignedData
            // encodes its text the same way.
            byte[] signed = this.crypto.sm2Sign(this.appConfig.getKeyLable(), this.appConfig.getSignKeyType(), inData
                            .getBytes());

            // The raw signature bytes are returned as Base64 text.
            signData = new String(Base64.encode(signed));
        } catch (SVSException e) {
            logger.log(Level.SEVERE, null, e);
            throw new SOR_SignDataException(e.getMessage(), e);
        }
        return signData;
    }

    /**
     * 使用SM2算法，以证书中的公钥验证签名。
     * 
     * @param base64EncodeCert Base64编码的证书
     * @param inData 签名原文
     * @param signValue Base64编码的签名值
     * @return 签名验证通过返回true，否则返回false
     * @exception SOFException 验证出错时抛出
     */
    public boolean SOF_verifySignedData(String base64EncodeCert, String inData, String signValue) throws SOFException {
        boolean result = false;

        // Unlike validation and signing, verification needs no application config; any null
        // argument raises NullPointerException.
        if ((base64EncodeCert == null) || (inData == null) || (signValue == null)) {
            throw new NullPointerException();
        }
        byte[] certData = null;
        byte[] signData = null;
        try {
            certData = Base64.decode(base64EncodeCert.getBytes());
        } catch (Exception e) {
            throw new SOR_CertEncodeException(e.getMessage(), e);
        }
        try {
            // Signature-decoding failures become SOR_MessageEncodeException, so they can be told
            // apart from certificate decoding failures.
            signData = Base64.decode(signValue.getBytes());
        } catch (Exception e) {
            throw new SOR_MessageEncodeException(e.getMessage(), e);
        }
        try {
            // The public key comes from the certificate bytes via saf_GetSm2PublicKey; an
            // SVSException from either that call or sm2Verify becomes SOR_VerifySignDataException.
            result = this.crypto.sm2Verify(inData.getBytes(), signData, this.crypto.saf_GetSm2PublicKey(certData, 0));
        } catch (SVSException e) {
            logger.log(Level.SEVERE, null, e);
            throw new SOR_VerifySignDataException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 产生指定长度的随机数
     * 
     * @param lenbyte 需要获取的随机数长度
     * @return 随机数
     * @exception SOFException 产生失败时抛出
     */
    public String SOF_genRandom(int lenbyte) throws SOFException {
        String rand = null;
        try {
            // lenbyte is passed unchanged to crypto, and its string result is returned as is;
            // SVSException is logged and rethrown as SOR_VerifySignDataException.
            rand = this.crypto.getRandom(lenbyte);
        } catch (SVSException e) {
            logger.log(Level.SEVERE, null, e);
            throw new SOR_VerifySignDataException(e.getMessage(), e);
        }
        return rand;
    }

}
