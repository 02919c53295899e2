/*
 * Base for tests that run the real HTTP stack: start picks a free port, hands it to the server
 * config through the dorvitor.http.port property and joins the spaces with ExampleHost.join, and
 * stop decommissions the transport after each test. The kernel's clock reads mNow, so a test
 * controls time. request, post, body and cookie are thin HttpURLConnection helpers.
 */
package org.dorvitor.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.dorvitor.container.Kernel;
import org.dorvitor.http.session.HTTPSessionOverlay;
import org.dorvitor.http.transport.HTTPTransportEndpoint;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.junit.After;

/**
 * Joins the module as ExampleHost does, on a free localhost port, and talks HTTP to it.
 */
public abstract class HostCase
{
	/** The kernel's clock, which a test may move. */
	protected long mNow = 5000;
	/**
	 * Every getApproximateTime call reads mNow at that moment, so a change made mid-test takes
	 * effect at once.
	 */
	protected final Kernel mKernel = new Kernel()
	{
		public long getApproximateTime()
		{
			return mNow;
		}
	};
	protected HTTPTransportEndpoint mTransport;
	protected int mPort;

	/** What the test's own endpoint at res:/app does. */
	public interface App
	{
		void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception;
	}

	protected static StandardSpace application(final App aApp)
	{
		StandardSpace application = new StandardSpace(null, null, null);
		// Only res:/app is mapped, so a path like /app reaches aApp through the bridge's rewrite,
		// while other paths find no endpoint in this space.
		application.getEndpoints().put("res:/app", new StandardEndpointImpl()
		{
			public void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception
			{
				aApp.onRequest(aIdentifier, aContext);
			}
		});
		return application;
	}

	protected void start(StandardSpace aApplication, HTTPSessionOverlay aSessions) throws Exception
	{
		// Port 0 lets the OS choose a free port; the socket is closed again so the server can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			mPort = socket.getLocalPort();
		}
		// This must be set before join, which commissions the transport and reads its config then.
		System.setProperty("dorvitor.http.port", Integer.toString(mPort));
		mTransport = ExampleHost.join(mKernel, aApplication, aSessions);
	}

	@After
	public void stop() throws Exception
	{
		// Null when start was never called or join threw.
		if (mTransport != null)
		{
			mTransport.onDecommissionEndpoint();
		}
	}

	/** aHeaders: name, value, ... */
	protected HttpURLConnection request(String aPath, String... aHeaders) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + mPort + aPath).openConnection();
		// Redirects are not followed, so a test sees the 3xx status and Location itself.
		connection.setInstanceFollowRedirects(false);
		// aHeaders is read in pairs, so its length must be even.
		for (int i = 0; i < aHeaders.length; i += 2)
		{
			connection.setRequestProperty(aHeaders[i], aHeaders[i + 1]);
		}
		return connection;
	}

	protected HttpURLConnection post(String aPath, String aContentType, String aBody) throws IOException
	{
		HttpURLConnection connection = request(aPath, "Content-Type", aContentType);
		connection.setDoOutput(true);
		connection.getOutputStream().write(aBody.getBytes("UTF-8"));
		return connection;
	}

	protected static String body(HttpURLConnection aConnection) throws IOException
	{
		// HttpURLConnection throws on getInputStream for codes of 400 and up, so those bodies come
		// from the error stream.
		InputStream in = aConnection.getResponseCode() < 400 ? aConnection.getInputStream() : aConnection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Utils.pipe(in, out);
		return out.toString("UTF-8");
	}

	/** NAME=VALUE of the answer's Set-Cookie. */
	protected static String cookie(HttpURLConnection aConnection)
	{
		// Only the first NAME=VALUE pair is kept, dropping attributes such as Path; with several
		// Set-Cookie headers getHeaderField returns the last, and with none this fails.
		return aConnection.getHeaderField("Set-Cookie").split(";")[0];
	}
}
