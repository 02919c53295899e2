package org.dorvitor.http.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;

import org.dorvitor.container.IKernel;
import org.dorvitor.http.rep.XSSSafeCookie;
import org.dorvitor.http.util.SecurityUtils;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.TransparentOverlayImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;

/**
 * Overlay that binds each request to an HTTP session found by its cookie value, creating a session
 * and cookie when none is usable.
 */
public class HTTPSessionOverlay extends TransparentOverlayImpl
{
	//These control the age of the session
	//This is the minimum
	private long mMinDuration = 30000;
	//Maximum
	private long mMaxDuration = 300000;

	/**
	 * Creating a session fails once this many exist and reaping has not freed room.
	 */
	private int mMaxSessions = 64;
		
	/**
	 * Keyed by the session id, which is also the cookie value. Requests share it, so each call
	 * locks it, and the reaper holds its lock while iterating.
	 */
	private Map<String, Session> mSessions = Collections.synchronizedMap(new HashMap<String,Session>());
	
	//Cookie path and name
	private String mCookiePath = "/";
	private String mCookieName = "DORVITOR_SESSION_COOKIE";
	private boolean mAutoReconnect = true;
	
	//Last reaping operation
	private long mLastReap;
	
	private AtomicInteger mSessionsCreated = new AtomicInteger();
	private AtomicInteger mSessionsExceeded = new AtomicInteger();
	
	private HTTPSessionSpace2Proto mProtoSpace;
	
	public HTTPSessionOverlay()
	{
		declareThreadSafe();
		declareUnhandledExceptionsExpired(false);
	}

	@Override
	public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
	{
		super.onCommissionEndpoint(aKernel, aSpace);
		// The proto space is built once and holds the endpoint mappings copied into every new
		// session space.
		mProtoSpace = new HTTPSessionSpace2Proto((StandardSpace) aSpace, this, aKernel);
		mProtoSpace.onCommissionSpace(aKernel);
	}
	
	protected void postCommission(INKFRequestContext aContext) throws Exception
	{
		// Config is optional, and an empty element keeps the default. A non-numeric duration or
		// count throws NumberFormatException.
		Document config = (Document) aContext.source("param:config", Document.class);
		if (config != null)
		{
			XMLReadable reader = new XMLReadable(config);
			String value = reader.getText("/config/maxDuration");
			if (!"".equals(value))
			{
				mMaxDuration = Long.parseLong(value);
			}
			value = reader.getText("/config/minDuration");
			if (!"".equals(value))
			{
				mMinDuration = Long.parseLong(value);
			}
			value = reader.getText("/config/maxSessions");
			if (!"".equals(value))
			{
				mMaxSessions = Integer.parseInt(value);
			}
			value = reader.getText("/config/cookiePath");
			if (!"".equals(value))
			{
				mCookiePath = value;
			}
			value = reader.getText("/config/cookieName");
			if (!"".equals(value))
			{
				mCookieName = value;
			}
			value = reader.getText("/config/autoReconnect");
			if (!"".equals(value))
			{
				// Any text other than "true" in any case turns auto-reconnect off.
				mAutoReconnect = Boolean.parseBoolean(value);
			}
		}
	}

	@Override
	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
	{
		ISpace[] result = super.getSpaces(aContext);
		ISpace[] result2 = new ISpace[result.length + 1];
		System.arraycopy(result, 0, result2, 1, result.length);
		// The proto space goes first, ahead of the spaces from super, which are shifted up by one.
		result2[0] = mProtoSpace;
		return result2;
	}
	
	
	public IHDSNode getSessionStatus()
	{
		List<Session> sessions = new ArrayList<Session>(getSessions().values());
		HDSBuilder builder = new HDSBuilder();
		builder.pushNode("httpSessionStatus");
		builder.addNode("sessions", sessions.size());
		int count = 0;
		long now = System.currentTimeMillis();
		for (Session session : sessions)
		{
			count += session.getSessionContext(now).getItemCount();
		}
		builder.addNode("totalObjects", count);
		// With no sessions this is 0f/0, which gives NaN.
		builder.addNode("meanObjectsPerSession", ((float)count)/sessions.size());
		builder.addNode("totalSessionsCreated", mSessionsCreated.get());
		builder.addNode("totalSessionsExceeded", mSessionsExceeded.get());
		builder.addNode("minDuration", getMinDuration());
		builder.addNode("maxDuration", getMaxDuration());
		builder.addNode("maxSessions", getMaxSessions());
		return builder.getRoot();
	}
	
