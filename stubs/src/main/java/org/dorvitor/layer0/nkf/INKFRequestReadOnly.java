// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

public interface INKFRequestReadOnly
{
	int VERB_SOURCE = 1;
	int VERB_SINK = 2;
	int VERB_EXISTS = 4;
	int VERB_DELETE = 8;

	String getIdentifier();

	int getVerb();

	Object getPrimary();

	IRequestScopeLevel getRequestScope();

	INKFRequest getIssuableClone();
}
