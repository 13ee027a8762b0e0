/*
 * Signals an XML parsing error as an SOFException, so callers can catch it on its own or through
 * the common base.
 */
package com.quatetix.web.sof.exception.impl;

import com.quatetix.web.sof.exception.SOFException;

/**
 * XML解析错误
 */
public class SOR_XmlEncodeException extends SOFException {
	private static final long serialVersionUID = 1L;

	public SOR_XmlEncodeException(String message) {
		super(message);
	}

	public SOR_XmlEncodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
