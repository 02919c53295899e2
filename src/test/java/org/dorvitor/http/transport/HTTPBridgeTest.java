/*
 * Tests the HTTP bridge with HTTPSessionOverlay in front of each application. It covers the
 * httpRequest: resources that read the incoming request, the httpResponse: resources that shape
 * the answer, errors and redirects, and the equality of request wrappers. READER maps a URL path
 * to one httpRequest: request and renders the result as text, so each assertion checks one
 * resource by URL. The last test builds the bridge objects by hand around a proxy servlet request,
 * without a server.
 */
package org.dorvitor.http.transport;

import static org.dorvitor.layer0.nkf.INKFRequestReadOnly.VERB_EXISTS;
import static org.dorvitor.layer0.nkf.INKFRequestReadOnly.VERB_SINK;
import static org.dorvitor.layer0.nkf.INKFRequestReadOnly.VERB_SOURCE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.dorvitor.container.Kernel;
import org.dorvitor.example.HostCase;
import org.dorvitor.http.session.HTTPSessionOverlay;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.Test;

public class HTTPBridgeTest extends HostCase
    {
    /**
     * res:/app/VERB/NAME issues VERB httpRequest:/NAME and answers with its response, a tree or a
     * cookie as text.
     */
    private static final App READER = (aIdentifier, aContext) ->
        {
        // A limit of four parts keeps the rest of the path whole: /app/SOURCE/param/name gives an
        // empty string, app, SOURCE and param/name.
        String[] parts = aIdentifier.split("/", 4);
        INKFRequest request = aContext.createRequest("httpRequest:/" + parts[3]);
        // Any verb word other than SINK or EXISTS is sent as SOURCE.
        request.setVerb(parts[2].equals("SINK") ? VERB_SINK : parts[2].equals("EXISTS") ? VERB_EXISTS : VERB_SOURCE);
        INKFResponseReadOnly response = aContext.issueRequestForResponse(request);
        Object value = response.getRepresentation();
        // Trees become name=value; pairs in child order, a cookie becomes its value and the
        // servlet request its method; anything else, such as a string or Boolean, is passed on as
        // the response itself.
        if (value instanceof IHDSNode)
            {
            StringBuilder text = new StringBuilder();
            for (IHDSNode node : ((IHDSNode) value).getChildren())
                {
                text.append(node.getName()).append('=').append(node.getValue()).append(';');
                }
            aContext.createResponseFrom(text.toString());
            }
        else if (value instanceof Cookie)
            {
            aContext.createResponseFrom(((Cookie) value).getValue());
            }
        else if (value instanceof HttpServletRequest)
            {
            aContext.createResponseFrom(((HttpServletRequest) value).getMethod());
            }
        else
            {
            aContext.createResponseFrom(response);
            }
        };

    private String get(String aPath, String... aHeaders) throws Exception
        {
        return body(request(aPath, aHeaders));
        }

    @Test
    public void readsTheRequest() throws Exception
        {
        start(application(READER), new HTTPSessionOverlay());
        HttpURLConnection answer = request("/app/SOURCE/param/name?name=Ann");
        assertEquals("Ann", body(answer));
        assertEquals("DorviTor ?", answer.getHeaderField("Server"));
        // The HTMLEncoded variants escape markup: %3Cb%3E decodes to <b> and comes back as
        // &lt;b&gt;.
        assertEquals("&lt;b&gt;", get("/app/SOURCE/paramHTMLEncoded/name?name=%3Cb%3E"));
        // params lists a before b although the query gives b first.
        assertEquals("a=1;b=<;", get("/app/SOURCE/params?b=%3C&a=1"));
        assertEquals("a=1;b=&lt;;", get("/app/SOURCE/paramsHTMLEncoded?b=%3C&a=1"));
        // url drops the query string; query is only the text after the question mark.
        assertEquals("http://localhost:" + mPort + "/app/SOURCE/url", get("/app/SOURCE/url?x=1"));
        assertEquals("x=1", get("/app/SOURCE/query?x=1"));
        assertEquals("GET", get("/app/SOURCE/method"));
        // advanced/HttpServletRequest yields the servlet request object, which READER reports by
        // its method.
        assertEquals("GET", get("/app/SOURCE/advanced/HttpServletRequest"));
        assertEquals("a<b", get("/app/SOURCE/header/X-T", "X-T", "a<b"));
        assertEquals("a&lt;b", get("/app/SOURCE/headerHTMLEncoded/X-T", "X-T", "a<b"));
        assertTrue(get("/app/SOURCE/headers", "X-T", "a<b").contains("X-T=a<b;"));
        assertTrue(get("/app/SOURCE/headersHTMLEncoded", "X-T", "a<b").contains("X-T=a&lt;b;"));
        assertEquals("v", get("/app/SOURCE/cookie/c", "Cookie", "c=v"));
        assertFalse(get("/app/SOURCE/remote-host").isEmpty());
        // EXISTS answers false for a missing parameter instead of failing.
        assertEquals("true", get("/app/EXISTS/param/name?name=Ann"));
        assertEquals("false", get("/app/EXISTS/param/name"));
        HttpURLConnection bad = request("/app/SOURCE/nothing");
        assertEquals(500, bad.getResponseCode());
        // An unknown resource name fails with EX_BAD_HTTP_RESOURCE, and the message names the verb
        // and identifier.
        assertEquals("EX_BAD_HTTP_RESOURCE\nNo HTTP request resource answers SOURCE httpRequest:/nothing", body(bad));
        // httpRequest: takes SOURCE and EXISTS only, so a SINK fails.
        assertTrue(get("/app/SINK/url").endsWith("httpRequest is SOURCE,EXISTS only"));
        }

    @Test
    public void readsPostedBodies() throws Exception
        {
        start(application(READER), new HTTPSessionOverlay());
        String form = "application/x-www-form-urlencoded";
        // postParam reads a field from a url-encoded POST body.
        assertEquals("1", body(post("/app/SOURCE/postParam/a", form, "a=1")));
        // On a GET, postParam fails even when the query holds the same name.
        assertTrue(get("/app/SOURCE/postParam/a?a=1").endsWith("can only be SOURCEed when HTTP request is POST"));
        // A name given both in the query and in the form body, here with differing values, is
        // refused.
        assertTrue(body(post("/app/SOURCE/postParam/a?a=2", form, "a=1")).contains("Possible security violation"));
        // body gives the raw POST body and keeps its content type.
        HttpURLConnection raw = post("/app/SOURCE/body", "text/csv", "x,y");
        assertEquals("x,y", body(raw));
        assertEquals("text/csv", raw.getContentType());
        // A multipart body with boundary B: part f uploads a.txt holding data, and part g is a
        // plain field.
        String multipart = "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\ndata\r\n"
            + "--B\r\nContent-Disposition: form-data; name=\"g\"\r\n\r\nplain\r\n--B--\r\n";
        // upload gives a file's content, while param gives a file field's file name and a plain
        // field's value.
        assertEquals("data", body(post("/app/SOURCE/upload/f", "multipart/form-data; boundary=B", multipart)));
        assertEquals("a.txt", body(post("/app/SOURCE/param/f", "multipart/form-data; boundary=B", multipart)));
        assertEquals("plain", body(post("/app/SOURCE/param/g", "multipart/form-data; boundary=B", multipart)));
        // upload on a url-encoded form fails.
        assertTrue(body(post("/app/SOURCE/upload/f", form, "a=1")).contains("No file uploads"));
        }

    @Test
    public void appliesResponseSinks() throws Exception
        {
        start(application((aIdentifier, aContext) ->
            {
            // A code sunk as text becomes the status, 201.
            aContext.sink("httpResponse:/code", "201");
            aContext.sink("httpResponse:/header/X-A", "1");
            // Cookies are kept by name and path, and the last sink wins: k=3 replaces k=2 on /b,
            // while k=1 on /a stays.
            for (String[] value : new String[][] { { "1", "/a" }, { "2", "/b" }, { "3", "/b" } })
                {
                Cookie cookie = new Cookie("k", value[0]);
                cookie.setPath(value[1]);
                aContext.sink("httpResponse:/cookie", cookie);
                }
            INKFResponse response = aContext.createResponseFrom("made");
            // The response's mime type becomes Content-Type, and a header set on the response
            // under the httpResponse:/header/ prefix is sent as X-B.
            response.setMimeType("text/x-made");
            response.setHeader("httpResponse:/header/X-B", "2");
            }), new HTTPSessionOverlay());
        HttpURLConnection answer = request("/app");
        assertEquals(201, answer.getResponseCode());
        assertEquals("made", body(answer));
        assertEquals("text/x-made", answer.getContentType());
        assertEquals("1", answer.getHeaderField("X-A"));
        assertEquals("2", answer.getHeaderField("X-B"));
        List<String> cookies = answer.getHeaderFields().get("Set-Cookie");
        assertTrue(cookies.contains("k=1;Path=/a") && cookies.contains("k=3;Path=/b") && !cookies.contains("k=2;Path=/b"));
        }

    @Test
    public void redirectsAndAnswersErrors() throws Exception
        {
        start(application((aIdentifier, aContext) ->
            {
            // Query flags steer the endpoint: code sets a status before the redirect, read sources
            // a response resource, and fail throws.
            Object code = aContext.source("httpRequest:/param/code", String.class);
            if (code != null)
                {
                aContext.sink("httpResponse:/code", code);
                }
            aContext.sink("httpResponse:/redirect", "http://localhost/elsewhere");
            if (aContext.source("httpRequest:/param/read", String.class) != null)
                {
                aContext.source("httpResponse:/code", Object.class);
                }
            if (aContext.source("httpRequest:/param/fail", String.class) != null)
                {
                throw new NKFException("EX_TEST", "it failed", null);
                }
            }), new HTTPSessionOverlay());
        // With no code, the redirect gives 302 and puts the target in Location.
        HttpURLConnection redirect = request("/app");
        assertEquals(302, redirect.getResponseCode());
        assertEquals("http://localhost/elsewhere", redirect.getHeaderField("Location"));
        // With 404 sunk before the redirect, the answer is 404 and has no Location.
        HttpURLConnection coded = request("/app?code=404");
        assertEquals(404, coded.getResponseCode());
        assertNull(coded.getHeaderField("Location"));
        // An NKFException from the endpoint becomes a 500 whose body is its id, a newline and its
        // message.
        HttpURLConnection failed = request("/app?fail=1");
        assertEquals(500, failed.getResponseCode());
        assertEquals("EX_TEST\nit failed", body(failed));
        assertTrue(get("/app?read=1").endsWith("httpResponse is SINK only"));
        // res:/other resolves nowhere, so the answer ends with the error that
        // issueRequestForResponse throws.
        HttpURLConnection unresolved = request("/other");
        assertEquals(500, unresolved.getResponseCode());
        assertTrue(body(unresolved).endsWith("No space resolves SOURCE res:/other"));
        }

    /**
     * A servlet request for http://localhost/app with the given parameters, name, value, ...
     */
    private static HttpServletRequest fakeRequest(String... aParameters)
        {
        // The TreeMap keeps names sorted, and a repeated name keeps its last value.
        final TreeMap<String, String> parameters = new TreeMap<String, String>();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < aParameters.length; i += 2)
            {
            parameters.put(aParameters[i], aParameters[i + 1]);
            }
        // The proxy answers five methods and gives null for every other one, headers included;
        // each parameter has exactly one value, and the content length is -1.
        return (HttpServletRequest) Proxy.newProxyInstance(HTTPBridgeTest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (aProxy, aMethod, aArgs) ->
            {
            switch (aMethod.getName())
                {
                case "getRequestURL": return new StringBuffer("http://localhost/app");
                case "getMethod": return "GET";
                case "getParameterNames": return Collections.enumeration(parameters.keySet());
                case "getParameterValues": return new String[] { parameters.get(aArgs[0]) };
                case "getContentLength": return -1;
                default: return null;
                }
            });
        }

    @Test
    public void wrappersCompareByWhatWasRead() throws Exception
        {
        // The Kernel, a space holding the bridge under http, and the HTTPRequestSpace2 prototype
        // are each commissioned before use.
        Kernel kernel = new Kernel();
        StandardSpace space = new StandardSpace(null, null, null);
        HTTPBridgeOverlay bridge = new HTTPBridgeOverlay();
        space.getEndpoints().put("http", bridge);
        space.onCommissionSpace(kernel);
        HTTPRequestSpace2 proto = new HTTPRequestSpace2(space, bridge, kernel);
        proto.onCommissionSpace(kernel);
        HTTPBridgeOverlayConfig config = new HTTPBridgeOverlayConfig(null);
        // The wrappers share bridge, prototype and config; a and c see x=1, and b sees x=2.
        HTTPRequestSpace2Wrapper a = new HTTPRequestSpace2Wrapper(bridge, proto, fakeRequest("x", "1"), config, null);
        HTTPRequestSpace2Wrapper b = new HTTPRequestSpace2Wrapper(bridge, proto, fakeRequest("x", "2"), config, null);
        HTTPRequestSpace2Wrapper c = new HTTPRequestSpace2Wrapper(bridge, proto, fakeRequest("x", "1"), config, null);
        // Before anything is read, a and b compare equal though their parameters differ.
        assertTrue(a.equals(b));
        for (HTTPRequestSpace2Wrapper wrapper : new HTTPRequestSpace2Wrapper[] { a, b, c })
            {
            // Each wrapper reads httpRequest:/url in its own root context; the fake URL is the
            // same for all three, yet afterwards a and b differ while a and c stay equal.
            new NKFContextImpl(kernel, wrapper, null, null, RequestScopeLevelImpl.createRootScopeLevel(wrapper)).source("httpRequest:/url", String.class);
            }
        assertFalse(a.equals(b));
        assertTrue(a.equals(c));
        // The hash codes stay equal though equals now differs, which the hashCode contract allows.
        assertEquals(a.hashCode(), b.hashCode());
        // Reading one more resource on c alone makes it unequal to a, though the proxy gives every
        // header as null.
        new NKFContextImpl(kernel, c, null, null, RequestScopeLevelImpl.createRootScopeLevel(c)).source("httpRequest:/header/H", String.class);
        assertFalse(a.equals(c));
        }
    }
