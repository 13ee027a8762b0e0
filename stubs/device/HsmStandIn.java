/*
 * 加密机替身（stand-in）：代替无法在此获得的签名验证服务器（SVS）设备，供测试和示例使用。
 * 它是一个TCP服务，按DESIGN.md中的设备协议应答登录和13个指令，密钥、证书、CA证书与CRL
 * 来自数据目录（见data/device.properties）。它只做需要私钥的运算和设备中的存储，其余都由客户端完成。
 */
package device;

import static com.quatetix.device2.bean.SwError.*;

import com.quatetix.device2.bean.ExRSArefPublicKey;
import com.quatetix.svs.SVSCrypto;
import com.quatetix.svs.bean.KeyStatus;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.io.pem.PemReader;

public class HsmStandIn {
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Properties config = new Properties();
	// 私钥，键为"sm2-1-sign"形式
	private final Map<String, AsymmetricKeyParameter> keys = new LinkedHashMap<String, AsymmetricKeyParameter>();
	// 签名证书存储，键为"keyType:label"
	private final Map<String, byte[]> store = new LinkedHashMap<String, byte[]>();
	private final byte[] caCert;
	private final byte[] crl;
	private ServerSocket server;

	/** 设备错误 */
	static class DeviceError extends Exception {
		final int code;

		DeviceError(int code) {
			this.code = code;
		}
	}

