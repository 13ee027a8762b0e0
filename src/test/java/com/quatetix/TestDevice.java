package com.quatetix;

import com.quatetix.svs.SVSCrypto;
import com.quatetix.svs.SVSFactory;
import com.quatetix.util.encoders.Pem;

import device.HsmStandIn;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * 测试用：在本进程中启动加密机替身并连接
 */
public class TestDevice {
	public static final File DATA = new File("stubs/device/data");
	public static final byte[] PIN = "12345678".getBytes();
	private static int port = 0;

	/** 启动加密机替身（每个JVM一次），返回端口 */
	public static synchronized int port() throws IOException {
		if (port == 0) {
			port = new HsmStandIn(DATA).start(0);
		}
		return port;
	}

	public static String[] params(String passwd) throws IOException {
		return new String[] { "ip=127.0.0.1", "port=" + port(), "passwd=" + passwd };
	}

	public static SVSCrypto crypto() throws Exception {
		return SVSFactory.getInstanceFromParas(params("11111111"));
	}

	/** 数据目录中PEM文件的DER内容 */
	public static byte[] der(String name) throws IOException {
		// Reads the PEM text as ASCII and removes the armour, giving the DER bytes that the device
		// answers are compared with.
		return Pem.decode(new String(Files.readAllBytes(new File(DATA, name).toPath()), "US-ASCII"));
	}

	public static AsymmetricKeyParameter privateKey(String name) throws IOException {
		try (PemReader reader = new PemReader(new FileReader(new File(DATA, name)))) {
			return PrivateKeyFactory.createKey(reader.readPemObject().getContent());
		}
	}
}
