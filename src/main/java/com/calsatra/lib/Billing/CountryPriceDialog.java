/*
 * Shows the country list and, on each selection, displays that country's prices in a reusable
 * details dialog. Selecting a country fetches the active tariff plan when none is cached, then
 * asks CountryPriceApiProvider for the price. The provider answers through onCountryPriceReceived
 * or onNoCountryPrice. The list of available plans is loaded once, after the first price request,
 * and stays cached until refresh(). With more than one plan loaded, the details dialog offers a
 * plan selector, and choosing a plan requests the same country's price again under that plan.
 */
package com.calsatra.lib.Billing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.Countries.CountriesListDialog;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.TariffPlansListDialog;
import com.calsatra.lib.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CountryPriceDialog extends CountriesListDialog implements CountryPriceReceiver {
	
	/**
	 * Reports back to this dialog through CountryPriceReceiver; its progress dialog is the extra
	 * delegate set in the constructor.
	 */
	private CountryPriceApiProvider mPriceProvider;
	private CalsatraApi.ActiveTariffPlanReceiver mTariffPlanReceiver;
	private CalsatraApi mApi;
	/**
	 * Null until listTariffs answers or after refresh(); read through getAvailablePlans so callers
	 * never see null.
	 */
	private List<TariffPlan> mAvailableTariffPlans;
	private DetailsDialog mDetailsDialog;
	/**
	 * Cached active plan; null forces getPrice to ask the API again.
	 */
	private TariffPlan mCurrentTariffPlan;

	public CountryPriceDialog(Context context, CalsatraApi api) {
		super(context);
		this.mApi=api;
		mPriceProvider=new CountryPriceApiProvider();
		mPriceProvider.setReciever(this);
		mPriceProvider.setApi(api);
		// A single progress dialog is created on the first background entry and reused by every
		// later price request.
		mPriceProvider.setExtraDelegate(new ApiUIdelegate() {
			
			private Dialog mDialog=null;
			
			@Override
			public void apiWillEnterBackground(int opID) {
				if(mDialog==null) {
					mDialog=DialogHelper.getProgressDialog( getContext() );
				}
				
				mDialog.show();
				
			}
			
			@Override
			public void apiDidLeaveBackgroundWithError(int opID,
					int errorCode, String errorMessage) {				
				mDialog.dismiss();
				
				
			}
			
			@Override
			public void apiDidLeaveBackground(int opID) {
				mDialog.dismiss();
			}
		});
		
		
		// Only stores the plan; getPrice reads mCurrentTariffPlan once the API's UI delegate
		// reports completion.
		mTariffPlanReceiver=new CalsatraApi.ActiveTariffPlanReceiver() {
			
			@Override
			public void onTariffReceived(TariffPlan tariffPlan) {
				mCurrentTariffPlan=tariffPlan;
				
				
			}
		};
		
		// Returning false keeps the list open, so the user can pick several countries in turn, and
		// each pick runs getPrice.
		setOnCountrySelectedListener(new OnCountrySelectedListener() {
			@Override
			public boolean shouldDismissAfterSelection() {
				return false;
			}
			
			@Override
			public void onSelection(CountryInfo country) {
				getPrice(country);
			}
		});
		
		
		
	}
	
	public List<TariffPlan> getAvailablePlans() {
		// An empty list stands in for "not loaded yet", so shouldShowTariffSelector sees size 0
		// and shows the plain label.
		return mAvailableTariffPlans!=null ? mAvailableTariffPlans : new ArrayList<TariffPlan>();
	}
	
	public void refresh() {
		// Clearing both caches makes the next selection fetch the active plan and the plan list
		// again.
		mCurrentTariffPlan=null;
		mAvailableTariffPlans=null;
	}
	
	/**
	 * Either uses the cached plan at once or fetches it first; in both cases the work continues in
	 * getPriceForTariffPlan with the same country.
	 */
	private void getPrice(final CountryInfo c) {
		if( mCurrentTariffPlan == null) {
			mApi.getActiveTariffPlan(mTariffPlanReceiver, new ApiUIdelegate() {
				
				private Dialog mDialog;
				
				@Override
				public void apiDidLeaveBackgroundWithError(int opID,
						int errorCode, String errorMessage) {
					mDialog.dismiss();
					
					// On error the price is still requested, with a null plan, so the selection is
					// not silently dropped.
					getPriceForTariffPlan(null, c);
					
				}
				
				@Override
				public void apiDidLeaveBackground(int opID) {
					mDialog.dismiss();
					
					getPriceForTariffPlan(mCurrentTariffPlan, c);
				}
				
				@Override
				public void apiWillEnterBackground(int opID) {
					mDialog = DialogHelper.getProgressDialog( getContext() );
					
					
					mDialog.show();
					
				}
			});
			
		} else {
			getPriceForTariffPlan(mCurrentTariffPlan, c);
		}
		
	}
	
	private void getPriceForTariffPlan(TariffPlan tp, CountryInfo c) {
		// The price request goes out first; the plan list is then loaded only while the cache is
		// empty.
		mPriceProvider.getCountryPrice(tp, c);
		if(mAvailableTariffPlans==null) {
			mApi.listTariffs(new CalsatraApi.AvailableTariffPlansReceiver() {
				
				@Override
				public void onTariffsReceived(List<TariffPlan> tariffs) {
					mAvailableTariffPlans = tariffs;
					
				}
			}, new ApiUIdelegate() {
				
				@Override
				public void apiWillEnterBackground(int opID) {
					
				}
				
				@Override
				public void apiDidLeaveBackgroundWithError(int opID,
						int errorCode, String errorMessage) {
					
				}
				
				// Once the list arrives, an open details dialog re-decides whether to show the
				// selector; exceptions are ignored, including the case where no details dialog
				// exists yet.
				@Override
				public void apiDidLeaveBackground(int opID) {
					try {
						mDetailsDialog.refreshTariffView();
					} catch(Exception e) {}
					
				}
			});
		}
	}

	@Override
	public void onCountryPriceReceived(TariffPlan tariffPlan, CountryPrice price) {
		// Created on the first price and reused, so later prices only refresh its views.
		if(mDetailsDialog==null) {
			mDetailsDialog = new DetailsDialog(this);
		}
		
		mDetailsDialog.refresh(tariffPlan, price);
		mDetailsDialog.show();
		
	}
	
	@Override
	public void onNoCountryPrice(CountryInfo country) {
		// The warning names the country by phone code and name from the CountryInfo the provider
		// passes back.
		DialogHelper.getWarningDialog(getContext(), getContext().getString(R.string.tariff_country_price_error, country.getPhoneCode(), country.getName())).show();
	}
	
	/**
	 * Holds only a weak reference to the list dialog; each use calls get() and does nothing once
	 * the reference is cleared.
	 */
	static class DetailsDialog extends Dialog {
		
		 WeakReference<CountryPriceDialog> mEnclosingDialog;
		private ImageView mCountryFlag;
		private TextView mCountryLabel;
		private View mCountryLandlineLayout;
		private TextView mCountryLandlineLabel;
		private View mCountryMobileLayout;
		private TextView mCountryMobileLabel;
		private TextView mCountryTariffLabel;
		private TextView mCountryTariffButtonLabel;
		private View mCountryTariffButton;
		private CountryPrice mCountryPrice;

		public DetailsDialog(CountryPriceDialog enclosingDialog) {
			super(enclosingDialog.getContext());
			
			mEnclosingDialog=new WeakReference<CountryPriceDialog>(enclosingDialog);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.dialog_price_details);
			getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT ));
			mCountryFlag = (ImageView) findViewById(R.id.countryPriceDetailsFlag);
			mCountryLabel = (TextView) findViewById(R.id.countryPriceDetailsLabel);
			mCountryLandlineLayout = findViewById(R.id.countryPriceDetailsLandlineLayout);
			mCountryLandlineLabel = (TextView) findViewById(R.id.countryPriceDetailsLandlinePrice);
			mCountryMobileLayout = findViewById(R.id.countryPriceDetailsMobileLayout);
			mCountryMobileLabel = (TextView) findViewById(R.id.countryPriceDetailsMobilePrice);
			mCountryTariffLabel = (TextView) findViewById(R.id.countryPriceDetailsTariffLabel);
			mCountryTariffButtonLabel = (TextView) findViewById(R.id.countryPriceDetailsTariffButtonLabel);
			mCountryTariffButton = findViewById(R.id.countryPriceDetailsTariffButton);
			// The button opens a list of the cached plans; picking one re-requests the shown
			// country's price under that plan.
			mCountryTariffButton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CountryPriceDialog encl=mEnclosingDialog.get();
					if(encl!=null) {
						TariffPlansListDialog tardialog = new TariffPlansListDialog(getContext());
						tardialog.setTariffsList(encl.getAvailablePlans());
						tardialog.setOnTariffPlanSelectedListener( new TariffPlansListDialog.OnTariffPlanSelectedListener() {
							
							@Override
							public void onTariffPlanSelected(TariffPlan tariffPlan) {
								getPriceForOtherTariffPlan(tariffPlan);
								
							}
						} );
						tardialog.setTitle(getContext().getString(R.string.tariff_country_price_tariff_selector_title));
						tardialog.show();
					}
					
					
				}
			} );
		}
		
		/**
		 * Rebuilds a CountryInfo from the last shown price, using -1 as id and null or 0 for the
		 * fields a price lacks. This needs refresh() to have run first so mCountryPrice is set.
		 */
		public void getPriceForOtherTariffPlan(TariffPlan tariffPlan) {
			CountryPriceDialog encl=mEnclosingDialog.get();
			if(encl!=null) {
				encl.getPriceForTariffPlan( tariffPlan, new CountryInfo(-1, mCountryPrice.getName(), mCountryPrice.getAlpha(), null, mCountryPrice.getPrefix(), 0,0) );
			}
		}
		
		public void refresh(TariffPlan tariffPlan, CountryPrice price) {
			this.mCountryPrice=price;
			mCountryFlag.setImageResource( CountryInfo.flagResIdForAlpha( price.getAlpha() ) );
			// For prefix "49" and name "Germany" this gives "+49: Germany".
			mCountryLabel.setText( String.format("+%s: %s", price.getPrefix(), price.getName() ) );
			// A null formatted price hides the whole landline row instead of showing an empty
			// value.
			if(price.getFormattedPriceLand()!=null) {
				mCountryLandlineLabel.setText( getFormattedPrice( price.getFormattedPriceLand() ) );
				mCountryLandlineLayout.setVisibility(View.VISIBLE);
			} else {
				mCountryLandlineLayout.setVisibility(View.GONE);
			}
			
			if(price.getFormattedPriceMobile()!=null) {
				mCountryMobileLabel.setText( getFormattedPrice( price.getFormattedPriceMobile() ) );
				mCountryMobileLayout.setVisibility(View.VISIBLE);
			} else {
				mCountryMobileLayout.setVisibility(View.GONE);
			}
			
			// Label and button get the same text; refreshTariffView decides which of the two is
			// visible.
			mCountryTariffLabel.setText( getFormattedTariffName(tariffPlan) );
			mCountryTariffButtonLabel.setText( getFormattedTariffName(tariffPlan) );
			
			refreshTariffView();
			
		}
		
		private String getFormattedTariffName(TariffPlan tp) {
			// Gives the localized prefix, a space, then the plan name; tp must not be null here.
			return String.format("%s %s", getContext().getString( R.string.tariff_country_price_tp_prefix ), tp.getName() );
		}
		
		private String getFormattedPrice(String price) {
			// The per-minute label is appended straight after the price, with no separator added.
			return String.format("%s%s", price, getContext().getString( R.string.tariff_country_price_per_minute_label ) );
		}
		
		public void refreshTariffView() {
			// Exactly one of the two views is visible at a time: the button when more than one
			// plan is loaded, otherwise the label.
			if( shouldShowTariffSelector() ) {
				mCountryTariffLabel.setVisibility(View.GONE);
				mCountryTariffButton.setVisibility(View.VISIBLE);
			} else {
				mCountryTariffLabel.setVisibility(View.VISIBLE);
				mCountryTariffButton.setVisibility(View.GONE);
			}
		}
		
		private boolean shouldShowTariffSelector() {
			CountryPriceDialog encl = mEnclosingDialog.get();
			// A cleared reference, or zero or one cached plan, yields false.
			return encl != null && encl.getAvailablePlans().size() > 1;
		}

	}

}
