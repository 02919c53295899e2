// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.module.standard.endpoint;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * An endpoint configured by its host through parameters, which its contexts read as param:NAME.
 */
public abstract class StandardEndpointImpl implements IEndpoint
{
	private final Map<String, Object> mParameters = new HashMap<String, Object>();
	private final RequestResponseFieldsImpl mDeclarations = new RequestResponseFieldsImpl(null);
	private IKernel mKernel;
	ISpace mSpace;

	public void setParameter(String aName, Object aValue)
	{
		mParameters.put(aName, aValue);
	}

	public Object getParameter(String aName)
	{
		return mParameters.get(aName);
	}

	public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
	{
		mKernel = aKernel;
		mSpace = aSpace;
		postCommission(new NKFContextImpl(aKernel, aSpace, this, null, RequestScopeLevelImpl.createRootScopeLevel(aSpace)));
	}

	public void onDecommissionEndpoint() throws Exception
	{
		preDecommission(new NKFContextImpl(mKernel, mSpace, this, null, RequestScopeLevelImpl.createRootScopeLevel(mSpace)));
	}

	protected void postCommission(INKFRequestContext aContext) throws Exception
	{
		// Nothing to set up unless a subclass has.
	}

	protected void preDecommission(INKFRequestContext aContext) throws Exception
	{
		// Nothing to release unless a subclass has.
	}

	/** What the endpoint declared about itself. */
	public IRequestResponseFields getState()
	{
		return new RequestResponseFieldsImpl(mDeclarations);
	}

	protected void declareThreadSafe()
	{
		mDeclarations.put("threadSafe", Boolean.TRUE);
	}

	protected void declareUnhandledExceptionsExpired(boolean aExpired)
	{
		mDeclarations.put("unhandledExceptionsExpired", aExpired);
	}

	protected void declareSupportedVerbs(int aVerbs)
	{
		mDeclarations.put("supportedVerbs", aVerbs);
	}
}
