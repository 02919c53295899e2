/*
 * Checks ExampleHost's greeting over real HTTP: a second request carrying the first's session
 * cookie counts visit 2, while a request without a cookie gets a fresh session and the default
 * name.
 */
package org.dorvitor.example;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;

import org.dorvitor.http.session.HTTPSessionOverlay;
import org.junit.Test;

public class ExampleHostTest extends HostCase
{
	@Test
	public void greetsAndCountsVisitsInTheSession() throws Exception
	{
		start(ExampleHost.application(), new HTTPSessionOverlay());
		HttpURLConnection first = request("/hello?name=Ann");
		assertEquals("Hello Ann, visit 1\n", body(first));
		assertEquals("Hello Ann, visit 2\n", body(request("/hello?name=Ann", "Cookie", cookie(first))));
		assertEquals("Hello World, visit 1\n", body(request("/hello")));
	}
}
