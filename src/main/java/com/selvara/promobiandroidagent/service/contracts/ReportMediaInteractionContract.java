/*
 * Packs one media interaction report, made of a media id, an interaction kind and a device udid,
 * as a ServiceContract sent to PromobiService under ACTION. The value constructor stores the three
 * fields, while the Intent constructor passes the intent to the inherited configureWithIntent.
 * newBundleParams writes the interaction as a Serializable and the two ids as strings.
 * parseBundleParams reads them back under the same keys and casts the serializable to
 * ReportTypeEnum.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.ServiceContract;

public final class ReportMediaInteractionContract extends ServiceContract {
    public static final String ACTION = "com.selvara.promobiandroidagent.services." +
                                        "contracts.ReportMediaInteractionContract.ACTION";

    public static final String PARAM_MEDIA_ID = "com.selvara.promobiandroidagent.services." +
                                                "contracts.ReportMediaInteractionContract.PARAM_MEDIA_ID";

    public static final String PARAM_INTERACTION = "com.selvara.promobiandroidagent.services." +
                                                   "contracts.ReportMediaInteractionContract.PARAM_INTERACTION";

    private static final String PARAM_UDID = "com.selvara.promobiandroidagent.services." +
                                             "contracts.ReportMediaInteractionContract.PARAM_UDID";

    /**
     * All three fields stay null until they are set; a missing Bundle key also leaves its field
     * null, because getString and getSerializable return null in that case.
     */
    private String udid = null;
    private String mediaId = null;
    private ReportTypeEnum interaction = null;

    public ReportMediaInteractionContract(Intent intent) {
        configureWithIntent(intent);
    }

    public ReportMediaInteractionContract(String mediaId, ReportTypeEnum interaction, String udid) {
        this.mediaId = mediaId;
        this.interaction = interaction;
        this.udid = udid;
    }

    @Override
    protected final String getActionIdentifier() {
        return ReportMediaInteractionContract.ACTION;
    }

    @Override
    protected final Class<? extends Service> getProvider() {
        return PromobiService.class;
    }

    @Override
    protected final Bundle newBundleParams() {
        Bundle params = new Bundle();

        params.putSerializable(PARAM_INTERACTION, this.interaction);
        params.putString(PARAM_MEDIA_ID, this.mediaId);
        params.putString(PARAM_UDID, this.udid);

        return params;
    }

    @Override
    protected final void parseBundleParams(Bundle paramsBundle) {
        // The cast holds as long as the value under PARAM_INTERACTION was written by
        // newBundleParams; a null value stays null.
        this.interaction = (ReportTypeEnum) paramsBundle.getSerializable(PARAM_INTERACTION);
        this.mediaId = paramsBundle.getString(PARAM_MEDIA_ID);
        this.udid = paramsBundle.getString(PARAM_UDID);
    }


    @Override
    public final boolean isValid() {
        // Only the two ids are checked, so a report with a null interaction still counts as valid.
        return (mediaId != null && udid != null);
    }

    public final String getMediaId() {
        return mediaId;
    }

    public final ReportTypeEnum getInteraction() {
        return interaction;
    }

    public final String getUdid() {
        return udid;
    }

}
