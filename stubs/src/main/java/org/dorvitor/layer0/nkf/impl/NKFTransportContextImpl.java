// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/** A context for code outside any request, such as a transport or a WebSocket. */
public class NKFTransportContextImpl extends NKFContextImpl
{
	public NKFTransportContextImpl(IKernel aKernel, ISpace aSpace, Object aOwner, INKFRequestReadOnly aRequest, IRequestScopeLevel aScope)
	{
		super(aKernel, aSpace, aOwner, aRequest, aScope);
	}
}
