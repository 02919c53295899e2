/*
 * Tests WebSocket support end to end with Jetty's WebSocket client. The example application echoes
 * a message, and an application behind HTTPSessionOverlay answers socket messages, through
 * wsResponse: resources, within the session whose cookie opened the socket. The client listener
 * queues each message, and closed on close, into mReceived, which next polls; failures caught in
 * the application go to mFailures.
 */
package org.dorvitor.http.transport.representation;

import static org.dorvitor.layer0.nkf.INKFRequestReadOnly.VERB_SOURCE;
import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dorvitor.example.ExampleHost;
import org.dorvitor.example.HostCase;
import org.dorvitor.http.session.HTTPSessionOverlay;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.After;
import org.junit.Test;

public class NKWebSocketTest extends HostCase
    {
    /**
     * Started in open on each call and stopped after every test.
     */
    private final WebSocketClientFactory mClients = new WebSocketClientFactory();
    /**
     * What the client receives; "closed" when the socket closes.
     */
    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();
    /**
     * The messages of the failures that the application endpoint meets.
     */
    private final BlockingQueue<String> mFailures = new LinkedBlockingQueue<String>();
    /**
     * The context of the application's last disconnect sink.
     */
    private volatile INKFRequestContext mContext;

    private WebSocket.Connection open(String aCookie) throws Exception
        {
        mClients.start();
        WebSocketClient client = mClients.newWebSocketClient();
        if (aCookie != null)
            {
            // The cookie is split at '=' into name and value, so a value holding '=' is cut there.
            client.getCookies().put(aCookie.split("=")[0], aCookie.split("=")[1]);
            }
        // Waits up to five seconds for the handshake.
        return client.open(new URI("ws://localhost:" + mPort + "/app"), new WebSocket.OnTextMessage()
            {
            public void onOpen(Connection aConnection)
                {
                }

            public void onClose(int aCloseCode, String aMessage)
                {
                mReceived.add("closed");
                }

            public void onMessage(String aText)
                {
                mReceived.add(aText);
                }
            }, 5, TimeUnit.SECONDS);
        }

    private String next() throws InterruptedException
        {
        // Gives null after five seconds without a message, which then fails the comparison.
        return mReceived.poll(5, TimeUnit.SECONDS);
        }

    @After
    public void stopClients() throws Exception
        {
        mClients.stop();
        }

    @Test
    public void echoesMessages() throws Exception
        {
        start(ExampleHost.application(), new HTTPSessionOverlay());
        WebSocket.Connection connection = open(null);
        connection.sendMessage("hi");
        assertEquals("hi", next());
        }

    @Test
    public void sinksToTheSocketInTheUpgradeSession() throws Exception
        {
        start(application((aIdentifier, aContext) ->
            {
            // The plain GET arrives as SOURCE and stores a session value; socket messages carry
            // their text as the primary and take the other branches.
            if (aContext.getThisRequest().getVerb() == VERB_SOURCE)
                {
                aContext.sink("session:value", "kept");
                return;
                }
            String text = (String) aContext.sourcePrimary(String.class);
            try
                {
                if (text.equals("session"))
                    {
                    // The socket's requests see the session of the upgrade request, so the value
                    // stored by the GET is readable.
                    aContext.sink("wsResponse:/message", aContext.source("session:value", String.class));
                    }
                else if (text.equals("source"))
                    {
                    // wsResponse: takes SINK only; the failure message goes to mFailures.
                    aContext.source("wsResponse:/message", String.class);
                    }
                else
                    {
                    // Kept so the test can sink through this context after the socket has closed.
                    mContext = aContext;
                    // Disconnect is true only for close; the test then expects the client's next
                    // event to be the close, not the 'after close' text.
                    aContext.sink("wsResponse:/disconnect", text.equals("close"));
                    aContext.sink("wsResponse:/message", "after " + text);
                    }
                }
            catch (Exception e)
                {
                mFailures.add(e.getMessage());
                }
            }), new HTTPSessionOverlay());
        HttpURLConnection first = request("/app");
        assertEquals(200, first.getResponseCode());
        // The GET's cookie is sent with the upgrade, tying the socket to that session.
        WebSocket.Connection connection = open(cookie(first));
        connection.sendMessage("session");
        assertEquals("kept", next());
        connection.sendMessage("source");
        assertEquals("wsResponse is SINK only", mFailures.poll(5, TimeUnit.SECONDS));
        connection.sendMessage("keep");
        assertEquals("after keep", next());
        connection.sendMessage("close");
        assertEquals("closed", next());
        // Once the server's side of the socket has closed too, a sink fails.
        String failure = "";
        // Tries up to 50 times, 100 ms apart, about five seconds in all.
        for (int i = 0; i < 50 && !failure.equals("WebSocket not Available"); i++)
            {
            Thread.sleep(100);
            try
                {
                mContext.sink("wsResponse:/message", "late");
                }
            catch (Exception e)
                {
                failure = e.getMessage();
                }
            }
        assertEquals("WebSocket not Available", failure);
        }
    }
