/*
 * Declares an interface with no constants or methods to implement.
 */
package com.normerix.haproc;

public interface HAConfig {

}
