// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.container;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.urii.ISpace;

public interface IKernelContext
{
	IKernel getKernel();

	INKFRequestReadOnly getThisKernelRequest();

	/** The space the request was resolved in. */
	ISpace getResolvedSpace();
}
