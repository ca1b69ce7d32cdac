/*
 * Shows the user's DIDs in a list and passes a tapped entry to an optional listener. Once the host
 * activity supplies the API, onViewCreated restores any list saved in the state bundle. onResume
 * fetches from the API only while no adapter is set, so a restored list is not fetched again.
 * onSaveInstanceState copies the adapter's items back under the same key, completing the round
 * trip.
 */
package com.calsatra.service.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.dids.DIDInfo;
import com.calsatra.service.fragments.aux.DIDListDIDsAdapter;

import java.util.ArrayList;
import java.util.List;

public class DIDListDIDsFragment extends ListFragment {
	protected static final String TAG = "DIDListDIDsFragment";
	/**
	 * Stays null until setOnDIDSelectedListener is called, and clicks are ignored while it is
	 * null.
	 */
	private OnDIDSelectedListener mListener = null;
	private static final String SAVED_DIDS_LIST = "SAVED_DIDS_LIST";
	private CalsatraApi mApi;
	
	public interface OnDIDSelectedListener {

		void onDIDSelected(DIDInfo aDID);
		
	}
	
	/**
	 * Sets the listener notified when a DID in the list is selected.
	 * @param aListener
	 */
	public void setOnDIDSelectedListener(OnDIDSelectedListener aListener) {
        mListener = aListener;
    }

	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		// The hosting activity must be a CalsatraFragmentActivity, or this cast throws.
		CalsatraFragmentActivity parent = (CalsatraFragmentActivity)getActivity();
		// Kept for loadDIDs, which runs later from onResume; if getApi returns null, no fetch is
		// made.
		mApi = parent.getApi();
	}

	@Override
	public void onViewCreated(View view, Bundle icicle) {
		super.onViewCreated(view, icicle);
		// transparent cache color hint
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) {
					// The adapter here is the one set by populateListViewWithDIDs, so
					// getItem(position) maps the tapped row straight to its DIDInfo.
					DIDListDIDsAdapter adapter = (DIDListDIDsAdapter)parent.getAdapter();
					mListener.onDIDSelected(adapter.getItem(position));
				}
			}
		});
		// if we had a saved list earlier use it to populate the list
		if (icicle != null) {
			if (icicle.containsKey(SAVED_DIDS_LIST)) {
				ArrayList<DIDInfo> currentList = icicle.getParcelableArrayList(SAVED_DIDS_LIST);
				populateListViewWithDIDs(currentList);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null adapter means neither a restore nor an earlier load has succeeded, so each resume
		// tries again until one does.
		if (getListAdapter() == null) {
			loadDIDs();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DIDListDIDsAdapter adapter = (DIDListDIDsAdapter)getListAdapter();
		if (adapter != null) {
			ArrayList<DIDInfo> currentList = new ArrayList<DIDInfo>();
			// Copies items one at a time because the bundle needs an ArrayList, while the adapter
			// exposes only getCount and getItem.
			for(int i=0;i<adapter.getCount();i++) {
				currentList.add(adapter.getItem(i));
			}
			outState.putParcelableArrayList(SAVED_DIDS_LIST, currentList);
		}
	}

	private void populateListViewWithDIDs(List<DIDInfo> didsList) {
		setListAdapter(new DIDListDIDsAdapter(getActivity(), didsList));
	}

	private void loadDIDs() {
		if (mApi != null) {
			mApi.didListDIDs(new CalsatraApi.DidDIDsReceiver() {
				// Starts as an empty list, so a successful result that arrives without
				// onDIDsReceived still gives the adapter a non-null list.
				private List<DIDInfo> mList = new ArrayList<DIDInfo>();

				@Override
				public void onReturnedToMainThread(boolean result) {
					if (result) {
						// Builds a new adapter and replaces any earlier one; a false result leaves
						// the adapter unset, so the next onResume fetches again.
						populateListViewWithDIDs(mList);
					}
				}

				@Override
				public void onDIDsReceived(List<DIDInfo> list) {
					mList = list;
				}

				@Override
				public void onLeftMainThread() {
				}
				
			});
		}
	}

}
