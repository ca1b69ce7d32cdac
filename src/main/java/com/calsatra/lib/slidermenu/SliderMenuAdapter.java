/*
 * Binds a list of SliderMenuItem entries to rows of two kinds: an item with a non-null title
 * becomes a header row showing that title, and any other item becomes a row with a label and an
 * icon. getView picks the row builder from the view type. Each builder reuses the recycled row it
 * is given and keeps the child views in a holder stored in the row's tag. The two user-info
 * callbacks only trigger a redraw, so every row reads its item again.
 */
package com.calsatra.lib.slidermenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

import java.util.List;

/** Reusable Slider Menu Adapter */
public class SliderMenuAdapter extends ArrayAdapter<SliderMenuItem> implements CalsatraFragmentActivity.UserinfoListener {

	/**
	 * The layout and text-view ids passed up are 0 because getView is overridden and inflates its
	 * own layout for each row type.
	 */
	public SliderMenuAdapter(Context context, List<SliderMenuItem> objects) {
		super(context, 0, 0, objects);
	}
	
	/**
	 * Any non-null title, even an empty one, makes the row a header.
	 */
	@Override
	public int getItemViewType(int position) {
		return getItem(position).hasTitle() ? VIEW_TYPE_HEADER : VIEW_TYPE_REGULAR;
	}
	
	/**
	 * Must match the distinct values getItemViewType returns, 0 and 1, so that the list only
	 * recycles a row into a row of the same kind.
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	/**
	 * Header rows are not clickable; returning false from areAllItemsEnabled is what makes the
	 * list ask this per position.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != VIEW_TYPE_HEADER;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	private static class RegularViewHolder {
		public TextView labelView;
		public ImageView iconView;
	}
	
	private static class HeaderViewHolder {
		public TextView titleView;
	}
	
	/**
	 * View type values must lie between 0 and VIEW_TYPE_COUNT - 1.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_REGULAR = 1;
	private static final int VIEW_TYPE_COUNT = 2;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == VIEW_TYPE_HEADER ? getHeaderView(position, convertView, parent) : getRegularView(position, convertView, parent);
	}
	
	/**
	 * Because the view types are kept apart, a recycled row here always came from a regular row,
	 * so the tag cast matches. A freshly inflated row has no tag yet and gets a new holder.
	 */
	private View getRegularView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.slider_menu_item, parent, false);
		}
		
		RegularViewHolder holder = (RegularViewHolder) v.getTag();
		if (holder == null) {
			holder = new RegularViewHolder();
			holder.labelView = (TextView) v.findViewById(R.id.sliderMenuItemLabel);
			holder.iconView = (ImageView) v.findViewById(R.id.sliderMenuItemIcon);
			v.setTag(holder);
		}
		
		SliderMenuItem currentItem = getItem(position);
		holder.labelView.setText(currentItem.getLabel());
		// An item whose builder never had setIconResID called carries icon id 0.
		holder.iconView.setImageResource(currentItem.getIconResId());
		
		return v;
	}
	
	private View getHeaderView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.slider_menu_item_header, parent, false);
		}
		
		HeaderViewHolder holder = (HeaderViewHolder) v.getTag();
		if (holder == null) {
			holder = new HeaderViewHolder();
			holder.titleView = (TextView) v.findViewById(R.id.sliderMenuItemTitle);
			v.setTag(holder);
		}
		
		SliderMenuItem currentItem = getItem(position);
		holder.titleView.setText(currentItem.getTitle());
		
		return v;
	}
	
	/**
	 * Rebinding every row makes labels that change with user info, such as the balance entry, show
	 * their new text.
	 */
	@Override
	public void onNewUserInfo(CalsatraUser info) {
		notifyDataSetChanged();
	}

	@Override
	public void onUserLoggedOut() {
		notifyDataSetChanged();
	}
	
}
