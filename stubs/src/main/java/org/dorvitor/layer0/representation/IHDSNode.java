// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.representation;

/** A node of a tree of named values. A path is "*" for all children, else a child's name. */
public interface IHDSNode
{
	String getName();

	Object getValue();

	IHDSNode[] getChildren();

	IHDSNodeList getNodes(String aPath);

	Object getFirstValue(String aPath);
}
