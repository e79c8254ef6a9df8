package com.lanvelor.ad.blazeds;

import com.lanvelor.ad.service.AutomatedDeploymentListener;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Flash/Air/BlazeDS <code>Logger</code> is not available on server side. This class is an extension of Apache Log4J <code>Appender</code>
 * to log events transparently on the client console.
 */
public class BlazeDSLog4jAppender extends AppenderSkeleton {

    private AutomatedDeploymentListener listener;

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    protected void append(final LoggingEvent event) {
        // The listener is fetched on first use and fetched again while still null; events logged
        // before an instance exists are dropped.
        if (listener == null) {
            listener = BlazeDSAutomatedDeploymentListenerImpl.getInstance();
        }
        if (listener != null) {
            listener.log(layout.format(event));
        }
    }

    @Override
    public void close() {
    }
}
