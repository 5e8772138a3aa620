/*
 * Receives the outcome of a remote request: results when it succeeded, or the error.
 */
package com.selvara.modelwebclient.remote.arraycontrollers;

/**
 * Told on the main thread when a remote request ends: its results, or the error that stopped it.
 */
public interface ArrayControllerCompletionBlock{
	void onComplete(Object results, RippleError error);
}
