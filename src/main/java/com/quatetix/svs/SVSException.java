package com.quatetix.svs;

/**
 * 加密机计算异常类
 * 
 */
public class SVSException extends Exception {
	/**
	 * Fixed at 1. Changing it breaks deserialization of instances written with this value.
	 */
	private static final long serialVersionUID = 1L;
	// 如果出现计算错误，此变量保存错误码
	private int errno = 0;

	/**
	 * 构造函数
	 */
	public SVSException() {
	}

	/**
	 * 返回错误码
	 * @return 错误码
	 */
	public int getErrno() {
		// Stays 0 unless one of the two errno constructors was used. So 0 means no code was
		// supplied, not that the device returned 0.
		return errno;
	}

	/**
	 * 构造函数
	 * @param message 错误描述信息
	 * @param cause 引发该异常的原因
	 */
	public SVSException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 构造函数
	 * @param message 错误描述信息
	 */
	public SVSException(String message) {
		super(message);
	}

	/**
	 * 构造函数
	 * @param cause 引发该异常的原因
	 */
	public SVSException(Throwable cause) {
		super(cause);
	}

	/**
	 * 构造函数
	 * @param message 错误描述信息
	 * @param errno 错误码
	 */
	public SVSException(String message, int errno) {
		super(message);
		this.errno = errno;
	}

	/**
	 * 构造函数
	 * @param message 错误描述信息
	 * @param cause 引发改异常的原因
	 * @param errno 错误码
	 */
	public SVSException(String message, Throwable cause, int errno) {
		super(message, cause);
		this.errno = errno;
	}

}
