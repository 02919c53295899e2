/*
 * Adapts one Jetty WebSocket to the kernel: Jetty calls onOpen, then onMessage for each text
 * frame, then onClose. The wrapper passed to setTransportSpace supplies the context, the rules and
 * the disconnect, so it must be set before the first message arrives; outbound writes use the
 * connection kept from onOpen.
 */
package org.dorvitor.http.transport.representation;

import org.dorvitor.http.transport.HTTPBridgeOverlay;
import org.dorvitor.http.transport.HTTPRequestSpace2Wrapper;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;
import org.eclipse.jetty.websocket.WebSocket;

/**
 * One WebSocket: each text message from the client is issued as a SINK of the socket's URL,
 * rewritten as the bridge rewrites requests, through its wrapper's transport context.
 */
public class NKWebSocket implements WebSocket.OnTextMessage
    {
    private final String mURL;
    private HTTPRequestSpace2Wrapper mTransportSpace;
    /**
     * Volatile: set on Jetty's thread in onOpen and read by whoever sends outbound; null before
     * the socket opens.
     */
    private volatile WebSocket.Connection mConnection;

    public NKWebSocket(String aURL)
        {
        mURL = aURL;
        }

    public void setTransportSpace(HTTPRequestSpace2Wrapper aTransportSpace)
        {
        mTransportSpace = aTransportSpace;
        }

    public WebSocket.Connection getOutboundConnection()
        {
        return mConnection;
        }

    public void log(String aMessageId)
        {
        mTransportSpace.getTransportContext().logFormatted(2, aMessageId);
        }

    public void onOpen(WebSocket.Connection aConnection)
        {
        mConnection = aConnection;
        }

    public void onMessage(String aText)
        {
        INKFRequestContext context = mTransportSpace.getTransportContext();
        try
            {
            context.sink(HTTPBridgeOverlay.rewrite(mURL, mTransportSpace.getRewriteRules()), aText);
            }
        catch (Exception e)
            {
            // A failed SINK is logged at level 1 and the message is dropped; nothing goes back to
            // the client.
            context.logRaw(1, Utils.throwableToString(e));
            }
        }

    public void onClose(int aCloseCode, String aMessage)
        {
        // Hands the close, whichever side started it, to the wrapper.
        mTransportSpace.disconnectWS();
        }
    }
