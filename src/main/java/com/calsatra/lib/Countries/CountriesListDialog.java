package com.calsatra.lib.Countries;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsatra.lib.R;

/**
 * A dialog.
 * Front end for the country list view.
 * Dismisses itself if the user chooses a country (by default)
 * The users can choose whether to dismiss after selection or not by implementing {@link OnCountrySelectedListener} and preparing the behavior according to their needs.
 */
public class CountriesListDialog extends Dialog {
    private OnCountrySelectedListener mListener = null;


    /**
     * Contract for callers that want to see selections and decide whether the dialog closes
     * afterwards.
     */
    public interface OnCountrySelectedListener {
        /**
         * Called when the user selects a country.
         * @param info information about the selected country. Includes country name, phone code and flag resource ID.
         */
        void onSelection(CountryInfo info);

        /**
         * Called after onSelection
         * if true, the dialog will be dismissed
         */
        boolean shouldDismissAfterSelection();
    }

    @SuppressLint("NewApi")
    public CountriesListDialog(final Context context)
    {
        super(context);
        setTitle(R.string.country_select);
        setContentView(R.layout.country_selector_dialog);
        findViewById(R.id.countrySelectorDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        AdapterView.OnItemClickListener countriesListOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list always holds a CountryAdapter, so the cast holds; delimiter rows are
                // disabled and never reach here.
                CountryInfo selectedCountry = ((CountryAdapter) adapterView.getAdapter()).getItem(position);
                onCountrySelected(selectedCountry);
            }
        };
        // Rows are built once per dialog, with popular countries first and then the full list,
        // each after its own header row.
        ArrayAdapter<CountryInfo> adapter = CountryAdapter.getAdapter(context);
        ListView listView = (ListView) findViewById(R.id.countrySelectorDialogList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(countriesListOnItemClickListener);
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        mListener = listener;
    }

    /**
     * Used internally. Don't call this on your own.
     * @param info the selected country, passed on to the listener.
     */
    private void onCountrySelected(CountryInfo info) {
        if(mListener != null) {
            mListener.onSelection(info);
        }
        if(shouldDismiss()) {
            dismiss();
        }
    }


    /**
     * With no listener the dialog always dismisses after a selection, which is the default
     * behaviour.
     */
    private boolean shouldDismiss() {
        return (mListener == null)? true : mListener.shouldDismissAfterSelection();
    }
}
