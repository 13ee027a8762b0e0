/*
 * Encodes the login packet: three ints (total length, protocol version, session id), then the
 * connect password padded to 16 bytes, then the 16-byte authentication code and 16-byte reserved
 * arrays as allocated.
 */
package com.quatetix.device2.socket.bean;

import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;

/**
 * 连接登录数据封装
 * 
 */
public class ReqLogin {
	private int nTotalLength;
	private int nProtocalVersion;
	private int nSessionID;
	private byte[] connectPwd = null;
	private byte[] prikeyAuthenCode = new byte[16];
	private byte[] reserved = new byte[16];

	/**
	 * 构造函数
	 * 
	 * @param nTotalLength
	 *            指令头+登录数据总长度
	 * @param nProtocalVersion
	 *            协议版本号
	 * @param nSessionID
	 *            登录会话ID
	 */
	public ReqLogin(int nTotalLength, int nProtocalVersion, int nSessionID) {
		this.nTotalLength = nTotalLength;
		this.nProtocalVersion = nProtocalVersion;
		this.nSessionID = nSessionID;
	}

	/**
	 * 构造函数
	 */
	public ReqLogin() {
		// 12 + 48 matches what encode writes when the password fits in 16 bytes: 12 for the three
		// ints and 48 for the three 16-byte blocks, 60 in total.
		this(12 + 48, 0x01000000, 123);
	}

	/**
	 * 设置连接码
	 * 
	 * @param sConnectPwd
	 *            连接码
	 */
	public void setConnectPwd(byte[] sConnectPwd) {
		connectPwd = sConnectPwd;
	}

	/**
	 * 将登录数据编码为字节流
	 * 
	 * @return 字节流
	 */
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(nTotalLength));
			out.write(Bytes.int2bytes(nProtocalVersion));
			out.write(Bytes.int2bytes(nSessionID));
			// setConnectPwd must be called before encoding. A shorter password is padded with
			// zeros to 16 bytes (6 bytes get 10 zeros), while a longer one is written whole,
			// making the packet longer than nTotalLength.
			out.write(connectPwd);
			for (int i = connectPwd.length; i < 16; i++) {
				out.write(0);
			}
			out.write(prikeyAuthenCode);
			out.write(reserved);
		} catch (Exception e) {
		}
		return out.toByteArray();
	}
}
