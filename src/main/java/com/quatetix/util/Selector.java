/*
 * Contract for a cloneable test that says whether a given object matches.
 */
package com.quatetix.util;

public abstract interface Selector
  extends Cloneable
{
  public abstract boolean match(Object obj);
  
  public abstract Object clone();
}
