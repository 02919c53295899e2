// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

/**
 * An endpoint that brings requests in from outside: it issues them into its space through its
 * transport context and handles none itself.
 */
public abstract class StandardTransportImpl extends StandardEndpointImpl
{
	protected INKFRequestContext mContext;

	public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
	{
		mContext = new NKFTransportContextImpl(aKernel, aSpace, this, null, RequestScopeLevelImpl.createRootScopeLevel(aSpace));
		super.onCommissionEndpoint(aKernel, aSpace);
	}

	public INKFRequestContext getTransportContext()
	{
		return mContext;
	}

	public void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception
	{
		throw new NKFException("A transport handles no requests: " + aIdentifier);
	}
}
