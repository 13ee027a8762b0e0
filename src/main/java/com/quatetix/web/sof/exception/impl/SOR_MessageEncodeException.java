/*
 * Signals a message encoding error as an SOFException, so callers can catch it on its own or
 * through the common base.
 */
package com.quatetix.web.sof.exception.impl;

import com.quatetix.web.sof.exception.SOFException;

/**
 * 消息编码错误
 */
public class SOR_MessageEncodeException extends SOFException {
	private static final long serialVersionUID = 1L;

	public SOR_MessageEncodeException(String message) {
		super(message);
	}

	public SOR_MessageEncodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
