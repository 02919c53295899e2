// The start: does the DorviTor kernel's part in joining the HTTP module around a small application.
package org.dorvitor.example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.Kernel;
import org.dorvitor.http.session.HTTPSessionOverlay;
import org.dorvitor.http.transport.HTTPBridgeOverlay;
import org.dorvitor.http.transport.HTTPTransportEndpoint;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;

/**
 * Serves res:/ over HTTP: SOURCE answers "Hello NAME" with the visit count kept in the session,
 * and a WebSocket message is echoed back.
 */
public class ExampleHost
{
	/** Rewrites http://HOST/PATH to res:/PATH. */
	private static final String BRIDGE_CONFIG = "<config><rewrite><match>https?://[^/]*/(.*)</match><to>res:/$1</to></rewrite></config>";

	/**
	 * Joins a fresh kernel, the greeting space and a session overlay, then returns; the hook
	 * decommissions the transport when the JVM shuts down, for example on Ctrl-C.
	 */
	public static void main(String[] aArgs) throws Exception
	{
		final HTTPTransportEndpoint transport = join(new Kernel(), application(), new HTTPSessionOverlay());
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				try
				{
					transport.onDecommissionEndpoint();
				}
				catch (Exception e)
				{
					// Shutdown goes on even if decommissioning fails.
					e.printStackTrace();
				}
			}
		});
	}

	/** The application space: res:/ answers SOURCE with a greeting and echoes a SINK back. */
	public static StandardSpace application()
	{
		// A top-level space, with no owning space or module.
		StandardSpace application = new StandardSpace(null, null, null);
		application.getEndpoints().put("res:/", new StandardEndpointImpl()
		{
			public void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception
			{
				// Any verb other than SINK gets the greeting, so SOURCE and the other verbs answer
				// alike.
				if (aContext.getThisRequest().getVerb() == INKFRequestReadOnly.VERB_SINK)
				{
					// Echo: the WebSocket message arrives as the primary and is sunk to
					// wsResponse:/message, which HTTPRequestSpace2 routes to the socket's wrapper.
					aContext.sink("wsResponse:/message", aContext.sourcePrimary(String.class));
					return;
				}
				// session:visits resolves in the session layer and is null on a session's first
				// request.
				Integer visits = (Integer) aContext.source("session:visits", Integer.class);
				// Example: null becomes 1, and 1 becomes 2 on the next request with the same
				// session cookie.
				visits = visits == null ? 1 : visits + 1;
				aContext.sink("session:visits", visits);
				// Read from the query string; /hello?name=Ann gives "Hello Ann, visit 1", and with
				// no name parameter the greeting says World.
				String name = (String) aContext.source("httpRequest:/param/name", String.class);
				aContext.createResponseFrom("Hello " + (name == null ? "World" : name) + ", visit " + visits + "\n").setMimeType("text/plain");
			}
		});
		return application;
	}

	/**
	 * Commissions aApplication, aSessions over it, the bridge over that, and the HTTP transport
	 * configured by etc/HTTPServerConfig.xml (port: system property dorvitor.http.port). Returns the
	 * started transport.
	 */
	public static HTTPTransportEndpoint join(IKernel aKernel, StandardSpace aApplication, HTTPSessionOverlay aSessions) throws Exception
	{
		// Each layer is commissioned before the layer that delegates to it, so the transport,
		// which starts taking requests, comes last.
		aApplication.onCommissionSpace(aKernel);
		StandardSpace sessions = new StandardSpace(null, null, null);
		aSessions.setDelegateSpace(aApplication);
		// The overlay takes what the application resolves, so what neither resolves fails, not loops.
		for (String key : aApplication.getEndpoints().keySet())
		{
			// One overlay instance answers every key, e.g. res:/ here or res:/app in the tests.
			sessions.getEndpoints().put(key, aSessions);
		}
		sessions.onCommissionSpace(aKernel);
		StandardSpace front = new StandardSpace(null, null, null);
		HTTPBridgeOverlay bridge = new HTTPBridgeOverlay();
		// Set before front is commissioned, since the bridge reads it as param:config.
		bridge.setParameter("config", BRIDGE_CONFIG);
		bridge.setDelegateSpace(sessions);
		front.getEndpoints().put("http", bridge);
		front.onCommissionSpace(aKernel);
		HTTPTransportEndpoint transport = new HTTPTransportEndpoint();
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		// Loaded from the classpath and read whole into memory before the transport sees it.
		try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream("etc/HTTPServerConfig.xml"))
		{
			Utils.pipe(in, config);
		}
		transport.setParameter("config", new ByteArrayRepresentation(config, "UTF-8"));
		// front becomes the transport's space, the space every HTTP request is issued into.
		transport.onCommissionEndpoint(aKernel, front);
		return transport;
	}
}
