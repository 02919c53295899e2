// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.container;

import org.dorvitor.container.config.IConfiguration;

public interface IKernel
{
	ITimer getTimer();

	IConfiguration getConfiguration();
}
