/*
 * Fetches tariff details behind a progress dialog and shows them in a TariffDialog. The first
 * entry of the result is taken as the total. More than one remaining entry is shown as a list
 * alongside the total, and a single one is shown alone. On error the progress dialog is only
 * dismissed.
 */
package com.calsatra.lib.API.commands;

import android.app.ProgressDialog;
import android.content.Context;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.TariffDetails;
import com.calsatra.lib.Dialogs.TariffDialog;

import java.util.ArrayList;
import java.util.List;

public class TariffCommand extends ApiPostCommand implements ApiUIdelegate{

	private Context _context = null;
	private ProgressDialog _progressDialog = null;
	
	private String mTPName;
	
	private List<TariffDetails> _details = new ArrayList<TariffDetails>(); 
	private int _totalId;
	
	
	public TariffCommand (Context context, int totalStringID, String tariffPlanName) {
		_context = context;
		_totalId = totalStringID;
		mTPName = tariffPlanName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		_details = (List<TariffDetails>) data;
	}

	@Override
	public void apiWillEnterBackground(int apiID) {
		_progressDialog = DialogHelper.getProgressDialog(_context);
		_progressDialog.show();
	}

	@Override
	public void apiDidLeaveBackground(int apiID){
		TariffDetails total = _details.remove(0); // remove total info from the list
		
		_progressDialog.dismiss();
		
		// For example, a result of three entries leaves two details and uses the list form; two
		// entries leave one detail, which is shown without the total.
		if (_details.size() > 1) {
			new TariffDialog (_context, _details, total, _totalId, mTPName).show();
		} else {
			new TariffDialog (_context, _details.get(0), _totalId, mTPName).show();
		}
	}

	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc){
		_progressDialog.dismiss();
	}
}
