/*
 * Builds servlet cookies already marked HttpOnly, so browsers keep them from page scripts.
 */
package org.dorvitor.http.rep;

import javax.servlet.http.Cookie;

/**
 * A cookie that page scripts cannot read (HttpOnly).
 */
public class XSSSafeCookie extends Cookie
    {
    public XSSSafeCookie(String aName, String aValue)
        {
        super(aName, aValue);
        setHttpOnly(true);
        }
    }
