package com.normerix.haproc;

/**
 * Task instrumentation hooks; currently they record nothing.
 */
class HAInstrumentation {
	/**
	 * Stored for subclasses; the hooks here never read it.
	 */
	protected final HAProcessor gaiaHAProc;
	
	public HAInstrumentation(HAProcessor ghaproc) {
		gaiaHAProc = ghaproc;
	}
	
	/**
	 * Both hooks accept any task, including null, and have no effect.
	 */
	public void completeTask(Object task) {
	}
	
	public void timedoutTask(Object task) {
	}
}
