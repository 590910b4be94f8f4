/*
 * Implements Hadoop's FilterContainer with both methods left empty. Any name, class or parameter
 * map passed in is ignored without error.
 */
package com.normerix.haproc;

import java.util.Map;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.http.FilterContainer;

/**
 * Filter container that does not register any filters.
 */
@SuppressWarnings("deprecation")
@InterfaceAudience.LimitedPrivate("HBase")
@InterfaceStability.Evolving
@Deprecated
public class HAHttpServer implements FilterContainer {

	/**
	 * Returns immediately, so callers cannot tell that the filter was dropped.
	 */
	@Override
	public void addFilter(String name, String classname, Map<String, String> parameters) { }

	@Override
	public void addGlobalFilter(String name, String classname, Map<String, String> parameters) { }
}
