// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.container.config;

public interface IConfiguration
{
	String getString(String aKey, String aDefault);
}
