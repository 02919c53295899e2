package org.dorvitor.http.transport.representation;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Pairs one servlet request and response, plus an optional web socket, with a flag that lets
 * exactly one party claim the handling.
 */
public class HTTPRequestResponseRepresentation
    {
    private final HttpServletRequest mRequest;
    private final HttpServletResponse mResponse;
    /**
     * May be null; hasWebSocket reports which case applies.
     */
    private final NKWebSocket mWebSocket;
    private AtomicBoolean mHandled = new AtomicBoolean();
    
    public HTTPRequestResponseRepresentation(HttpServletRequest aRequest, HttpServletResponse aResponse, NKWebSocket aWebSocket)
        {
        mRequest = aRequest;
        mResponse = aResponse;
        mWebSocket = aWebSocket;
        }

    public HttpServletRequest getHttpRequest()
        {
        return mRequest;
        }

    public HttpServletResponse getHttpResponse()
        {
        return mResponse;
        }
    
    public NKWebSocket getWebSocket()
        {
        return mWebSocket;
        }

    public boolean hasWebSocket()
        {
        return mWebSocket != null;
        }
    
    /**
     * Sets handled flag to true if already false and returns if the
     * state was false
     * @return true if the state changed from 'not handled' to 'handled'
     */
    public boolean needsHandling()
        {
        // Atomic, so when several threads race, exactly one caller ever gets true; every later
        // call returns false.
        return mHandled.compareAndSet(false, true);
        }

    }
