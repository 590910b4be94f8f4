/*
 * Unchecked exception thrown once publishing to the message broker has failed every retry.
 */
package com.normerix.haproc.exceptions;

public class MsgBrokerUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    public MsgBrokerUnavailableException() {
    }

    public MsgBrokerUnavailableException(String message) {
        super(message);
    }
}
