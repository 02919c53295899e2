// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * The stand-in resolves durable and non-durable levels alike: it keeps no cache for durability to
 * matter to.
 */
public class RequestScopeLevelImpl implements IRequestScopeLevel
{
	private final ISpace mSpace;
	private final IRequestScopeLevel mParent;

	private RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent)
	{
		mSpace = aSpace;
		mParent = aParent;
	}

	public static IRequestScopeLevel createRootScopeLevel(ISpace aSpace)
	{
		return new RequestScopeLevelImpl(aSpace, null);
	}

	public static IRequestScopeLevel createDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
	{
		return new RequestScopeLevelImpl(aSpace, aParent);
	}

	public static IRequestScopeLevel createNonDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
	{
		return new RequestScopeLevelImpl(aSpace, aParent);
	}

	public ISpace getSpace()
	{
		return mSpace;
	}

	public IRequestScopeLevel getParent()
	{
		return mParent;
	}
}
