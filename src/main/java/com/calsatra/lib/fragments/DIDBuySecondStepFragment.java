/*
 * Shows the city prefix chosen in the previous step with its fees in the user's currency and the
 * user's balance, and lets the user recharge or buy the number. The prefix may arrive before or
 * after the view exists, so setPrefix, onActivityCreated and onResume all route through
 * setPrefixView to fill it. Buying calls the API with the city prefix and shows a modal result
 * dialog. On success, dismissing it notifies the NumberOrderedListener. The fragment also
 * registers with the host activity for user updates, which refresh the balance.
 */
package com.calsatra.lib.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.API.DefaultApiUIDelegate;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.dids.PrefixDIDPrice;

public class DIDBuySecondStepFragment extends Fragment implements CalsatraFragmentActivity.UserinfoListener
{

	private CalsatraApi mApi;
	private CalsatraFragmentActivity mParentActivity;
	private CalsatraUser mUser;
	/**
	 * Stays null until setPrefix is called; while null, setPrefixView goes to setEmptyView, which
	 * changes nothing.
	 */
	private PrefixDIDPrice mSelectedPrefix = null;
	
	// Notified once the number has been bought.
	private NumberOrderedListener mNumberOrderedListener;
	
    /**
     * onNumberOrdered fires only after the user presses OK on the purchase-success dialog, not
     * when the API call returns.
     */
    public static interface NumberOrderedListener
    {
    	public void onNumberOrdered();
    }
    
    public void setNumberOrderedListener(NumberOrderedListener listener)
    {
    	mNumberOrderedListener = listener;
    }
	
	/**
	 * Safe to call before the view is inflated: the value is kept and shown later by
	 * onActivityCreated or onResume.
	 */
	public void setPrefix(PrefixDIDPrice selectedPrefix)
    {
    	mSelectedPrefix = selectedPrefix;
    	
    	if( getView() != null )
    		setPrefixView();
    }
    
    @Override
    public void onActivityCreated(Bundle icicle)
    {
    	super.onActivityCreated(icicle);
    	
    	// Assumes the host activity is a CalsatraFragmentActivity; any other host fails on this
    	// cast.
    	mParentActivity = (CalsatraFragmentActivity)getActivity();
    	mApi = mParentActivity.getApi();
    	mUser = mParentActivity.getCalsatraUser();
    	// Registering here lets onNewUserInfo replace mUser and refresh the balance whenever the
    	// activity gets new user data.
    	mParentActivity.addUserinfoListener(this);
    	
    	// Covers a prefix that was set before this point, while getView() was still null.
    	if( mSelectedPrefix != null )
    		setPrefixView();
    }
   
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	super.onCreateView(inflater, container,  savedInstanceState);
    	
    	View v = inflater.inflate(R.layout.did_fragment_buy_second_step, container, false );
		
