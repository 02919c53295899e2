// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.util;

import java.util.LinkedHashMap;

/** A map sized for a few entries. */
public class CheapMap<K, V> extends LinkedHashMap<K, V>
{
	public CheapMap(int aSize)
	{
		super(aSize);
	}
}
