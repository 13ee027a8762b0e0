/*
 * Signals an initialisation failure as an SOFException, so callers can catch it on its own or
 * through the common base.
 */
package com.quatetix.web.sof.exception.impl;

import com.quatetix.web.sof.exception.SOFException;

/**
 * 初始化失败
 */
public class SOR_InitException extends SOFException {
	private static final long serialVersionUID = 1L;

	public SOR_InitException(String message) {
		super(message);
	}

	public SOR_InitException(String message, Throwable cause) {
		super(message, cause);
	}
}
