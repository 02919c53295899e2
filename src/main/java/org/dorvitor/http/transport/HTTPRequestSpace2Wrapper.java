/*
 * Exposes one servlet HTTP request to the kernel as a space. It answers httpRequest:/ SOURCE and
 * EXISTS requests, collects httpResponse:/ SINKs into cookie, header, code and redirect state, and
 * passes wsResponse:/ SINKs to a WebSocket connection when one was supplied. onRequestFromEndpoint
 * dispatches on the identifier prefix. Parameter, body and upload reads all go through
 * ensureParamsProcessed, which parses the request once and caches the results in mParam, mContent,
 * mUploads and mParamHash. Each httpRequest read sets a basic or an advanced access flag, and
 * equals uses these flags to decide whether wrappers for two different requests are
 * interchangeable.
 */
package org.dorvitor.http.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.http.transport.representation.ParameterUploadAspect;
import org.dorvitor.http.util.MultiPartRequest;
import org.dorvitor.http.util.SecurityUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.CheapMap;
import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

public class HTTPRequestSpace2Wrapper extends StandardSpace
    {
    /**
     * Identifier prefixes that decide which branch of onRequestFromEndpoint handles a request; any
     * identifier matching neither the request nor the WebSocket prefix is handled as an
     * httpResponse:/ sink.
     */
    public final static String HTTP_REQUEST_SCHEME = "httpRequest:/";
    public final static String HTTP_RESPONSE_SCHEME = "httpResponse:/";
    public final static String WEBSOCKET_RESPONSE_SCHEME = "wsResponse:/";
    
    /**
     * Resource names that follow httpRequest:/ or httpResponse:/; names ending in a slash are
     * prefixes, and the rest of the identifier is a parameter, header, cookie or upload name.
     */
    public final static String HTTP_PARAM_SET = "params";
    public final static String HTTP_PARAM_SET_HTML_ENCODED = "paramsHTMLEncoded";
    public final static String HTTP_PARAM_SPACE = "param/";
    public final static String HTTP_PARAM_SPACE_HTML_ENCODED = "paramHTMLEncoded/";
    public final static String HTTP_POST_PARAM_SPACE = "postParam/";
    public final static String HTTP_QUERY_STRING = "query";
    public final static String HTTP_URL = "url";
    public final static String HTTP_BODY = "body";
    public final static String HTTP_UPLOAD = "upload/";
    public final static String HTTP_METHOD = "method";
    public final static String HTTP_HEADER = "header/";
    public final static String HTTP_HEADER_HTML_ENCODED = "headerHTMLEncoded/";
    public final static String HTTP_HEADERS = "headers";
    public final static String HTTP_HEADERS_HTML_ENCODED = "headersHTMLEncoded";
    public final static String HTTP_RESPONSE_CODE = "code";
    public final static String HTTP_COOKIE = "cookie/";
    public final static String HTTP_COOKIE_SINK = "cookie";
    public final static String HTTP_REMOTEHOST = "remote-host";
    public final static String HTTP_REDIRECT = "redirect";
    
    public final static String HTTP_LOW_LEVEL_REQUEST = "advanced/HttpServletRequest";
    
    /**
     * The servlet request stays the single source for every httpRequest:/ read, so this wrapper is
     * only meaningful while that request is still being served.
     */
    private final HttpServletRequest mRequest;
    private final HTTPBridgeOverlayConfig mConfig;
    private final NKWebSocket mWS;
    private final INKFRequestContext mTransportContext;
    private final String mURL;
    /**
     * The hash is taken from the decoded URL, so wrappers for the same URL share a hash code
     * whatever their method or parameters.
     */
    private final int mHash;
    private final String mMethod;
    /**
     * Shared empty root that is put in mParam before parsing starts, so a parse that throws still
     * leaves mParam non-null and later calls do not parse again.
     */
    private static IHDSNode sFailedParam = new HDSBuilder().getRoot();
    
    /**
     * Filled only when multipart parts carry a filename; stays null otherwise, and upload/ reads
     * then throw.
     */
    private Map mUploads;
    private IReadableBinaryStreamRepresentation mContent;
    private IHDSNode mParam;
    /**
     * XOR of the hash codes of all parameter values, used by innerEquals as a quick check before
     * comparing nodes one by one.
     */
    private int mParamHash;
    
    /**
     * Response state built up by httpResponse:/ sinks and by applyResponseMetadata, then read back
     * through the public getters.
     */
    private Map mResponseCookies = new CheapMap(2);
    private Map mResponseHeaders = new CheapMap(2);
    private int mResponseCode = HttpServletResponse.SC_OK;
    private String mResponseRedirect;
    /**
     * Basic access means only the URL, method, query string or parameters were read; advanced
     * access means anything else was read, and it stops this wrapper from ever equalling another.
     */
    private boolean mBasicAccess;
    private boolean mAdvancedAccess;
    
    public HTTPRequestSpace2Wrapper(HTTPBridgeOverlay aBridge, HTTPRequestSpace2 aWrappedSpace, HttpServletRequest aRequest, HTTPBridgeOverlayConfig aConfig, NKWebSocket aWS)
        {
        super(aBridge.getOwningSpace(), aBridge.getOwningSpace().getOwningModule(), null);
        
        mRequest = aRequest;
        mConfig = aConfig;
        mWS = aWS;
        setMappings(aWrappedSpace.getEndpoints());
        setName("HTTP Request Response Space");
        setState("protospace", aWrappedSpace);
        // The request URL is decoded before it is stored, so equality and hashing work on the
        // decoded form.
        mURL = Utils.decode(aRequest.getRequestURL().toString());
        mHash = mURL.hashCode();
        mMethod = aRequest.getMethod();
        
        // Only a WebSocket-backed wrapper gets its own transport context: a root scope on this
        // space, wrapped in a non-durable scope over the bridge's delegate space. The wrapper then
        // registers itself with the socket so that socket events can reach it.
        if (mWS != null)
            {
            // this is a one off context, not a real root context.
            IRequestScopeLevel injectionScope = RequestScopeLevelImpl.createRootScopeLevel(this);
            injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(aBridge.getDelegateSpace(), injectionScope);
            mTransportContext = new NKFTransportContextImpl(aWrappedSpace.getKernel(), this, this, null, injectionScope);
            mWS.setTransportSpace(this);
            }
        else
            {
            mTransportContext = null;
            }
        }
    
    /**
     * Rewrite rules come straight from the shared bridge configuration and are not held per
     * request.
     */
    public RegexRewriterRule[] getRewriteRules()
        {
        return mConfig.getRewriteRules();
        }
    
    /**
     * Null unless the wrapper was built with a WebSocket.
     */
    public INKFRequestContext getTransportContext()
        {
        return mTransportContext;
        }
    
    /**
     * Removes this wrapper from the bridge configuration, ending its association with the
     * WebSocket connection.
     */
    public void disconnectWS()
        {
        mConfig.remove(this);
        }
        
    
    /**
     * Routes on the identifier scheme. httpRequest:/ resolves a request resource and records the
     * kind of access, wsResponse:/ writes to the socket, and every other identifier has the
     * httpResponse:/ prefix length stripped and is treated as a response sink.
     */
    public void onRequestFromEndpoint(INKFRequestContext aRequest) throws Exception
        {
        Object response = null;
        String contentType = "text/plain";
        int verb = aRequest.getThisRequest().getVerb();
        String identifier = aRequest.getThisRequest().getIdentifier();
        
        if (identifier.startsWith(HTTP_REQUEST_SCHEME))
            {
            if (verb != INKFRequestReadOnly.VERB_SOURCE && verb != INKFRequestReadOnly.VERB_EXISTS)
                {
                throw new NKFException("httpRequest is SOURCE,EXISTS only");
                }
            
            // Branches that read only URL, query, method or parameter data clear this flag and so
            // count as basic access. Every other branch, including body, headers, cookies, uploads
            // and remote host, counts as advanced access.
            boolean fullAccess = true;
            String type = identifier.substring(HTTP_REQUEST_SCHEME.length());
            // The HTML-encoded parameter set is rebuilt on each call from the cached mParam, one
            // encoded node per top-level child, so the cache itself keeps the raw values.
            if (type.equals(HTTP_PARAM_SET_HTML_ENCODED))
                {
                ensureParamsProcessed();
                HDSBuilder b = new HDSBuilder();
                IHDSNodeList nl = mParam.getNodes("/*");
                for (IHDSNode n : nl)
                    {
                    b.addNode(n.getName(), SecurityUtils.HTMLEncode((String)n.getValue()));
                    }
                response = b.getRoot();
                contentType = null;
                fullAccess = false;
                }
            else if (type.equals(HTTP_PARAM_SET))
                {
                ensureParamsProcessed();
                response = mParam;
                contentType = null;
                fullAccess = false;
                }
            else if (type.startsWith(HTTP_PARAM_SPACE_HTML_ENCODED))
                {
                ensureParamsProcessed();
                String param = type.substring(HTTP_PARAM_SPACE_HTML_ENCODED.length()); 
                response = SecurityUtils.HTMLEncode((String)mParam.getFirstValue(param));
                contentType = null;
                fullAccess = false;
                }
            else if (type.startsWith(HTTP_PARAM_SPACE))
                {
                ensureParamsProcessed();
                String param = type.substring(HTTP_PARAM_SPACE.length()); 
                response = mParam.getFirstValue(param);
                contentType = null;
                fullAccess = false;
                }
            else if (type.startsWith(HTTP_POST_PARAM_SPACE))
                {
                // Only POST requests may read post parameters. For any other method the call fails
                // before the parameters are parsed.
                if (!mMethod.equals("POST"))
                    {
                    throw new NKFException("http:/request/postParam/ can only be SOURCEed when HTTP request is POST");
                    }
                ensureParamsProcessed();
                String param = type.substring(HTTP_POST_PARAM_SPACE.length()); 
                
                // To mitigate against parameter hijacking, HTTP post parameters cannot be supplied on the query string
                String queryString = mRequest.getQueryString();
                // A plain substring test. For example, param "id" with query "uid=3" also matches,
                // because "id=" occurs inside "uid=".
                if (queryString != null && queryString.contains(param + "="))
                    {
                    throw new NKFException("A query parameter with the same name has been supplied. Possible security violation. Recommend rejecting the request");
                    }
                
                response = mParam.getFirstValue(param);
                contentType = null;
                fullAccess = false;
                }
            else if (type.equals(HTTP_BODY))
                {
                // Parsing must run first because mContent is set only by ensureParamsProcessed,
                // and only for content types that are not form encodings. When no body was
                // captured the response stays null.
                ensureParamsProcessed();
                if (mContent != null)
                    {
                    response = mContent;
                    // The body is reported with the request's own content type. The null content
                    // type in the parameter branches leaves the mime type unset instead.
                    contentType = mRequest.getContentType();
                    }
                }
            else if (type.equals(HTTP_URL))
                {
                response = mURL;
                fullAccess = false;
                }
            else if (type.equals(HTTP_QUERY_STRING))
                {
                response = mRequest.getQueryString();
                fullAccess = false;
                }
            else if (type.startsWith(HTTP_UPLOAD))
                {
                ensureParamsProcessed();
                String upload = type.substring(HTTP_UPLOAD.length());
                // mUploads is null whenever no multipart part had a filename, including every
                // request that is not multipart.
                if (mUploads == null) throw new Exception("No file uploads - check form enctype attribute is \"multipart/form-data\" ");
                response = mUploads.get(upload);
                contentType = null;
                }
            else if (type.equals(HTTP_METHOD))
                {
                response = mRequest.getMethod();
                fullAccess = false;
                }
            else if (type.startsWith(HTTP_HEADER_HTML_ENCODED))
                {
                String field = type.substring(HTTP_HEADER_HTML_ENCODED.length());
                response = SecurityUtils.HTMLEncode(mRequest.getHeader(field));
                }
            else if (type.startsWith(HTTP_HEADER))
                {
                String field = type.substring(HTTP_HEADER.length());
                response = mRequest.getHeader(field);
                }
            else if (type.startsWith(HTTP_HEADERS_HTML_ENCODED))
                {
                HDSBuilder b = new HDSBuilder();
                Enumeration e = mRequest.getHeaderNames();
                while(e.hasMoreElements())
                    {
                    String name = (String)e.nextElement();
                    // A header that repeats adds one node per value under the same name, so the
                    // tree keeps every occurrence.
                    Enumeration f = mRequest.getHeaders(name);
                    while(f.hasMoreElements())
                        {
                        String value = SecurityUtils.HTMLEncode((String)f.nextElement());
                        b.addNode(name, value);
                        }
                    }
                response = b.getRoot();
                }
            else if (type.startsWith(HTTP_HEADERS))
                {
                HDSBuilder b = new HDSBuilder();
                Enumeration e = mRequest.getHeaderNames();
                while(e.hasMoreElements())
                    {
                    String name = (String)e.nextElement();
                    Enumeration f = mRequest.getHeaders(name);
                    while(f.hasMoreElements())
                        {
                        String value = (String)f.nextElement();
                        b.addNode(name, value);
                        }
                    }
                response = b.getRoot();
                }
            else if (type.startsWith(HTTP_COOKIE))
                {
                String name = type.substring(HTTP_COOKIE.length());
                Cookie[] cookies = mRequest.getCookies();
                // The servlet returns null when the request has no cookies. A missing cookie
                // leaves the response null, and EXISTS then answers false.
                if (cookies != null)
                    {
                    for(int i=0;i<cookies.length;i++)
                        {
                        if (cookies[i].getName().equals(name))
                            {
                            response = cookies[i];
                            break;
                            }
                        }
                    }
                }
            else if (type.equals(HTTP_REMOTEHOST))
                {
                response = mRequest.getRemoteHost();
                }
            else if (type.equals(HTTP_LOW_LEVEL_REQUEST))
                {
                response = mRequest;
                }
            else
                {
                // An unknown resource under httpRequest:/ is reported with the verb and full
                // identifier as format arguments.
                INKFRequestReadOnly req = aRequest.getThisRequest();
                String verb_str = RequestFactory.verbString(req.getVerb());
                throw aRequest.createFormattedException(
                	    "EX_BAD_HTTP_RESOURCE", "MSG_BAD_HTTP_RESOURCE", null, null, new Object[] {verb_str, req.getIdentifier() });
                }
            
            // EXISTS answers whether the branch produced a non-null value. SOURCE answers only
            // when a value exists, and otherwise creates no response here.
            if (aRequest.getThisRequest().getVerb() == INKFRequestReadOnly.VERB_EXISTS)
            	{
            	aRequest.createResponseFrom(Boolean.valueOf(response != null));
            	}
            else if (response != null)
                {
                INKFResponse nkfResp = aRequest.createResponseFrom(response);
                
                // keep resources at the httpRequest level from being cached,
                // and report the real mime type of the resource
                nkfResp.setExpiry(2);
                if(contentType != null)
                	nkfResp.setMimeType(contentType);
                }
            
            // The flag is set even when the value was null, because reaching this point means the
            // request data was looked at.
            if(fullAccess)
                mAdvancedAccess = true;
            else
                mBasicAccess = true;
            }
        else if (identifier.startsWith(WEBSOCKET_RESPONSE_SCHEME))
            {
            String type = identifier.substring(WEBSOCKET_RESPONSE_SCHEME.length());
            if (verb == INKFRequestReadOnly.VERB_SINK)
                {
                Object value = aRequest.getThisRequest().getPrimary();
                innerProcessWSResponseSink(type, value, aRequest);
                }
            else
                {
                throw new NKFException("wsResponse is SINK only");
                }
            }
        else
            {
            String type = identifier.substring(HTTP_RESPONSE_SCHEME.length());
            if (verb == INKFRequestReadOnly.VERB_SINK)
                {
                Object value = aRequest.getThisRequest().getPrimary();
                innerProcessResponseSink(type, value, aRequest);
                }
            else
                {
                throw new NKFException("httpResponse is SINK only");
                }
            }
        }
    
    /**
     * Both checks below are independent, so a type that starts with both words would send a
     * message and then disconnect. Any other type is accepted without effect once the connection
     * is found open.
     */
    private void innerProcessWSResponseSink(String aType, Object aValue, INKFRequestContext aHelper) throws NKFException, IOException
        {
        if (!mWS.getOutboundConnection().isOpen())
            {
            throw new NKFException("WebSocket not Available");
            }
        if (aType.startsWith("message"))
            {
            // The message is sourced from the request primary as a String through the context, so
            // a primary of another type is converted by the kernel first.
            String m = (String) aHelper.sourcePrimary(String.class);
            mWS.getOutboundConnection().sendMessage(m);
            
            // audit the fact that a message was posted to client
            mWS.log("MSG_WS_MESSAGE_OUTBOUND");
            }
        
        if (aType.startsWith("disconnect"))
            {
            // The connection is closed only when the sourced Boolean is true. A false value does
            // nothing.
            Boolean d = (Boolean) aHelper.sourcePrimary(Boolean.class);
            if (d)
                {
                mWS.getOutboundConnection().disconnect();
                // audit server initiated disconnect
                mWS.log("MSG_WS_DISCONNECT_OUTBOUND");
                }
            }
        }
    
    /**
     * Stores one httpResponse:/ value in the response state. A later sink of the same kind
     * overwrites an earlier one, and an unmatched type is ignored without error.
     */
    private void innerProcessResponseSink(String aType, Object aValue, INKFRequestContext aHelper) throws NKFException
        {
        if (aType.startsWith(HTTP_COOKIE_SINK))
            {
            Cookie cookie = transreptIfNeeded(aValue, Cookie.class, aHelper);
            // Cookies are keyed by name followed by path. For example, name "sid" with path "/app"
            // gives the key "sid/app", so the same name on two paths keeps two cookies.
            mResponseCookies.put(cookie.getName()+cookie.getPath(), cookie);
            }
        else if (aType.startsWith(HTTP_HEADER))
            {
            String name = aType.substring(HTTP_HEADER.length());
            // Header values are stored as given, without conversion, under the name that follows
            // "header/".
            mResponseHeaders.put(name, aValue);
            }
        else if (aType.startsWith(HTTP_RESPONSE_CODE))
            {
            mResponseCode = transreptIfNeeded(aValue, Integer.class, aHelper);
            }
        else if (aType.startsWith(HTTP_REDIRECT))
            {
            mResponseRedirect = transreptIfNeeded(aValue, String.class, aHelper);
            }
        }

    
    /**
     * Returns the value unchanged when it is already an instance of the target class, and
     * otherwise asks the context to transrept it. For example, an Integer sunk to code passes
     * through, while a String is converted.
     */
    private <T> T transreptIfNeeded(Object aRep, Class<T> aTo, INKFRequestContext aHelper) throws NKFException
        {
        Object result = aRep;
        if(!aTo.isAssignableFrom(aRep.getClass()))
            {
            result = aHelper.transrept(aRep, aTo);
            }
        return (T) result;
        }

    /**
     * Parses the request at most once. It collects multipart parts and files, the raw body for
     * content types that are not form encodings, and all servlet parameters in sorted order into
     * one tree, and XORs value hashes into mParamHash.
     */
    private void ensureParamsProcessed() throws IOException
        {
        if (mParam == null)
            {
            mParam = sFailedParam;
            String encoding = mRequest.getCharacterEncoding();
            String mime = mRequest.getContentType();
            
            int hash = 0;
            HDSBuilder b = new HDSBuilder();
            // Multipart parts with a filename add a node whose value is the filename and store an
            // upload aspect under the part name. Other parts are read as text in the request
            // encoding, or in the configured default encoding when the request has none.
            if (mime != null && mime.startsWith("multipart/form-data"))
                {
                MultiPartRequest mpr = new MultiPartRequest(mRequest);
                String[] names = mpr.getPartNames();
                String localEncoding = encoding;
                if (localEncoding == null)
                    localEncoding = mConfig.getDefaultPostParamEncoding();
                    
                for (int i = 0; i < names.length; i++)
                    {
                    String name = names[i];
                    String filename = mpr.getFilename(name);
                    if (filename != null)
                        {
                        b.addNode(name, filename);
                        if(mUploads == null)
                            {
                            mUploads = new HashMap();
                            }
                        
                        mUploads.put(name, new ParameterUploadAspect(mpr, name));
                        }
                    else
                        {
                        InputStream is = mpr.getInputStream(name);
                        InputStreamReader isr = new InputStreamReader(is, localEncoding);
                        StringWriter sw = new StringWriter(mpr.getContentLength(name));
                        while (isr.ready())
                            {
                            sw.write(isr.read());
                            }
                        String value = sw.toString();
                        hash ^= value.hashCode();
                        b.addNode(name, value);
                        }
                    }
                } 
            
            // The raw body is captured only for a missing content type or one that is not a form
            // encoding, and only when the declared length is positive. For example,
            // application/json with length 42 gives a 42-byte buffer held in mContent.
            if (mime == null || (mime != null && !mime.startsWith("application/x-www-form-urlencoded") && !mime.startsWith("multipart/form-data")))
                {
                if (mRequest.getContentLength() > 0)
                    {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(mRequest.getContentLength());
                    Utils.pipe(mRequest.getInputStream(), baos);
                    mContent = new ByteArrayRepresentation(baos, mRequest.getCharacterEncoding());
                    }
                }
            
            String JETTY_ASSUMED_ENCODING = "UTF-8";
            String assumedEncoding = mConfig.getDefaultPostParamEncoding();
            boolean unmanglePostParams = false;
            
            // Re-decoding happens only for a POST with no request encoding and a configured
            // default other than UTF-8. For example, with a default of ISO-8859-1, each value is
            // turned back into its UTF-8 bytes and rebuilt as ISO-8859-1.
            if (mRequest.getMethod().equals("POST") && encoding == null && !assumedEncoding.equals(JETTY_ASSUMED_ENCODING))
                {
                unmanglePostParams = true;
                }
            
            // get and sort parameters alphabetically for canonical request ordering
            Enumeration<String> i = mRequest.getParameterNames();
            ArrayList<String> paramNames = new ArrayList<String>(16);
            while (i.hasMoreElements())
                {
                paramNames.add(i.nextElement());
                }
            
            Collections.sort(paramNames);

            for (String name : paramNames)
                {
                String[] values = mRequest.getParameterValues(name);
                for (String value : values)
                    {
                    if (unmanglePostParams)
                        {
                        // a POST without a content encoding header was decoded as UTF-8;
                        // re-decode its bytes using the configured default encoding
                        byte[] b2 = value.getBytes(JETTY_ASSUMED_ENCODING);
                        value = new String(b2, assumedEncoding);
                        }
                    b.addNode(name, value);
                    // XOR makes the hash ignore order, and equal values cancel out. For example,
                    // values "a" (97) and "b" (98) give 3, while "a" and "a" give 0.
                    hash ^= value.hashCode();
                    }
                }
     
            mParam = b.getRoot();
            mParamHash = hash;
            }
        }

    
    /**
     * True for any wrapper of this type, whatever request it holds.
     */
    public boolean resolveEquals(Object obj)
        {
        return( obj instanceof HTTPRequestSpace2Wrapper );
        }
    
    public Map getResponseCookies()
        {
        return mResponseCookies;
        }
    
    public Map getResponseHeaders()
        {
        return mResponseHeaders;
        }
    
    public int getResponseCode()
        {
        return mResponseCode;
        }    
    
    public String getResponseRedirect()
        {
        return mResponseRedirect;
        }
    
    /**
     * A redirect is applied only while the response code is still the default 200. Sinking any
     * other code makes the stored redirect target be ignored.
     */
    public boolean shouldRedirect()
        {
        return (mResponseRedirect != null && mResponseCode == HttpServletResponse.SC_OK);
        }
    
    /**
     * Walks the response fields by index and passes only httpResponse:/ keys, with the prefix
     * stripped, through the same sink logic. Values set this way and by direct sinks overwrite
     * each other in the order they arrive.
     */
    void applyResponseMetadata(IRequestResponseFields aResponseMetadata, INKFRequestContext aContext) throws NKFException
        {
        for (int i = 0; i < aResponseMetadata.size(); i++)
            {
            String key = aResponseMetadata.getKey(i);
            if (key.startsWith(HTTP_RESPONSE_SCHEME))
                {
                key = key.substring(HTTP_RESPONSE_SCHEME.length());
                Object value = aResponseMetadata.getValue(i);
                innerProcessResponseSink(key, value, aContext);
                }
            }
        }
    
    @Override
    public boolean equals(Object aOther)
        {
        boolean result;
        
        if (aOther instanceof HTTPRequestSpace2Wrapper)
            {
            HTTPRequestSpace2Wrapper other = (HTTPRequestSpace2Wrapper)aOther;
            if (aOther == this)
                {
                result = true;
                }
            else if ((mAdvancedAccess || other.mAdvancedAccess))
                {
                result = false;
                }
            else if(!(mBasicAccess || other.mBasicAccess))
                {
                result = true;
                }
            else
                {
                result = innerEquals(other);  
                }
            }
        else
            {
            result = false;
            }
        
        return result;
        }

    /**
     * Compares URL, then method, then parameters. It marks both wrappers as having basic access
     * and parses both, because the comparison itself reads the parameters.
     */
    private boolean innerEquals(HTTPRequestSpace2Wrapper aOther)
        {
        boolean result = mURL.equals(aOther.mURL);
        
        if (result)
            {
            result = mMethod.equals(aOther.mMethod);
            if(result)
                {
                // cache params for comparing requests
                try
                    {
                    mBasicAccess = true;
                    aOther.mBasicAccess = true;
                    ensureParamsProcessed();
                    aOther.ensureParamsProcessed();
                    }
                catch (Exception e)
                    {
                    }
                
                // The hash check rejects most mismatches cheaply. Children are then compared in
                // order by name and value, which works because both trees were built from sorted
                // names.
                if (mParamHash == aOther.mParamHash)
                    {
                    IHDSNode[] ch1 = mParam.getChildren();
                    IHDSNode[] ch2 = aOther.mParam.getChildren();
                    if (ch1.length == ch2.length)
                        {
                        for (int i = 0; i < ch1.length; i++)
                            {
                            if (!ch1[i].getName().equals(ch2[i].getName()) || !ch1[i].getValue().equals(ch2[i].getValue()))
                                {
                                result = false;
                                break;
                                }
                            }
                        }
                    else
                        {
                        result = false;
                        }
                    }
                else
                    {
                    result = false;
                    }
                }
            }
        return result;
       }
    
    @Override
    public int hashCode()
        {
        return mHash;
        }
    }
