// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf;

import org.dorvitor.layer0.util.GoldenThreadExpiryFunction;

public interface INKFResponse extends INKFResponseReadOnly
{
	void setMimeType(String aMimeType);

	void setExpiry(int aType);

	void setExpiry(int aType, GoldenThreadExpiryFunction aFunction);

	void setHeader(String aName, Object aValue);
}
