// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.request.IRequestScopeLevel;

public class NKFRequestImpl implements INKFRequest
{
	private final String mIdentifier;
	private int mVerb;
	private Object mPrimary;
	private IRequestScopeLevel mScope;

	public NKFRequestImpl(String aIdentifier, int aVerb, Object aPrimary, IRequestScopeLevel aScope)
	{
		mIdentifier = aIdentifier;
		mVerb = aVerb;
		mPrimary = aPrimary;
		mScope = aScope;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public int getVerb()
	{
		return mVerb;
	}

	public void setVerb(int aVerb)
	{
		mVerb = aVerb;
	}

	public Object getPrimary()
	{
		return mPrimary;
	}

	public void setPrimary(Object aPrimary)
	{
		mPrimary = aPrimary;
	}

	public IRequestScopeLevel getRequestScope()
	{
		return mScope;
	}

	public void setRequestScope(IRequestScopeLevel aScope)
	{
		mScope = aScope;
	}

	public INKFRequest getIssuableClone()
	{
		return new NKFRequestImpl(mIdentifier, mVerb, mPrimary, mScope);
	}
}
