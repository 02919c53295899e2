// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.module.standard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.urii.ClassLoaderWithExports;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * A space of endpoints keyed by identifier prefix: an identifier resolves to the first endpoint
 * whose key it starts with.
 */
public class StandardSpace implements ISpace
{
	private final Object mModule;
	private final ClassLoaderWithExports mClassLoader;
	private final Map<String, IEndpoint> mEndpoints = new LinkedHashMap<String, IEndpoint>();
	private final Map<String, Object> mState = new HashMap<String, Object>();
	private String mName = "Standard Space";
	private IKernel mKernel;

	/** aOwningSpace is the space this one was made for; the stand-in keeps no tree of spaces. */
	public StandardSpace(ISpace aOwningSpace, Object aModule, ClassLoaderWithExports aClassLoader)
	{
		mModule = aModule;
		mClassLoader = aClassLoader;
	}

	public Object getOwningModule()
	{
		return mModule;
	}

	public Map<String, IEndpoint> getEndpoints()
	{
		return mEndpoints;
	}

	public void setMappings(Map<String, IEndpoint> aEndpoints)
	{
		mEndpoints.putAll(aEndpoints);
	}

	public void setName(String aName)
	{
		mName = aName;
	}

	public void setState(String aKey, Object aValue)
	{
		mState.put(aKey, aValue);
	}

	public void onCommissionSpace(IKernel aKernel) throws Exception
	{
		mKernel = aKernel;
		for (IEndpoint endpoint : mEndpoints.values())
		{
			endpoint.onCommissionEndpoint(aKernel, this);
		}
	}

	public IKernel getKernel()
	{
		return mKernel;
	}

	public IEndpoint resolve(String aIdentifier)
	{
		for (Map.Entry<String, IEndpoint> entry : mEndpoints.entrySet())
		{
			if (aIdentifier.startsWith(entry.getKey()))
			{
				return entry.getValue();
			}
		}
		return null;
	}

	public boolean resolveEquals(Object aOther)
	{
		return aOther == this;
	}

	public ClassLoaderWithExports getClassLoader()
	{
		return mClassLoader;
	}

	public String toString()
	{
		return mName + " " + mState.keySet();
	}
}
