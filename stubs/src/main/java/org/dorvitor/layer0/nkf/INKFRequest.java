// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

public interface INKFRequest extends INKFRequestReadOnly
{
	void setVerb(int aVerb);

	void setPrimary(Object aPrimary);

	void setRequestScope(IRequestScopeLevel aScope);
}
