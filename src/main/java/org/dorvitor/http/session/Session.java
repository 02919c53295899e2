/*
 * Pairs a session's space with the time it was last used; callers pass the clock value, so the
 * time is on whatever scale they use.
 */
package org.dorvitor.http.session;

/**
 * One HTTP session: its space and when it was last used.
 */
public class Session
{
	private final HTTPSessionSpace mSpace;
	/**
	 * Volatile, so a touch made on one request thread is seen by others reading getTouchTime
	 * without a lock.
	 */
	private volatile long mTouchTime;

	public Session(HTTPSessionSpace aSpace, long aNow)
	{
		mSpace = aSpace;
		mTouchTime = aNow;
	}

	public long getTouchTime()
	{
		return mTouchTime;
	}

	/**
	 * Touches the session at aNow and returns its space.
	 */
	public HTTPSessionSpace getSessionContext(long aNow)
	{
		mTouchTime = aNow;
		return mSpace;
	}
}
