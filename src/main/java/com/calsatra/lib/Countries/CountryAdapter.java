/*
 * Builds and renders the sectioned country list shown by the selector dialog. It has a header row,
 * the popular countries, a second header row, then all countries, with the countries taken from
 * CountriesInfo. Rows whose ID is not above zero are treated as headers: they are disabled, use
 * their own view type and render as a bare TextView. Country rows show flag, name and phone code
 * through a ViewHolder kept in the row's tag.
 */
package com.calsatra.lib.Countries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<CountryInfo> {
    private static final int VIEW_TYPE_COUNTRY = 0;
    private static final int VIEW_TYPE_DELIMITER = 1;
    /**
     * Row order is fixed here: popular header, popular countries, all-countries header, all
     * countries; adapter positions index straight into this list.
     */
    public static CountryAdapter getAdapter(Context context) {
        List<CountryInfo> list = new ArrayList<>();
        // delimiter rows use id -1 and no resources
        list.add(new CountryInfo(-1, context.getString(R.string.country_popular_list), null, null, null, 0, 0));
        list.addAll(CountriesInfo.getPopularCountriesList(context));
        list.add(new CountryInfo(-1, context.getString(R.string.country_all_list), null, null, null, 0, 0));
        list.addAll(CountriesInfo.getCountriesList(context));
        return new CountryAdapter(context, list);
    }

    private CountryAdapter(Context context, List<CountryInfo> list) {
        // Passing 0 as layout and text-view ID works only because getView inflates its own layouts
        // and never falls back to ArrayAdapter's default row creation.
        super(context, 0, 0, list);
    }

    private class ViewHolder {
        public ImageView countryFlag;
        public TextView countryName;
        public TextView countryCode;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Any ID not above zero, including the -1 of header rows, makes the row unclickable, so
        // the dialog's item click listener only receives real countries.
        return this.getItem(position).getID() > 0;
    }

    @Override
    public int getItemViewType(int position) {
        return (this.getItem(position).getID() > 0) ? VIEW_TYPE_COUNTRY : VIEW_TYPE_DELIMITER;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two VIEW_TYPE constants. ListView recycles a view only into a row of the
        // same type, which is what lets getView cast a recycled delimiter view straight to
        // TextView.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Header rows report -1 here.
        return getItem(position).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            if(getItemViewType(position) == VIEW_TYPE_DELIMITER) {
                // The delimiter layout's root must itself be a TextView, because the cast below
                // relies on it.
                convertView = inflater.inflate(R.layout.country_selector_delimiter, null);
            } else {
                convertView = inflater.inflate(R.layout.country_selector_item, null);
            }
        }

        if(getItemViewType(position) == VIEW_TYPE_DELIMITER) {
            TextView tv = (TextView)convertView;
            tv.setText(this.getItem(position).getName());
        } else {
            // A freshly inflated country row has no tag yet, so the holder is built once and
            // reused on recycling, which avoids repeated findViewById calls.
            ViewHolder holder =(ViewHolder) convertView.getTag();

            if (holder==null) {
                holder = new ViewHolder();
                holder.countryFlag= (ImageView)convertView.findViewById(R.id.countryFlag);
                holder.countryName =(TextView)convertView.findViewById(R.id.countryName);
                holder.countryCode =(TextView)convertView.findViewById(R.id.countryCode);
                convertView.setTag(holder);
            }

            holder.countryFlag.setImageResource(this.getItem(position).getFlagResourceID());
            holder.countryName.setText(this.getItem(position).getName());
            // Codes stored without a plus get one prepended, e.g. "44" becomes "+44", while "+44"
            // is shown unchanged.
            String s =  this.getItem(position).getPhoneCode().startsWith("+") ? this.getItem(position).getPhoneCode() : "+"+this.getItem(position).getPhoneCode();

            holder.countryCode.setText(s);
        }
        return convertView;
    }
}
