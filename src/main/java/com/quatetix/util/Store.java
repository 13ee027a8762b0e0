/*
 * Contract for a source that returns the objects a Selector accepts.
 */
package com.quatetix.util;

import java.util.Collection;

public abstract interface Store
{
  public abstract Collection getMatches(Selector selector)
    throws StoreException;
}
