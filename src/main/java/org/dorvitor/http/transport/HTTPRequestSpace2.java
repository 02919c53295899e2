/*
 * Builds the prototype for per-request spaces: three schemes map to one shared endpoint that
 * passes each request to the wrapper it was resolved in, so all request-specific state lives in
 * the wrapper. The prototype sits under aOwningSpace and that space's module, so aOwningSpace must
 * not be null.
 */
package org.dorvitor.http.transport;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;

/**
 * Holds the endpoint mappings that every HTTPRequestSpace2Wrapper copies: httpRequest:/,
 * httpResponse:/ and wsResponse:/ go to the wrapper they were resolved in.
 */
public class HTTPRequestSpace2 extends StandardSpace
    {
    public HTTPRequestSpace2(StandardSpace aOwningSpace, HTTPBridgeOverlay aBridge, IKernel aKernel)
        {
        super(aOwningSpace, aOwningSpace.getOwningModule(), null);
        StandardEndpointImpl endpoint = new StandardEndpointImpl()
            {
            // The resolved space must be an HTTPRequestSpace2Wrapper; a request resolved in this
            // prototype itself fails the cast.
            public void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception
                {
                ((HTTPRequestSpace2Wrapper) aContext.getKernelContext().getResolvedSpace()).onRequestFromEndpoint(aContext);
                }
            };
        getEndpoints().put(HTTPRequestSpace2Wrapper.HTTP_REQUEST_SCHEME, endpoint);
        getEndpoints().put(HTTPRequestSpace2Wrapper.HTTP_RESPONSE_SCHEME, endpoint);
        getEndpoints().put(HTTPRequestSpace2Wrapper.WEBSOCKET_RESPONSE_SCHEME, endpoint);
        setName("HTTP Request Proto Space");
        }
    }
