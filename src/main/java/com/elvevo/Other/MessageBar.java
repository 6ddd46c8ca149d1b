package com.elvevo.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvevo.R;

/**
 * A bar laid over the bottom of the activity's content, with a message and an action button.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private static final int PLAIN_COLOR = 0xFF323232;
	private static final int ALERT_COLOR = 0xFFC62828;

	private View bar;

	/**
	 * The bar of the given activity, added to its content the first time it is asked for.
	 */
	public static MessageBar getInstance(Activity activity) {
		// A new wrapper is made on each call. The view is looked up first, so all wrappers for one
		// activity share one bar view.
		MessageBar messageBar = new MessageBar();
		messageBar.bar = activity.findViewById(R.id.mbContainer);
		if (messageBar.bar == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// Inflating into content attaches the layout there, so later calls find mbContainer
			// and never add a second bar.
			activity.getLayoutInflater().inflate(R.layout.messagebar, content);
			messageBar.bar = content.findViewById(R.id.mbContainer);
		}
		return messageBar;
	}

	public void init(Activity activity, boolean alert) {
		bar.setBackgroundColor(alert ? ALERT_COLOR : PLAIN_COLOR);
	}

	/**
	 * Shows the message; a tap on the action hides the bar and calls the listener, if any. An
	 * icon of -1 means none.
	 */
	public void show(String message, String action, int icon, final OnMessageClickListener listener) {
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(action);
		// A drawable id of 0 clears the left icon.
		button.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bar.setVisibility(View.GONE);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		bar.setVisibility(View.VISIBLE);
		// Raises the bar above the content's other children, including a login form added after
		// it.
		bar.bringToFront();
	}
}
