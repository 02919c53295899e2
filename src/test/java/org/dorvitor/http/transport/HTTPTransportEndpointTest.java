/*
 * Tests the HTTP transport endpoint started by HostCase. One request is served, then the state
 * report is checked for the server string, the first handler's request count and the connector
 * port, and decommissioning must free the port. A second test expects startup on a port already in
 * use to fail with BindException.
 */
package org.dorvitor.http.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.BindException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.dorvitor.example.ExampleHost;
import org.dorvitor.example.HostCase;
import org.dorvitor.http.session.HTTPSessionOverlay;
import org.dorvitor.request.IRequestResponseFields;
import org.junit.Test;

public class HTTPTransportEndpointTest extends HostCase
    {
    @Test
    public void servesReportsAndStops() throws Exception
        {
        start(application((aIdentifier, aContext) -> aContext.createResponseFrom("ok")), new HTTPSessionOverlay());
        assertEquals("ok", body(request("/app")));
        // getState is flattened into a map; the handler0: and con0: keys describe the first
        // handler and the first connector.
        IRequestResponseFields fields = mTransport.getState();
        Map<String, Object> state = new HashMap<String, Object>();
        for (int i = 0; i < fields.size(); i++)
            {
            state.put(fields.getKey(i), fields.getValue(i));
            }
        assertEquals("DorviTor ?", state.get("serverstring"));
        assertEquals(NKHandler.class.getName(), state.get("handler0:name"));
        assertEquals(1, state.get("handler0:requests"));
        assertEquals(mPort, state.get("con0:port"));
        // Jetty counts a connection's requests when it closes.
        assertTrue(state.containsKey("con0:Requests") && !state.containsKey("con0:StatsNotSetOn"));
        mTransport.onDecommissionEndpoint();
        mTransport = null;
        // Binding a new ServerSocket succeeds only if decommissioning released the port; otherwise
        // it throws.
        new ServerSocket(mPort).close();
        }

    @Test(expected = BindException.class)
    public void failsOnATakenPort() throws Exception
        {
        try (ServerSocket taken = new ServerSocket(0))
            {
            // The taken port is handed over through the dorvitor.http.port system property while
            // the socket stays open.
            System.setProperty("dorvitor.http.port", Integer.toString(taken.getLocalPort()));
            ExampleHost.join(mKernel, application((aIdentifier, aContext) -> aContext.createResponseFrom("ok")), new HTTPSessionOverlay());
            }
        }
    }
