/*
 * canHandle tells whether an intent's action is served; getProcessor builds the processor that
 * carries it out for the given service.
 */
package com.selvara.rest.service.processor;

import android.content.Context;
import android.content.Intent;

/**
 * Gives the processor of the intents it can handle.
 */
public interface ServiceProcessorFactory {

    boolean canHandle(Intent intent);

    /**
     * The processor of that intent for the service that runs it, or null when none is registered.
     */
    ServiceProcessor getProcessor(Intent intent, Context context);
}
