/*
 * Drives the tariff change flow as a callback target for API calls. A progress dialog covers each
 * background call. A finished tariff-list call opens a list of plans, and picking a plan starts a
 * switch with this same object as delegate; its completion shows a confirmation and refreshes user
 * info. The activity is held only weakly, so callbacks that arrive after it is gone only close the
 * progress dialog.
 */
package com.calsatra.lib.Dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Billing.TariffPlan;
import com.calsatra.lib.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class TariffChanger implements ApiUIdelegate, CalsatraApi.AvailableTariffPlansReceiver {
	private WeakReference<CalsatraFragmentActivity> mParentRef;
	private ProgressDialog mProgressDialog;
	private List<TariffPlan> mTariffPlans;
	
	public TariffChanger(CalsatraFragmentActivity parentActivity) {
		mProgressDialog = null;
		mParentRef = new WeakReference<CalsatraFragmentActivity>(parentActivity);
	}
	
	@Override
	public void onTariffsReceived(List<TariffPlan> tariffPlans) {
		mTariffPlans = tariffPlans;
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
		Context context = mParentRef.get();
		if (context != null) {
			// A new progress dialog replaces the field on every call, so the later dismiss closes
			// only the most recent one.
			mProgressDialog = DialogHelper.getProgressDialog(context);
            mProgressDialog.show();
		}
	}
	
	@Override
	public void apiDidLeaveBackground(int apiID) {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		
		final CalsatraFragmentActivity parentActivity = mParentRef.get();
		// 23: list of available tariff plans received
		if (apiID == APIs.LIST_TARIFFS) {
			if (parentActivity != null) {
				TariffPlansListDialog tardialog = new TariffPlansListDialog(parentActivity);
				// Uses whatever onTariffsReceived last stored; the field is still null if no plans
				// were delivered before this callback.
				tardialog.setTariffsList(mTariffPlans);
				tardialog.setOnTariffPlanSelectedListener(new TariffPlansListDialog.OnTariffPlanSelectedListener() {
					@Override
					public void onTariffPlanSelected(TariffPlan tariffPlan) {
						parentActivity.getApi().switchTariff(tariffPlan.getID(), null, TariffChanger.this);
					}
				});
				tardialog.setTitle(parentActivity.getString(R.string.billing_change_tariff_title));
				tardialog.show();
			}
		}
		// 22: tariff switched
		else if (apiID == APIs.SWITCH_TARIFF) {
			if (parentActivity != null) {
				DialogHelper.getInfoDialog(parentActivity, R.string.ui_tariff_changed).show();
				parentActivity.doRequestUserInfo(false);
			}
		}
	}
	
	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		
		Context context = mParentRef.get();
		if (context != null) {
			// The error text from the API is shown unchanged in a warning dialog.
			WarningDialog wd = new WarningDialog(context, errorDesc);
			wd.show();
		}
	}
}