		// Recharge is handled entirely by the host activity.
		v.findViewById(R.id.didFragmentBuySecondStepRecharge).setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mParentActivity.onRecharge();				
			}
			
		});
		
		v.findViewById(R.id.didFragmentBuySecondStepProceed).setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Proceed needs mSelectedPrefix to be set, since getCityPrefix is called on it
				// directly when the button is tapped.
				mApi.buyNumber(mSelectedPrefix.getCityPrefix(), new DefaultApiUIDelegate( mParentActivity )
				{
										
					@Override
					protected void onSuccess(int apiID)
					{
						// The fragment's activity is looked up only when the reply arrives, not
						// captured at click time; a fragment left before then shows nothing.
						if( DIDBuySecondStepFragment.this.getActivity() == null )
							return;
						final AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler( DIDBuySecondStepFragment.this.getActivity() );
						
						// Making the dialog non-cancelable means OK is the only way to close it,
						// so the listener is reached exactly once per success dialog.
						adb.setCancelable( false ).setMessage( R.string.verify_success ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if( mNumberOrderedListener != null )
									mNumberOrderedListener.onNumberOrdered();
							}
						} );

						adb.create().show();
					}
					
					// On failure the message is generic: errorCode and errorDesc are not shown. OK
					// only closes the dialog.
					protected void onError(int apiID, int errorCode, String errorDesc)
					{
						if( DIDBuySecondStepFragment.this.getActivity() == null )
							return;
						final AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler( DIDBuySecondStepFragment.this.getActivity() );
						
						adb.setCancelable( false ).setMessage( R.string.verify_failure ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						} );

						adb.create().show();
					}
				});
			}
			
		});
		
		
		
    	// Both fonts are loaded from the app assets again on each view creation and applied to the
    	// labels (bold) and values (regular).
    	Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(),
				"RobotoRegular.ttf");
		Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(),
				"RobotoBold.ttf");

		applyTypefaceToTextView(v, R.id.verifyViewLabel1, robotoBold);
		applyTypefaceToTextView(v, R.id.verifyViewLabel2, robotoRegular);
		
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepCityLabel, robotoBold);
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepPrefixLabel, robotoBold);
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepConnectionLabel, robotoBold);
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepLicenceLabel, robotoBold);
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepBalanceLabel, robotoBold);
		
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepCity, robotoRegular);
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepPrefix, robotoRegular);
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepConnection, robotoRegular);
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepLicence, robotoRegular);
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepBalance, robotoRegular);
		
		applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepRechargeSuggestionLabel, robotoBold);

		return v;
    }
    
    /**
     * The id must name a TextView inside rootView; a missing id gives null and a non-TextView
     * fails the cast.
     */
    private static void applyTypefaceToTextView(View rootView, int textViewId,
            Typeface typeface)
    {
        TextView tv = (TextView) rootView.findViewById(textViewId);
        tv.setTypeface(typeface);
    }
	
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Refilling on each resume means the fees and balance are shown again for the current
		// mUser.
		setPrefixView();		
	}
	
	
    private void setPrefixView()
    {
    	if( mSelectedPrefix == null )
    	{
    		setEmptyView();
    	}
    	else
    	{
    		TextView cityView = (TextView)getView().findViewById( R.id.didFragmentBuySecondStepCity );
    		TextView prefixView = (TextView)getView().findViewById( R.id.didFragmentBuySecondStepPrefix );
    		
    		cityView.setText( mSelectedPrefix.getCityName() );
    		// The prefix is always shown with a leading plus: "49" becomes "+49", while "+49" is
    		// left unchanged.
    		prefixView.setText( mSelectedPrefix.getPhonePrefix().startsWith("+") ? mSelectedPrefix.getPhonePrefix() : "+" + mSelectedPrefix.getPhonePrefix() );
    		
    		if( mUser != null )
    		{
    			// If no price exists for the user's currency, the fee views keep whatever text
    			// they had, but the balance is still updated.
    			PrefixDIDPrice.Price price = mSelectedPrefix.getPriceForCurrencyCode( mUser.getUserCurrency() );
    			
    			if( price != null )
    			{
    				TextView connectionFeeView = (TextView)getView().findViewById( R.id.didFragmentBuySecondStepConnection );
    				TextView licenceFeeView = (TextView)getView().findViewById( R.id.didFragmentBuySecondStepLicence );
    				
    				connectionFeeView.setText( price.getFormattedConnectionFee() );
    				licenceFeeView.setText( price.getFormattedLicenseFee() );
    			}
    			
    			// Reached only with a non-null mUser, which setBalanceView dereferences.
    			setBalanceView();
    		}
    	}
    }
	
    /**
     * Needs both a view and a non-null mUser.
     */
    private void setBalanceView()
    {
    	final TextView balanceView = (TextView)getView().findViewById( R.id.didFragmentBuySecondStepBalance );
		balanceView.setText( mUser.getBalance().getCurrentFormated() );
    }
    
	private void setEmptyView()
    {
    }
	
	
	
	@Override
	public void onNewUserInfo(CalsatraUser user)
	{
		// Only the balance is redrawn here. Fees stay in the old user's currency until
		// setPrefixView next runs, for example on resume.
		mUser = user;
		if( getView() != null )
		{
			setBalanceView();
		}
	}

	@Override
	public void onUserLoggedOut()
	{
		if( mParentActivity == null)
		{
		}
		
	}
	
}
