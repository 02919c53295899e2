// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.util.GoldenThreadExpiryFunction;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

public class NKFResponseImpl implements INKFResponse
{
	/** The expiry type of a response that is expired as soon as it is made. */
	private static final int EXPIRY_ALWAYS = 2;
	private final Object mRepresentation;
	private final RequestResponseFieldsImpl mHeaders;
	private String mMimeType;
	private int mExpiry;
	private GoldenThreadExpiryFunction mExpiryFunction;

	/** A response given as the representation is copied. */
	public NKFResponseImpl(Object aRepresentation)
	{
		if (aRepresentation instanceof NKFResponseImpl)
		{
			NKFResponseImpl other = (NKFResponseImpl) aRepresentation;
			mRepresentation = other.mRepresentation;
			mHeaders = new RequestResponseFieldsImpl(other.mHeaders);
			mMimeType = other.mMimeType;
			mExpiry = other.mExpiry;
			mExpiryFunction = other.mExpiryFunction;
		}
		else
		{
			mRepresentation = aRepresentation;
			mHeaders = new RequestResponseFieldsImpl(null);
		}
	}

	public Object getRepresentation()
	{
		return mRepresentation;
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	public void setMimeType(String aMimeType)
	{
		mMimeType = aMimeType;
	}

	public IRequestResponseFields getHeaders()
	{
		return mHeaders;
	}

	public void setHeader(String aName, Object aValue)
	{
		mHeaders.put(aName, aValue);
	}

	public void setExpiry(int aType)
	{
		setExpiry(aType, null);
	}

	public void setExpiry(int aType, GoldenThreadExpiryFunction aFunction)
	{
		mExpiry = aType;
		mExpiryFunction = aFunction;
	}

	public boolean isExpired()
	{
		return mExpiryFunction != null ? mExpiryFunction.isExpired() : mExpiry == EXPIRY_ALWAYS;
	}
}
