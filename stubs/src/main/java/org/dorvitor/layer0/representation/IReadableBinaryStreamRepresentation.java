// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.InputStream;

public interface IReadableBinaryStreamRepresentation
{
	InputStream getInputStream() throws IOException;
}
