// Stand-in for the DorviTor kernel, a host program that no registry serves.
package org.dorvitor.layer0.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexRewriterRule
{
	private final Pattern mMatch;
	private final String mRewrite;

	/** aRewrite may name the match's groups as $1, $2, ... */
	public RegexRewriterRule(String aMatch, String aRewrite)
	{
		mMatch = Pattern.compile(aMatch);
		mRewrite = aRewrite;
	}

	/** The rewrite when the whole identifier matches, else null. */
	public String rewrite(String aIdentifier)
	{
		Matcher matcher = mMatch.matcher(aIdentifier);
		return matcher.matches() ? matcher.replaceFirst(mRewrite) : null;
	}
}
