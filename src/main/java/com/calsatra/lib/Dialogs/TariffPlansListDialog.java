/*
 * Lists tariff plans, each row showing the plan's name and whether it bills per second or per
 * minute. A tapped plan is reported to a listener after the dialog closes itself. setTariffsList
 * fills the list and setOnTariffPlanSelectedListener registers the callback; the cancel button
 * only closes the dialog.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.lib.Billing.TariffPlan;
import com.calsatra.lib.R;

import java.util.List;

public class TariffPlansListDialog extends Dialog {
	private ListView mListView;
	private OnTariffPlanSelectedListener mListener;
	
	public TariffPlansListDialog(Context context) {
		super(context);
		setContentView(R.layout.tariff_dialog);
		findViewById(R.id.tariffDialogCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		mListView = (ListView) findViewById(R.id.tariffDialogList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes before the listener runs; with no listener set, a tap only
				// closes it.
				dismiss();
				if (mListener != null)
					mListener.onTariffPlanSelected((TariffPlan)parent.getItemAtPosition(position));
			}
		});
	}
	
	public void setOnTariffPlanSelectedListener(OnTariffPlanSelectedListener listener) {
		mListener = listener;
	}
	
	public void setTariffsList(List<TariffPlan> tariffPlans) {
		ArrayAdapter<TariffPlan> adapter = new TariffAdapter(
				getContext(),
				R.layout.tariff_dialog_item,
				R.id.tariffName,
				tariffPlans);
		mListView.setAdapter(adapter);
	}
	
	private class TariffAdapter extends ArrayAdapter<TariffPlan> {
		Context _context;
		
		public TariffAdapter(Context context, int resource, int textViewResourceId, List<TariffPlan> objects) {
			super(context, resource, textViewResourceId, objects);
			_context = context;
		}
		
		@Override
		public long getItemId(int position) {
			// Item ids are the plans' own IDs rather than list positions.
			return getItem(position).getID();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The parent adapter inflates the row from the layout and text view given in the
			// constructor, or reuses convertView. The holder cached in the row's tag saves
			// repeated view lookups on reused rows.
			View view = super.getView(position, convertView, parent);
			ViewHolder holder = (ViewHolder) view.getTag();
			
			if (holder == null) {
				holder = new ViewHolder();
				holder.tariffName = (TextView) view.findViewById(R.id.tariffName);
				holder.tariffIncr = (TextView) view.findViewById(R.id.tariffIncr);
				view.setTag(holder);
			}
			
			String s;				
			// A billing increment of exactly 1 shows the per-second label; any other value shows
			// the per-minute one.
			if (getItem(position).getBillingIncr() == 1)
				s = _context.getString(R.string.billing_per_second);
			else
				s = _context.getString(R.string.billing_per_minute);
			
			// Overwrites the text that the parent adapter put in the name view with the plan's
			// name.
			holder.tariffName.setText(getItem(position).getName());
			holder.tariffIncr.setText(s);
			
			return view;
		}
		
		private class ViewHolder {
			public TextView tariffName;
			public TextView tariffIncr;
		}
	}
	
	public interface OnTariffPlanSelectedListener {
		public void onTariffPlanSelected(TariffPlan tariffPlan);
	}
}
