// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

/** Builds a tree under an unnamed root; pushNode goes into the node it adds. */
public class HDSBuilder
{
	private final Node mRoot = new Node(null, null);
	private Node mCurrent = mRoot;

	public void pushNode(String aName)
	{
		mCurrent = mCurrent.add(aName, null);
	}

	public void addNode(String aName, Object aValue)
	{
		mCurrent.add(aName, aValue);
	}

	public IHDSNode getRoot()
	{
		return mRoot;
	}

	private static class Node implements IHDSNode
	{
		private final String mName;
		private final Object mValue;
		private final List<IHDSNode> mChildren = new ArrayList<IHDSNode>();

		Node(String aName, Object aValue)
		{
			mName = aName;
			mValue = aValue;
		}

		Node add(String aName, Object aValue)
		{
			Node node = new Node(aName, aValue);
			mChildren.add(node);
			return node;
		}

		public String getName()
		{
			return mName;
		}

		public Object getValue()
		{
			return mValue;
		}

		public IHDSNode[] getChildren()
		{
			return mChildren.toArray(new IHDSNode[mChildren.size()]);
		}

		public IHDSNodeList getNodes(String aPath)
		{
			String path = aPath.startsWith("/") ? aPath.substring(1) : aPath;
			List<IHDSNode> result = new ArrayList<IHDSNode>();
			for (IHDSNode child : mChildren)
			{
				if (path.equals("*") || path.equals(child.getName()))
				{
					result.add(child);
				}
			}
			return result::iterator;
		}

		public Object getFirstValue(String aPath)
		{
			Iterator<IHDSNode> nodes = getNodes(aPath).iterator();
			return nodes.hasNext() ? nodes.next().getValue() : null;
		}
	}
}
