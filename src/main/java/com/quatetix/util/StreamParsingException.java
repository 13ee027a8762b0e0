/*
 * Checked exception for failed data stream parsing, carrying a message and a cause.
 */
package com.quatetix.util;

/**
 * 数据流解析异常
 */
public class StreamParsingException extends Exception {
	private static final long serialVersionUID = 1L;

	public StreamParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
