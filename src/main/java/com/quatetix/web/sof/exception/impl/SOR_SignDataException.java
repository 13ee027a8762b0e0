/*
 * Signals a failed digital signature as an SOFException, so callers can catch it on its own or
 * through the common base.
 */
package com.quatetix.web.sof.exception.impl;

import com.quatetix.web.sof.exception.SOFException;

/**
 * 数字签名失败
 */
public class SOR_SignDataException extends SOFException {
	private static final long serialVersionUID = 1L;

	public SOR_SignDataException(String message) {
		super(message);
	}

	public SOR_SignDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
