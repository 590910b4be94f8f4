/*
 * Converts a value of type IN to its OUT form and back; neither direction takes null.
 */
package com.normerix.haproc.utils;

import java.io.Serializable;

import javax.annotation.Nonnull;

public interface HAProcSerializer<IN, OUT> extends Serializable {

    IN deserialize( @Nonnull OUT data ) ;

    OUT serialize( @Nonnull IN qm ) ;

}
