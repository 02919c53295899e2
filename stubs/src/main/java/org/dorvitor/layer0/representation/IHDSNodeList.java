// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.representation;

public interface IHDSNodeList extends Iterable<IHDSNode>
{
}
