/*
 * Lists DID prices per country, loading them from the API on the first resume that finds no
 * adapter. The loaded list is written to the saved state and restored when the view is recreated.
 * Tapping a country opens a dialog with its connection and monthly fee in the user's currency.
 */
package com.calsatra.lib.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.dids.CountryDIDPrice;

import java.util.ArrayList;
import java.util.List;

public class DIDListCountriesFragment extends ListFragment
{
	protected static final String TAG = "DIDListCountriesFragment";

	/**
	 * Bundle key under which the adapter's items are saved and restored as a parcelable list.
	 */
	private static final String SAVED_COUNTRIES_LIST = "SAVED_COUNTRIES_LIST";
	
	private CalsatraApi mApi;
	private CalsatraUser mUser;
	
	/**
	 * The host must be a CalsatraFragmentActivity, because the API and user are read from it by
	 * cast.
	 */
	public void onActivityCreated(Bundle icicle)
    {
    	super.onActivityCreated(icicle);
    	mApi = ((CalsatraFragmentActivity) getActivity()).getApi();
    	mUser = ((CalsatraFragmentActivity) getActivity()).getCalsatraUser();
    }

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	    super.onViewCreated(view, savedInstanceState);
	    getListView().setCacheColorHint(Color.TRANSPARENT);
	    
	    getListView().setOnItemClickListener( new AdapterView.OnItemClickListener()
	    {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// The clicked item comes from the adapter at the tapped position, so the adapter
				// must be a DIDListCountriesAdapter.
				final DIDListCountriesAdapter adapter = (DIDListCountriesAdapter)parent.getAdapter();
				
				final CountryDIDPrice price = adapter.getItem( position );
				
				LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View adView = li.inflate(R.layout.did_country_price_layout, null);
			    
			    final Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(),
						"RobotoRegular.ttf");
				final Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(),
						"RobotoBold.ttf");
				
			    Helper.applyTypefaceToTextView(adView, R.id.dialogCountryPriceCountryLabel, robotoBold);
			    Helper.applyTypefaceToTextView(adView, R.id.dialogCountryConnectionLabel, robotoBold);
			    Helper.applyTypefaceToTextView(adView, R.id.dialogCountryLicenceLabel, robotoBold);
			    
			    Helper.applyTypefaceToTextView(adView, R.id.dialogCountryPriceCountry, robotoRegular);
			    Helper.applyTypefaceToTextView(adView, R.id.dialogCountryConnection, robotoRegular);
			    Helper.applyTypefaceToTextView(adView, R.id.dialogCountryStepLicence, robotoRegular);

			    
			    final TextView countryView = (TextView)adView.findViewById( R.id.dialogCountryPriceCountry );
			    final TextView connView = (TextView)adView.findViewById( R.id.dialogCountryConnection );
			    final TextView licView = (TextView)adView.findViewById( R.id.dialogCountryStepLicence );
			    
			    // Uses the user's currency, so mUser must be set by onActivityCreated. The licence
			    // field is filled with the monthly fee.
			    final CountryDIDPrice.Price priceForCrcy = price.getPriceForCurrencyCode( mUser.getUserCurrency() );
			    
			    countryView.setText( price.getCountryInfo().getName() );
			    connView.setText( priceForCrcy.getFormattedConnectionFee());
			    licView.setText( priceForCrcy.getFormattedMonthlyFee() );
			    
			    final AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler( getActivity() );
			    // A null click listener makes OK simply close the dialog.
			    adb.setPositiveButton(android.R.string.ok, null ).setView(adView);
			    adb.create().show();

			}
	    	
	    } );
	    
	    // Restoring sets an adapter here, so the later onResume finds it and skips a new API
	    // request.
	    if( savedInstanceState != null && savedInstanceState.containsKey( SAVED_COUNTRIES_LIST ) )
	    {
	    	final ArrayList<CountryDIDPrice> list = savedInstanceState.getParcelableArrayList( SAVED_COUNTRIES_LIST );
	    	populateListViewWithCountries( list );
	    }
	}

	public void onResume()
	{
		super.onResume();
		
		// Loading happens only while no adapter exists. If a failed load leaves it null, the next
		// resume tries again.
		if( getListAdapter() == null )
			loadPrices();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		final DIDListCountriesAdapter adapter = (DIDListCountriesAdapter)getListAdapter();
		if( adapter != null )
		{
			// The adapter items are copied into an ArrayList, the type putParcelableArrayList
			// accepts. Nothing is saved if the list never loaded.
			final ArrayList<CountryDIDPrice> list = new ArrayList<CountryDIDPrice>();
			
			for( int i = 0; i < adapter.getCount(); i++ )
			{
				list.add( adapter.getItem(i) );
			}
			
			outState.putParcelableArrayList( SAVED_COUNTRIES_LIST, list );
		}
	}

	private void populateListViewWithCountries(List<CountryDIDPrice> countriesList)
	{
		setListAdapter(new DIDListCountriesAdapter(getActivity(), countriesList));
	}
		
	private void loadPrices()
	{
		// If mApi is null, nothing is requested and the list stays empty until a later resume.
		if( mApi != null)
		{
			mApi.didListAllPrices(getActivity(), new CalsatraApi.DidAllPricesReceiver()
			{	
				// mList is empty until onPricesReceived replaces it. The adapter is built on the
				// main thread, and only when the call reports success.
				private List<CountryDIDPrice> mList = new ArrayList<CountryDIDPrice>();
				
				@Override
				public void onPricesReceived(List<CountryDIDPrice> cda)
				{
					mList = cda;
				}
				
				@Override
				public void onLeftMainThread() {}
				
				@Override
				public void onReturnedToMainThread(boolean wasSucessful)
				{
					if( wasSucessful )
					{
						populateListViewWithCountries( mList );
					}
				}
			});
		}
	}
	
}
