/*
 * Shows a popup list of named navigation actions anchored to a view and reports the user's choice
 * to a listener. The constructor stores the name-to-intent map and then builds the content view.
 * Each key of the map becomes one row, and the row's text is looked up again in the map when it is
 * tapped. A valid tap first hands the intent to the listener and then asks the listener to dismiss
 * this popup, so the owner decides how to launch and close.
 */
package com.selvara.essencemotards.gasprice.utils.routerapps;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvara.essencemotards.R;
import com.selvara.essencemotards.gasprice.utils.BetterPopupWindow;

import java.util.Map;

public class RouterAppsActionsPopupWindow extends BetterPopupWindow {

	public interface RouterAppsActionPopupWindowListener {
		/**
		 * Called when something was tapped in the popup window.
		 *
		 * @param actionIntent - The intent of the action tapped by the user
		 */
		public void onPopupWindowItemClickListener(Intent actionIntent);

		/**
		 * Called when this popupwindow should be dismissed
		 *
		 * @param popupWindow - The popupwindow requesting to be dismissed
		 */
		public void shouldDismissPopupWindow(RouterAppsActionsPopupWindow popupWindow);
	}

	/**
	 * Row labels are the keys of this map, and a tapped label is used to fetch its intent back
	 * from the same map.
	 */
	private Map<String, Intent> actions = null;
	/**
	 * Stays null until setListener is called, and taps are ignored while it is null.
	 */
	private RouterAppsActionPopupWindowListener listener = null;

	public RouterAppsActionsPopupWindow(View anchor, Map<String, Intent> actions) {
		super(anchor);
		// Must be assigned before onCreate runs, because onCreate reads the map's keys.
		this.actions = actions;

		onCreate();
	}

	@Override
	protected final void onCreate() {
		final LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.route_popup_list_layout, null);
		// Rows follow the key iteration order of the map passed in, not any order chosen here.
		final Object[] actionNames = actions.keySet().toArray();

		final ListView listView = (ListView) root.findViewById(R.id.gasstation_actions_list_view);

		final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(anchor.getContext(), R.layout.list_cell_gasstation_action, R.id.gasstation_action_text_view, actionNames) {

			@Override
			public final View getView(int position, View v, ViewGroup parent) {
				// The passed-in view is replaced by a freshly inflated cell for every position.
				v = inflater.inflate(R.layout.list_cell_gasstation_action, null);

				// do the mapping ourselves
				TextView actionTextView = (TextView) v.findViewById(R.id.gasstation_action_text_view);
				Object actionName = getItem(position);
				// The cast holds because every key of the map is a String.
				actionTextView.setText((String) actionName);

				return v;
			}
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> parent, View v, int position, long identifier) {
				listView.clearChoices();

				if (listener != null) {
					String actionName = (String) adapter.getItem(position);
					Intent intent = actions.get(actionName);
					// Only an intent that is present and carries an action is forwarded, so a
					// missing entry or a bare intent leaves the popup open.
					if ((intent != null) && (intent.getAction() != null)) {
						listener.onPopupWindowItemClickListener(intent);
						listener.shouldDismissPopupWindow(RouterAppsActionsPopupWindow.this);
					}
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				// Returning true for move events consumes them, so dragging does not scroll the
				// list, while taps still reach the item listener.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		setContentView(root);
	}

	public RouterAppsActionPopupWindowListener getListener() {
		return listener;
	}

	public void setListener(RouterAppsActionPopupWindowListener listener) {
		this.listener = listener;
	}
	
}
