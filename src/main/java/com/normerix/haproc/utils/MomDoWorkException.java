package com.normerix.haproc.utils;

import java.io.IOException;

@SuppressWarnings("serial")
public class MomDoWorkException extends Exception {
	/**
	 * The IOException passed in is kept as the cause.
	 */
	public MomDoWorkException(IOException ioe)
	{
		super(ioe);
	}
}
