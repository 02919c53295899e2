// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.request.impl;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;

public class RequestFactory
{
	/** The verb's name, or its number when it has none. */
	public static String verbString(int aVerb)
	{
		switch (aVerb)
		{
			case INKFRequestReadOnly.VERB_SOURCE:
				return "SOURCE";
			case INKFRequestReadOnly.VERB_SINK:
				return "SINK";
			case INKFRequestReadOnly.VERB_EXISTS:
				return "EXISTS";
			case INKFRequestReadOnly.VERB_DELETE:
				return "DELETE";
			default:
				return Integer.toString(aVerb);
		}
	}
}
