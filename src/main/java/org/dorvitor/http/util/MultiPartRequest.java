/*
 * Parses a multipart/form-data body once, in the constructor, and indexes its parts by field name,
 * so later calls only look parts up. Every getter expects a name from getPartNames, because an
 * unknown name finds no part.
 */
package org.dorvitor.http.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.eclipse.jetty.util.MultiPartInputStream;

/**
 * The parts of a multipart/form-data request body, parsed by Jetty, by name.
 */
public class MultiPartRequest
    {
    private final Map<String, MultiPartInputStream.MultiPart> mParts = new LinkedHashMap<String, MultiPartInputStream.MultiPart>();

    public MultiPartRequest(HttpServletRequest aRequest) throws IOException
        {
        // Parts that Jetty writes to disk go under java.io.tmpdir, and setDeleteOnExit removes
        // those files when the JVM exits.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        MultiPartInputStream parser = new MultiPartInputStream(aRequest.getInputStream(), aRequest.getContentType(), new MultipartConfigElement(tmp.getPath()), tmp);
        parser.setDeleteOnExit(true);
        try
            {
            for (Part part : parser.getParts())
                {
                // LinkedHashMap keeps parts in body order; a repeated name keeps its first
                // position but holds the later part.
                mParts.put(part.getName(), (MultiPartInputStream.MultiPart) part);
                }
            }
        catch (ServletException e)
            {
            // Parse errors come out as IOException, the only checked exception the constructor
            // declares.
            throw new IOException(e);
            }
        }

    public String[] getPartNames()
        {
        return mParts.keySet().toArray(new String[mParts.size()]);
        }

    /**
     * The uploaded file's name, or null for a plain field.
     */
    public String getFilename(String aName)
        {
        return mParts.get(aName).getContentDispositionFilename();
        }

    public InputStream getInputStream(String aName) throws IOException
        {
        return mParts.get(aName).getInputStream();
        }

    public int getContentLength(String aName)
        {
        return (int) mParts.get(aName).getSize();
        }
    }
