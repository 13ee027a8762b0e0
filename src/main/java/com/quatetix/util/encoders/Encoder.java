/*
 * Declares an encoder that turns byte ranges or a string into encoded or decoded output on an
 * OutputStream, returning an int.
 */
package com.quatetix.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public abstract interface Encoder
{
  public abstract int encode(byte[] data, int off, int length, OutputStream out)
    throws IOException;

  public abstract int decode(byte[] data, int off, int length, OutputStream out)
    throws IOException;

  public abstract int decode(String data, OutputStream out)
    throws IOException;
}
