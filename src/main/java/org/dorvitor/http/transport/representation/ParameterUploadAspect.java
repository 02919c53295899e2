/*
 * Exposes one named part of a parsed multipart request as a readable stream, asking the request
 * afresh on each getInputStream call; aName must name a part of aRequest, or the lookup finds
 * nothing.
 */
package org.dorvitor.http.transport.representation;

import java.io.IOException;
import java.io.InputStream;

import org.dorvitor.http.util.MultiPartRequest;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/**
 * The bytes of one uploaded file of a multipart/form-data request.
 */
public class ParameterUploadAspect implements IReadableBinaryStreamRepresentation
    {
    private final MultiPartRequest mRequest;
    private final String mName;

    public ParameterUploadAspect(MultiPartRequest aRequest, String aName)
        {
        mRequest = aRequest;
        mName = aName;
        }

    public InputStream getInputStream() throws IOException
        {
        return mRequest.getInputStream(mName);
        }
    }
