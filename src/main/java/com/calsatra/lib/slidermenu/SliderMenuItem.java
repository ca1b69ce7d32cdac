/*
 * Holds one slider menu entry: an icon resource id, an optional title, a label and a click action.
 * Entries are created through the nested Builder, which can resolve string resources with its
 * context. A non-null title marks the entry as a header for SliderMenuAdapter.
 */
package com.calsatra.lib.slidermenu;

import android.content.Context;
import android.view.View;

/** Reusable Slider Menu Item */
public class SliderMenuItem {

	/**
	 * Protected so that subclasses can rewrite the label after construction; the adapter reads it
	 * again on each bind.
	 */
	protected String mLabel = null;
	private String mTitle = null;
	private View.OnClickListener mOnClickListener = null;
	private int mIconResId;
	
	protected SliderMenuItem(int iconResID, String title, String label, View.OnClickListener onClick) {
		mIconResId = iconResID;
		mTitle = title;
		mLabel = label;
		mOnClickListener = onClick;
	}
	
	public int getIconResId() {
		return mIconResId;
	}
	
	public boolean hasTitle() {
		return mTitle != null;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	/**
	 * Runs the action with a null view, so the listener must not rely on its argument.
	 */
	public boolean onClick() {
		return onClick(null);
	}
	
	/**
	 * Returns false when no listener was set, as for a header built without one, and true after
	 * the listener has run.
	 */
	public boolean onClick(View v) {
		if (mOnClickListener == null) {
			return false;
		}
		
		mOnClickListener.onClick(v);
		return true;
	}
	
	/**
	 * Every setter returns the builder for chaining, and build copies the current values. One
	 * builder can therefore produce several items, but any value not reset carries over into the
	 * next item.
	 */
	public static class Builder {
		private int mIconResId;
		private Context mContext;
		private String mTitle = null;
		private String mLabel = null;
		private View.OnClickListener mOnClickListener = null;
		
		public Builder(Context context) {
			mContext = context;
		}
		
		public Builder setIconResID(int resId) {
			mIconResId = resId;
			return this;
		}
		
		/**
		 * Resolves the string at once through the context given to the constructor.
		 */
		public Builder setTitleResID(int titleResId) {
			return setTitle(mContext.getString(titleResId));
		}
		
		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}
		
		public Builder setLabelResID(int labelResId) {
			return setLabel(mContext.getString(labelResId));
		}
		
		public Builder setLabel(String label) {
			mLabel = label;
			return this;
		}
		
		public Builder setOnClick(View.OnClickListener onClick) {
			mOnClickListener = onClick;
			return this;
		}
		
		public SliderMenuItem build() {
			return new SliderMenuItem(mIconResId, mTitle, mLabel, mOnClickListener);
		}
	}
	
}
