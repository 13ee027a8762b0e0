/*
 * Loads the device configuration from the first argument or a default path, prints random data and
 * the SM2 key status, then signs a string through the SOF interface and verifies it against a
 * stored certificate.
 */
import com.quatetix.svs.SVSCrypto;
import com.quatetix.svs.SVSFactory;
import com.quatetix.util.encoders.Base64;
import com.quatetix.web.sof.SOFSVS;

/**
 * 示例：连接签名验证服务器，取随机数和SM2密钥状态，再用SOF接口签名并验证
 */
public class Example {
	public static void main(String[] args) throws Exception {
		SVSCrypto crypto = SVSFactory.getInstance(args.length > 0 ? args[0] : "example/swsvs.ini");
		System.out.println("随机数: " + crypto.getRandom(16));
		System.out.println("SM2密钥状态:");
		System.out.println(crypto.getSM2KeyStatus());

		// SOF接口：应用配置来自类路径中的sofconfig.xml
		SOFSVS sof = new SOFSVS();
		sof.SOF_setWebAppName("demo");
		String signature = sof.SOF_SignData("hello");
		// The first chain element is the stored certificate itself, Base64-encoded for the verify
		// call.
		byte[] cert = crypto.getCertChain(SVSCrypto.KEY_TYPE_SM2_SIGN, "sm2key1")[0].getEncoded();
		System.out.println("SOF签名: " + signature);
		System.out.println("SOF验证: " + sof.SOF_verifySignedData(new String(Base64.encode(cert)), "hello", signature));
	}
}
