/*
 * Routes every session: request to the HTTPSessionSpace it was resolved in, so this endpoint works
 * only where the resolved space is such a space; any other space fails the cast.
 */
package org.dorvitor.http.session;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;

/**
 * Hands each session: request to the session space it was resolved in.
 */
public class HTTPSessionEndpoint extends StandardEndpointImpl
{
	public void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception
	{
		((HTTPSessionSpace) aContext.getKernelContext().getResolvedSpace()).handleRequestFromEndpoint(aContext);
	}
}
