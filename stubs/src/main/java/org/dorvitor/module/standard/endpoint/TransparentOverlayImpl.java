// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.urii.ISpace;

/** An endpoint that passes each request into the delegate space that its host gives it. */
public class TransparentOverlayImpl extends StandardEndpointImpl
{
	private ISpace mDelegateSpace;

	public void setDelegateSpace(ISpace aSpace)
	{
		mDelegateSpace = aSpace;
	}

	public ISpace getDelegateSpace()
	{
		return mDelegateSpace;
	}

	/** The space this overlay was commissioned in. */
	public StandardSpace getOwningSpace()
	{
		return (StandardSpace) mSpace;
	}

	public StandardSpace getStandardSpace()
	{
		return getOwningSpace();
	}

	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
	{
		return new ISpace[] { mDelegateSpace };
	}

	public void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception
	{
		Utils.delegateRequestInto(mDelegateSpace, aContext);
	}
}
