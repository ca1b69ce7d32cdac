package com.calsatra.lib.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.dids.PrefixDIDPrice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Fragment which shows in the first step of buying an extra number (for calsatra users)
 * All fields in this dialog are automatically updated according to the preselected
 * country as defined in <code>CalsatraUser</code>
 * This is when the country, prefix, city name, connection fee and license fees are
 * serviced. When a prefix is selected, the user will click the "NEXT" button to proceed
 * to the next step
 */
public class DIDBuyFirstStepFragment extends Fragment {
    private static final String SAVED_COUNTRIES_LIST = "SAVED_COUNTRIES_LIST";
    private static final String SAVED_COUNTRIES_POSITION = "SAVED_COUNTRIES_POSITION";
    
    // the listener for the next button click event
    public interface OnPrefixSelectedListener {
        public void onPrefixSelected(PrefixDIDPrice prefix);
    }
    
    // the listener object
    private OnPrefixSelectedListener mListener = null;
    
    // the currently selected country's prefix, cityname, area code, connection fee and license fee
    private Spinner mCountrySelector;
    private Spinner mPrefixSelector;
    
    private TextView mPrefixCityView;
    private TextView mConnectionPriceView;
    private TextView mConnectionCurrencyView;
    private TextView mLicensePriceView;
    private TextView mLicenseCurrencyView;
    
    // api and user object references for retrieving country, prefices, and pricing info
    private CalsatraApi mApi;
    private CalsatraUser mUser;
    
    public void setOnPrefixSelectedListener(OnPrefixSelectedListener listener) {
        mListener = listener;
    }
    
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        mApi = ((CalsatraFragmentActivity)getActivity()).getApi();
        mUser = ((CalsatraFragmentActivity)getActivity()).getCalsatraUser();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // A country adapter is already present when it was restored from saved state in
        // onViewCreated, or when the fragment was only paused. In either case no reload is done.
        if (mCountrySelector.getAdapter() == null) {
            loadCountries();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.did_fragment_buy_first_step, container, false);

