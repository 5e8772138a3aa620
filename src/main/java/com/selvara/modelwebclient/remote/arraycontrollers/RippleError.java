/*
 * Wraps the cause of a failed remote request, such as HttpFetcherException, for completion blocks.
 */
package com.selvara.modelwebclient.remote.arraycontrollers;

/**
 * The failure of a remote request, wrapping its cause.
 */
public class RippleError extends Exception{
	private static final long serialVersionUID = 1L;

	public RippleError(Throwable cause){
		super(cause);
	}
}
