/*
 * Brackets a remote update with calls for its start and its end.
 */
package com.selvara.modelwebclient.remote.objectcontrollers;

/**
 * Told on the main thread when a remote update begins and when it ends, whatever its outcome.
 */
public interface RemoteUpdateHandler{
	void willBeginUpdate();

	void didEndUpdate();
}
