/*
 * Provides a static loadResources hook whose empty body loads nothing.
 */
package com.normerix.haproc;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;

@InterfaceAudience.Private
@InterfaceStability.Unstable
public class ConfigUtil {

    public static void loadResources() {
    }
}
