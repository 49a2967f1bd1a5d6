// Stand-in for the Facebook SDK's Like button: a plain button; a like happens only when the user taps it,
// and it is kept on this device only.
package com.facebook.share.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

public class LikeView extends Button {
    public enum Style { STANDARD, BUTTON, BOX_COUNT }

    public enum ObjectType { UNKNOWN, OPEN_GRAPH, PAGE }

    public enum HorizontalAlignment { CENTER, LEFT, RIGHT }

    /** The objects the user has liked on this device. */
    public static final Set<String> likedObjects = new HashSet<String>();

    public LikeView(Context context) {
        super(context);
        setText("Like");
        // no vertical padding, so that the word fits the list row that holds the button
        setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getTag() != null) likedObjects.add((String) getTag());
            }
        });
    }

    public void setLikeViewStyle(Style style) {
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        setTag(objectId);
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
    }
}
