// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.container;

public interface ITimer
{
	long getApproximateTime();
}
