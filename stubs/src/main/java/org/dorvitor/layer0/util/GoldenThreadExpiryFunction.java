// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.util;

/** Expires, once invalidated, every response that was tied to it. */
public class GoldenThreadExpiryFunction
{
	private final String mName;
	private volatile boolean mExpired;

	public GoldenThreadExpiryFunction(String aName)
	{
		mName = aName;
	}

	public void invalidate()
	{
		mExpired = true;
	}

	public boolean isExpired()
	{
		return mExpired;
	}

	public String toString()
	{
		return mName + (mExpired ? " (expired)" : "");
	}
}
