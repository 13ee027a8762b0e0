/*
 * Signals a certificate encoding error as an SOFException, so callers can catch it on its own or
 * through the common base.
 */
package com.quatetix.web.sof.exception.impl;

import com.quatetix.web.sof.exception.SOFException;

/**
 * 证书编码错误
 */
public class SOR_CertEncodeException extends SOFException {
	private static final long serialVersionUID = 1L;

	public SOR_CertEncodeException(String message) {
		super(message);
	}

	public SOR_CertEncodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
