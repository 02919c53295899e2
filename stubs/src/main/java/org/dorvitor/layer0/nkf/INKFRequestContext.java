// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernelContext;

/** What an endpoint sees of the request it handles, and its way to issue requests of its own. */
public interface INKFRequestContext
{
	INKFRequestReadOnly getThisRequest();

	IKernelContext getKernelContext();

	/** A SOURCE request that carries this context's scope. */
	INKFRequest createRequest(String aIdentifier);

	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws Exception;

	Object source(String aIdentifier, Class<?> aClass) throws Exception;

	Object sourcePrimary(Class<?> aClass) throws NKFException;

	void sink(String aIdentifier, Object aPrimary) throws Exception;

	INKFResponse createResponseFrom(Object aRepresentation);

	Object transrept(Object aRepresentation, Class<?> aClass) throws NKFException;

	NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause, Object... aArgs);

	String formatMessage(String aMessageId, Object... aArgs);

	void logFormatted(int aLevel, String aMessageId, Object... aArgs);

	void logRaw(int aLevel, String aMessage);

	boolean shouldLog(int aLevel);
}
