/*
 * Adapts a list of CountryInfo to a spinner, using the same one-TextView layout for the closed
 * view and the drop-down rows. Each row shows the country's name, and the country's own id is
 * reported as the row id.
 */
package com.calsatra.lib.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.Countries.CountryInfo;

import java.util.List;

/**
 * Country spinner of the first buy step; the item id is the country id, which the prefix request
 * takes.
 */
public class DIDFirstStepCountryAdapter extends ArrayAdapter<CountryInfo> {

	public DIDFirstStepCountryAdapter(Context context, List<CountryInfo> list) {
		super(context, R.layout.did_first_step_spinner_item, list);
		setDropDownViewResource(R.layout.did_first_step_spinner_item);
	}

	/**
	 * ArrayAdapter returns the position as the id by default; overriding it lets getSelectedItemId
	 * and selection listeners hand back the country id instead.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass fills the TextView with the item's toString(); setting the name
		// afterwards replaces that text, so the label never depends on toString().
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}
}
