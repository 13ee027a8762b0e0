/*
 * Splits a received packet into its header fields and the payload that follows.
 */
package com.quatetix.device2.socket.bean;

/**
 * 封装请求返回消息
 * 
 */
public class Response extends RespHeader {
	private byte[] data;

	/**
	 * 构造函数
	 * 
	 * @param recvData
	 *            服务器端返回字节流
	 */
	public Response(byte[] recvData) {
		super(recvData);
		// A total of 40 gives a 28-byte payload, copied from offset 12.
		int nDataLength = getTotalLength() - size(); //计算返回数据的长度
		data = new byte[nDataLength];
		System.arraycopy(recvData, size(), data, 0, data.length);
	}

	public byte[] getData() {
		return data;
	}
}
