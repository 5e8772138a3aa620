/*
 * Binds news entries to list cells that show a title, a publication date and an icon. Cells are
 * reused through the view holder pattern, so views are looked up once per cell and rebound for
 * each position. The icon's selected state marks unread entries.
 */
package com.selvara.essencemotards.news;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvara.essencemotards.R;
import com.selvara.newskit.internal.models.NewsEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The default array adapter for news list.
 */
public class NewsKitArrayAdapter extends ArrayAdapter<NewsEntry> {

	/**
	 * Caches the cell's child views in its tag so recycled cells skip the findViewById lookups.
	 */
	static class NewsCellViewHolder {

		public TextView title = null;
		public TextView date = null;
		public ImageView icon = null;
	}

	public NewsKitArrayAdapter(Context context, List<NewsEntry> objects) {
		// No layout resource is given because getView inflates its own cell layout.
		super(context, -1, objects);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		NewsCellViewHolder holder;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.newskit_list_entry_cell, null);
			holder = new NewsCellViewHolder();
			// The bold typeface is loaded from assets only when a new cell is created, and a
			// recycled cell keeps the one set here.
			Typeface robotoBold = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Bold.ttf");

			holder.icon = (ImageView) v.findViewById(R.id.newskit_entry_cell_icon);
			holder.title = (TextView) v.findViewById(R.id.newskit_entry_cell_title);
			holder.title.setTypeface(robotoBold);
			
			holder.date = (TextView) v.findViewById(R.id.newskit_entry_cell_date);
			holder.date.setTypeface(robotoBold);
			
			v.setTag(holder);
		} else {
			holder = (NewsCellViewHolder) v.getTag();
		}

		NewsEntry entry = getItem(position);
		if (entry != null) {
			holder.title.setText(entry.getEntryTitle());

			Long time = entry.getPublishedDate();
			Date simpleDate = new Date();
			// A missing published date shows the current time instead.
			if (time != null) {
				simpleDate.setTime(time);
			}
			SimpleDateFormat format = new SimpleDateFormat("dd MMM y - HH:mm", Locale.getDefault());
			holder.date.setText(format.format(simpleDate));
			// Selected means unread; once the details screen marks an entry read, its icon is no
			// longer selected.
			holder.icon.setSelected(!entry.isRead());
		}

		return v;
	}
}
