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
    protected void append(LoggingEvent event) {
        // The listener can be constructed after this appender. The lookup is retried on each event
        // until an instance exists, and events before that are discarded.
        if (listener == null) {
            listener = BlazeDSAutomatedDeploymentListenerImpl.getInstance();
        }
        if (listener != null) {
            // requiresLayout() returns true, so a layout must be configured. Otherwise this line
            // fails.
            listener.log(layout.format(event));
        }
    }

    @Override
    public void close() {
        // nothing to do
    }

}
