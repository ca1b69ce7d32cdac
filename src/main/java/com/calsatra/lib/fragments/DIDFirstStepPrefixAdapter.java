package com.calsatra.lib.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.calsatra.lib.R;
import com.calsatra.lib.dids.PrefixDIDPrice;

import java.util.List;

/**
 * Prefix spinner of the first buy step; each row shows the prefix and its city.
 */
public class DIDFirstStepPrefixAdapter extends ArrayAdapter<PrefixDIDPrice> {

	public DIDFirstStepPrefixAdapter(Context context, List<PrefixDIDPrice> list) {
		// Without a getView override, each row shows the item's toString() in the layout's
		// TextView.
		super(context, R.layout.did_first_step_spinner_item, list);
		setDropDownViewResource(R.layout.did_first_step_spinner_item);
	}
}
