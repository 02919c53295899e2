/*
 * Runs an embedded Jetty server as a transport endpoint. On commission it builds a server string
 * from kernel configuration, routes Jetty logging into the transport context, configures an
 * NKContextServer from an XML stream passed as the config parameter, then starts it and resets
 * connector statistics. On decommission it stops and destroys the server, then each of its
 * handlers. The server and the static server string are read by getState and getServerHeader;
 * before postCommission runs, getState reports only the base state and a null server string.
 */
package org.dorvitor.http.transport;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.layer0.meta.IEndpointStateMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

/**
 * HTTP transport endpoint.&lt;br/&gt;
 * 
 * It accepts HTTP requests through an embedded Jetty server.&lt;br/&gt;
 *
 */
public class HTTPTransportEndpoint extends StandardTransportImpl implements IEndpointStateMeta
    {
    /**
     * Null until postCommission creates it; preDecommission and getState both check for null
     * before using it.
     */
    private NKContextServer mServer;
    /**
     * Static, so every instance shares one value: whichever instance commissions last sets it, and
     * it stays null until one does.
     */
    private static String sServerString;

    public HTTPTransportEndpoint()
        {
        declareSupportedVerbs(0);
        // Set as a JVM-wide system property, so it affects every Jetty server in the process, not
        // only this endpoint's; it pairs with setStopAtShutdown(false) further down.
        System.setProperty("JETTY_NO_SHUTDOWN_HOOK",Boolean.TRUE.toString());
        }
    
    protected void postCommission(final INKFRequestContext context) throws Exception
        {
        context.logFormatted(2, "MSG_COMMISSION_TRANSPORT");
        IConfiguration kcfg = context.getKernelContext().getKernel().getConfiguration();
        String product = kcfg.getString("dorvitor.instance.product", "DorviTor");
        String major = kcfg.getString("dorvitor.instance.version.major", "?");
        // For example, with neither key configured the message is formatted from the argument
        // "DorviTor ?".
        sServerString = context.formatMessage("SERVER_STRING", product+" "+major);
        try
            {
            //Grab the server config from the config parameter
            IReadableBinaryStreamRepresentation serverConfig = (IReadableBinaryStreamRepresentation) context.source("param:config", IReadableBinaryStreamRepresentation.class);
            // The anonymous Logger captures this transport context, so Jetty's log calls go there
            // rather than to the commissioning request context.
            final INKFRequestContext ctx = getTransportContext();
            // Maps Jetty's levels onto context log levels: debug goes to 5 and warn to 1, while
            // info and ignore are dropped; the varargs overloads log the raw message without
            // substituting its arguments.
            Logger logger = new Logger()
                {

                public void debug(String aMessage, Throwable aThrown)
                    {
                    ctx.logRaw(5, aMessage);
                    ctx.logRaw(5, Utils.throwableToString(aThrown));
                    }

                public Logger getLogger(String aName)
                    {
                    //we just return ourself here
                    return this;
                    }

                // Lets Jetty skip building debug messages when level 5 is not being logged.
                public boolean isDebugEnabled()
                    {
                    return ctx.shouldLog(5);
                    }

                public void setDebugEnabled(boolean aEnabled)
                    {
                    //silently ignore
                    }

                public void warn(String aMessage, Throwable aThrown)
                    {
                    ctx.logRaw(1, aMessage);
                    ctx.logRaw(1, Utils.throwableToString(aThrown));                    
                    }

                public void debug(Throwable aThrown)
                    {
                    // Passes a null message, so the two-argument debug logs that null before the
                    // throwable text.
                    debug(null, aThrown);
                    }

                public void debug(String aMessage, Object... aArgs)
                    {
                    ctx.logRaw(5, aMessage);
                    }

                public String getName()
                    {
                    return "HTTPTransport Logger";
                    }

                public void ignore(Throwable aThrown)
                    {
                    //silently ignore
                    }

                public void info(Throwable aThrown)
                    {
                    //silently ignore
                    }

                public void info(String aMessage, Object... aArgs)
                    {
                    //silently ignore
                    }

                public void info(String aMessage, Throwable aThrown)
                    {
                    //silently ignore
                    }

                public void warn(Throwable aThrown)
                    {
                    warn(null, aThrown);
                    }

                public void warn(String aMessage, Object... aArgs)
                    {
                    ctx.logRaw(1, aMessage);
                    }
                
                };
             // Installs the logger globally for Jetty, so it also receives log calls from any
             // other Jetty code in the JVM.
             Log.setLog(logger);
            
            mServer = new NKContextServer(getTransportContext());
            
            // The XML is applied to an already-constructed server, so connectors and handlers come
            // from the config stream; that is why the ports can only be logged after this call.
            XmlConfiguration configuration = new XmlConfiguration(serverConfig.getInputStream());
            configuration.configure(mServer);

            //report the ports we are listening on
            for(Connector c : mServer.getConnectors())
                {
                context.logFormatted(2, "MSG_START_TRANSPORT", "HTTP", c.getPort());
                }
 
            // Leaves stopping to preDecommission rather than to a JVM shutdown.
            mServer.setStopAtShutdown(false);
            mServer.start();
            
            //Reset stats after we're started
            for (Connector c : mServer.getConnectors())
                {
                // Only connectors with statistics enabled are reset, which discards any counts
                // gathered during startup.
                if (c.getStatsOn())
                    {
                    c.statsReset();
                    }
                }
            }
        catch (Exception e)
            {
            // Logs, prints the trace and rethrows, so commissioning fails with the original
            // exception.
            context.logFormatted(1, "EX_START_FAIL");
            e.printStackTrace();
            throw e;
            }
        }
    
    protected void preDecommission(INKFRequestContext context) throws Exception
        {
        context.logFormatted(2, "MSG_DECOMMISSION_TRANSPORT");
        if (mServer != null)
            {
            // Allows a 100 ms graceful window; the 200 ms sleep after stop gives it time to pass
            // before destroy.
            mServer.setGracefulShutdown(100);
            mServer.stop();
            Thread.sleep(200);
            mServer.destroy();
            // Handlers are destroyed after the server itself; mServer keeps its reference
            // afterwards.
            for (IDorviTorHandler handler : mServer.getDorviTorHandlers())
                {
                handler.destroy();
                }
            }
        mContext = null;
        }
    
    /**
     * Returns null until some instance has run postCommission.
     */
    static String getServerHeader()
        {
        return sServerString;
        }

    /**
     * Keys are numbered in iteration order; for example, the first handler yields "handler0:name"
     * and "handler0:requests", and the second connector yields "con1:port".
     */
    @Override
    public IRequestResponseFields getState()
        {
        RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl(super.getState());
        fields.put("serverstring", sServerString);
        int hid= 0;
        if (mServer!=null)
            {
            for (IDorviTorHandler handler : mServer.getDorviTorHandlers())
                {
                String handlerid = "handler"+hid +":";
                fields.put(handlerid + "name", handler.getClass().getName());
                fields.put(handlerid + "requests", handler.requestCount());
                hid++;
                }
            int cid = 0;
            for (Connector c : mServer.getConnectors())
                {
                String conid = "con"+cid+":";
                fields.put(conid + "connector", c.getClass().getName());
                fields.put(conid + "port", c.getPort());
                if (c.getStatsOn())
                    {
                    fields.put(conid + "Requests", c.getRequests());
                    fields.put(conid + "Connections", c.getConnections());
                    fields.put(conid + "ConnectionsOpen", c.getConnectionsOpen());
                    fields.put(conid + "ConnectionsOpenMax", c.getConnectionsOpenMax());
                    fields.put(conid + "ConnectionsRequestsMax", c.getConnectionsRequestsMax());
                    fields.put(conid + "ConnectionsDurationMax", c.getConnectionsDurationMax());
                    }
                else
                    {
                    // Connectors without statistics get this marker, set to 0, in place of the
                    // counters.
                    fields.put(conid + "StatsNotSetOn", 0);
                    }
                
                cid++;
                }
            }
        return fields;
        }
    }
