/*
 * Turns every HTTP request into a kernel request: handle counts it, stamps the Server header,
 * marks it handled, and then either passes a WebSocket upgrade to the factory or calls issue
 * directly. issue wraps the request, the response and the optional socket in one
 * HTTPRequestResponseRepresentation, issues the request URL through the server's transport
 * context, and reports an error only if no endpoint claimed the representation. For upgrades, the
 * factory's acceptor calls issue with an UpgradeRequest snapshot, and the socket goes to Jetty
 * only when it was claimed.
 */
package org.dorvitor.http.transport;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketFactory;

/**
 * Issues each HTTP request, and each WebSocket upgrade, into the kernel as an
 * HTTPRequestResponseRepresentation; answers 500 when nothing claims it.
 */
public class NKHandler extends AbstractHandler implements IDorviTorHandler
    {
    /**
     * Atomic because Jetty calls handle from many threads at once.
     */
    private final AtomicInteger mRequestCount = new AtomicInteger();
    private final WebSocketFactory mWebSocketFactory = new WebSocketFactory(new WebSocketFactory.Acceptor()
        {
        // The response comes from Jetty's base request, because the acceptor is handed only the
        // servlet request.
        public WebSocket doWebSocketConnect(HttpServletRequest aRequest, String aProtocol)
            {
            // The socket keeps the upgrade's request URL, which NKWebSocket later rewrites and
            // sinks each message to.
            NKWebSocket ws = new NKWebSocket(aRequest.getRequestURL().toString());
            // Refused (Jetty answers 503) unless the kernel claimed the upgrade.
            return issue(new UpgradeRequest(aRequest), Request.getRequest(aRequest).getResponse(), ws) == null ? ws : null;
            }

        public boolean checkOrigin(HttpServletRequest aRequest, String aOrigin)
            {
            return true;
            }
        });

    public NKHandler()
        {
        // Started and stopped with this handler; stopping closes the open WebSockets.
        addBean(mWebSocketFactory);
        }

    public void handle(String aTarget, Request aBaseRequest, HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
        {
        mRequestCount.incrementAndGet();
        aResponse.setHeader("Server", HTTPTransportEndpoint.getServerHeader());
        // Marked handled up front, so no other Jetty handler takes the request even when issue
        // fails.
        aBaseRequest.setHandled(true);
        // The Upgrade header is compared case-insensitively, so "WebSocket" also goes to the
        // factory.
        if ("websocket".equalsIgnoreCase(aRequest.getHeader("Upgrade")))
            {
            // No 500 is sent on this path; a refused upgrade is answered by the factory.
            mWebSocketFactory.acceptWebSocket(aRequest, aResponse);
            }
        else
            {
            String error = issue(aRequest, aResponse, null);
            if (error != null)
                {
                aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
                }
            }
        }

    /**
     * Issues the request into the kernel. Returns null once something claimed it, else the text of
     * what went wrong.
     */
    private String issue(HttpServletRequest aRequest, HttpServletResponse aResponse, NKWebSocket aWebSocket)
        {
        // One representation carries both sides of the exchange; the endpoint that claims it
        // writes the response.
        HTTPRequestResponseRepresentation representation = new HTTPRequestResponseRepresentation(aRequest, aResponse, aWebSocket);
        String url = aRequest.getRequestURL().toString();
        // This stays the result when the issue succeeds but no endpoint claimed the
        // representation.
        String error = "No endpoint handled " + url;
        try
            {
            // The handler must run inside an NKContextServer; otherwise the cast fails and issue
            // reports a ClassCastException as the error.
            INKFRequestContext context = ((NKContextServer) getServer()).getTransportContext();
            // The URL is issued without its query string; in ExampleHost the transport's space
            // maps the http scheme to the bridge.
            INKFRequest request = context.createRequest(url);
            request.setPrimary(representation);
            context.issueRequestForResponse(request);
            }
        catch (Exception e)
            {
            // A thrown exception replaces the default text, but it is still reported only when
            // nothing claimed the representation; once claimed, the failure is left to the
            // endpoint that claimed it.
            error = e.toString();
            }
        // null means claimed; callers treat any other value as the error text.
        return representation.needsHandling() ? error : null;
        }

    public int requestCount()
        {
        return mRequestCount.get();
        }

    /**
     * What the kernel reads of a WebSocket's upgrade request, kept: Jetty recycles the request once
     * the upgrade is answered, and the socket's wrapper reads it until the socket closes.
     */
    private static class UpgradeRequest extends HttpServletRequestWrapper
        {
        private final String mURL;
        private final String mMethod;
        private final String mQueryString;
        private final Cookie[] mCookies;
        private final String mRemoteHost;
        private final Map<String, String[]> mParameters;
        /**
         * Case-insensitive like servlet header lookups, so getHeader("upgrade") finds Upgrade.
         */
        private final Map<String, List<String>> mHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

        @SuppressWarnings("unchecked")
        UpgradeRequest(HttpServletRequest aRequest)
            {
            // Only the values copied below outlive the upgrade; any method not overridden still
            // reads the wrapped request.
            super(aRequest);
            mURL = aRequest.getRequestURL().toString();
            mMethod = aRequest.getMethod();
            mQueryString = aRequest.getQueryString();
            mCookies = aRequest.getCookies();
            mRemoteHost = aRequest.getRemoteHost();
            // Copied into a TreeMap, so getParameterNames lists the names in sorted order.
            mParameters = new TreeMap<String, String[]>(aRequest.getParameterMap());
            for (Object name : Collections.list(aRequest.getHeaderNames()))
                {
                // Every value of each header is kept, in the order the request gave them.
                mHeaders.put((String) name, (List<String>) Collections.list(aRequest.getHeaders((String) name)));
                }
            }

        public StringBuffer getRequestURL()
            {
            return new StringBuffer(mURL);
            }

        public String getMethod()
            {
            return mMethod;
            }

        public String getQueryString()
            {
            return mQueryString;
            }

        public Cookie[] getCookies()
            {
            return mCookies;
            }

        public String getRemoteHost()
            {
            return mRemoteHost;
            }

        public Enumeration<String> getParameterNames()
            {
            return Collections.enumeration(mParameters.keySet());
            }

        public String[] getParameterValues(String aName)
            {
            return mParameters.get(aName);
            }

        public String getHeader(String aName)
            {
            List<String> values = mHeaders.get(aName);
            // A repeated header yields its first value and an absent one yields null, as
            // HttpServletRequest.getHeader does.
            return values == null ? null : values.get(0);
            }

        public Enumeration<String> getHeaders(String aName)
            {
            List<String> values = mHeaders.get(aName);
            return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
            }

        public Enumeration<String> getHeaderNames()
            {
            return Collections.enumeration(mHeaders.keySet());
            }
        }
    }
