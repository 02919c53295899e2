// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation
{
	private final byte[] mBytes;
	private final String mEncoding;

	/** aEncoding may be null when the bytes are not text, or their encoding is unknown. */
	public ByteArrayRepresentation(ByteArrayOutputStream aBytes, String aEncoding)
	{
		mBytes = aBytes.toByteArray();
		mEncoding = aEncoding;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(mBytes);
	}

	public String getEncoding()
	{
		return mEncoding;
	}
}