        Calendar calendar = GregorianCalendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);

        // set the background to city_day from 10 AM until before 6 PM, city_night otherwise
        if (hours > 9 && hours < 18) {
            view.setBackgroundResource(R.drawable.city_day);
        } else {
            view.setBackgroundResource(R.drawable.city_night);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set onclick listener to the NEXT button
        TextView nextButton = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // This can be null when the prefix spinner has no adapter or is empty; the
                    // listener receives null in that case.
                    PrefixDIDPrice prefix = (PrefixDIDPrice)mPrefixSelector.getSelectedItem();
                    mListener.onPrefixSelected(prefix);
                }
            }
        });
        
        mCountrySelector =
                (Spinner)view.findViewById(R.id.didFragmentBuyFirstStepCountrySelector);
        mCountrySelector.setVisibility(View.GONE);
        
        mPrefixSelector = (Spinner)view.findViewById(R.id.didFragmentBuyFirstStepPrefixSelector);
        mPrefixSelector.setVisibility(View.GONE);
        // This must run after the view exists, because it looks up the views through getView(),
        // which is already set by the time onViewCreated is called.
        prefixNumberUnselected();
        mPrefixSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is a DIDFirstStepPrefixAdapter, cast here to the ArrayAdapter it is
                // used as.
                ArrayAdapter<PrefixDIDPrice> adapter = (ArrayAdapter<PrefixDIDPrice>)parent.getAdapter();
                prefixNumberSelected(adapter.getItem(position));
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                prefixNumberUnselected();
            }
        });

        // load fonts
        Typeface fontMedium = Typeface.createFromAsset(
                getResources().getAssets(),
                "RobotoRegular.ttf");
        Typeface fontThin = Typeface.createFromAsset(
                getResources().getAssets(),
                "RobotoThin.ttf");
        Typeface fontBold = Typeface.createFromAsset(
                getResources().getAssets(),
                "RobotoBold.ttf");
        
        // and apply them
        TextView connectionLabel = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixConnectionLabel);
        TextView licenseLabel = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixLicenseLabel);
        TextView title = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepLabel);
        
        mPrefixCityView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixCityView);
        mConnectionPriceView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixConnectionPriceView);
        mConnectionCurrencyView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixConnectionCurrencyView);
        mLicensePriceView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixLicensePriceView);
        mLicenseCurrencyView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixLicenseCurrencyView);
        
        title.setTypeface(fontBold);
        mPrefixCityView.setTypeface(fontBold);
        connectionLabel.setTypeface(fontThin);
        mConnectionPriceView.setTypeface(fontThin);
        mConnectionCurrencyView.setTypeface(fontThin);
        licenseLabel.setTypeface(fontThin);
        mLicensePriceView.setTypeface(fontThin);
        mLicenseCurrencyView.setTypeface(fontThin);
        nextButton.setTypeface(fontMedium);
        
        // advance state of dialog if one already saved
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_COUNTRIES_LIST)) {
                List<CountryInfo> countries = savedInstanceState.getParcelableArrayList(SAVED_COUNTRIES_LIST);
                int countriesPosition = 0;
                if (savedInstanceState.containsKey(SAVED_COUNTRIES_POSITION)) {
                    countriesPosition = savedInstanceState.getInt(SAVED_COUNTRIES_POSITION);
                }

                populateCountrySpinner(countries, countriesPosition);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        DIDFirstStepCountryAdapter adapter = null;
        try {
            // The catch leaves adapter null when the view is missing or the adapter is of another
            // type, so nothing is saved in those cases.
            adapter = (DIDFirstStepCountryAdapter)mCountrySelector.getAdapter();
        }
        catch (Exception e) {
        }

        if (adapter != null) {
            // save the list of countries to the bundle
            ArrayList<CountryInfo> retainList = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); ++i) {
                retainList.add(adapter.getItem(i));
            }
            
            outState.putParcelableArrayList(SAVED_COUNTRIES_LIST, retainList);
            // The list is saved together with the selection so that populateCountrySpinner can
            // restore both after a rebuild.
            outState.putInt(SAVED_COUNTRIES_POSITION, mCountrySelector.getSelectedItemPosition());
        }
    }
    
    // introduces the onItemSelectedListener for country spinner change
    private void setCountrySelectedListener() {
        mCountrySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefixNumberUnselected(); // on every country change, deselect the current prefix
                // The spinner's item id is passed as the country key; this relies on the country
                // adapter returning meaningful ids from getItemId.
                loadPrefices(id);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    // triggers <code>CalsatraApi</code>'s callback management to load countries
    private void loadCountries() {
        if (mApi != null) {
            mApi.didListAllCountries(getActivity(), new CalsatraApi.DidAllCountriesReceiver() {
                private List<CountryInfo> mList = new ArrayList<>();
                
                @Override
                public void onCountriesReceived(List<CountryInfo> list) {
                    // This runs off the main thread, so the list is only kept here and is used
                    // later in onReturnedToMainThread.
                    mList = list;
                }
                
                @Override
                public void onLeftMainThread() {
                    // show the progress indicator
                    getView().findViewById(R.id.didFragmentBuyFirstStepProgress).setVisibility(View.VISIBLE);
                    
                    // hide the prefix drop down
                    mPrefixSelector.setVisibility(View.GONE);
                    // Clearing the adapter makes getSelectedItem return null, so a click on NEXT
                    // while loading passes null to the listener.
                    mPrefixSelector.setAdapter(null);
                    
                    // hide the country selector temporarily
                    // until the list of countries is populated
                    mCountrySelector.setVisibility(View.GONE);
                }
                
                @Override
                public void onReturnedToMainThread(boolean success) {
                    // once the countries are received, this is called on the UI thread;
                    // a fragment replaced while loading (the login screen) has no view left
                    if (getView() == null) return;
                    // hide the progress indicator
                    getView().findViewById(R.id.didFragmentBuyFirstStepProgress).setVisibility(View.GONE);
                    
                    if (success) {
                        // preselect the user's country if one present
                        populateCountrySpinner(mList, getPreselectedPosition(mUser, mList));
                    }
                }
            });
        }
    }
    
    // populates the country spinner with a list of countries info objects
    private void populateCountrySpinner(List<CountryInfo> list, int preselectedPosition) {
        DIDFirstStepCountryAdapter adapter =
                new DIDFirstStepCountryAdapter(getActivity(), list);
        mCountrySelector.setAdapter(adapter);
        mCountrySelector.setVisibility(View.VISIBLE);
        
        // preselect position if >= 0
        if (preselectedPosition >= 0) {
            // This selection still fires onItemSelected asynchronously after layout, even though
            // the listener is attached below. That later call is what loads the prefixes for the
            // first country shown.
            mCountrySelector.setSelection(preselectedPosition);
        }
        
        // only now set the listener to save it from receiving onSelect before
        // list of countries is showed
        setCountrySelectedListener();
    }
    
    // returns the index of the user's country in the list, or -1
    private int getPreselectedPosition(CalsatraUser user, List<CountryInfo> list) {
        // if userInfo object is null at the time of populating the list
        // just leave current item selected
        if (user == null) {
            return -1;
        }
        else {
            CountryInfo userInfo = user.getCountryInfo();
            
            // nothing to preselect without a user country or with only the default option
            if (userInfo == null || userInfo == CountriesInfo.getDefault()) {
                return -1;
            }
            
            // retrieve the index of this country in the array, if present
            for (int i = 0; i < list.size(); ++i) {
                CountryInfo count = list.get(i);
                
                if (count == null || count.getName() == null) {
                    continue;
                }

                // This assumes userInfo.getName() is not null; a null name would throw here.
                if (userInfo.getName().equalsIgnoreCase(count.getName())) {
                    return i;
                }
            }

            return -1;
        }
    }
    
    // triggers <code>CalsatraApi</code>'s callback management to load prefices
    private void loadPrefices(long countryID) {
        if (mApi != null) {
            // The argument is the country spinner's item id, not the list position.
            mApi.didListPrefixesForCountry(countryID, new CalsatraApi.DidCountryPrefixesReceiver() {
                private List<PrefixDIDPrice> mList = new ArrayList<>();
                
                @Override
                public void onPrefixesReceived(List<PrefixDIDPrice> list) {
                    mList = list;
                }
                
                @Override
                public void onLeftMainThread() {
                    // while loading prefices, disable the country picker
                    mCountrySelector.setEnabled(false);
                    
                    // hide the prefix drop down
                    mPrefixSelector.setVisibility(View.GONE);
                    mPrefixSelector.setAdapter(null);
                    
                    // show the progress indicator
                    getView().findViewById(R.id.didFragmentBuyFirstStepProgress).setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onReturnedToMainThread(boolean success) {
                    // once the prefices are received, this is called on the UI thread;
                    // a fragment replaced while loading has no view left
                    if (getView() == null) return;
                    // reenable country selector
                    mCountrySelector.setEnabled(true);

                    // hide the progress indicator
                    getView().findViewById(R.id.didFragmentBuyFirstStepProgress).setVisibility(View.GONE);
                    
                    if (success) {
                        // populate the prefix drop down list
                        ArrayAdapter<PrefixDIDPrice> adapter =
                                new DIDFirstStepPrefixAdapter(getActivity(), mList);
                        mPrefixSelector.setAdapter(adapter);
                        mPrefixSelector.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    
    // on prefix number select, load the corresponding city name, connection fee and license fee
    private void prefixNumberSelected(PrefixDIDPrice prefix) {
        String phonePrefix = prefix.getPhonePrefix();
        String cityName = prefix.getCityName();

        mPrefixCityView.setText(phonePrefix + ": (" + cityName + ")");

        PrefixDIDPrice.Price price;
        if (mUser != null) {
            // This may return null when the user's currency has no matching price; that case falls
            // through to the placeholder below.
            price = prefix.getPriceForCurrencyCode(mUser.getUserCurrency());
        } else {
            // if user not set, just return whatever price is in prefix's prices list
            if (prefix.getPrices() != null && prefix.getPrices().size() > 0) {
                price = prefix.getPrices().get(0);
            } else {
                price = null;
            }
        }

        // or the default dummy values if no price was found
        if (price == null) {
            // The empty currency code makes getFormattedCurrency show just "." next to "--.--".
            price = new PrefixDIDPrice.Price("--.--", "--.--", "", "");
        }

        mConnectionPriceView.setText(price.getFormattedConnectionPrice());
        mConnectionCurrencyView.setText(price.getFormattedCurrency());

        mLicensePriceView.setText(price.getFormattedLicensePrice());
        mLicenseCurrencyView.setText(price.getFormattedCurrency());
        
        // now show the layout showing the prefix's info and activate the NEXT button
        getView().findViewById(R.id.didFragmentBuyFirstStepPrefixInfoLayout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.didFragmentBuyFirstStepNext).setEnabled(true);
    }
    
    // if the prefix is deselected (country or prefix deselect) then hide
    // prefix info layout and deactivate NEXT button
    private void prefixNumberUnselected() {
        // This is called from onViewCreated, where getView() is already non-null; later calls need
        // the view to still be attached.
        getView().findViewById(R.id.didFragmentBuyFirstStepPrefixInfoLayout).setVisibility(View.GONE);
        getView().findViewById(R.id.didFragmentBuyFirstStepNext).setEnabled(false);
    }
}
