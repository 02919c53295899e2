package org.dorvitor.http.transport;

import org.eclipse.jetty.server.Handler;

/**
 * A Jetty handler that the transport reports on and destroys.
 */
public interface IDorviTorHandler extends Handler
    {
    /**
     * How many requests this handler has handled.
     */
    int requestCount();
    }
