/*
 * Builds the fixed request header and encodes it as three ints in order: total length, task serial
 * number and command code. Request extends it and appends parameter bytes after these 12 bytes.
 */
package com.quatetix.device2.socket.bean;

import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通用指令头封装类
 * 
 */
public class ReqHeader {
	protected int nTotalLength;
	protected int nTaskSN;
	protected int nCommand;

	/**
	 * Shared by every header in the process. incrementAndGet makes the first serial 2 and keeps
	 * concurrent constructors from getting the same value.
	 */
	private static AtomicInteger count = new AtomicInteger(1);

	/**
	 * 构造通用指令头对象
	 * 
	 * @param nTotalLength
	 *            通用指令头+请求参数数据总长度
	 * @param nCommand
	 *            通用指令类型
	 */
	public ReqHeader(int nTotalLength, int nCommand) {
		this.nTotalLength = nTotalLength;
		this.nCommand = nCommand;
		// 自动增量，用于异步任务的标识.
		nTaskSN = count.incrementAndGet();
	}

	public int getTotalLength() {
		return nTotalLength;
	}

	public int getnTaskSN() {
		return nTaskSN;
	}

	/**
	 * 将指令头编码为字节流
	 * 
	 * @return 字节流
	 */
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(nTotalLength));
			out.write(Bytes.int2bytes(nTaskSN));
			out.write(Bytes.int2bytes(nCommand));
		} catch (Exception e) {
		}

		return out.toByteArray();
	}

}
