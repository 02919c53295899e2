// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/** One level of a request's scope: a space, and the levels below it. */
public interface IRequestScopeLevel
{
	ISpace getSpace();

	IRequestScopeLevel getParent();
}
