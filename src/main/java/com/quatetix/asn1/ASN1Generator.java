/*
 * Abstract base that holds the OutputStream subclasses write to and exposes a raw stream.
 */
package com.quatetix.asn1;

import java.io.OutputStream;

public abstract class ASN1Generator {
	protected OutputStream _out;

	public ASN1Generator(OutputStream out) {
		this._out = out;
	}

	public abstract OutputStream getRawOutputStream();
}
