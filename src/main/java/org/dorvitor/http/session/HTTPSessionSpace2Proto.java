/*
 * Sets up the prototype space under aOwningSpace and that space's module, so aOwningSpace must not
 * be null.
 */
package org.dorvitor.http.session;

import org.dorvitor.container.IKernel;
import org.dorvitor.module.standard.StandardSpace;

/**
 * Holds the endpoint mappings that every session space copies: session: goes to one
 * HTTPSessionEndpoint.
 */
public class HTTPSessionSpace2Proto extends StandardSpace
{
	public HTTPSessionSpace2Proto(StandardSpace aOwningSpace, HTTPSessionOverlay aOverlay, IKernel aKernel)
	{
		super(aOwningSpace, aOwningSpace.getOwningModule(), null);
		// One endpoint instance serves session: for every space that copies these mappings.
		getEndpoints().put("session:", new HTTPSessionEndpoint());
		setName("HTTP Session Proto Space");
	}
}
