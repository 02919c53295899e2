/*
 * A Jetty Server that also carries the kernel context its handlers issue requests through, fixed
 * at construction, and lists its IDorviTorHandlers for the transport. NKHandler reaches the
 * context by casting getServer(), so it must be added to a server of this class.
 */
package org.dorvitor.http.transport;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;

/**
 * The Jetty server of a transport: its handlers issue requests through the transport context.
 */
public class NKContextServer extends Server
    {
    private final INKFRequestContext mTransportContext;

    public NKContextServer(INKFRequestContext aTransportContext)
        {
        mTransportContext = aTransportContext;
        }

    public INKFRequestContext getTransportContext()
        {
        return mTransportContext;
        }

    public List<IDorviTorHandler> getDorviTorHandlers()
        {
        List<IDorviTorHandler> handlers = new ArrayList<IDorviTorHandler>();
        // getChildHandlersByClass also finds nested handlers, not only direct children; a fresh
        // list is built on every call.
        for (Handler handler : getChildHandlersByClass(IDorviTorHandler.class))
            {
            handlers.add((IDorviTorHandler) handler);
            }
        return handlers;
        }
    }
