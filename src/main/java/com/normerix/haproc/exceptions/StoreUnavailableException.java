package com.normerix.haproc.exceptions;

/** 
 * Signals that a store could not be contacted.
 */
public class StoreUnavailableException extends RuntimeException {

    /**
     * Unchecked. HAProcBaseServlet.doPost treats it as fatal and calls MiscUtil.commitSuicide.
     */
    private static final long serialVersionUID = 1L;
    
    public StoreUnavailableException() {
    }

    public StoreUnavailableException(String message) {
        super(message);
    }
}
