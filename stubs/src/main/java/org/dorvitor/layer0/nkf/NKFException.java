// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf;

public class NKFException extends Exception
{
	private final String mId;

	public NKFException(String aMessage)
	{
		this(NKFException.class.getName(), aMessage, null);
	}

	public NKFException(String aId, String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
		mId = aId;
	}

	public String getId()
	{
		return mId;
	}
}
