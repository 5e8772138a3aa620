/*
 * The contract carries no parameters: building params yields a null Bundle, and parsing ignores
 * whatever bundle arrives.
 */
package com.selvara.rest.service.contracts;

import android.content.Intent;
import android.os.Bundle;

import com.selvara.rest.service.ServiceContract;

/**
 * A contract without parameters: its action alone says what to do.
 */
public abstract class SimpleEmptyServiceContract extends ServiceContract {

    public SimpleEmptyServiceContract() {
        super();
    }

    public SimpleEmptyServiceContract(Intent originalIntent) {
        super();
        // Configures this contract from the intent it was received with, after super() has run.
        configureWithIntent(originalIntent);
    }

    @Override
    protected Bundle newBundleParams() {
        return null;
    }

    @Override
    protected void parseBundleParams(Bundle bundle) {
    }
}
