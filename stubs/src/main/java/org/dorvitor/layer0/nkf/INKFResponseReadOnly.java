// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestResponseFields;

public interface INKFResponseReadOnly
{
	Object getRepresentation();

	String getMimeType();

	IRequestResponseFields getHeaders();

	boolean isExpired();
}
