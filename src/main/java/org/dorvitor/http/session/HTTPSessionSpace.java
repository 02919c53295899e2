/*
 * Holds one HTTP session's attribute map and answers session: requests against it, by the
 * identifier after the scheme prefix. Each response is tied to the current expiry function, and
 * every sink or delete swaps that function out, so earlier cached results expire. Endpoint
 * mappings are copied from the proto space at construction.
 */
package org.dorvitor.http.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.util.GoldenThreadExpiryFunction;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.urii.ClassLoaderWithExports;
import org.dorvitor.urii.IEndpoint;

/** This is the actual session context {@link ISpace} which is injected on top of the
 * request scope when a request is issued within a session.
 */
public class HTTPSessionSpace extends StandardSpace
{
	static private IEndpoint sEndpoint = new HTTPSessionEndpoint();
	private static final String SESSION_SCHEME = "session:";
	private GoldenThreadExpiryFunction mExpiryFunction;
	private final String mId;
	private Map mSession;
	
	public HTTPSessionSpace(StandardSpace aOwningSpace, HTTPSessionSpace2Proto aProtoSpace, String aId)
	{
		super(aOwningSpace, aOwningSpace.getOwningModule(), null);
		//take the endpoint mappings from the proto space
		setMappings(aProtoSpace.getEndpoints());
		setName("HTTP Session Space");
		setState("protospace", aProtoSpace);
		// A synchronized HashMap, as a SINK with no primary stores a null value.
		mSession = Collections.synchronizedMap(new HashMap());
		mExpiryFunction = new GoldenThreadExpiryFunction("HTTPSessionExpiryFunction");
		mId = aId;
	}
	
	public String toString()
	{
		return "HTTP Session Space [" + mId + "]";
	}
	
	public void handleRequestFromEndpoint(INKFRequestContext helper) throws Exception
	{
		// Strips the scheme prefix, so "session:user" gives "user" and a bare "session:" gives the
		// empty string.
		String identifier = helper.getThisRequest().getIdentifier().substring(SESSION_SCHEME.length());
		Object response = null;
		// Verbs other than these four fall through and produce a null response.
		switch(helper.getThisRequest().getVerb())
		{
			case INKFRequestReadOnly.VERB_EXISTS:
				response = mSession.containsKey(identifier) ? Boolean.TRUE : Boolean.FALSE;
				break;
			case INKFRequestReadOnly.VERB_SOURCE:
				response = mSession.get(identifier);
				break;
			case INKFRequestReadOnly.VERB_SINK:
				mSession.put(identifier, helper.getThisRequest().getPrimary());
				setDirty();
				break;
			case INKFRequestReadOnly.VERB_DELETE:
				// An empty identifier means the whole session, so every attribute is dropped.
				if(identifier.length() == 0)
				{
					mSession.clear();
				}
				else
				{
					mSession.remove(identifier);
				}
				response = Boolean.TRUE;
				setDirty();
				break;
		}
		INKFResponse resp = helper.createResponseFrom(response);
		// Binds the response to the function current at this moment, so the next setDirty expires
		// it.
		resp.setExpiry(6, mExpiryFunction);
	}
	
	public int getItemCount()
	{
		return mSession.size();
	}
	
	/**
	 * Invalidates the old function before installing a fresh one, so responses issued earlier
	 * expire and later ones bind to the new function.
	 */
	synchronized void setDirty()
	{
		mExpiryFunction.invalidate();
		mExpiryFunction = new GoldenThreadExpiryFunction("HTTPSessionExpiryFunction");
	}

	public boolean resolveEquals(Object aOther)
	{
		// Any HTTPSessionSpace matches, whatever its id.
		return aOther instanceof HTTPSessionSpace;
	}

	public ClassLoaderWithExports getClassLoader()
	{
		// We do not define a classloader.
		return null;
	}
}
