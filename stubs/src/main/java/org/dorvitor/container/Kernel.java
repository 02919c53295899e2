// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.container;

import org.dorvitor.container.config.IConfiguration;

/**
 * The kernel's clock and settings: time is the system clock, settings are the JVM's system
 * properties.
 */
public class Kernel implements IKernel, ITimer, IConfiguration
{
	public ITimer getTimer()
	{
		return this;
	}

	public IConfiguration getConfiguration()
	{
		return this;
	}

	public long getApproximateTime()
	{
		return System.currentTimeMillis();
	}

	public String getString(String aKey, String aDefault)
	{
		return System.getProperty(aKey, aDefault);
	}
}
