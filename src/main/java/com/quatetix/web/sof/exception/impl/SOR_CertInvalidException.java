/*
 * Signals a failed certificate validation as an SOFException, so callers can catch it on its own
 * or through the common base.
 */
package com.quatetix.web.sof.exception.impl;

import com.quatetix.web.sof.exception.SOFException;

/**
 * 证书验证出错
 */
public class SOR_CertInvalidException extends SOFException {
	private static final long serialVersionUID = 1L;

	public SOR_CertInvalidException(String message) {
		super(message);
	}

	public SOR_CertInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
}
