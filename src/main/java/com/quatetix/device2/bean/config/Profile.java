/*
 * Parses key=value lines into a device list and global connection settings. Each ip line closes
 * off the device collected so far and starts a new one. Port and passwd lines fill in the current
 * device, while the timeout and pool size keys are global and the last value wins. Loads do not
 * clear the list, so repeated loads append, and a load that leaves it empty fails.
 */
package com.quatetix.device2.bean.config;

import com.quatetix.device2.socket.bean.HSMInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 加密机连接配置（swsvs.ini）
 * 
 */
public class Profile {
	// 加密机列表
	private List<HSMInfo> servers = new ArrayList<HSMInfo>();
	// 正在读取的加密机配置
	private String ip = null;
	private int port = 0;
	private String passwd = "";
	// 连接超时（秒）
	private int connectTimeout = 30;
	// 服务超时（秒）
	private int serviceTimeout = 60;
	// 每台加密机的连接数
	private int poolSize = 1;

	/**
	 * 从配置文件读取配置
	 * 
	 * @param path
	 *            配置文件路径
	 * @throws IOException
	 *             读取失败或没有配置加密机
	 */
	public void loadConfig(String path) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		loadConfigFromParas(lines.toArray(new String[0]));
	}

	/**
	 * 从参数读取配置，每个元素为一项key=value
	 * 
	 * @param args
	 *            配置项
	 * @throws IOException
	 *             没有配置加密机
	 */
	public void loadConfigFromParas(String[] args) throws IOException {
		for (String arg : args) {
			String line = arg.trim();
			int pos = line.indexOf('=');
			// Blank lines, section headers, lines starting with # or ; and lines without '=' are
			// skipped; keys compare case-insensitively and unknown keys are ignored.
			if (line.length() == 0 || line.startsWith("[") || line.startsWith("#") || line.startsWith(";") || pos < 0) {
				continue;
			}
			String key = line.substring(0, pos).trim().toLowerCase();
			String value = line.substring(pos + 1).trim();
			if (key.equals("ip")) {
				addServer();
				ip = value;
			} else if (key.equals("port")) {
				// A non-numeric value throws NumberFormatException from parseInt.
				port = Integer.parseInt(value);
			} else if (key.equals("passwd")) {
				passwd = value;
			} else if (key.equals("connect")) {
				connectTimeout = Integer.parseInt(value);
			} else if (key.equals("service")) {
				serviceTimeout = Integer.parseInt(value);
			} else if (key.equals("poolsize")) {
				poolSize = Integer.parseInt(value);
			}
		}
		// Flushes the last device, since only a following ip line would otherwise add it.
		addServer();
		if (servers.isEmpty()) {
			throw new IOException("配置中没有加密机");
		}
	}

	// 保存正在读取的加密机配置
	private void addServer() {
		if (ip != null) {
			servers.add(new HSMInfo(ip, port, passwd));
		}
		// Port and password are reset even with no pending ip, so port or passwd lines before the
		// first ip are dropped.
		ip = null;
		port = 0;
		passwd = "";
	}

	public int getConnectPoolSize() {
		return poolSize;
	}

	public List<HSMInfo> getServer() {
		return servers;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getServiceTimeout() {
		return serviceTimeout;
	}
}