	public HsmStandIn(File dir) throws IOException {
		try (InputStream in = new FileInputStream(new File(dir, "device.properties"))) {
			config.load(in);
		}
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			if (name.matches("(sm2|rsa)-\\d+-(sign|enc)\\.key")) {
				String id = name.substring(0, name.length() - 4);
				keys.put(id, PrivateKeyFactory.createKey(pem(file)));
				File cert = new File(dir, id + ".cer");
				String[] parts = id.split("-");
				if (cert.exists()) {
					store.put(keyType(parts[0], parts[2]) + ":" + config.getProperty(parts[0] + "." + parts[1]), pem(cert));
				}
			}
		}
		caCert = pem(new File(dir, "ca.cer"));
		crl = new File(dir, "ca.crl").exists() ? pem(new File(dir, "ca.crl")) : new byte[0];
	}

	private static byte[] pem(File file) throws IOException {
		try (PemReader reader = new PemReader(new FileReader(file))) {
			return reader.readPemObject().getContent();
		}
	}

	private static int keyType(String alg, String usage) {
		return (alg.equals("rsa") ? SVSCrypto.KEY_TYPE_RSA_SIGN : SVSCrypto.KEY_TYPE_SM2_SIGN)
				+ (usage.equals("sign") ? 0 : 1);
	}

	/** 在本机端口上开始服务（0为任一空闲端口），返回端口 */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> serve(socket));
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					// 服务已关闭
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] login = read(in);
			byte[] pwd = Arrays.copyOfRange(login, 12, Math.min(28, login.length));
			int len = pwd.length;
			while (len > 0 && pwd[len - 1] == 0) {
				len--;
			}
			boolean ok = new String(pwd, 0, len, StandardCharsets.UTF_8).equals(config.getProperty("password"));
			answer(out, 0, ok ? SDR_OK : SDR_PARDENY, new byte[0]);
			if (!ok) {
				return;
			}
			while (true) {
				byte[] request = read(in);
				int taskSN = Bytes.bytes2int(request, 4);
				try {
					answer(out, taskSN, SDR_OK, handle(Bytes.bytes2int(request, 8), new Params(request)));
				} catch (DeviceError e) {
					answer(out, taskSN, e.code, new byte[0]);
				} catch (Exception e) {
					answer(out, taskSN, SDR_UNKNOWERR, new byte[0]);
				}
			}
		} catch (IOException e) {
			// 连接已关闭
		}
	}

	// 读取一个以4字节总长度开头的报文
	private static byte[] read(DataInputStream in) throws IOException {
		byte[] head = new byte[4];
		in.readFully(head);
		byte[] packet = Arrays.copyOf(head, Bytes.bytes2int(head));
		in.readFully(packet, 4, packet.length - 4);
		return packet;
	}

	private static void answer(OutputStream out, int taskSN, int code, byte[] data) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(Bytes.int2bytes(12 + data.length));
		buf.write(Bytes.int2bytes(taskSN));
		buf.write(Bytes.int2bytes(code));
		buf.write(data);
		out.write(buf.toByteArray());
		out.flush();
	}

	/** 依次读取请求参数 */
	static class Params {
		private final byte[] data;
		private int off = 12;

		Params(byte[] data) {
			this.data = data;
		}

		int getInt() {
			off += 4;
			return Bytes.bytes2int(data, off - 4);
		}

		byte[] getBytes() {
			int len = getInt();
			off += len;
			return Bytes.subbytes(data, off - len, len);
		}
	}

	private AsymmetricKeyParameter key(int alg, int index, int usage) throws DeviceError {
		AsymmetricKeyParameter key = keys.get((alg == 1 ? "rsa-" : "sm2-") + index + (usage == 1 ? "-sign" : "-enc"));
		if (key == null) {
			throw new DeviceError(SDR_KEYNOTEXIST);
		}
		return key;
	}

	private byte[] handle(int cmd, Params p) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (cmd) {
			case 1: {
				int len = p.getInt();
				if (len <= 0) {
					throw new DeviceError(SDR_UNKNOWERR);
				}
				byte[] random = new byte[len];
				RANDOM.nextBytes(random);
				return random;
			}
			case 2:
				return keyStatus(p.getInt());
			case 3: {
				int alg = p.getInt();
				AsymmetricKeyParameter key = key(alg, p.getInt(), p.getInt());
				if (alg == 1) {
					RSAPrivateCrtKeyParameters rsa = (RSAPrivateCrtKeyParameters) key;
					return new ExRSArefPublicKey(rsa.getModulus().toByteArray(), rsa.getPublicExponent().toByteArray()).encode();
				}
				byte[] point = SM2.getG().multiply(((ECPrivateKeyParameters) key).getD()).normalize().getEncoded(false);
				return Arrays.copyOfRange(point, 1, 65);
			}
			case 4: {
				int alg = p.getInt();
				int index = p.getInt();
				if (!keys.containsKey((alg == 1 ? "rsa-" : "sm2-") + index + "-sign")
						&& !keys.containsKey((alg == 1 ? "rsa-" : "sm2-") + index + "-enc")) {
					throw new DeviceError(SDR_KEYNOTEXIST);
				}
				if (!new String(p.getBytes(), StandardCharsets.UTF_8).equals(config.getProperty("pin"))) {
					throw new DeviceError(SDR_PARDENY);
				}
				return new byte[0];
			}
			case 5:
				return sm2Sign(((ECPrivateKeyParameters) key(2, p.getInt(), p.getInt())).getD(), p.getBytes());
			case 6: {
				SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
				engine.init(false, key(2, p.getInt(), p.getInt()));
				byte[] cipher = p.getBytes();
				return engine.processBlock(cipher, 0, cipher.length);
			}
			case 7:
			case 8: {
				AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSABlindedEngine());
				rsa.init(cmd == 7, key(1, p.getInt(), p.getInt()));
				byte[] in = p.getBytes();
				return rsa.processBlock(in, 0, in.length);
			}
			case 9: {
				int keyType = p.getInt();
				String label = new String(p.getBytes(), StandardCharsets.UTF_8);
				byte[] cert = p.getBytes();
				String alg = keyType <= SVSCrypto.KEY_TYPE_RSA_ENC ? "rsa" : "sm2";
				for (String name : config.stringPropertyNames()) {
					if (name.startsWith(alg + ".") && config.getProperty(name).equals(label) && keys.containsKey(
							alg + "-" + name.substring(4) + (keyType % 2 == 1 ? "-sign" : "-enc"))) {
						store.put(keyType + ":" + label, cert);
						return new byte[0];
					}
				}
				throw new DeviceError(SDR_KEYNOTEXIST);
			}
			case 10:
				if (store.remove(p.getInt() + ":" + new String(p.getBytes(), StandardCharsets.UTF_8)) == null) {
					throw new DeviceError(SDR_KEYNOTEXIST);
				}
				return new byte[0];
			case 11:
				out.write(Bytes.int2bytes(store.size()));
				for (Map.Entry<String, byte[]> entry : store.entrySet()) {
					String[] id = entry.getKey().split(":", 2);
					out.write(Bytes.int2bytes(Integer.parseInt(id[0])));
					writeBytes(out, id[1].getBytes(StandardCharsets.UTF_8));
					writeBytes(out, entry.getValue());
				}
				return out.toByteArray();
			case 12:
				out.write(Bytes.int2bytes(1));
				writeBytes(out, caCert);
				return out.toByteArray();
			case 13:
				return crl;
			default:
				throw new DeviceError(SDR_NOTSUPPORT);
		}
	}

	private static void writeBytes(ByteArrayOutputStream out, byte[] b) throws IOException {
		out.write(Bytes.int2bytes(b.length));
		out.write(b);
	}

	// 密钥状态：标签长度、128字节的标签、签名密钥位数、加密密钥位数
	private byte[] keyStatus(int alg) throws IOException {
		int count = alg == 1 ? KeyStatus.MAX_KEY_PAIR_RSA_COUNT : KeyStatus.MAX_KEY_PAIR_SM2_COUNT;
		String prefix = alg == 1 ? "rsa" : "sm2";
		byte[][] labels = new byte[count][];
		int[][] bits = new int[2][count];
		for (int i = 0; i < count; i++) {
			labels[i] = config.getProperty(prefix + "." + (i + 1), "").getBytes(StandardCharsets.UTF_8);
			for (int u = 0; u < 2; u++) {
				AsymmetricKeyParameter key = keys.get(prefix + "-" + (i + 1) + (u == 0 ? "-sign" : "-enc"));
				bits[u][i] = key == null ? 0 : alg == 1 ? ((RSAPrivateCrtKeyParameters) key).getModulus().bitLength() : 256;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] label : labels) {
			out.write(Bytes.int2bytes(label.length));
		}
		for (byte[] label : labels) {
			out.write(Arrays.copyOf(label, KeyStatus.MAX_KEY_LABEL_LENGTH));
		}
		for (int[] usage : bits) {
			for (int b : usage) {
				out.write(Bytes.int2bytes(b));
			}
		}
		return out.toByteArray();
	}

	// 对e签名，返回R||S
	private static byte[] sm2Sign(BigInteger d, byte[] e) {
		BigInteger n = SM2.getN();
		while (true) {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
			BigInteger r = new BigInteger(1, e).add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (r.signum() != 0 && !r.add(k).equals(n) && s.signum() != 0) {
				return org.bouncycastle.util.Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r),
						BigIntegers.asUnsignedByteArray(32, s));
			}
		}
	}

	/** 用法：HsmStandIn &lt;端口&gt; &lt;数据目录&gt; */
	public static void main(String[] args) throws Exception {
		HsmStandIn standIn = new HsmStandIn(new File(args.length > 1 ? args[1] : "stubs/device/data"));
		System.out.println("HsmStandIn listening on port " + standIn.start(Integer.parseInt(args.length > 0 ? args[0] : "8008")));
		Thread.currentThread().join();
	}
}
