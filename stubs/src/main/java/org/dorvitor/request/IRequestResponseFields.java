// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.request;

/** Ordered key and value pairs. */
public interface IRequestResponseFields
{
	int size();

	String getKey(int aIndex);

	Object getValue(int aIndex);
}
