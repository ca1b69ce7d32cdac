/*
 * Abstract base activity that keeps one CalsatraUser, a CalsatraApi client built around it, and a
 * named SharedPreferences file in step with the screen. On creation it restores the user and may
 * report a first start. On each resume it refreshes user data, registers SMS receivers and asks
 * for login when needed. Results come back through onUserInfoUpdated, which chains further
 * requests and pushes the new state to weakly held listeners. Preference changes reach the same
 * listeners through _spListener, which runs only between onResume and onPause. Subclasses supply
 * identifiers, phone numbers and about-box resources through the abstract hooks.
 */
package com.calsatra.lib.App;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.API.commands.AccessNumbersCommand;
import com.calsatra.lib.API.commands.FirstStartCommand;
import com.calsatra.lib.API.commands.RegistrationCommand;
import com.calsatra.lib.API.commands.UserinfoCommand;
import com.calsatra.lib.Billing.CalsatraPaymentDialog;
import com.calsatra.lib.Billing.CalsatraSmsPaymentDialog;
import com.calsatra.lib.Billing.CountryPriceDialog;
import com.calsatra.lib.Billing.PaymentSMSDeliveredBR;
import com.calsatra.lib.Billing.PaymentSMSSentBR;
import com.calsatra.lib.Dialogs.AboutDialog;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.LoginDialog;
import com.calsatra.lib.Dialogs.RegistrationDialog;
import com.calsatra.lib.Dialogs.UserinfoDialog;
import com.calsatra.lib.Dialogs.WarningDialog;
import com.calsatra.lib.R;
import com.calsatra.lib.SMS.AuthSMSDeliveredBR;
import com.calsatra.lib.SMS.AuthSMSSentBR;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class CalsatraFragmentActivity extends FragmentActivity implements CalsatraApp {
	/**
	 * IDs for the managed dialogs built in onCreateDialog; SETTINGS and FIRST_CTA get no dialog
	 * here, so a subclass must create them or showDialog gets whatever the superclass returns.
	 */
	protected static final int DIALOG_ID_LOGIN = 7401;
	protected static final int DIALOG_ID_REGISTER = 7402;
	protected static final int DIALOG_ID_USERINFO = 7403;
	protected static final int DIALOG_ID_SETTINGS = 7411;
	protected static final int DIALOG_ID_ABOUT = 7412;
	protected static final int DIALOG_ID_SPLASH = 7413;
	protected static final int DIALOG_ID_FIRST_CTA = 7500;

	/**
	 * Request code that onActivityResult matches to store a picked ringtone; public so other
	 * screens can start the picker with it.
	 */
	public static final int RINGTONE_PICKER_NUMBER_RESULT = 6001;
	
	/**
	 * First character must be a letter or digit, followed by 1 to 63 letters, digits, underscores
	 * or hyphens, so a valid name is 2 to 64 characters: "ab_c" passes, "a" is too short and "_ab"
	 * fails on the first character.
	 */
	protected static final String _usernameTemplate = "^[a-zA-Z0-9][a-zA-Z0-9_\\-]{1,63}$";
	/**
	 * One or more characters from letters, digits and the listed punctuation; a space or any other
	 * symbol anywhere makes the whole password fail.
	 */
	protected static final String _passwordTemplate = "^[a-zA-Z0-9\\.\\,\\=\\+\\-\\_\\)\\(\\*\\&\\|\\@\\!\\%\\#]+$";
	
	/**
	 * Both delays are in milliseconds as Handler.postDelayed expects: 20 s between first-start
	 * retries and 2 s between silent user-info retries while offline.
	 */
	protected static final long REFIRSTSTART_DELAY = 20000;
	protected static final long NONETWORK_DELAY = 2000;
	
	private static final String SAVED_USER_KEY = "SAVED_USER_KEY";
	
	protected CalsatraApi _api;
	protected CalsatraUser _user;
	
	/**
	 * Shared by reference with UserinfoDialog and with AccessNumbersCommand, so they are cleared
	 * in place and never replaced.
	 */
	protected ArrayList<String> _access_numbers = new ArrayList<String>();
	protected ArrayList<String> _voice_numbers = new ArrayList<String>();
	protected ArrayList<String> _sms_numbers = new ArrayList<String>();
	
	/**
	 * Receivers are created in onResume, unregistered in onPause and set to null in onStop, so
	 * each resume registers a fresh set.
	 */
	private BroadcastReceiver _pay_sent_receiver = null;
	private BroadcastReceiver _pay_delv_receiver = null;
	
	private BroadcastReceiver mAuthSentReceiver = null;
	private BroadcastReceiver mAuthDelvReceiver = null;
	
	protected SharedPreferences _sharedPrefs;
	private Handler _handler;
	private boolean _isNew;
	
	/**
	 * Listeners are held weakly so registration does not keep a fragment or dialog alive; cleared
	 * references are skipped during notification but never removed from these collections.
	 */
	private Collection< WeakReference<FromAndViaChangedListener> > mFromAndViaChangedListeners = new ArrayList< WeakReference<FromAndViaChangedListener> >();
	
	private Collection< WeakReference<UserinfoListener> > mUserinfoListeners = new ArrayList< WeakReference<UserinfoListener> >();
	
	private Collection< WeakReference<AccessNumbersListener> > mAccessNumbersListeners = new ArrayList< WeakReference<AccessNumbersListener> >();
	
	/**
	 * Listeners keyed by preference name; each key gets its own list, created on first
	 * registration for that key.
	 */
	private Map< String, Collection< WeakReference<CustomPreferenceListener> > > mCustomPrefListeners = new HashMap< String, Collection< WeakReference<CustomPreferenceListener> > >();
	
	/**
	 * Controls whether the price-list menu item is shown; the default hides it.
	 */
	protected boolean shouldListPrices() {
		return false;
	}
	
	
	/**
	 * Name of the SharedPreferences file used for all settings and saved credentials in this
	 * activity.
	 */
	protected abstract String getSharedPreferencesName();
	
	/**
	 * Resource IDs passed to AboutDialog; any left at 0 reach the dialog as 0.
	 */
	public static class AboutDialogInfo {
		public int iconResID = 0;
		public int appNameResID = 0;
		public int aboutResID = 0;
		public int licenseResID = 0;
	}
	
	/**
	 * onViaChanged receives true when the stored "send_via" int is nonzero; getDefaultFromNumber
	 * supplies the fallback when "def_number" is empty.
	 */
	public static interface FromAndViaChangedListener {
		public void onFromChanged(String number);
		public void onViaChanged(boolean isGSM);
		public String getDefaultFromNumber();
	}
	
	public static interface UserinfoListener {
		public void onNewUserInfo(CalsatraUser user);
		public void onUserLoggedOut();
	}
	
	public static interface AccessNumbersListener {
		public void onNewAccessNumbers(CalsatraUser user, List<String> accessNumbers, List<String> voiceNumbers, List<String> smsNumbers);
	}
	
	public static interface CustomPreferenceListener {
		public void onNewValue(String key, String value);
		public String getDefaultValueForKey(String key);
	}
	
	/**
	 * The new listener is first told the current send-via flag and stored from-number, then added
	 * only if not already present. The check compares identity, so registering the same object
	 * twice notifies it twice but stores it once. The stored number is passed as is, so an empty
	 * string reaches the listener here without the getDefaultFromNumber fallback used later.
	 */
	public void addFromAndViaChangedListener(FromAndViaChangedListener listener) {
		if (listener != null) {
			SharedPreferences sp = this.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			
			boolean currentSendViaGSM = sp.getInt("send_via", 0) != 0;
			String currentFromNumber = sp.getString("def_number", "");
			
			onSendViaNotifyListener(listener, currentSendViaGSM);
			onDefaultNumberNotifyListener(listener, currentFromNumber);
			
			for (WeakReference<FromAndViaChangedListener> existingListenerRef : mFromAndViaChangedListeners) {
				if (existingListenerRef.get() == listener) {
					return;
				}
			}
			
			WeakReference<FromAndViaChangedListener> listenerWeakRef = new WeakReference<CalsatraFragmentActivity.FromAndViaChangedListener>(listener);
			mFromAndViaChangedListeners.add(listenerWeakRef);
		}
	}
	
	/**
	 * Immediately replays the current state: registered users produce onNewUserInfo, anyone else,
	 * including a null user, produces onUserLoggedOut.
	 */
	public void addUserinfoListener(UserinfoListener listener) {
		if (listener != null) {
			if (_user != null && _user.isRegistered()) {
				onNewUserinfoNotify(listener);
			} else {
				onLogoutNotify(listener);
			}
			
			for (WeakReference<UserinfoListener> existingListenerRef : mUserinfoListeners) {
				if (existingListenerRef.get() == listener) {
					return;
				}
			}
			
			WeakReference<UserinfoListener> listenerWeakRef = new WeakReference<UserinfoListener>(listener);
			mUserinfoListeners.add(listenerWeakRef);
		}
	}
	
	/**
	 * Only a registered user triggers the immediate replay; otherwise the listener waits for the
	 * next access-number update.
	 */
	public void addAccessNumbersListener(AccessNumbersListener listener) {
		if (listener != null) {
			if (_user != null && _user.isRegistered()) {
				onNewAccessNumbersNotify(listener);
			}
			
			for (WeakReference<AccessNumbersListener> existingListenerRef : mAccessNumbersListeners) {
				if (existingListenerRef.get() == listener) {
					return;
				}
			}
			
			WeakReference<AccessNumbersListener> listenerWeakRef = new WeakReference<CalsatraFragmentActivity.AccessNumbersListener>(listener);
			mAccessNumbersListeners.add(listenerWeakRef);
		}
	}
	
	/**
	 * Falls back to opening the preferences by name when _sharedPrefs is still null, so this works
	 * before onCreate has run. The current value is read with the listener's own default, so two
	 * listeners on one key can see different values when the key is unset.
	 */
	public void addCustomPreferenceListener(String key, CustomPreferenceListener listener) {
		if (listener != null && key != null) {
			SharedPreferences sp = _sharedPrefs;
			if (sp == null) {
				sp = getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			}
			String currentValue = sp.getString(key, listener.getDefaultValueForKey(key));
			
			onNewPrefValueNotify(listener, key, currentValue);
			
			Collection< WeakReference<CustomPreferenceListener> > existingListenersForThisKey = mCustomPrefListeners.get(key);
			
			if (existingListenersForThisKey == null) {
				existingListenersForThisKey = new ArrayList< WeakReference<CustomPreferenceListener> >();
				mCustomPrefListeners.put(key, existingListenersForThisKey);
			}
			
			for (WeakReference<CustomPreferenceListener> existingListenerRef : existingListenersForThisKey) {
				if (existingListenerRef.get() == listener) {
					return;
				}
			}
			
			WeakReference<CustomPreferenceListener> listenerWeakRef = new WeakReference<CustomPreferenceListener>(listener);
			existingListenersForThisKey.add(listenerWeakRef);
		}
	}
	
	protected abstract AboutDialogInfo getAboutDialogInfo();
	
	/**
	 * Title for the splash dialog created in onCreateDialog; subclasses may override.
	 */
	protected String getSplashTitle() {
		return "Calsatra";
	}
	
	protected abstract Collection<PhoneNumber> getApplicationNumbers();
	
	protected abstract Collection<Integer> getPermittedPhoneTypes();
	
	protected abstract String getApplicationID();
	
	protected abstract String getAgentID();
	
	protected abstract boolean shouldShowSplash();
	
	/**
	 * Registered only between onResume and onPause, so changes made while paused are not
	 * forwarded. Every branch posts to the UI thread because listeners touch views. Key matching
	 * ignores case; a "username" change posts an empty task.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener _spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, final String changedKey) {
			
			if (changedKey.equalsIgnoreCase("send_via")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reads the value again inside the task instead of trusting prefs, so the
						// listener sees what is stored when the task runs.
						int sendVia = _sharedPrefs.getInt("send_via", 0);
						onSendViaChanged(sendVia != 0);
					}
				});
			} else if (changedKey.equalsIgnoreCase("def_number")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String from = _sharedPrefs.getString("def_number", "");
						onDefaultNumberChanged(from);
					}
				});
			} else if (changedKey.equalsIgnoreCase("username")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			} else {
				// Any other key reaches the subclass hook first and then the per-key custom
				// listeners.
				final String key = changedKey;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSettingChanged(key);
						onNewPrefValue(key);
					}
				});
			}
		}
	};
	
	/**
	 * Hook for preference keys not handled above; the default does nothing.
	 */
	protected void onSettingChanged(String key) {}
	
	/**
	 * Log tag, taken from the concrete subclass name.
	 */
	protected String getTag() {
		return getClass().getSimpleName();
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The splash appears only on a fresh start, not after a restore, which is why onResume
		// wraps its dismissal in a try.
		if (shouldShowSplash() && savedInstanceState == null) {
			showDialog(DIALOG_ID_SPLASH);
		}
		
		Intent startIntent = getIntent();
		
		// A user saved in onSaveInstanceState wins over the launch intent; a bare CalsatraUser is
		// used when neither supplies one, so _user is never null after this block.
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_USER_KEY)) {
			_user = (CalsatraUser)(savedInstanceState.getSerializable(SAVED_USER_KEY));
		} else {
			if (startIntent.hasExtra("user")) {
				_user = (CalsatraUser)(startIntent.getSerializableExtra("user"));
			} else {
				_user = new CalsatraUser();
			}
		}
		
		// _user must exist before the API client is built because CalsatraApi receives it; the
		// preferences and handler are needed by onResume and the retry tasks.
		_sharedPrefs = this.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
		_handler = new Handler();
		_api = new CalsatraApi(_user, getAgentID());
		_api.setLang(getString(R.string.api_ulang));
		
		super.onCreate(savedInstanceState);
		
		// HONEYCOMB_MR2 is API level 13; isSDKNew and the Holo theme choices depend on this flag.
		_isNew = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	
		if (isSDKNew()) setTheme(android.R.style.Theme_Holo_Light);
		
		// Reading the line number can throw, for instance without the phone-state permission; the
		// user's mobile number is then simply left unset.
		try {
			final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			_user.getNumbers().setMobileNumber(telephonyManager.getLine1Number());
		} catch (Exception e) {}
		
		// "first_start" defaults to true, so a fresh install reports a first start; the report and
		// its retries run through doNotifyFirstStart.
		if (_sharedPrefs.getBoolean("first_start", true)) doNotifyFirstStart();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a registered user is saved, so an unregistered one is rebuilt from the intent extra
		// or as a new CalsatraUser after a restart.
		if (_user != null && _user.isRegistered()) outState.putSerializable(SAVED_USER_KEY, _user);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		_sharedPrefs.registerOnSharedPreferenceChangeListener(_spListener);
		
		// An obsolete user is reloaded from the stored preferences and refreshed through a silent
		// user-info request; a current registered user instead refreshes its image and access
		// numbers, but only when a permitted network is up.
		if (_user.isObsolete()) {
			Log.i(getTag(), "user is obsolete");
			_user.loadFromPreferences(_sharedPrefs);

			if (_user.isRegistered()) {
				doRequestUserInfo(false);
			}
			
		} else {
			if (_user.isRegistered()) {
				boolean connected = this.isConnected(false);
				
				if (connected) {
					doRequestProfImg();
					doRequestAccessNumbers();
				}
			}
		}
		
		//
		// Registering receivers for sent and delivered SMS
		//
		_pay_sent_receiver = new PaymentSMSSentBR();
		_pay_delv_receiver = new PaymentSMSDeliveredBR();
		
		mAuthSentReceiver = new AuthSMSSentBR();
		mAuthDelvReceiver = new AuthSMSDeliveredBR();

		// Each receiver listens on an action string the subclass provides; onPause must unregister
		// all four or the next resume would register duplicates.
		registerReceiver(_pay_sent_receiver, new IntentFilter(getSmsPaySendIntentId()));
		registerReceiver(_pay_delv_receiver, new IntentFilter(getSmsPayDeliveredIntentId()));

		registerReceiver(mAuthSentReceiver, new IntentFilter(getSmsAuthSendIntentId()));
		registerReceiver(mAuthDelvReceiver, new IntentFilter(getSmsAuthDeliveredIntentId()));
		
		// will differentiate between logged and not logged user
		setUserInterface();
		
		// dismissDialog throws if the splash was never shown, for example after a restore, so the
		// exception is swallowed.
		if (shouldShowSplash()) {
			try { dismissDialog(DIALOG_ID_SPLASH); } catch (Exception e) {}
		}
		
		// Any user still unregistered after the refresh gets the login dialog on every resume.
		if (!_user.isRegistered()) onRequestLogin();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		_sharedPrefs.unregisterOnSharedPreferenceChangeListener(_spListener);
		
		// Pending silent retries are cancelled so they do not run while the activity is paused;
		// onResume or a later request schedules new ones.
		_handler.removeCallbacks(_reUserInfo);
		_handler.removeCallbacks(_reFirstStart);
		
		// Null checks allow onPause to run even if onResume did not create the receivers.
		if (_pay_sent_receiver != null) this.unregisterReceiver(_pay_sent_receiver);
		if (_pay_delv_receiver != null) this.unregisterReceiver(_pay_delv_receiver);
		
		if (mAuthSentReceiver != null) this.unregisterReceiver(mAuthSentReceiver);
		if (mAuthDelvReceiver != null) this.unregisterReceiver(mAuthDelvReceiver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		_pay_sent_receiver = null;
		_pay_delv_receiver = null;
		
		mAuthSentReceiver = null;
		mAuthDelvReceiver = null;
	}
	
	
	protected Dialog onCreateDialog(int dialogID) {
		// Starts from the superclass result so IDs not handled in this switch, such as SETTINGS,
		// keep that result.
		Dialog dialog = super.onCreateDialog(dialogID);
        
        switch (dialogID) {
        	case DIALOG_ID_LOGIN:
        		dialog = new LoginDialog(this, this);
        		break;
        		
        	case DIALOG_ID_REGISTER:
        		dialog = new RegistrationDialog(this);
        		break;
        		
        	case DIALOG_ID_USERINFO:
        		// The dialog receives the live lists and user rather than copies, and
        		// onPrepareDialog subscribes it for later updates.
        		dialog = new UserinfoDialog(this, this, _user, _access_numbers, _voice_numbers, _sms_numbers);
        		break;
        		
        	case DIALOG_ID_ABOUT:
        		
        		// If the package lookup fails, AboutDialog gets a null version name and version
        		// code 0.
        		String version = null;
	        	int versionCode = 0;
	        	
	        	try {
	        		ComponentName comp = new ComponentName(this, this.getClass());
	        	    PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        	    
	        	    version = pinfo.versionName;
	        	    versionCode = pinfo.versionCode;
	        	} catch (Exception e) {}
        		
	        	AboutDialogInfo adi = getAboutDialogInfo();
        		
        		dialog = new AboutDialog(this, adi.iconResID, adi.appNameResID, adi.aboutResID, version, versionCode, adi.licenseResID);
        		break;
        		
        	case DIALOG_ID_SPLASH:
        		dialog = new SplashDialog(this);
        		// The splash cannot be cancelled by the user; only the dismissal in onResume
        		// closes it.
        		dialog.setCancelable(false);
        	    dialog.setTitle(getSplashTitle());
        		break;
        		
        	case DIALOG_ID_FIRST_CTA:
        		
        		break;
        }
        
        return dialog;
        
    }

	protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        
        switch (dialogID) {
        	case DIALOG_ID_USERINFO:
        		// Runs each time the dialog is shown; the identity checks keep one entry per
        		// dialog while the immediate replay refreshes its contents.
        		addAccessNumbersListener( ((UserinfoDialog)dialog) );
        		addUserinfoListener( ((UserinfoDialog)dialog) );
        		break;
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        
        getMenuInflater().inflate(R.menu.common_options_menu, menu);
        // Inflated once per menu, so the price item's visibility comes from shouldListPrices at
        // creation time.
        menu.findItem(R.id.comtubeact_list_prices).setVisible(shouldListPrices());
        
        return true;
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Re-evaluated whenever the menu is prepared, so user info, refresh and recharge items
        // appear only for a registered user.
        menu.findItem(R.id.comtubeact_userinfo).setVisible( _user.isRegistered() );
        menu.findItem(R.id.comtubeact_refresh_info).setVisible(_user.isRegistered());
        menu.findItem(R.id.comtubeact_recharge).setVisible(_user.isRegistered());
        
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass gets the item first; this switch runs only if it declines, and unknown
    	// IDs return false so other handlers can take them.
    	if (!super.onOptionsItemSelected(item)) {
	    	int itemId = item.getItemId();
	    	
	    	if (itemId == R.id.comtubeact_userinfo) {
	    		showDialog(DIALOG_ID_USERINFO);
	    	} else if (itemId == R.id.comtubeact_settings) {
	    		showDialog(DIALOG_ID_SETTINGS);
	    	} else if (itemId == R.id.comtubeact_refresh_info) {
	    		doRequestUserInfo(false);
	    	} else if (itemId == R.id.comtubeact_about) {
	    		onAbout();
	    	} else if (itemId == R.id.comtubeact_recharge) {
	    		onRecharge();
	    	} else if (itemId == R.id.comtubeact_list_prices) {
	    		showAllPrices();
	    	} else {
	    		return false;
	    	}
    	}
    	
    	return true;
    }	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == RINGTONE_PICKER_NUMBER_RESULT && resultCode == RESULT_OK) {

			// The preference write runs off the UI thread because commit is synchronous.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					SharedPreferences.Editor editor = _sharedPrefs.edit();
					
					// A null URI means the user picked silence, stored as the literal "silent"
					// rather than as an absent value.
					Uri soundUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (soundUri != null) {
						editor.putString("new_message_sound", soundUri.toString());
					} else {
						editor.putString("new_message_sound", "silent");
					}
					
					editor.commit();
					return null;
				}
			}.execute();
		}
	}
    
    public boolean isSDKNew() {
    	return _isNew;
    }
	
	
	private final boolean isConnectedOrConnecting(NetworkInfo networkInfo) {
        return (networkInfo == null) ? false : networkInfo.isConnectedOrConnecting();
    }
	
	@SuppressWarnings("deprecation")
	private final boolean isConnected(NetworkInfo networkInfo) {
		return (networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED);
	}
	
	/**
	 * Returns true only when a mobile or Wi-Fi network is actually connected and the matching
	 * "use_gsm" or "use_wifi" setting, both defaulting to true, allows it. The first check treats
	 * "connecting" as alive so the second can report it separately. For example, Wi-Fi connected
	 * with use_wifi false returns false and, with show_dialog, asks the user to change network
	 * settings. An active network of any other type returns false without a dialog.
	 */
	public final boolean isConnected(boolean show_dialog) {
		boolean result = false;
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        
		if (cm == null) {
			if (show_dialog) {
				DialogHelper.getWarningDialog(this, R.string.app_common_no_network).show();
			}
		} else {
			if (!isConnectedOrConnecting(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) &&
				!isConnectedOrConnecting(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI))) {
				
				Log.e("checkNetwork", "disconnected");
				
				if (show_dialog) {
					DialogHelper.getWarningDialog(this, R.string.app_common_no_network).show();
				}
			} else if (!isConnected(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) &&
					   !isConnected(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI))) {
				
				Log.w("checkNetwork", "connecting");
				
				if (show_dialog) {
					DialogHelper.getWarningDialog(this, R.string.app_common_no_network).show();
				}
			} else {
				if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
					if (_sharedPrefs.getBoolean("use_gsm", true)) {
						result = true;
					} else {
						Log.w("checkNetwork", "connected, not allowed");
						
						if (show_dialog) {
							DialogHelper.getWarningDialog(this, R.string.app_common_change_network_settings).show();
						}
					}
				} else if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
					if (_sharedPrefs.getBoolean("use_wifi", true)) {
						result = true;
					} else {
						Log.w("checkNetwork", "connected, not allowed");

						if (show_dialog) {
							DialogHelper.getWarningDialog(this, R.string.app_common_change_network_settings).show();
						}
					}
				}
            }
		}
		
		return result;
	}
    
	/**
	 * Offline attempts and failed commands both reschedule themselves through _reFirstStart after
	 * REFIRSTSTART_DELAY; onPause cancels that retry, and only onCreate starts the chain again.
	 */
	protected void doNotifyFirstStart() {
		if (!this.isConnected(false)) {
			_handler.postDelayed(_reFirstStart, REFIRSTSTART_DELAY);
		} else {
			final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String mobile ="";
			
			// The mobile number stays empty when the telephony call throws.
			try { mobile = telephonyManager.getLine1Number(); } catch (Exception e) {}
			
			FirstStartCommand fsc = new FirstStartCommand(_sharedPrefs) {

				@Override
				public void onFSFail() {
					// retry the command later
					_handler.postDelayed(_reFirstStart, REFIRSTSTART_DELAY);
				}

				@Override
				public void onFSSuccess() {
					
				}
				
			};
			
			// The same command object is passed for both callback parameters.
			_api.notifyFirstStart(mobile, fsc, fsc);
		}
	}
	
	/**
	 * Retry tasks are fields so onPause can remove exactly these instances from the handler.
	 */
	private Runnable _reUserInfo = new Runnable() {
		@Override
		public void run() {
			doRequestUserInfo(false);
		}
	};
	
	private Runnable _reFirstStart = new Runnable() {
		@Override
		public void run() {
			doNotifyFirstStart();
		}
	};
	
	/**
	 * Clears in-memory state only; stored credentials stay in preferences, unlike onLogout.
	 */
	public void doClear() {
		_user.clear();
		
		_access_numbers.clear();
		_sms_numbers.clear();
		_voice_numbers.clear();
	}
	
	public void doLogin(String username, String password) {
		doClear();
		
		// showResult is true here, so validation and network problems are shown to the user and no
		// silent retry is scheduled.
		_user.setUserInfo(username, password, null);
		
		doRequestUserInfo(true);
	}
	
	/**
	 * Credentials are validated against the same templates that doRequestUserInfo checks later;
	 * when the command reports completion, onRegistration requests user info.
	 */
	public void doRegister(final String username, final String password, final String mobile_number) {
		doClear();
		
		if (username == null || !Pattern.matches(_usernameTemplate, username)) {
			DialogHelper.getWarningDialog(this, R.string.api_invalid_username).show();
		} else if (password == null || !Pattern.matches(_passwordTemplate, password)) {
			DialogHelper.getWarningDialog(this, R.string.api_invalid_password).show();
		} else {
			_user.setUserInfo(username, password, null);
			
			RegistrationCommand rc = new RegistrationCommand(this) {
				@Override
				public void onRegistrationCompleted() {
					CalsatraFragmentActivity.this.onRegistration();
				}
			};
			
			_api.register(mobile_number, rc, rc);
		}
	}
	
	public void doRequestUserInfo(final boolean showResult) {
		// With showResult true, isConnected has already shown a warning and no retry is queued; a
		// silent request instead retries every NONETWORK_DELAY until connected or paused.
		if (!this.isConnected(showResult)) {
			if (!showResult) _handler.postDelayed(_reUserInfo, NONETWORK_DELAY);
		} else {
			// A missing username or password warns only for user-initiated requests, but a value
			// that fails its template always warns.
			if (_user.getUsername() == null) {
				if (showResult) {
					DialogHelper.getWarningDialog(this, R.string.api_invalid_username).show();
				}
			} else if (!Pattern.matches(_usernameTemplate, _user.getUsername())) {
				DialogHelper.getWarningDialog(this, R.string.api_invalid_username).show();
			} else if (_user.getPassword() == null) {
				if (showResult) {
					DialogHelper.getWarningDialog(this, R.string.api_invalid_password).show();
				}
			} else if (!Pattern.matches(_passwordTemplate, _user.getPassword())) {
				DialogHelper.getWarningDialog(this, R.string.api_invalid_password).show();
			} else {
				
				// The anonymous subclass routes the command's callbacks back into this activity's
				// hooks; onLeaveBackground leads to onUserInfoUpdated.
				UserinfoCommand uiCommand = new UserinfoCommandExtended(this, showResult, _user, _sharedPrefs) {
					
					@Override protected void onObsoleteNumber() {
						CalsatraFragmentActivity.this.onObsoleteProfileNumber();
					}
					
					@Override protected void onNoNumbers() {
						CalsatraFragmentActivity.this.onNoProfileNumbers();
					}
					
					@Override protected void onLeaveBackground(int apiID) {
						CalsatraFragmentActivity.this.onUserInfoUpdated(apiID);
					}
					
					@Override protected Collection<PhoneNumber> getAppNumbers() {
						return CalsatraFragmentActivity.this.getApplicationNumbers();
					}
				};
				
				_api.getUserinfo(getPermittedPhoneTypes(), uiCommand, uiCommand);
			}
		}
	}
	
	protected void doRequestProfImg() {
		
		// Uses the same command type as user info with showResult false; completion goes through
		// onUserInfoUpdated with the API ID the command reports.
		UserinfoCommand uiCommand = new UserinfoCommandExtended(this, false, _user, _sharedPrefs) {
			@Override protected void onLeaveBackground(int apiID) {
				CalsatraFragmentActivity.this.onUserInfoUpdated(apiID);
			}
		};
		
		_api.getUserImg(uiCommand, uiCommand);
	}
	
	protected void doRequestAccessNumbers() {
		// The command receives the three shared lists in the order access, sms, voice; completion
		// is reported as APIs.ACC_NUMS.
		AccessNumbersCommand anc = new AccessNumbersCommand(_access_numbers, _sms_numbers, _voice_numbers) {
    		@Override public void onAccessNumsUpdated() {
    			// 3: access numbers updated
    			CalsatraFragmentActivity.this.onUserInfoUpdated(APIs.ACC_NUMS);
    		}
    	};
    	
    	_api.getAccessNumbers(anc, anc);
	}
	
	public CalsatraUser getCalsatraUser() {
		return _user;
	}
	
	/**
	 * Shows the login dialog; onUserInfoUpdated dismisses it after a successful user-info
	 * response.
	 */
	public void onRequestLogin() {
		showDialog(DIALOG_ID_LOGIN);
	}
	
	/**
	 * Final so subclasses cannot skip the stored-key removal. Removing "def_number" while the
	 * preference listener is registered also triggers onDefaultNumberChanged with an empty value,
	 * so from-number listeners fall back to their own defaults.
	 */
	public final void onLogout() {
		_user.clear();
		
		_access_numbers.clear();
		_voice_numbers.clear();
		_sms_numbers.clear();
		
		SharedPreferences.Editor editor = _sharedPrefs.edit();
		
		editor.remove("username");
    	editor.remove("password");
    	editor.remove("account");
    	editor.remove("def_number");
    	editor.remove("crcy");
    	editor.remove("critbalance");
    	editor.remove("balance");
    	editor.remove("t_plan");
    	
		// commit writes synchronously, so the keys are gone before the UI and listeners are
		// updated.
		editor.commit();
		
		setUserInterface();
		
		onLogoutExtraAction();
	}
	
	private void onLogoutExtraAction() {
		for (WeakReference<UserinfoListener> listenerRef : mUserinfoListeners) {
			if (listenerRef.get() != null) {
				onLogoutNotify(listenerRef.get());
			}
		}
	}
	
	/**
	 * Each notify helper swallows listener exceptions so one failing listener does not stop
	 * delivery to the rest.
	 */
	private void onLogoutNotify(UserinfoListener listener) {
		try {
			listener.onUserLoggedOut();
		} catch (Exception e) { }
	}
	
	
	private void onNewUserinfo() {
		for (WeakReference<UserinfoListener> listenerRef : mUserinfoListeners) {
			if (listenerRef.get() != null) {
				onNewUserinfoNotify(listenerRef.get());
			}
		}
	}
	
	private void onNewUserinfoNotify(UserinfoListener listener) {
		try {
			listener.onNewUserInfo(_user);
		} catch (Exception e) {}
	}
	
	
	private void onNewAccessNumbers() {
		for (WeakReference<AccessNumbersListener> listenerRef : mAccessNumbersListeners) {
			if (listenerRef.get() != null) {
				onNewAccessNumbersNotify(listenerRef.get());
			}
		}
	}
	
	private void onNewAccessNumbersNotify(AccessNumbersListener listener) {
		try {
			listener.onNewAccessNumbers(_user, _access_numbers, _voice_numbers, _sms_numbers);
		} catch (Exception e) {}
	}
	
	
	private void onNewPrefValue(String prefName) {
		Collection< WeakReference<CustomPreferenceListener> > prefListenersRefs = mCustomPrefListeners.get(prefName);
		
		if (prefListenersRefs != null) {
			for (WeakReference<CustomPreferenceListener> listenerRef : prefListenersRefs) {
				CustomPreferenceListener listener = listenerRef.get();
				
				if (listener != null) {
					// Each listener's own default is used when the key is unset, matching
					// addCustomPreferenceListener.
					String value = _sharedPrefs.getString(prefName, listener.getDefaultValueForKey(prefName));
					onNewPrefValueNotify(listener, prefName, value);
				}
			}
		}
	}
	
	private void onNewPrefValueNotify(CustomPreferenceListener listener, String key, String value) {
		try {
			listener.onNewValue(key, value);
		} catch (Exception e) {}
	}
	
	
	/**
	 * Both label hooks are empty by default; subclasses fill them in to show login and balance
	 * state.
	 */
	private void setUserInterface() {
		setAuthLabel();
		setBalanceLabel();
	}
	
	protected void setAuthLabel() {
	}
	
	protected void setBalanceLabel() {
	}
	
	private void onSendViaChanged(boolean toGSM) {
		for (WeakReference<FromAndViaChangedListener> listenerRef : mFromAndViaChangedListeners) {
			FromAndViaChangedListener listener = listenerRef.get();
			if (listener != null) {
				onSendViaNotifyListener(listener, toGSM);
			}
		}
	}
	
	private void onSendViaNotifyListener(FromAndViaChangedListener listener, boolean toGSM) {
		try {
			listener.onViaChanged(toGSM);
		} catch (Exception e) {}
	}
	
	
	private void onDefaultNumberChanged(String defaultNumber) {
		for (WeakReference<FromAndViaChangedListener> listenerRef : mFromAndViaChangedListeners) {
			FromAndViaChangedListener listener = listenerRef.get();
			
			if (listener != null) {
				String newDefaultNumber;
				
				// An empty or null stored number is replaced per listener by its own
				// getDefaultFromNumber, so listeners can receive different values.
				if (defaultNumber == null || defaultNumber.length() == 0) {
					newDefaultNumber = listener.getDefaultFromNumber();
				} else {
					newDefaultNumber = defaultNumber;
				}
				
				onDefaultNumberNotifyListener(listener, newDefaultNumber);
			}
		}
	}
	
	private void onDefaultNumberNotifyListener(FromAndViaChangedListener listener, String defaultNumber) {
		try {
			listener.onFromChanged(defaultNumber);
		} catch (Exception e) {}
	}
	
	
	protected void onObsoleteProfileNumber() {
		Dialog dialog;
		
		// On API 13 and above the warning uses the Holo light dialog theme; either way its extra
		// action opens the settings dialog.
		if (isSDKNew()) {
			dialog = new WarningDialog(this, android.R.style.Theme_Holo_Light_Dialog, R.string.app_common_number_obsolete) {
				@Override
				public void extraAction() { CalsatraFragmentActivity.this.showDialog(DIALOG_ID_SETTINGS); }
			};
		} else {
			dialog = new WarningDialog(this, R.string.app_common_number_obsolete) {
				@Override
				public void extraAction() { CalsatraFragmentActivity.this.showDialog(DIALOG_ID_SETTINGS); }
			};
		}
		
		dialog.show();
	}
	
	protected void onNoProfileNumbers() {
		DialogHelper.getWarningDialog(this, R.string.app_common_failed_to_detect_phone).show();
	}
	
	/**
	 * USERINFO closes the login dialog and chains image and access-number requests, which come
	 * back here as USERIMG and ACC_NUMS. Other IDs are ignored.
	 */
	protected void onUserInfoUpdated(int apiID) {
		switch (apiID) {
			case APIs.USERINFO:
				try {
					// The try covers the case where the login dialog was never shown, since
					// dismissDialog throws then.
					dismissDialog(DIALOG_ID_LOGIN);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				} catch (Exception e) {}
				
				doRequestProfImg();
				doRequestAccessNumbers();
				onNewUserinfo();
				
				setUserInterface();
				break;
				
			case APIs.USERIMG:
				setUserInterface();
				onNewUserinfo();
				break;
				
			case APIs.ACC_NUMS:
				setUserInterface();
				onNewAccessNumbers();
				break;
		}
	}
	
	/**
	 * After registration the login data set in doRegister is fetched silently, so a missing
	 * network leads to retries instead of a warning.
	 */
	protected void onRegistration() {
		try {
			dismissDialog(DIALOG_ID_REGISTER);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception e) {}
		
		doRequestUserInfo(false);
	}
	
	protected void onAbout() {
		showDialog(DIALOG_ID_ABOUT);
	}
	
	/**
	 * Opened from the price-list menu item, which appears only when shouldListPrices returns true.
	 */
	protected void showAllPrices() {
		CountryPriceDialog cpd = new CountryPriceDialog(this, _api);
		cpd.show();
	}
	
	@Override
    public void onRecharge() {
		if (_user.isRegistered()) {
	    	if (_user.isRussian()) {
	    		new CalsatraSmsPaymentDialog(this, this, _api, _user, getApplicationID()).show();
	    	} else {
	    		new CalsatraPaymentDialog(this, _api, _user, getApplicationID()).show();
	    	}
		}
    }
	
	public CalsatraApi getApi() {
		return _api;
	}

	@Override
	public abstract String getSmsPaySendIntentId();
	@Override
	public abstract String getSmsPayDeliveredIntentId();
	
	@Override
	public abstract String getSmsAuthSendIntentId();
	@Override
	public abstract String getSmsAuthDeliveredIntentId();
	
	@Override
	public String getAccount() {
		// Returns null for an unregistered user rather than whatever account the user object
		// holds.
		return _user.isRegistered() ? _user.getAccount() : null;
	}
	
	@Override
	public String getAgentId() {
		// Exposes the subclass's getAgentID through the CalsatraApp interface; the same value was
		// given to CalsatraApi in onCreate.
		return getAgentID();
	}
	
	@Override
	public void addSmsPaymentReceiver() {
	}
	
}
