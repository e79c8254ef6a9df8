package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.util.TemplateResolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Reads a file as UTF-8 text and replaces its ${key} placeholders with the values of the given properties.
 * Placeholders without a value are left as they are.
 */
public class LenientTemplateResolvingHostFileInputTransformer implements HostFileInputStreamTransformer {

    private static final String CHARSET = "UTF-8";

    private final Map<String, String> properties;

    public LenientTemplateResolvingHostFileInputTransformer(Map<String, String> properties) {
        this.properties = properties;
    }

    public InputStream transform(HostFile hostFile) {
        // The stream opened here is closed here; the returned stream is the caller's.
        InputStream in = hostFile.get();
        try {
            String text = IOUtils.toString(in, CHARSET);
            String resolved = new TemplateResolver(properties).resolveLenient(text);
            return new ByteArrayInputStream(resolved.getBytes(CHARSET));
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot read " + hostFile, exc);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
