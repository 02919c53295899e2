/*
 * Sits between the HTTP transport and the application: onCommissionEndpoint builds the prototype
 * request space, postCommission reads the rewrite rules, and onRequest runs once per request. For
 * a WebSocket upgrade it records the socket's wrapper and claims the representation; for plain
 * HTTP it rewrites the URL, issues it into the delegate space with the wrapper in scope, then
 * copies cookies, headers, status or redirect, and body onto the servlet response. Every write to
 * the servlet response is guarded by needsHandling().
 */
package org.dorvitor.http.transport;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.container.IKernel;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.TransparentOverlayImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;

/**
 * Bridges each HTTP request that the transport issues into the delegate space, with the request
 * exposed as an HTTPRequestSpace2Wrapper, and writes the delegate's response back to the client.
 */
public class HTTPBridgeOverlay extends TransparentOverlayImpl
    {
    /**
     * The prototype whose mappings every per-request wrapper copies; null until
     * onCommissionEndpoint runs.
     */
    private HTTPRequestSpace2 mProtoSpace;
    /**
     * Read from param:config in postCommission; onRequest dereferences it, so requests must not
     * arrive before that.
     */
    private HTTPBridgeOverlayConfig mConfig;

    @Override
    public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
        {
        super.onCommissionEndpoint(aKernel, aSpace);
        // Built under the space this overlay is commissioned in, which must be a StandardSpace for
        // the cast to hold.
        mProtoSpace = new HTTPRequestSpace2((StandardSpace) aSpace, this, aKernel);
        mProtoSpace.onCommissionSpace(aKernel);
        }

    protected void postCommission(INKFRequestContext aContext) throws Exception
        {
        mConfig = new HTTPBridgeOverlayConfig((Document) aContext.source("param:config", Document.class));
        }

    /**
     * The decoded URL, rewritten by the first rule that matches it.
     */
    public static String rewrite(String aURL, RegexRewriterRule[] aRules)
        {
        // Rules see the decoded URL; with no rules, or when none matches, the decoded URL comes
        // back unchanged.
        String identifier = Utils.decode(aURL);
        for (RegexRewriterRule rule : aRules)
            {
            String rewritten = rule.rewrite(identifier);
            // A null result means the rule does not apply, and only then is the next rule tried,
            // so rule order decides which one wins.
            if (rewritten != null)
                {
                return rewritten;
                }
            }
        return identifier;
        }

    public void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception
        {
        // The transport puts the servlet request, the response and any WebSocket into this primary
        // representation, as NKHandler.issue does.
        HTTPRequestResponseRepresentation rep = (HTTPRequestResponseRepresentation) aContext.sourcePrimary(HTTPRequestResponseRepresentation.class);
        // One wrapper per request: it answers httpRequest:/ from the servlet request and gathers
        // the response code, headers, cookies and redirect until they are written below.
        HTTPRequestSpace2Wrapper wrapper = new HTTPRequestSpace2Wrapper(this, mProtoSpace, rep.getHttpRequest(), mConfig, rep.getWebSocket());
        // The upgrade path issues nothing: the wrapper is kept in the config's set, and the
        // needsHandling() call claims the representation.
        if (rep.hasWebSocket())
            {
            // Claimed, so the WebSocket factory answers the upgrade.
            mConfig.add(wrapper);
            rep.needsHandling();
            return;
            }
        HttpServletResponse response = rep.getHttpResponse();
        // getRequestURL excludes the query string, so parameters reach the application only
        // through the wrapper, for example as httpRequest:/param/name in ExampleHost.
        INKFRequest request = aContext.createRequest(rewrite(rep.getHttpRequest().getRequestURL().toString(), mConfig.getRewriteRules()));
        IRequestScopeLevel scope = RequestScopeLevelImpl.createDurableScopeLevel(wrapper, aContext.getThisRequest().getRequestScope());
        // The delegate space sits on top of the scope with the wrapper beneath it, so the
        // application resolves its own identifiers first and httpRequest:/, httpResponse:/ and
        // wsResponse:/ fall through to this request's wrapper.
        request.setRequestScope(RequestScopeLevelImpl.createNonDurableScopeLevel(getDelegateSpace(), scope));
        try
            {
            INKFResponseReadOnly result = aContext.issueRequestForResponse(request);
            // Response headers are folded into the wrapper before anything is written, so the
            // code, redirect and headers read below include them.
            wrapper.applyResponseMetadata(result.getHeaders(), aContext);
            // Transrepted before the claim, so a body that cannot become a byte stream drops into
            // the catch block while the 500 can still be sent.
            IReadableBinaryStreamRepresentation body = (IReadableBinaryStreamRepresentation) aContext.transrept(result.getRepresentation(), IReadableBinaryStreamRepresentation.class);
            if (rep.needsHandling())
                {
                // Cookies and headers go first because servlet headers can no longer change once
                // the status or body is committed; a header with the same name as one NKHandler
                // set, such as Server, replaces it.
                writeCookiesAndHeaders(wrapper, response);
                if (wrapper.shouldRedirect())
                    {
                    // A redirect skips the status and body; sendRedirect sets the 302 status and
                    // Location itself.
                    response.sendRedirect(wrapper.getResponseRedirect());
                    }
                else
                    {
                    response.setStatus(wrapper.getResponseCode());
                    // With no MIME type, no content type is set here.
                    if (result.getMimeType() != null)
                        {
                        response.setContentType(result.getMimeType());
                        }
                    // A null body sends only the status and headers.
                    if (body != null)
                        {
                        Utils.pipe(body.getInputStream(), response.getOutputStream());
                        }
                    }
                }
            }
        catch (Exception e)
            {
            // The 500 is written only if nothing has claimed the response; an exception raised
            // after the claim, while piping the body, is dropped here.
            if (rep.needsHandling())
                {
                // The cookies still go out: a session's zero-age cookie comes with its exception.
                writeCookiesAndHeaders(wrapper, response);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/plain;charset=UTF-8");
                // The body is the NKFException id, or else the exception's class name, followed by
                // the message, e.g. "java.lang.IllegalStateException\nboom".
                String id = e instanceof NKFException ? ((NKFException) e).getId() : e.getClass().getName();
                response.getWriter().write(id + "\n" + e.getMessage());
                }
            }
        }

    /**
     * Every cookie the wrapper gathered is added; headers use setHeader, so each name ends up with
     * the single value held in the wrapper's map.
     */
    private static void writeCookiesAndHeaders(HTTPRequestSpace2Wrapper aWrapper, HttpServletResponse aResponse)
        {
        for (Object cookie : aWrapper.getResponseCookies().values())
            {
            aResponse.addCookie((Cookie) cookie);
            }
        Map<?, ?> headers = aWrapper.getResponseHeaders();
        for (Map.Entry<?, ?> header : headers.entrySet())
            {
            aResponse.setHeader((String) header.getKey(), String.valueOf(header.getValue()));
            }
        }
    }
