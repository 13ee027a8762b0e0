/*
 * Decodes a 12-byte response header: total length at offset 0, task serial number at offset 4 and
 * error code at offset 8, with getErrorInfo mapping the code through SwError.
 */
package com.quatetix.device2.socket.bean;

import com.quatetix.device2.bean.SwError;
import com.quatetix.util.Bytes;

/**
 * 指令响应头封装类
 * 
 */
public class RespHeader {
	protected int nTotalLength;
	protected int nTaskSN;
	protected int nErrorCode;

	/**
	 * 构造函数
	 * 
	 * @param header
	 *            响应报文头
	 */
	public RespHeader(byte[] header) {
		// header must hold at least 12 bytes. Response passes the whole received packet here, so
		// only its first 12 bytes are read.
		nTotalLength = Bytes.bytes2int(header);
		nTaskSN = Bytes.bytes2int(header, 4);
		nErrorCode = Bytes.bytes2int(header, 8);
	}

	/**
	 * 获得指令头+指令响应数据总长度
	 * 
	 * @return
	 */
	public int getTotalLength() {
		return nTotalLength;
	}

	/**
	 * 获得异步通信任务的标识
	 * 
	 * @return
	 */
	public int getTaskSN() {
		return nTaskSN;
	}

	/**
	 * 获得返回错误码
	 * 
	 * @return
	 */
	public int getErrorCode() {
		return nErrorCode;
	}

	/**
	 * 返回该类的总长度(12)
	 * 
	 * @return
	 */
	public int size() {
		return 12;
	}

	/**
	 * 获得错误码对应的错误描述
	 * 
	 * @return
	 */
	public String getErrorInfo() {
		return SwError.toErrorInfo(this.nErrorCode);
	}
}
