// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.meta;

import org.dorvitor.request.IRequestResponseFields;

public interface IEndpointStateMeta
{
	IRequestResponseFields getState();
}
