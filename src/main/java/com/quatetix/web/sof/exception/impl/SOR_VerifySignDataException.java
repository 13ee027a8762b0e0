/*
 * Signals a signature verification error as an SOFException, so callers can catch it on its own or
 * through the common base.
 */
package com.quatetix.web.sof.exception.impl;

import com.quatetix.web.sof.exception.SOFException;

/**
 * 签名验证出错
 */
public class SOR_VerifySignDataException extends SOFException {
	private static final long serialVersionUID = 1L;

	public SOR_VerifySignDataException(String message) {
		super(message);
	}

	public SOR_VerifySignDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