	@Override
	public IRequestResponseFields getState()
	{
		RequestResponseFieldsImpl wrapper = new RequestResponseFieldsImpl(super.getState());
		wrapper.put("status", getSessionStatus());
		return wrapper;
	}

	/**
	 * Basic functionality:
	 * On a request the overlay (in fact this class) checks to see if there is a 
	 * session cookie in the HTTP request. If there is, it uses the identifier of
	 * that cookie to try to find a session in a local Map. It can also check
	 * that the session has not timed-out and so cannot be reused.
	 * If there is no usable session found or one is yet to be established, a new
	 * session and id is established.
	 * Then we create a durable scope level injection on top of the session and
	 * within that scope level we make a request to the delegate. 
	 */
	public void onRequest(String aID, INKFRequestContext aContext) throws Exception
	{
		//Requests with verb 256 are passed straight to the delegate without a session
		if (aContext.getThisRequest().getVerb() == 256)
		{
			Utils.delegateRequestInto(getDelegateSpace(), aContext);
		}
		else
		{
			long now = aContext.getKernelContext().getKernel().getTimer().getApproximateTime();
			
			//Try to get the session cookie
			Cookie cookie = null; 
			Session session = null;
			boolean create = true;
			boolean bad = false;
			HTTPSessionSpace sessionContext = null;
			
			cookie = (Cookie) aContext.source("httpRequest:/cookie/" + mCookieName, Cookie.class);
			if(cookie != null)
			{
				session = mSessions.get(cookie.getValue());
				if (session != null)
				{
					// A session is reused only if it was touched less than maxDuration ms ago.
					if (now - session.getTouchTime() < mMaxDuration)
					{
						// session still valid
						sessionContext = session.getSessionContext(now);
						create = false;
					}
					else
					{
						bad = true;
					}
				}
				else
				{
					// A cookie whose id is unknown, for example after a reap, counts as bad like
					// an expired one.
					bad = true;
				}
			}
			
			// bad is only ever set when a cookie was present, so a request without a cookie goes
			// straight to creation.
			if(bad)
			{
				//we are here because we found a cookie that is bad
				if(!mAutoReconnect)
				{
					//Drop the session of the bad cookie
					if (cookie != null)
					{
						mSessions.remove(cookie.getValue());
					}
					//We are not auto-reconnecting so make a zero-age cookie for the client
					cookie = new Cookie(mCookieName, "");
					cookie.setPath(mCookiePath);
					// Max age 0 makes the client delete the cookie.
					cookie.setMaxAge(0);
					aContext.sink("httpResponse:/cookie", cookie);
					
					//Raise an exception to tell the caller the session had expired
					throw aContext.createFormattedException("EX_SESSION_EXPIRED", null, null, null, new Object[0]);
				}
				else
				{
					//Auto-reconnect so we continue to make a new session
					create = true;
				}
			}
			
			if(create)
			{
				//a new session needs to be created.
				//lets clear any old sessions
				checkReap(aContext, now);
				
				//GUID ad we're done
				String id;
				// Draw GUIDs until one is not already a session id.
				do
				{
					id = SecurityUtils.GUID(null);
				}
				while (mSessions.get(id) != null);
				sessionContext = new HTTPSessionSpace(getStandardSpace(), mProtoSpace, id);
				// The space is commissioned before it is stored or handed to the client.
				sessionContext.onCommissionSpace(aContext.getKernelContext().getKernel());
				session = new Session(sessionContext, now);
				mSessionsCreated.incrementAndGet();
				//create & store any session cookies
				mSessions.put(id, session);
				cookie = new XSSSafeCookie(mCookieName, id);
				cookie.setPath(mCookiePath);
				aContext.sink("httpResponse:/cookie", cookie);
			}

			//Create the durable scope level with the session context
			IRequestScopeLevel injectionContext = RequestScopeLevelImpl.createDurableScopeLevel(sessionContext, 
					aContext.getKernelContext().getThisKernelRequest().getRequestScope());
			
			//Add a non-durable scope level for the delegate space
			injectionContext = RequestScopeLevelImpl.createNonDurableScopeLevel(getDelegateSpace(), injectionContext);
			
			//Roll all that up into the request
			INKFRequest reqOut = aContext.getThisRequest().getIssuableClone();
			reqOut.setRequestScope(injectionContext);
			//This will be effected in the context of the session
			INKFResponseReadOnly resp = aContext.issueRequestForResponse(reqOut);
			aContext.createResponseFrom(resp);
		}
	}
	
