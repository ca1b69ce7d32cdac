/*
 * Shows each DIDInfo as a row with its number and its place. A recycled row is reused when one is
 * given, but its two TextViews are looked up again on every call.
 */
package com.calsatra.service.fragments.aux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calsatra.lib.dids.DIDInfo;
import com.calsatra.service.R;

import java.util.List;

/**
 * Rows of the user's numbers: the number and its place.
 */
public class DIDListDIDsAdapter extends ArrayAdapter<DIDInfo> {

	public DIDListDIDsAdapter(Context context, List<DIDInfo> list) {
		super(context, R.layout.did_did_list_item, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is none to reuse; attach is false, so the parent's
		// layout params apply and the ListView adds the view itself.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.did_did_list_item, parent, false);

		// A number stored without a leading plus gets one (4930123456 is shown as +4930123456);
		// one that already has a plus is shown as it is.
		DIDInfo did = getItem(position);
		((TextView) convertView.findViewById(R.id.didDIDListItemNumber)).setText(did.getDID().startsWith("+") ? did.getDID() : "+" + did.getDID());
		((TextView) convertView.findViewById(R.id.didDIDListItemPlace)).setText(did.getPlace());
		return convertView;
	}
}
