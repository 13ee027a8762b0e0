package com.quatetix.svs;

import static org.junit.Assert.*;

import com.quatetix.TestDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class ConnectTest {

	// SVSFactory保留第一个实例：每次连接前清除
	@Before
	public void reset() throws Exception {
		// The factory caches its first instance in a static field. Clearing that field by
		// reflection makes each later call build and test a new connection instead of handing back
		// the first one.
		Field instance = SVSFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static String ini(int port, String passwd) {
		return "[HSM1]\nip=127.0.0.1\nport=" + port + "\npasswd=" + passwd + "\n[Timeout]\nconnect=5\nservice=10\n"
				+ "[ConnectionPool]\n; 每台加密机的连接数\npoolsize=2\n";
	}

	@Test
	public void connectsByFileSearchAndParameters() throws Exception {
		File file = File.createTempFile("swsvs", ".ini");
		file.deleteOnExit();
		Files.write(file.toPath(), ini(TestDevice.port(), "11111111").getBytes());
		// The 18 random bytes come back as Base64 text: 18 / 3 × 4 = 24 characters, with no
		// padding.
		assertEquals(24, SVSFactory.getInstance(file.getPath()).getRandom(18).length());
		reset();
		// ConfigPath在类路径中找到swsvs.ini
		File found = new File(ConnectTest.class.getResource("/").toURI().getPath(), "swsvs.ini");
		Files.write(found.toPath(), ini(TestDevice.port(), "11111111").getBytes());
		try {
			assertNotNull(SVSFactory.getInstance().getSM2KeyStatus());
		} finally {
			found.delete();
		}
		reset();
		assertNotNull(SVSFactory.getInstanceFromParas(TestDevice.params("11111111")).getRandom(4));
	}

	@Test
	public void wrongPasswordOrPortOrNoServerFails() throws Exception {
		// The cases are a wrong password, port 1, and parameters with no ip or port at all.
		String[][] bad = { TestDevice.params("wrong"), { "ip=127.0.0.1", "port=1", "passwd=11111111" }, { "poolsize=1" } };
		for (String[] args : bad) {
			try {
				SVSFactory.getInstanceFromParas(args);
				fail("连接应失败: " + String.join(" ", args));
			} catch (SVSException e) {
				// 预期
			}
		}
	}
}
