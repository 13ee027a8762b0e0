/*
 * Contract for a parser that yields one object from read or a collection from readAll.
 */
package com.quatetix.util;

import java.util.Collection;

public abstract interface StreamParser
{
  public abstract Object read()
    throws StreamParsingException;
  
  public abstract Collection readAll()
    throws StreamParsingException;
}
