// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.util;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XMLReadable
{
	private final Document mDocument;

	public XMLReadable(Document aDocument)
	{
		mDocument = aDocument;
	}

	/** The text that aXPath selects, "" where nothing matches. */
	public String getText(String aXPath) throws XPathExpressionException
	{
		return XPathFactory.newInstance().newXPath().evaluate(aXPath, mDocument);
	}
}
