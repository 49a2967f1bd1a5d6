/*
 * Fades in the child rows of a group that is opened through expandGroupAnimated, one row after
 * another. The list marks the group on its adapter before expanding it, and getChildView then
 * animates each row of that group. The mark is cleared at the group's last child or on collapse.
 * Only adapters that extend GroupListener get the fade.
 */
package com.dorrolor.combination.lock;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/** The expandable preference list, whose groups open and close with their rows fading in. */
public class AppListView extends ExpandableListView {

	/** The adapter base: subclasses give a group's child views and child count. */
	public static abstract class GroupListener extends BaseExpandableListAdapter {
		/**
		 * The group whose rows fade in next; -1 means none.
		 */
		int animatedGroup = -1;

		public abstract View createChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getChildItemCount(int groupPosition);

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = createChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			if (view != null && groupPosition == animatedGroup) {
				Animation fadeIn = new AlphaAnimation(0f, 1f);
				fadeIn.setDuration(250);
				// Staggers the rows: child 3 starts 120 ms after child 0.
				fadeIn.setStartOffset(40L * childPosition);
				view.startAnimation(fadeIn);
				// Clearing the mark here keeps later redraws, such as scrolling, from fading the
				// rows again.
				if (isLastChild) animatedGroup = -1;
			}
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getChildItemCount(groupPosition);
		}
	}

	public AppListView(Context context) {
		super(context);
	}

	private GroupListener groupListener() {
		ExpandableListAdapter adapter = getExpandableListAdapter();
		// Any other adapter gives null, so expanding and collapsing still work, only without the
		// fade.
		return adapter instanceof GroupListener ? (GroupListener) adapter : null;
	}

	public boolean expandGroupAnimated(int groupPosition) {
		GroupListener listener = groupListener();
		// The mark must be set before expandGroup, because the list asks for the child views while
		// expanding.
		if (listener != null) listener.animatedGroup = groupPosition;
		return expandGroup(groupPosition);
	}

	public boolean collapseGroupAnimated(int groupPosition) {
		GroupListener listener = groupListener();
		if (listener != null) listener.animatedGroup = -1;
		return collapseGroup(groupPosition);
	}
}
