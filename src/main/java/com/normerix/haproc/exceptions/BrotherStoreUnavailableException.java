/*
 * Unchecked subtype of StoreUnavailableException, so any handler catching the parent also catches
 * this.
 */
package com.normerix.haproc.exceptions;

public class BrotherStoreUnavailableException extends StoreUnavailableException {

    private static final long serialVersionUID = 1L;
    
    public BrotherStoreUnavailableException() {
    }

    public BrotherStoreUnavailableException(String message) {
        super(message);
    }
}
