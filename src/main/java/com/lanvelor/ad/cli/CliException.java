/*
 * Unchecked exception carrying only a message for command-line errors.
 */
package com.lanvelor.ad.cli;

public class CliException extends RuntimeException {
    public CliException(String message) {
        super(message);
    }
}
