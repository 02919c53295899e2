// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.urii;

/** Only a return type here: the stand-in loads no modules. */
public class ClassLoaderWithExports extends ClassLoader
{
}
