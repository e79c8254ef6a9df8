/*
 * Validators that report bad configuration by throwing ResolutionException.
 */
package com.torrotro.deployit.util;

import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.ci.HttpdServer;

import org.apache.commons.lang.StringUtils;

public final class ResolutionUtils {

    public static String checkNotEmpty(String value, String errorMessage) {
        // Null and empty fail, but a value made only of spaces passes.
        if (StringUtils.isEmpty(value)) throw new ResolutionException(errorMessage);
        return value;
    }

    public static HttpdServer.HostAndPort checkValidHostAndPort(String hostAndPort) {
        try {
            return new HttpdServer.HostAndPort(hostAndPort);
        } catch (IllegalArgumentException exception) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new ResolutionException(exception.getMessage());
        }
    }

}
