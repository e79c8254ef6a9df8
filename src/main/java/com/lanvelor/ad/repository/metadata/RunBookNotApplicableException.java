/*
 * An unchecked exception that carries only a message.
 */
package com.lanvelor.ad.repository.metadata;

public class RunBookNotApplicableException extends RuntimeException {

    public RunBookNotApplicableException(String message) {
        super(message);
    }

}
