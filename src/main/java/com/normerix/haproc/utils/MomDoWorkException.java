package com.normerix.haproc.utils;

import java.io.IOException;

@SuppressWarnings("serial")
public class MomDoWorkException extends Exception {
	/**
	 * The IOException passed in is dropped, not kept as the cause.
	 */
	public MomDoWorkException(IOException ioe)
	{
	}
}
