/*
 * Lists DID call statistics fetched through the API and keeps them across recreation.
 * onActivityCreated stores the API, and onViewCreated restores a list saved in the state bundle.
 * onResume fetches only while no adapter is set, and onSaveInstanceState writes the adapter's
 * items back under the same key. A fetch that reports failure leaves the adapter null, so the next
 * resume fetches again.
 */
package com.calsatra.service.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.dids.DIDStat;
import com.calsatra.service.fragments.aux.DIDStatsAdapter;

import java.util.ArrayList;
import java.util.List;

public class DIDStatsFragment extends ListFragment {
	protected static final String TAG = "DIDStatsFragment";
	/**
	 * The bundle key shared by onSaveInstanceState and onViewCreated; both must use it so the
	 * restore finds the saved list.
	 */
	private static final String SAVED_STATS_LIST = "SAVED_STATS_LIST";
	private CalsatraApi mApi;

	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		// The hosting activity must be a CalsatraFragmentActivity, or this cast throws.
		CalsatraFragmentActivity parent = (CalsatraFragmentActivity)getActivity();
		mApi = parent.getApi();
	}

	@Override
	public void onViewCreated(View view, Bundle icicle) {
		super.onViewCreated(view, icicle);
		// transparent cache color hint
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DIDStatsAdapter adapter = (DIDStatsAdapter)parent.getAdapter();
				DIDStat aStat = adapter.getItem(position);
			}
		});
		// if we had a saved list earlier use it to populate the list
		if (icicle != null) {
			if (icicle.containsKey(SAVED_STATS_LIST)) {
				ArrayList<DIDStat> currentList = icicle.getParcelableArrayList(SAVED_STATS_LIST);
				populateListViewWithStats(currentList);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped when a restored list has already set the adapter, which avoids a second fetch
		// after the fragment is recreated.
		if (getListAdapter() == null) {
			loadStats();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DIDStatsAdapter adapter = (DIDStatsAdapter)getListAdapter();
		if (adapter != null) {
			ArrayList<DIDStat> currentList = new ArrayList<DIDStat>();
			// Rebuilds an ArrayList item by item, because the bundle stores an ArrayList of
			// Parcelable DIDStat values.
			for(int i=0;i<adapter.getCount();i++) {
				currentList.add(adapter.getItem(i));
			}
			outState.putParcelableArrayList(SAVED_STATS_LIST, currentList);
		}
	}

	private void populateListViewWithStats(List<DIDStat> statsList) {
		setListAdapter(new DIDStatsAdapter(getActivity(), statsList));
	}

	private void loadStats() {
		// Before onActivityCreated sets mApi, no request is made and the list stays empty.
		if (mApi != null) {
			mApi.getCallStats(new CalsatraApi.DIDStatsReceiver() {
				// Starts as an empty list, so a successful result with no data shows an empty list
				// instead of handing null to the adapter.
				private List<DIDStat> mList = new ArrayList<DIDStat>();

				@Override
				public void onReturnedToMainThread(boolean result) {
					if (result) {
						populateListViewWithStats(mList);
					}
				}

				@Override
				public void onStatsReceived(List<DIDStat> list) {
					// Replaces the stored list rather than adding to it, so if this is called
					// twice only the last list is shown.
					mList = list;
				}

				@Override
				public void onLeftMainThread() {
				}
				
			});
		}
	}

}
