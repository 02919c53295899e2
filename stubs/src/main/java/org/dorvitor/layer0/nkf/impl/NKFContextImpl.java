// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;

/**
 * The context of one request in the space that resolved it. Requests made here carry its scope,
 * and are resolved by walking that scope from its top level down.
 */
public class NKFContextImpl implements INKFRequestContext, IKernelContext
{
	private static final String PARAM_SCHEME = "param:";
	private static final Properties sMessages = new Properties();
	private final IKernel mKernel;
	private final ISpace mSpace;
	private final Object mOwner;
	private final INKFRequestReadOnly mRequest;
	private final IRequestScopeLevel mScope;
	private INKFResponse mResponse;

	static
	{
		try (InputStream in = NKFContextImpl.class.getClassLoader().getResourceAsStream("etc/messages.properties"))
		{
			sMessages.load(in);
		}
		catch (IOException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/** aOwner is the endpoint whose parameters param: reads. */
	public NKFContextImpl(IKernel aKernel, ISpace aSpace, Object aOwner, INKFRequestReadOnly aRequest, IRequestScopeLevel aScope)
	{
		mKernel = aKernel;
		mSpace = aSpace;
		mOwner = aOwner;
		mRequest = aRequest;
		mScope = aScope;
	}

	public INKFRequestReadOnly getThisRequest()
	{
		return mRequest;
	}

	public IKernelContext getKernelContext()
	{
		return this;
	}

	public IKernel getKernel()
	{
		return mKernel;
	}

	public INKFRequestReadOnly getThisKernelRequest()
	{
		return mRequest;
	}

	public ISpace getResolvedSpace()
	{
		return mSpace;
	}

	public INKFRequest createRequest(String aIdentifier)
	{
		return new NKFRequestImpl(aIdentifier, INKFRequestReadOnly.VERB_SOURCE, null, mScope);
	}

	public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws Exception
	{
		String identifier = aRequest.getIdentifier();
		for (IRequestScopeLevel level = aRequest.getRequestScope(); level != null; level = level.getParent())
		{
			IEndpoint endpoint = level.getSpace().resolve(identifier);
			if (endpoint != null)
			{
				NKFContextImpl context = new NKFContextImpl(mKernel, level.getSpace(), endpoint, aRequest, level);
				endpoint.onRequest(identifier, context);
				return context.mResponse != null ? context.mResponse : new NKFResponseImpl(null);
			}
		}
		throw new NKFException("No space resolves " + RequestFactory.verbString(aRequest.getVerb()) + " " + identifier);
	}

	public Object source(String aIdentifier, Class<?> aClass) throws Exception
	{
		if (aIdentifier.startsWith(PARAM_SCHEME))
		{
			Object value = mOwner instanceof StandardEndpointImpl ? ((StandardEndpointImpl) mOwner).getParameter(aIdentifier.substring(PARAM_SCHEME.length())) : null;
			return transrept(value, aClass);
		}
		return transrept(issueRequestForResponse(createRequest(aIdentifier)).getRepresentation(), aClass);
	}

	public Object sourcePrimary(Class<?> aClass) throws NKFException
	{
		return transrept(mRequest.getPrimary(), aClass);
	}

	public void sink(String aIdentifier, Object aPrimary) throws Exception
	{
		issueRequestForResponse(new NKFRequestImpl(aIdentifier, INKFRequestReadOnly.VERB_SINK, aPrimary, mScope));
	}

	public INKFResponse createResponseFrom(Object aRepresentation)
	{
		mResponse = new NKFResponseImpl(aRepresentation);
		return mResponse;
	}

	/**
	 * To String (a binary stream read in its encoding), Integer and Boolean from the text, to a
	 * binary stream from bytes or text, to a Document by parsing.
	 */
	public Object transrept(Object aRepresentation, Class<?> aClass) throws NKFException
	{
		if (aRepresentation == null || aClass.isInstance(aRepresentation))
		{
			return aRepresentation;
		}
		try
		{
			if (aClass == IReadableBinaryStreamRepresentation.class)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bytes.write(aRepresentation instanceof byte[] ? (byte[]) aRepresentation : aRepresentation.toString().getBytes("UTF-8"));
				return new ByteArrayRepresentation(bytes, "UTF-8");
			}
			String text = aRepresentation.toString();
			if (aRepresentation instanceof IReadableBinaryStreamRepresentation)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				Utils.pipe(((IReadableBinaryStreamRepresentation) aRepresentation).getInputStream(), bytes);
				String encoding = aRepresentation instanceof ByteArrayRepresentation ? ((ByteArrayRepresentation) aRepresentation).getEncoding() : null;
				text = bytes.toString(encoding != null ? encoding : "UTF-8");
			}
			if (aClass == String.class)
			{
				return text;
			}
			if (aClass == Integer.class)
			{
				return Integer.valueOf(text.trim());
			}
			if (aClass == Boolean.class)
			{
				return Boolean.valueOf(text.trim());
			}
			if (aClass == Document.class)
			{
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
			}
		}
		catch (Exception e)
		{
			throw new NKFException("EX_TRANSREPT", "Cannot transrept " + aRepresentation.getClass().getName() + " to " + aClass.getName(), e);
		}
		throw new NKFException("EX_TRANSREPT", "No transreptor from " + aRepresentation.getClass().getName() + " to " + aClass.getName(), null);
	}

	public NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause, Object... aArgs)
	{
		return new NKFException(aId, formatMessage(aMessageId != null ? aMessageId : aId, aArgs), aCause);
	}

	/** The text of aMessageId in etc/messages.properties, formatted; an unknown id stands for itself. */
	public String formatMessage(String aMessageId, Object... aArgs)
	{
		String text = sMessages.getProperty(aMessageId);
		return text == null ? aMessageId : MessageFormat.format(text, aArgs);
	}

	public void logFormatted(int aLevel, String aMessageId, Object... aArgs)
	{
		if (shouldLog(aLevel))
		{
			logRaw(aLevel, formatMessage(aMessageId, aArgs));
		}
	}

	/** Levels: 1 warning, 2 info, 5 debug. */
	public void logRaw(int aLevel, String aMessage)
	{
		if (shouldLog(aLevel))
		{
			System.err.println((aLevel == 1 ? "WARNING" : aLevel == 2 ? "INFO" : "DEBUG") + ": " + aMessage);
		}
	}

	/** True when aLevel is at most the kernel setting dorvitor.log.level (default 2). */
	public boolean shouldLog(int aLevel)
	{
		return aLevel <= Integer.parseInt(mKernel.getConfiguration().getString("dorvitor.log.level", "2"));
	}
}
