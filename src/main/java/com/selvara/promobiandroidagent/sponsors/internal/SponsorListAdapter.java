package com.selvara.promobiandroidagent.sponsors.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.models.Sponsor;
import com.selvara.remoteimageview.RemoteImageListener;
import com.selvara.remoteimageview.RemoteImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Custom {@link android.widget.ListAdapter}. Used by {@link com.selvara.promobiandroidagent.sponsors.SponsorListActivity}
 * 
 */
public class SponsorListAdapter extends ArrayAdapter<Sponsor> {

    private LayoutInflater layoutInflater = null; 

    // Keeps the created image views so they can be resumed and paused with the list; weakly, so
    // the cells the list has dropped are not held here
    private final Set<RemoteImageView> remoteImageViewPool = Collections.newSetFromMap(new WeakHashMap<RemoteImageView, Boolean>());
    
    public SponsorListAdapter(Context context, List<Sponsor> data) {
        // Resource id 0 is never used to inflate, because getView inflates its own cell layout on
        // every call.
        super(context, 0, data);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        Sponsor sponsor = getItem(position);

        // a new cell view is inflated for each call
        convertView = layoutInflater.inflate(R.layout.promobi_sponsor_list_cell, null);

        // get views
        final TextView titleTextView = (TextView) convertView.findViewById(R.id.list_cell_title);
        final RemoteImageView imageView = (RemoteImageView) convertView.findViewById(R.id.list_cell_drawable);
        // Every call adds a new view, which leaves the pool once the list has dropped its cell.
        this.remoteImageViewPool.add(imageView);
        
        // The listener captures this cell's own views, so a load that ends later updates the cell
        // it was started from.
        imageView.setListener(new RemoteImageListener() {

            @Override
            public void didStartToLoadBitmap() {
            }
            
            @Override
            public void didFailToLoadBitmap(Exception e) {
                Log.e(this.getClass().getName(), "fail to load sponsor banner bitmap; e=" + e.getLocalizedMessage());
            }
            
            @Override
            public void didEndToLoadBitmap(Bitmap bitmap, boolean isBitmapFromCache) {
                imageView.setImageBitmap(bitmap);
                
                // Only hide the text view when we succeed in downloading the bitmap
                titleTextView.setVisibility(View.GONE);
            }
            
        });
        
        // set data
        titleTextView.setText(sponsor.getName());
        
        // A load is only started when the retina url is non-null; the url handed to the view comes
        // from getBannerUrl(context). Otherwise the cell shows the sponsor name only.
        if (sponsor.getRetinaBannerUrl() != null) {
            try {
                URL url = new URL(sponsor.getBannerUrl(this.getContext()));
                imageView.setUrl(url);
            }
            catch (MalformedURLException e) {
                // On a malformed url no image is requested and the title stays visible as the
                // cell's only content.
                Log.e(this.getClass().getName(), "Cannot parse sponsor banner path as url; e=" + e.getLocalizedMessage());
            }
        }
        
        return convertView;
    }
    
    /**
     * Forwards the host's lifecycle to the image views the pool still holds.
     */
    public void onResume() {
        for (RemoteImageView remoteImageView : this.remoteImageViewPool) {
            remoteImageView.onResume();
        }
    }

    public void onPause() {
        for (RemoteImageView remoteImageView : this.remoteImageViewPool) {
            remoteImageView.onPause();
        }
    }
    
}
