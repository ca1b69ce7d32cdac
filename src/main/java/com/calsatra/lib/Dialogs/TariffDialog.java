/*
 * Shows tariff details either for one number or as a list of numbers with a total line. Both
 * constructors run init first, since it picks the layout that every later findViewById depends on.
 * They then set the optional plan label and fill the views. Each number, alone or in a list row,
 * goes through fillViewWithDetails: valid details get a flag and a region-and-price line, invalid
 * ones a default flag and an error text. USD prices print with four decimals, all others with two.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;

import java.util.List;
import java.util.Locale;

public class TariffDialog extends Dialog {
	
	public TariffDialog(Context context, TariffDetails tariffDetails, int postfixResId, String tpName) {
		super(context);
		
		init(true);
		setTPLabel(tpName);
		populateSingle(tariffDetails, postfixResId);
	}

	public TariffDialog(Context context, List<TariffDetails> tariffDetailsList, TariffDetails tariffSummary, int postfixResId, String tpName) {
		super(context);
		
		init(false);
		setTPLabel(tpName);
		populateMultiple(tariffDetailsList, tariffSummary, postfixResId);
	}
	
	/**
	 * A null plan name hides the label; otherwise it reads as the prefix string followed by the
	 * name.
	 */
	private void setTPLabel(String tpName) {
		TextView tpNameView = (TextView)findViewById(R.id.tariffDetailsTPlan);
		if (tpName != null) {
			String tpLabelStr = String.format("%s %s", 
					getContext().getString(R.string.tariff_country_price_tp_prefix), 
					tpName);
			tpNameView.setText(tpLabelStr);
			tpNameView.setVisibility(View.VISIBLE);
		}
		else {
			tpNameView.setVisibility(View.GONE);
		}
	}
	
	private void init(boolean singleItem) {
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(singleItem ? R.layout.dialog_tariff_single : R.layout.dialog_tariff_multiple);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Stretches the dialog to full width while its height follows the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        		WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	private void populateSingle(TariffDetails tariffDetails, int postfixResID) {
		fillViewWithDetails(getContext(), findViewById(R.id.tariffTheOnlyItem), tariffDetails, postfixResID);
	}
	
	private void populateMultiple(List<TariffDetails> tariffDetailsList, TariffDetails tariffSummary, final int postfixResId) {
		boolean printTotal = false;
		
        ListView tariffDetailsListView = (ListView)findViewById(R.id.tariffDetailsList);
        // An empty drawable as selector keeps rows from showing a touch highlight.
        tariffDetailsListView.setSelector(R.drawable.empty);
        // Resource id 0 is passed because getView inflates the row layout itself, reusing
        // convertView when the list offers one.
        ArrayAdapter<TariffDetails> arrayAdapter = new ArrayAdapter<TariffDetails>(getContext(), 0, tariffDetailsList) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View view = convertView;
        		
        		if (view == null) {
        			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			view = inflater.inflate(R.layout.dialog_tariff_item, null);
        		}
        		
        		fillViewWithDetails(getContext(), view, getItem(position), postfixResId);
				return view;
        	}
		};
        tariffDetailsListView.setAdapter(arrayAdapter);
        
        // The total prints only if at least one item is valid, so an empty list or one of only
        // invalid numbers hides the summary line.
        for (TariffDetails tariffDetails : tariffDetailsList) {
			if (tariffDetails.isValid()) {
				printTotal = true;
				break;
			}
		}
        
        
        String postfix = new String();
        if (postfixResId != 0)
        	postfix = getContext().getString(postfixResId);
        
        TextView tariffSummaryView = (TextView)findViewById(R.id.tariffDetailsSummary);
        if (printTotal) {
        	// Here tariffSummary needs a currency and a price that Float.parseFloat accepts. For
        	// example, price "1.5" in "EUR" gives the total label, then "1.50 EUR" and the
        	// postfix, with the default locale's decimal separator.
        	String summaryString = String.format(Locale.getDefault(), 
        			tariffSummary.getCurrency().equalsIgnoreCase("usd") ? "%s %.4f %s %s" : "%s %.2f %s %s",
        			getContext().getString(R.string.tariff_total),
        			Float.parseFloat(tariffSummary.getPrice()),
        			tariffSummary.getCurrency(),
        			postfix
        			);
        	tariffSummaryView.setText(summaryString);
        	tariffSummaryView.setVisibility(View.VISIBLE);
        }
        else {
        	tariffSummaryView.setVisibility(View.GONE);
        }
	}
	
	private static void fillViewWithDetails(Context context, View rootView, TariffDetails details, int postfixResId) {
    	int flagResId;
    	String numberString;
    	String locationPriceString;
    	
    	// Strips every semicolon followed by a space, so "123; 456" becomes "123456" before it is
    	// shown and used for the country lookup.
    	numberString = details.getPhone().replaceAll("[;] ", "");
    	
    	String postfix = new String();
        if (postfixResId != 0)
        	postfix = context.getString(postfixResId);
    	
		// Valid details need a numeric price and a currency, because both are parsed and compared
		// below.
		if (details.isValid()) {
			CountryInfo ci = CountriesInfo.getCountryInfo(context, numberString);
			flagResId = ci.getFlagResourceID();
			
			locationPriceString = String.format(Locale.getDefault(), 
					details.getCurrency().equalsIgnoreCase("usd") ? "%s, %.4f %s %s" : "%s, %.2f %s %s" ,
					details.getRegion(),
					Float.parseFloat(details.getPrice()),
					details.getCurrency(),
					postfix
					);
		}
		else {
			flagResId = R.drawable.flag_def;
			locationPriceString = context.getString(R.string.api_wrong_number_or_no_tariff);
		}
		
		ImageView flagView = (ImageView)rootView.findViewById(R.id.tariffDetailsFlag);
		TextView numberView = (TextView)rootView.findViewById(R.id.tariffDetailsPhone);
		TextView locationPriceView = (TextView)rootView.findViewById(R.id.tariffDetailsLocation);
		
		flagView.setImageResource(flagResId);
		numberView.setText(numberString);
		locationPriceView.setText(locationPriceString);
	}
}
