// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

public class Utils
{
	/** URL-decoding as UTF-8. */
	public static String decode(String aText)
	{
		try
		{
			return URLDecoder.decode(aText, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void pipe(InputStream aIn, OutputStream aOut) throws IOException
	{
		byte[] buffer = new byte[8192];
		for (int n = aIn.read(buffer); n >= 0; n = aIn.read(buffer))
		{
			aOut.write(buffer, 0, n);
		}
	}

	/** The stack trace as text; null gives "". */
	public static String throwableToString(Throwable aThrowable)
	{
		if (aThrowable == null)
		{
			return "";
		}
		StringWriter text = new StringWriter();
		aThrowable.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/**
	 * Issues a clone of the context's request with a non-durable level of aSpace on top of its
	 * scope, and makes its response the context's.
	 */
	public static void delegateRequestInto(ISpace aSpace, INKFRequestContext aContext) throws Exception
	{
		INKFRequest request = aContext.getThisRequest().getIssuableClone();
		request.setRequestScope(RequestScopeLevelImpl.createNonDurableScopeLevel(aSpace, request.getRequestScope()));
		aContext.createResponseFrom(aContext.issueRequestForResponse(request));
	}
}