	protected Map getSessions()
	{
		return mSessions;
	}
	
	protected int getMaxSessions()
	{
		return mMaxSessions;
	}
	
	protected long getMinDuration()
	{
		return mMinDuration;
	}
	
	protected long getMaxDuration()
	{
		return mMaxDuration;
	}
	
	private void checkReap(INKFRequestContext aContext, long aNow) throws Exception
	{
		//Only prune if not recently done so
		//This test aims to ensure only ONE pass every 1024 ms
		long next = aNow & ~1023;
		
		// The current time is rounded down to a 1024 ms bucket: 5000 and 5100 both give 4096, so
		// only the first of them reaps.
		if (mLastReap != next)
		{
			//Definitely needed to check so set now the mark for next reap op
			mLastReap = next;
			synchronized (mSessions)
			{
				reap(aContext, aNow, false);
				// A forced reap runs only when removing expired sessions did not get below the
				// cap.
				if (mSessions.size() >= mMaxSessions)
				{
					reap(aContext, aNow, true);
				}
			}
		}
		
		// Checked even when this bucket already reaped, so the cap holds between passes.
		if (mSessions.size() >= mMaxSessions)
		{
			mSessionsExceeded.incrementAndGet();
			throw aContext.createFormattedException("EX_MAX_SESSIONS_EXCEEDED", "EX_MAX_SESSIONS_MESSAGE", null, null, new Object[] { mMaxSessions });
		}
	}
	
	//Reaper functions drops 'expired' sessions over MAX duration. When forced it also drops
	//up to a quarter of MAX sessions (minimum 1) that are older than MIN duration
	private int reap(INKFRequestContext aContext, long aNow, boolean aForce) throws Exception
	{
		//When forced, reap at least 1 session
		int cullSize = 0;
		if (aForce)
		{
			// A quarter of the cap, at least 1: a cap of 64 gives 16 and a cap of 3 gives 1.
			cullSize = mMaxSessions / 4;
			if (cullSize == 0) cullSize = 1;
		}
		
		int cullCount = 0;

		Iterator<Session> itor = mSessions.values().iterator();
		while (itor.hasNext())
		{
			Session session = itor.next();

			long age = aNow - session.getTouchTime();
			// Expired sessions are always removed and count toward cullSize, so they reduce how
			// many younger sessions are culled.
			if (age > mMaxDuration)
			{
				//if it's a really old session then destroy it
				cullCount++;
				itor.remove();
			}
			else if (age > mMinDuration && cullCount < cullSize)
			{
				cullCount++;
				itor.remove();
			}
		}
		return cullCount;
	}
}
