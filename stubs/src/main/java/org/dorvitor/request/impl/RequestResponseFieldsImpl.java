// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.request.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.request.IRequestResponseFields;

public class RequestResponseFieldsImpl implements IRequestResponseFields
{
	private final List<String> mKeys = new ArrayList<String>();
	private final List<Object> mValues = new ArrayList<Object>();

	/** Starts as a copy of aBase, which may be null. */
	public RequestResponseFieldsImpl(IRequestResponseFields aBase)
	{
		for (int i = 0; aBase != null && i < aBase.size(); i++)
		{
			put(aBase.getKey(i), aBase.getValue(i));
		}
	}

	/** Replaces the value of a key already there. */
	public void put(String aKey, Object aValue)
	{
		int index = mKeys.indexOf(aKey);
		if (index < 0)
		{
			mKeys.add(aKey);
			mValues.add(aValue);
		}
		else
		{
			mValues.set(index, aValue);
		}
	}

	public int size()
	{
		return mKeys.size();
	}

	public String getKey(int aIndex)
	{
		return mKeys.get(aIndex);
	}

	public Object getValue(int aIndex)
	{
		return mValues.get(aIndex);
	}
}
