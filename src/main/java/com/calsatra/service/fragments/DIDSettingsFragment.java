/*
 * Shows the details of one DID in a fixed settings layout. viewSettingsForDID always stores the
 * DID, and the fields are filled either at once or later by onViewCreated, so that call may come
 * before or after the view exists. For a free DID the pay-date row is hidden.
 */
package com.calsatra.service.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.dids.DIDInfo;
import com.calsatra.service.R;

public class DIDSettingsFragment extends Fragment{

	/**
	 * The DID on display; while it is null, refreshViewForDID does nothing and the layout keeps
	 * its default text.
	 */
	private DIDInfo mDIDinfo = null;
	private CalsatraApi mApi;

	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		CalsatraFragmentActivity parent = (CalsatraFragmentActivity) getActivity();
		mApi = parent.getApi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.did_fragment_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refreshViewForDID();
	}
	
	/**
	 * Displays the settings for the given DID.
	 * @param aDID
	 */
	public void viewSettingsForDID(DIDInfo aDID) {
		mDIDinfo = aDID;
		if (getView() != null) {
			// only change field values if the view is created already
			refreshViewForDID();
		}
	}

	/**
	 * Every lookup goes through getView(), so this must run only once the view exists, as its two
	 * callers arrange.
	 */
	private void refreshViewForDID() {
		if (mDIDinfo != null) {
			TextView valueView=null;
			View labelView=null;
			valueView = (TextView) getView().findViewById(R.id.didFragmentSettingsDidView);
			valueView.setText(mDIDinfo.getDID());
			valueView = (TextView) getView().findViewById(R.id.didFragmentSettingsPlaceView);
			valueView.setText(mDIDinfo.getPlace());
			valueView = (TextView) getView().findViewById(R.id.didFragmentSettingsConnectedView);
			valueView.setText(mDIDinfo.getWhenConnected());
			valueView = (TextView) getView().findViewById(R.id.didFragmentSettingsMonthlyFeeView);
			valueView.setText(mDIDinfo.getPrice());
			valueView = (TextView) getView().findViewById(R.id.didFragmentPayDateView);
			labelView = getView().findViewById(R.id.didFragmentPayDateLabel);
			// A free DID has no charge date, so both the value and its label are hidden. The else
			// branch makes them visible again, which matters when the same fragment moves from a
			// free DID to a paid one.
			if (mDIDinfo.isFree()) {
				valueView.setVisibility(View.GONE);
				labelView.setVisibility(View.GONE);
			} else {
				valueView.setText(mDIDinfo.getWhenCharge());
				valueView.setVisibility(View.VISIBLE);
				labelView.setVisibility(View.VISIBLE);
			}
		}
	}

}
