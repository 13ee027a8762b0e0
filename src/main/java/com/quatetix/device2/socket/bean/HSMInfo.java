package com.quatetix.device2.socket.bean;

/**
 * 服务器端数字加密机信息封装类
 * 
 */
public class HSMInfo {
	/**
	 * Immutable holder: ip, port and connectPwd are set only in the constructor and have no
	 * setters.
	 */
	private String ip; // 服务器端数字加密机ip地址
	private int port; // 服务器端数字加密机端口号
	private String connectPwd; // 服务器端数字加密机连接码

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getConnectPwd() {
		return connectPwd;
	}

	/**
	 * 构造函数
	 * 
	 * @param ip
	 * @param port
	 * @param connectPwd
	 */
	public HSMInfo(String ip, int port, String connectPwd) {
		this.ip = ip;
		this.port = port;
		this.connectPwd = connectPwd;
	}
}
