package com.MideDor.getthere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * This is a special ListView that provides additional services for accessibility.
 * It includes a method to describe content as it scrolls by, without requiring a special adapter.
 *
 */
public class MyListView extends ListView {
	/**
	 * Lets the owner supply a description per item. Returning null leaves the item's existing
	 * description unchanged.
	 */
	public static interface ContentDescriptionSetter {
		public String setContentDescription(View listItemView, int position);
	}
	
	protected ContentDescriptionSetter mContentDescriptionSetter = null;
	protected boolean mDescribeScrollPositions = false;
	
	/**
	 * Simple constructor to use when creating a view from code.
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public MyListView(Context context) {
		super(context);
	}
	
	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file. This version uses a default style of
	 * 0, so the only attribute values applied are those in the Context's Theme
	 * and the given AttributeSet.
	 * 
	 * <p>
	 * The method onFinishInflate() will be called after all children have been
	 * added.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Perform inflation from XML and apply a class-specific base style. This
	 * constructor of View allows subclasses to use their own base style when
	 * they are inflating. For example, a Button class's constructor would call
	 * this version of the super class constructor and supply
	 * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
	 * theme's button style to modify all of the base view attributes (in
	 * particular its background) as well as the Button class's attributes.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);

		// Describing scroll positions is opt-in. By default the event carries only what the base
		// class fills in.
		if ( ! getDescribeScrollPositions() ) {
			return;
		}
		
		int type = event.getEventType();
		if ( type == AccessibilityEvent.TYPE_VIEW_SCROLLED ) {
			int fvp = getFirstVisiblePosition();
			int lvp = getLastVisiblePosition();
			// Example: an event from index 0 with rows 0 to 5 visible reads rows 1 and 5. With
			// only one row visible, that row is read twice.
			if ( event.getFromIndex() == 0 && lvp > fvp ) {
				fvp++;  // don't read top line if top is entirely off screen
			}
			ListAdapter listAdapter = getAdapter();
			
			int childID1 = android.R.id.text1;
			String line1Text = null;
			// Items are rebuilt through the adapter rather than taken from on-screen children.
			// Each must contain a TextView with id text1 whose text is a String, or the casts
			// throw.
			View view1 = listAdapter.getView(fvp, null, this); // warning:  null view parameter is recommendation but may not work for all implementions
			View tv1 = view1.findViewById(childID1);
			line1Text = (String) ((TextView) tv1).getText();
			
			int childID2 = android.R.id.text1;
			String line2Text = null;
			View view2 = listAdapter.getView(lvp, null, this); // warning:  null view parameter is recommendation but may not work for all implementions
			View tv2 = view2.findViewById(childID2);
			line2Text = (String) ((TextView) tv2).getText();
			
			NavMessage nm = new NavMessage(R.string.describeScrollPosition);
			nm.addParameter(line1Text);
			nm.addParameter(line2Text);
			String text = nm.toString(getContext()); // this should be the text of the first and last visible items
			// An empty or null message leaves the event's default description in place.
			if ( text != null && text.length() > 0 ) {
				event.setContentDescription(text);
			}

		}
	}
	
	@Override
	public void onInitializeAccessibilityNodeInfoForItem(View view, int position, AccessibilityNodeInfo info) {
		ContentDescriptionSetter cds = getContentDescriptionSetter();
		// Runs before super, so the description set here is included in the node info the base
		// class builds.
		if ( cds != null ) {
			String cd = cds.setContentDescription(view, position);
			if ( cd != null ) {
				view.setContentDescription(cd);
			}
		}
		super.onInitializeAccessibilityNodeInfoForItem(view, position, info);
	}
	
	public ContentDescriptionSetter getContentDescriptionSetter() {
		return mContentDescriptionSetter;
	}
	
	public boolean getDescribeScrollPositions() {
		return mDescribeScrollPositions;
	}
	
	public void setContentDescriptionSetter( ContentDescriptionSetter cds ) {
		mContentDescriptionSetter = cds;
	}
	
	/**
	 * Calling this method with <b>true</b> causes the list view to describe the first and last visible items whenever it is scrolled. 
	 * To turn this off, call this method again with <b>false</b>.
	 * @param b <b>true</b> means describe first item and last item; otherwise, do not describe first and last items.
	 */
	public void setDescribeScrollPositions( boolean b ) {
		mDescribeScrollPositions = b;
	}
}
