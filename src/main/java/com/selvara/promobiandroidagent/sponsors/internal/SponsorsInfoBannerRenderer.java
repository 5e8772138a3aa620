package com.selvara.promobiandroidagent.sponsors.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.models.SponsorsInfo;

/**
 * A {@link SponsorsInfo} renderer, to render it as a banner (main feature)
 * 
 */
public class SponsorsInfoBannerRenderer {

    /************************************** ATTRIBUTES **************************************************************/
    
    private Context context = null;
    private SponsorsInfo sponsorsInfo = null;
    /**
     * Inflated lazily by getBannerView and reused afterwards.
     */
    private View bannerView = null;
    
    /************************************** INITIALIZATION **********************************************************/
    
    /**
     * Create a new {@link SponsorsInfoBannerRenderer} instance that renders the specified {@link SponsorsInfo} as a banner
     * @param context current context
     * @param sponsorsInfo the {@link SponsorsInfo}
     */
    public SponsorsInfoBannerRenderer(Context context, SponsorsInfo sponsorsInfo) {
        super();
        this.context = context;
        this.sponsorsInfo = sponsorsInfo;
    }
    
    /************************************** GETTER/SETTER ***********************************************************/
    
    /**
     * Get the {@link SponsorsInfo} rendered by the banner
     * @return the rendered sponsors info
     */
    public SponsorsInfo getSponsorsInfo() {
        return this.sponsorsInfo;
    }

    /************************************** BEHAVIOR ****************************************************************/
    
    /**
     * Returns a ready to use banner view, to be displayed anywhere in your application
     * @return the banner view
     */
    public final View getBannerView() {
        // create the banner view
        if (bannerView == null) {
            // Built only once; later calls return the same view with the text computed on the
            // first call.
            LayoutInflater inflaterService = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root the layout params of the layout's root element are not applied;
            // whoever adds the view supplies them.
            this.bannerView = inflaterService.inflate(R.layout.promobi_sponsor_banner, null);

            int sponsorCount = sponsorsInfo.getCount();
            final String arroundCity = sponsorsInfo.getCity(); 

            TextView sponsorTextTitle = (TextView) bannerView.findViewById(R.id.promobi_sponsor_layout_text_title);
            String sponsorsText = this.context.getString(R.string.sponsor_no_ads_available);
            // Exactly 1 takes the singular string; any other count, 0 included, takes the plural
            // one.
            if (sponsorCount == 1) {
                sponsorsText = String.format(this.context.getString(R.string.sponsor_one_sponsor_around),
                        sponsorCount);
            } else {
                sponsorsText = String.format(this.context.getString(R.string.sponsor_many_sponsor_around),
                        sponsorCount);
            }
            sponsorTextTitle.setText(sponsorsText);
            
            TextView sponsorTextSubtitle = (TextView) bannerView.findViewById(R.id.promobi_sponsor_layout_text_subtitle);
            String aroudCityText = String.format(this.context.getString(R.string.sponsor_sponsors_info_around_city), arroundCity);
            sponsorTextSubtitle.setText(aroudCityText);
        }

        return bannerView;
    }

}
