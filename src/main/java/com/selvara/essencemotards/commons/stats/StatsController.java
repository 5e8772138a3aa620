/*
 * Opens and closes a Flurry analytics session for a context, keyed by a string resource; when that
 * lookup yields null, both calls do nothing.
 */
package com.selvara.essencemotards.commons.stats;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.selvara.essencemotards.R;

public class StatsController {
    public final void onStart(Context ctx) {
        String key = this.getFlurryKey(ctx);
        
        if (key != null) {
            // Location reporting is switched off before the session is opened, so it holds for
            // that session.
            FlurryAgent.setReportLocation(false);
            FlurryAgent.onStartSession(ctx, key);
        }
    }

    public final void onStop(Context ctx) {
        String key = this.getFlurryKey(ctx);
        
        if (key != null) {
            FlurryAgent.onEndSession(ctx);
        }
    }
    
    private final String getFlurryKey(Context ctx) {
        return ctx.getString(R.string.flurry_key);
    }
}
