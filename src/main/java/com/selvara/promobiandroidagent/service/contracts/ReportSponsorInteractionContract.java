/*
 * Packs one sponsor interaction report, made of a sponsor id, a ReportTypeEnum kind and a device
 * udid, as a ServiceContract sent to PromobiService under ACTION. One constructor takes the three
 * values directly, and the other passes an Intent to the inherited configureWithIntent.
 * newBundleParams stores the interaction as a Serializable and both ids as strings.
 * parseBundleParams reads them back under the same keys, so the key constants tie the two
 * directions together.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.ServiceContract;

public final class ReportSponsorInteractionContract extends ServiceContract {
    public static final String ACTION = "com.selvara.promobiandroidagent.services." +
                                        "contracts.ReportSponsorInteractionContract.ACTION";

    public static final String PARAM_SPONSOR_ID = "com.selvara.promobiandroidagent.services." +
                                                  "contracts.ReportSponsorInteractionContract.PARAM_SPONSOR_ID";

    public static final String PARAM_INTERACTION = "com.selvara.promobiandroidagent.services." +
                                                  "contracts.ReportSponsorInteractionContract.PARAM_INTERACTION";

    private static final String PARAM_UDID = "com.selvara.promobiandroidagent.services." +
                                             "contracts.ReportSponsorInteractionContract.PARAM_UDID";

    /**
     * These fields remain null until a constructor or parseBundleParams sets them; an absent key
     * in the Bundle yields null, not an exception.
     */
    private String udid = null;
    private String sponsorId = null;
    private ReportTypeEnum interaction = null;


    public ReportSponsorInteractionContract(Intent intent) {
        configureWithIntent(intent);
    }

    public ReportSponsorInteractionContract(String sponsorId, ReportTypeEnum interaction, String udid) {
        this.sponsorId = sponsorId;
        this.interaction = interaction;
        this.udid = udid;
    }

    @Override
    protected final String getActionIdentifier() {
        return ReportSponsorInteractionContract.ACTION;
    }

    @Override
    protected final Class<? extends Service> getProvider() {
        return PromobiService.class;
    }

    @Override
    protected final Bundle newBundleParams() {
        Bundle params = new Bundle();

        params.putSerializable(PARAM_INTERACTION, this.interaction);
        params.putString(PARAM_SPONSOR_ID, this.sponsorId);
        params.putString(PARAM_UDID, this.udid);

        return params;
    }

    @Override
    protected final void parseBundleParams(Bundle paramsBundle) {
        // Casting is only sound for values written by newBundleParams under PARAM_INTERACTION; an
        // absent entry gives null.
        interaction = (ReportTypeEnum) paramsBundle.getSerializable(PARAM_INTERACTION);
        sponsorId = paramsBundle.getString(PARAM_SPONSOR_ID);
        udid = paramsBundle.getString(PARAM_UDID);
    }


    @Override
    public final boolean isValid() {
        // The interaction is not part of this check, so it may be null in a contract that passes.
        return (sponsorId != null && udid != null);
    }

    public final String getSponsorId() {
        return sponsorId;
    }

    public final ReportTypeEnum getInteraction() {
        return interaction;
    }

    public final String getUdid() {
        return udid;
    }

}
