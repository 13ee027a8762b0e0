/*
 * Base checked exception of the SOF interface; the subclasses in the impl package each name one
 * specific failure.
 */
package com.quatetix.web.sof.exception;

/**
 * SOF接口异常
 */
public class SOFException extends Exception {
	private static final long serialVersionUID = 1L;

	public SOFException(String message) {
		super(message);
	}

	public SOFException(String message, Throwable cause) {
		super(message, cause);
	}
}
