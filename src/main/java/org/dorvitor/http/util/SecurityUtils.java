/*
 * Two static helpers: GUID makes a random hex id, and HTMLEncode escapes text for HTML output.
 */
package org.dorvitor.http.util;

import java.security.SecureRandom;

public class SecurityUtils
    {
    /**
     * Used whenever GUID is given no SecureRandom of its own.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * A new unguessable id: 128 random bits as 32 hex digits, drawn from aRandom, or from a shared
     * SecureRandom when aRandom is null.
     */
    public static String GUID(SecureRandom aRandom)
        {
        byte[] bytes = new byte[16];
        (aRandom != null ? aRandom : sRandom).nextBytes(bytes);
        StringBuilder id = new StringBuilder(32);
        for (byte b : bytes)
            {
            // Formatter treats a negative byte as unsigned, so each byte gives exactly two digits:
            // -1 becomes ff, 10 becomes 0a.
            id.append(String.format("%02x", b));
            }
        return id.toString();
        }

    /**
     * Escapes &amp; &lt; &gt; " and ' for HTML; null stays null.
     */
    public static String HTMLEncode(String aText)
        {
        if (aText == null)
            {
            return null;
            }
        // Sized to the input; each escape grows the builder past that size.
        StringBuilder result = new StringBuilder(aText.length());
        for (char c : aText.toCharArray())
            {
            switch (c)
                {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                // Example: Tom's <b> becomes Tom&#39;s &lt;b&gt;.
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
                }
            }
        return result.toString();
        }
    }
