/*
 * Pairs a header with optional parameter bytes. The total length passed to the header is 12 plus
 * the parameter length, so a 20-byte parameter block gives 32.
 */
package com.quatetix.device2.socket.bean;

import java.io.ByteArrayOutputStream;

/**
 * 封装请求消息包
 * 
 */
public class Request extends ReqHeader {
	private byte[] reqParams;
	private boolean forSync;

	public void setForSync(boolean forSync) {
		this.forSync = forSync;
	}

	public boolean forSync() {
		return this.forSync;
	}

	/**
	 * 创建请求对象
	 * 
	 * @param nCommand
	 *            请求指令类型
	 * @param reqParams
	 *            请求参数
	 */
	public Request(int nCommand, byte[] reqParams) {
		super(12 + (reqParams == null ? 0 : reqParams.length), nCommand);
		this.reqParams = reqParams;
		this.forSync = false;
	}

	/**
	 * 创建请求对象
	 * 
	 * @param nCommand
	 *            请求指令类型
	 */
	public Request(int nCommand) {
		this(nCommand, null);
	}

	@Override
	public byte[] encode() {
		// With no parameters the packet is the header alone, whose total length was set to 12.
		if (reqParams == null) {
			return super.encode();
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(super.encode());
			out.write(reqParams);
		} catch (Exception e) {
		}
		return out.toByteArray();
	}
}
