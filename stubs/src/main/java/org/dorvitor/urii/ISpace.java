// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.urii;

public interface ISpace
{
	/** The endpoint that handles aIdentifier here, or null. */
	IEndpoint resolve(String aIdentifier);

	boolean resolveEquals(Object aOther);

	ClassLoaderWithExports getClassLoader();
}
