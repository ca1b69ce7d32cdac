/*
 * Fills each list row from a CountryDIDPrice with the flag and the name of its CountryInfo. Rows
 * are reused: a freshly inflated row gets a holder stored in its tag, and a recycled row is bound
 * through that holder.
 */
package com.calsatra.lib.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.dids.CountryDIDPrice;

import java.util.List;

/**
 * Rows of the all-countries list: the country's flag and name.
 */
public class DIDListCountriesAdapter extends ArrayAdapter<CountryDIDPrice> {

	/**
	 * Child views of one row, looked up once, so a recycled row needs no findViewById.
	 */
	private class ViewHolder {
		public ImageView flag;
		public TextView name;
	}

	public DIDListCountriesAdapter(Context context, List<CountryDIDPrice> list) {
		super(context, R.layout.did_country_list_item, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a new row is inflated and given a holder; a recycled convertView already carries
		// one, and the cast below relies on that.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.did_country_list_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.flag = (ImageView) convertView.findViewById(R.id.didCountryListItemFlag);
			holder.name = (TextView) convertView.findViewById(R.id.didCountryListItemName);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Both fields are set on every call, because a recycled row still shows the flag and name
		// of the position it held before.
		holder.flag.setImageResource(getItem(position).getCountryInfo().getFlagResourceID());
		holder.name.setText(getItem(position).getCountryInfo().getName());
		return convertView;
	}
}
