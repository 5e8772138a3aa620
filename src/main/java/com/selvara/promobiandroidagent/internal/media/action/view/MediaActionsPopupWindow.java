/*
 * Shows a list of media actions in a popup anchored to a view, with one row per action showing its
 * title. Tapping a row first asks the listener to dismiss the popup, then runs that action's
 * runnable. The content view is built once, from the constructor, using the action list passed in.
 */
package com.selvara.promobiandroidagent.internal.media.action.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.internal.media.action.Action;

import java.util.List;

public final class MediaActionsPopupWindow extends BetterPopupWindow {
	
	public interface MediaActionsPopupWindowListener {
		
		void shouldDismissPopupWindow(MediaActionsPopupWindow window, boolean dismissCausedByUser);
		
	}

	// Data ─────────────────────────────────────────────────────────────────────
	private List<Action> actions = null;
	private MediaActionsPopupWindowListener listener = null;

	// Constructor ──────────────────────────────────────────────────────────────
	public MediaActionsPopupWindow(View anchor, List<Action> actions) {
		super(anchor);
		this.actions = actions;
		// This must run after actions is assigned, because the adapter and the click handler both
		// read this.actions.
		this.onCreate();
	}

	// Overriden ────────────────────────────────────────────────────────────────
	@Override
	protected final void onCreate() {
		final LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_list_layout, null);

		final ListView listView = (ListView) root.findViewById(R.id.media_actions_list_view);
		// The adapter and the click handler use the same list, so a clicked position indexes the
		// same action whose title that row shows.
		final ArrayAdapter<Action> adapter = new ArrayAdapter<Action>(anchor.getContext(), R.layout.list_cell_media_action, R.id.media_action_text_view, this.actions) {

			@Override
			public final View getView(int position, View convertView, ViewGroup parent) {
				final View rowView = inflater.inflate(R.layout.list_cell_media_action, null);
				final TextView actionTextView = (TextView) rowView.findViewById(R.id.media_action_text_view);
				final Action action = getItem(position);

				actionTextView.setText(action.getTitle());

				return rowView;
			}

		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(listener != null) {
					// The dismiss request goes out before the action runs, with true marking it as
					// a user choice. With no listener set, the action still runs but nothing asks
					// the popup to close.
					listener.shouldDismissPopupWindow(MediaActionsPopupWindow.this, true);
				}
				final Action action = actions.get(position);
				// Null entries and actions without a runnable are skipped without any message.
				if(action != null && action.getAction() != null) {
					action.getAction().run();
				}
				listView.clearChoices();
			}

		});
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public final boolean onTouch(View v,  MotionEvent event) {
				// Returning true for ACTION_MOVE consumes drags, so the list does not scroll from
				// them. Down and up events pass through, so taps still produce item clicks.
				return (event.getAction()==MotionEvent.ACTION_MOVE);
			}

		});

		setContentView(root);
	}
	
	// Getters and Setters ──────────────────────────────────────────────────────
	public MediaActionsPopupWindowListener getListener() {
		return listener;
	}

	public void setListener(MediaActionsPopupWindowListener listener) {
		this.listener = listener;
	}

}
