/*
 * Parses the bridge's XML settings once into an ordered rule array and a POST parameter encoding,
 * and keeps the wrappers of the WebSockets the bridge has claimed. The bridge adds a wrapper when
 * it takes an upgrade, and the set is synchronized because adds and removes may come from
 * different request threads.
 */
package org.dorvitor.http.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.XMLReadable;
import org.w3c.dom.Document;

/**
 * The bridge's settings, from &lt;config&gt; with &lt;rewrite&gt;&lt;match/&gt;&lt;to/&gt;&lt;/rewrite&gt;
 * rules and &lt;defaultPostParamEncoding/&gt;, and the wrappers of the WebSockets still open.
 */
public class HTTPBridgeOverlayConfig
    {
    private final RegexRewriterRule[] mRewriteRules;
    private final String mDefaultPostParamEncoding;
    /**
     * By identity: wrappers' equals() compares requests, not sockets.
     */
    private final Set<HTTPRequestSpace2Wrapper> mWebSockets = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<HTTPRequestSpace2Wrapper, Boolean>()));

    /**
     * aConfig may be null: no rules and UTF-8.
     */
    public HTTPBridgeOverlayConfig(Document aConfig) throws Exception
        {
        List<RegexRewriterRule> rules = new ArrayList<RegexRewriterRule>();
        String encoding = "";
        if (aConfig != null)
            {
            XMLReadable reader = new XMLReadable(aConfig);
            // XPath positions start at 1; reading stops at the first rewrite whose match text is
            // empty, so any rule after such a gap is ignored.
            for (int i = 1; !"".equals(reader.getText("/config/rewrite[" + i + "]/match")); i++)
                {
                // Rules keep document order, which is the order HTTPBridgeOverlay.rewrite tries
                // them in.
                rules.add(new RegexRewriterRule(reader.getText("/config/rewrite[" + i + "]/match"), reader.getText("/config/rewrite[" + i + "]/to")));
                }
            encoding = reader.getText("/config/defaultPostParamEncoding");
            }
        // A fixed array: the rules never change after construction, and getRewriteRules hands out
        // this same array.
        mRewriteRules = rules.toArray(new RegexRewriterRule[rules.size()]);
        // An absent or empty defaultPostParamEncoding falls back to UTF-8, just as a null aConfig
        // does.
        mDefaultPostParamEncoding = "".equals(encoding) ? "UTF-8" : encoding;
        }

    public RegexRewriterRule[] getRewriteRules()
        {
        return mRewriteRules;
        }

    public String getDefaultPostParamEncoding()
        {
        return mDefaultPostParamEncoding;
        }

    public void add(HTTPRequestSpace2Wrapper aWrapper)
        {
        mWebSockets.add(aWrapper);
        }

    public void remove(HTTPRequestSpace2Wrapper aWrapper)
        {
        mWebSockets.remove(aWrapper);
        }
    }
