/*
 * Tests HTTPSessionOverlay in front of small applications started through HostCase. It judges the
 * overlay by HTTP answers, Set-Cookie headers and the overlay's state report. COUNTER's body is
 * the visit count kept in session:visits, so 1 means a new session and a higher number means an
 * existing one. Tests that move mNow forward expect sessions to expire or be reaped by then.
 */
package org.dorvitor.http.session;

import static org.dorvitor.layer0.nkf.INKFRequestReadOnly.VERB_DELETE;
import static org.dorvitor.layer0.nkf.INKFRequestReadOnly.VERB_EXISTS;
import static org.dorvitor.layer0.nkf.INKFRequestReadOnly.VERB_SOURCE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.dorvitor.example.HostCase;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.Test;

public class HTTPSessionOverlayTest extends HostCase
{
	/** Counts visits in session:visits and answers the count. */
	private static final App COUNTER = (aIdentifier, aContext) ->
	{
		// A session without the value gives null, which the next line counts as the first visit.
		Integer visits = (Integer) aContext.source("session:visits", Integer.class);
		visits = visits == null ? 1 : visits + 1;
		aContext.sink("session:visits", visits);
		aContext.createResponseFrom(visits.toString());
	};

	/**
	 * An empty element, as maxSessions in keepsASessionPerCookie, leaves that setting at its
	 * default of 64.
	 */
	private static HTTPSessionOverlay overlay(String aConfig)
	{
		HTTPSessionOverlay sessions = new HTTPSessionOverlay();
		sessions.setParameter("config", "<config>" + aConfig + "</config>");
		return sessions;
	}

	/**
	 * Relies on getState ending with a field named status whose value is a tree; the figure is
	 * read from that tree's first child.
	 */
	private static Object status(HTTPSessionOverlay aSessions, String aName)
	{
		IRequestResponseFields state = aSessions.getState();
		assertEquals("status", state.getKey(state.size() - 1));
		return ((IHDSNode) state.getValue(state.size() - 1)).getChildren()[0].getFirstValue(aName);
	}

	/**
	 * createRequest gives a SOURCE request, so the verb is set before issuing; the whole response
	 * is returned so callers can check isExpired as well.
	 */
	private static INKFResponseReadOnly issue(INKFRequestContext aContext, String aIdentifier, int aVerb) throws Exception
	{
		INKFRequest request = aContext.createRequest(aIdentifier);
		request.setVerb(aVerb);
		return aContext.issueRequestForResponse(request);
	}

	@Test
	public void keepsASessionPerCookie() throws Exception
	{
		HTTPSessionOverlay sessions = overlay("<cookieName>SID</cookieName><cookiePath>/app</cookiePath><maxSessions></maxSessions>");
		start(application(COUNTER), sessions);
		HttpURLConnection first = request("/app");
		assertEquals("1", body(first));
		String setCookie = first.getHeaderField("Set-Cookie");
		assertTrue(setCookie, setCookie.startsWith("SID=") && setCookie.contains(";Path=/app;") && setCookie.endsWith("HttpOnly"));
		// Sending the first cookie back reaches the same session, so the count is 2; a request
		// without a cookie gets a new session at 1.
		assertEquals("2", body(request("/app", "Cookie", cookie(first))));
		assertEquals("1", body(request("/app")));
		assertEquals(64, status(sessions, "maxSessions"));
	}

	@Test
	public void servesSessionResources() throws Exception
	{
		start(application((aIdentifier, aContext) ->
		{
			INKFResponseReadOnly empty = issue(aContext, "session:a", VERB_SOURCE);
			// Before any sink, EXISTS is false and the empty SOURCE response is not expired.
			String before = issue(aContext, "session:a", VERB_EXISTS).getRepresentation() + " " + empty.isExpired();
			aContext.sink("session:a", "x");
			INKFResponseReadOnly x = issue(aContext, "session:a", VERB_SOURCE);
			aContext.sink("session:b", "y");
			// x was sourced before session:b was sunk yet is now expired, so writing any session
			// value expires earlier responses, not only those of the same name.
			String sunk = x.getRepresentation() + " " + x.isExpired();
			INKFResponseReadOnly y = issue(aContext, "session:b", VERB_SOURCE);
			issue(aContext, "session:a", VERB_DELETE);
			String deleted = y.getRepresentation() + " " + y.isExpired() + " " + issue(aContext, "session:a", VERB_EXISTS).getRepresentation();
			// session: with no name deletes the whole session, so session:b is gone too.
			issue(aContext, "session:", VERB_DELETE);
			aContext.createResponseFrom(before + "|" + sunk + "|" + deleted + "|" + issue(aContext, "session:b", VERB_EXISTS).getRepresentation());
		}), new HTTPSessionOverlay());
		assertEquals("false false|x true|y true false|false", body(request("/app")));
	}

