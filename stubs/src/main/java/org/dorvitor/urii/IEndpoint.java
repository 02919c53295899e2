// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.urii;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;

public interface IEndpoint
{
	void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception;

	void onDecommissionEndpoint() throws Exception;

	void onRequest(String aIdentifier, INKFRequestContext aContext) throws Exception;
}
