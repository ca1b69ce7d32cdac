/*
 * Turns each DIDStat into a row of the same layout the DID list uses. The number line shows the
 * other party with an arrow for the call's direction, and the place line shows the call, its
 * duration and its price, separated by two spaces.
 */
package com.calsatra.service.fragments.aux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calsatra.lib.dids.DIDStat;
import com.calsatra.service.R;

import java.util.List;

/**
 * Rows of the call statistics: the other party with the call's direction, then the call time,
 * its duration as m:ss and its price.
 */
public class DIDStatsAdapter extends ArrayAdapter<DIDStat> {

	public DIDStatsAdapter(Context context, List<DIDStat> list) {
		super(context, R.layout.did_did_list_item, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.did_did_list_item, parent, false);

		DIDStat stat = getItem(position);
		// An incoming call shows getAni; any other direction shows getDnis.
		boolean incoming = stat.getDirection() == DIDStat.Direction.IN;
		TextView numberView = (TextView) convertView.findViewById(R.id.didDIDListItemNumber);
		numberView.setText(incoming ? stat.getAni() : stat.getDnis());
		// The arrow is set on every bind, so a reused row never keeps the other direction's icon.
		// The next line splits the duration into minutes and zero-padded seconds: 125 gives 125 /
		// 60 = 2 and 125 % 60 = 5, shown as 2:05.
		numberView.setCompoundDrawablesWithIntrinsicBounds(incoming ? R.drawable.call_arrow_in : R.drawable.call_arrow_out, 0, 0, 0);
		((TextView) convertView.findViewById(R.id.didDIDListItemPlace)).setText(stat.getCall() + "  "
				+ String.format("%d:%02d", stat.getDuration() / 60, stat.getDuration() % 60) + "  " + stat.getFormattedPrice());
		return convertView;
	}
}