	@Test
	public void reapsAndCapsSessions() throws Exception
	{
		HTTPSessionOverlay sessions = overlay("<maxSessions>2</maxSessions><minDuration>100</minDuration><maxDuration>1000</maxDuration>");
		start(application(COUNTER), sessions);
		body(request("/app"));
		body(request("/app"));
		mNow = 5050;
		// A third session is refused with a 500, and the refusal is counted in
		// totalSessionsExceeded.
		HttpURLConnection full = request("/app");
		assertEquals(500, full.getResponseCode());
		assertEquals("EX_MAX_SESSIONS_EXCEEDED\nNo more HTTP sessions can be created: the limit of 2 is reached", body(full));
		// A new 1024 ms bucket: nothing has expired, so a forced reap drops one session past minDuration.
		mNow = 5500;
		assertEquals(200, request("/app").getResponseCode());
		// The same bucket reaps no more.
		mNow = 5600;
		assertEquals(500, request("/app").getResponseCode());
		// Both sessions are past maxDuration.
		mNow = 7000;
		assertEquals(200, request("/app").getResponseCode());
		// Worked totals: sessions made by the first two requests, at 5500 and at 7000 give 4
		// created; the refusals at 5050 and 5600 give 2 exceeded; only the 7000 session is left,
		// holding its one visit count.
		assertEquals(1, status(sessions, "sessions"));
		assertEquals(1, status(sessions, "totalObjects"));
		assertEquals(4, status(sessions, "totalSessionsCreated"));
		assertEquals(2, status(sessions, "totalSessionsExceeded"));
	}

	@Test
	public void refusesAnExpiredSessionWithoutAutoReconnect() throws Exception
	{
		start(application(COUNTER), overlay("<maxDuration>1000</maxDuration><autoReconnect>false</autoReconnect><cookieName>SID</cookieName><cookiePath>/app</cookiePath>"));
		// The cookie goes back after exactly maxDuration has passed, which already counts as
		// expired.
		String session = cookie(request("/app"));
		mNow += 1000;
		HttpURLConnection expired = request("/app", "Cookie", session);
		// Without autoReconnect an expired session is an error, and the answer clears the cookie
		// with an empty value that expires at the epoch.
		assertEquals(500, expired.getResponseCode());
		assertEquals("EX_SESSION_EXPIRED\nThe HTTP session has expired", body(expired));
		String setCookie = expired.getHeaderField("Set-Cookie");
		assertTrue(setCookie, setCookie.startsWith("SID=;Path=/app;Expires=Thu, 01-Jan-1970"));
	}

	@Test
	public void reconnectsAnUnknownCookie() throws Exception
	{
		start(application(COUNTER), new HTTPSessionOverlay());
		// An id the overlay does not know, under its default cookie name, starts a new session and
		// cookie instead of failing.
		HttpURLConnection answer = request("/app", "Cookie", "DORVITOR_SESSION_COOKIE=unknown");
		assertEquals("1", body(answer));
		assertNotEquals("DORVITOR_SESSION_COOKIE=unknown", cookie(answer));
	}

	@Test
	public void passesVerb256WithoutASession() throws Exception
	{
		HTTPSessionOverlay sessions = new HTTPSessionOverlay();
		StandardSpace application = application((aIdentifier, aContext) -> aContext.createResponseFrom("verb " + aContext.getThisRequest().getVerb()));
		start(application, sessions);
		StandardSpace space = sessions.getOwningSpace();
		// A context on the overlay's owning space, with only that space's root scope, sends a
		// request without going through HTTP.
		NKFContextImpl context = new NKFContextImpl(mKernel, space, null, null, RequestScopeLevelImpl.createRootScopeLevel(space));
		assertEquals("verb 256", issue(context, "res:/app", 256).getRepresentation());
		assertEquals(0, status(sessions, "sessions"));
		// getSpaces lists the session prototype space before the application space.
		assertTrue(sessions.getSpaces(context)[0] instanceof HTTPSessionSpace2Proto);
		assertSame(application, sessions.getSpaces(context)[1]);
	}
}
