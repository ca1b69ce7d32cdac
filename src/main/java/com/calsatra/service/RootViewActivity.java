/*
 * Hosts the virtual-number screens in a single container behind a slider menu. It keeps a chain of
 * State nodes that mirrors the screen history and drives the bar title and the menu button icon. A
 * top-level screen replaces the chain with one root node and swaps in its fragment without a
 * back-stack entry. A detail screen or a later buy step pushes a node and adds a back-stack entry.
 * Back pops one node and then lets the framework pop the fragment, which keeps the two stacks in
 * step.
 */
package com.calsatra.service;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.calsatra.lib.App.AboutFragment;
import com.calsatra.lib.App.AboutMoreFromDevFragment;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.App.CalsatraFragmentSliderMenuActivity;
import com.calsatra.lib.App.UserinfoFragment;
import com.calsatra.lib.Dialogs.CommonSettingsDialog;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.lib.dids.DIDInfo;
import com.calsatra.lib.fragments.DIDListCountriesFragment;
import com.calsatra.lib.slidermenu.SliderMenuItem;
import com.calsatra.lib.slidermenu.SliderMenuItemBalance;
import com.calsatra.service.fragments.DIDListDIDsFragment;
import com.calsatra.service.fragments.DIDSettingsFragment;
import com.calsatra.service.fragments.DIDStatsFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class RootViewActivity extends CalsatraFragmentSliderMenuActivity implements CalsatraFragmentSliderMenuActivity.BuyNumberDelegate {
	
	/**
	 * The current, deepest node of the chain; a null mParent means a top-level screen is shown.
	 */
	private State mState = new State("Selected number");

	private static final String SAVED_STATES_KEY = "root_view_states";
	private static final String SERVICE_AGENT_ID = "YOUR_AGENT_ID";
	private static final String SERVICE_SP_NAME = "ComtubeServicePreferences0";
	
	private static final String SERVICE_SMS_PAYMENT_SENT = "SERVICE_SMS_PAYMENT_SENT";
	private static final String SERVICE_SMS_PAYMENT_DELIVERED = "SERVICE_SMS_PAYMENT_DELIVERED";
	private static final String SERVICE_SMS_AUTH_SENT = "SERVICE_SMS_AUTH_SENT";
	private static final String SERVICE_SMS_AUTH_DELIVERED = "SERVICE_SMS_AUTH_DELIVERED";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.root_view);
		
		// On a top-level screen the button toggles the slider; on a pushed screen it acts as back,
		// which also pops the state.
		findViewById(R.id.quasiActionBarMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mState.mParent != null) {
					onBackPressed();
				} else {
					if (getSlideHolder().isOpened()) {
						getSlideHolder().close();
					} else {
						getSlideHolder().open();
					}
				}
			}
		});
		
		// Shows the first buy step only on a fresh start; after recreation the restored fragments
		// are kept, and so are the titles of their states.
		if (savedInstanceState == null) {
			showBuyFirstStep(this);
		} else {
			ArrayList<String> titles = savedInstanceState.getStringArrayList(SAVED_STATES_KEY);
			for (int i = 0; i < titles.size(); i++) {
				// The first title becomes the root and each later title is pushed. With two saved
				// titles, the second screen is restored with the back arrow showing.
				mState = i == 0 ? mState.replace(new State(titles.get(i))) : mState.push(new State(titles.get(i)));
			}
			setButtonView();
		}

	}
	
	@Override
	protected List<SliderMenuItem> getSliderMenuItems() {
		// Positions in this list are the adapter positions, so this order is the order on screen.
		// One builder is reused: the first build yields a header with only a title, and
		// setTitle(null) is needed before the next build so that later entries are regular rows.
		// Label, icon and listener are overwritten for each entry.
		List<SliderMenuItem> menuItems = new ArrayList<SliderMenuItem>();
		
		// Kept final so the click listeners below can close the slider.
		final SlideHolder sh = (SlideHolder) findViewById(R.id.slideHolder);
		
		SliderMenuItem.Builder itemsBuilder = new SliderMenuItem.Builder(this);
		itemsBuilder.setTitle(getString(R.string.slider_menu_virtual_numbers));
		menuItems.add(itemsBuilder.build());
		
		menuItems.add(getCommonMenuItemBuyNumber(getString(R.string.slider_menu_buy), this));
		
		itemsBuilder.setTitle(null).setLabel(getString(R.string.settings_title)).setIconResID(R.drawable.slider_menu_settings)
		.setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unregistered user is sent to login instead of the screen; the slider closes
				// either way.
				if (_user.isRegistered()) {
					viewSettingsList();
				} else {
					onRequestLogin();
				}
				sh.close();
			}
		});
		menuItems.add(itemsBuilder.build());

		itemsBuilder.setLabel(getString(R.string.slider_menu_all_countries)).setIconResID(R.drawable.slider_menu_tariffs)
		.setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_user.isRegistered()) {
					viewCountriesList();
				} else {
					onRequestLogin();
				}
				sh.close();
			}
		});
		menuItems.add(itemsBuilder.build());
		
		menuItems.add(getCommonMenuItemCalsatraCommonHeader());

		itemsBuilder.setLabel(getString(R.string.slider_menu_statistics)).setIconResID(R.drawable.slider_menu_stats)
		.setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_user.isRegistered()) {
					viewStats();
				} else {
					onRequestLogin();
				}
				sh.close();
			}
		});
		menuItems.add(itemsBuilder.build());
		
		menuItems.add(getCommonMenuItemProfileInfo());
		
		// Building this entry registers it as a user-info listener, so it follows balance updates
		// from here on.
		menuItems.add(new SliderMenuItemBalance(this));
		
		menuItems.add(getCommonMenuItemRecharge());
		
		menuItems.add(getCommonMenuItemAbout());
		
		menuItems.add(getCommonMenuItemMoreFromCalsatra());
		
		return menuItems;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the current node's title, which is otherwise only set when the chain changes.
		mState.setTitle();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The titles from the root to the current state, for onCreate to rebuild the chain.
		ArrayList<String> titles = new ArrayList<String>();
		// Walks from the current node up to the root, inserting each title at the front, so the
		// list runs root first. After one DID is opened from the settings list, it saves
		// "!Settings" and then "!Settings for: " followed by the DID.
		for (State state = mState; state != null; state = state.mParent) {
			titles.add(0, state.mTitle);
		}
		outState.putStringArrayList(SAVED_STATES_KEY, titles);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		// The managed-dialog mechanism builds this once per id; onPrepareDialog then refreshes it
		// with the current user and preferences each time it is shown.
		if (dialogID == DIALOG_ID_SETTINGS) return new CommonSettingsDialog(this, _user, _sharedPrefs);
		return super.onCreateDialog(dialogID);
	}
	
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		super.onPrepareDialog(dialogID, dialog);
		if (dialogID == DIALOG_ID_SETTINGS) ((CommonSettingsDialog) dialog).refresh(this, _user, _sharedPrefs);
	}
	
	@Override
	protected boolean shouldShowSplash() {
		return true;
	}
	@Override
	protected String getSplashTitle() {
		return "Calsatra " + getString(R.string.app_name);
	}
	
	@Override
	protected CalsatraFragmentActivity.AboutDialogInfo getAboutDialogInfo() {
		CalsatraFragmentActivity.AboutDialogInfo ret = new CalsatraFragmentActivity.AboutDialogInfo();
		ret.iconResID = R.drawable.virtual_numbers_icon;
		ret.appNameResID = R.string.app_name;
		ret.aboutResID = R.string.virtual_numbers_about;
		ret.licenseResID = 0;
		return ret;
	}
	
	@Override
	protected String getAgentID() {
		return SERVICE_AGENT_ID;
	}
	
	@Override
	protected String getSharedPreferencesName() {
		return SERVICE_SP_NAME;
	}
	
	@Override
	protected Collection<PhoneNumber> getApplicationNumbers() {
		ArrayList<PhoneNumber> extraNumbers = new ArrayList<PhoneNumber>();
		// Only a registered user's SIP number is added; otherwise the collection is empty.
		if (_user.isRegistered()) {
			extraNumbers.add(new PhoneNumber(_user.getSip()));
		}
		return extraNumbers;
	}
	
	@Override
	protected Collection<Integer> getPermittedPhoneTypes() {
		HashSet<Integer> phoneTypes = new HashSet<Integer>();
		
		// Together with the line below, this yields nine values: 100 through 107, and 300.
		for (int i = 100; i <= 107; ++i) {
			phoneTypes.add(i);
		}
		
		phoneTypes.add(300);
		
		return phoneTypes;
	}
	
	@Override
	public String getSmsPaySendIntentId() {
		return SERVICE_SMS_PAYMENT_SENT;
	}
	
	@Override
	public String getSmsPayDeliveredIntentId() {
		return SERVICE_SMS_PAYMENT_DELIVERED;
	}
	
	@Override
	public String getSmsAuthSendIntentId() {
		return SERVICE_SMS_AUTH_SENT;
	}
	
	@Override
	public String getSmsAuthDeliveredIntentId() {
		return SERVICE_SMS_AUTH_DELIVERED;
	}
	
	@Override
	protected String getApplicationID() {
		return "CalsatraVirtualNumber";
	}

	private void viewCountriesList() {
		final Fragment fragment = new DIDListCountriesFragment();
		
		// Replacing makes the countries list a root screen, so the menu icon shows and the chain
		// keeps no earlier node.
		mState = mState.replace(new State(getString(R.string.ab_all_countries)));
		
		replaceFragment(fragment, false);
	}

	
	private void viewSettingsList() {
		final DIDListDIDsFragment fragment = new DIDListDIDsFragment();
		fragment.setOnDIDSelectedListener(new DIDListDIDsFragment.OnDIDSelectedListener() {
			@Override
			public void onDIDSelected(DIDInfo didInfo) {
				viewSettingsForDID(didInfo);
			}
		});
		mState = mState.replace(new State("!Settings"));
		
		replaceFragment(fragment, false);
	}
	
	private void viewSettingsForDID(DIDInfo didInfo) {
		final DIDSettingsFragment fragment = new DIDSettingsFragment();
		fragment.viewSettingsForDID(didInfo);
		// Pushed under the settings list's node and added to the back stack, so back returns to
		// the list.
		mState = mState.push(new State("!Settings for: " + didInfo.getDID()));
		
		replaceFragment(fragment, true);
	}
	
	private void viewStats() {
		final Fragment fragment = new DIDStatsFragment();
		
		mState = mState.replace(new State("!Statistics"));
		
		replaceFragment(fragment, false);
	}
	
	/**
	 * Callers update mState before calling, because setButtonView reads it to pick the button
	 * icons. The transaction commits asynchronously, but the icons change at once.
	 */
	private void replaceFragment(Fragment fragment, boolean addToBackStack) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.replace(R.id.mainLayout, fragment);
		fragmentTransaction.commit();
		
		setButtonView();
	}
	
	@Override
	public void onBackPressed() {
		
		// At a root node pop returns the same node, so the chain is unchanged and only the
		// framework handles back.
		mState = mState.pop();
		
		setButtonView();
		super.onBackPressed();
	}

	/**
	 * A doubly linked node. push links a child under this node, replace returns the given node
	 * with no parent, and pop steps back to the parent. push, replace and a pop that has a parent
	 * each set the bar title of the node they return.
	 */
	private class State {
		
		private String mTitle;
		private State mChild = null;
		private State mParent = null;
		
		public State(String title) {
			mTitle = title;
		}
		
		public void setTitle() {
			setQuasiActionBatTitle(mTitle);
		}
		
		public State pop() {
			if (mParent != null) {
				// Clearing the child link detaches the popped node from its parent.
				mParent.mChild = null;
				mParent.setTitle();
				return mParent;
			} else {
				return this;
			}
		}
		
		public State push(State child) {
			this.mChild = child;
			child.mParent = this;
			mChild.setTitle();
			return mChild;
		}
		
		public State replace(State replace) {
			replace.setTitle();
			// Dropping the parent starts a new chain; the old nodes are no longer reachable from
			// mState.
			replace.mParent = null;
			return replace;
		}
	}
	
	private void setButtonView() {
		TextView mb = (TextView)findViewById(R.id.quasiActionBarMenuButton);
		// A root node shows the menu icon; a pushed node shows a back arrow plus a right-hand
		// icon.
		if (mState.mParent == null) {
			mb.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.quasi_ab_menu, 0);
		} else {
			mb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quasi_ab_left, 0, R.drawable.quasi_ab_virtual_number, 0);
		}
	}

	@Override
	public SlideHolder getSlideHolder() {
		// Looks up the same view that the menu click listeners close.
		return (SlideHolder)findViewById(R.id.slideHolder);
	}

	@Override
	protected void showUserinfoFragment(UserinfoFragment fragment) {
		mState = mState.replace(new State(getString(R.string.ui_profile_info)));
		replaceFragment(fragment, false);
	}

	@Override
	protected void showAboutFragment(AboutFragment fragment) {
		mState = mState.replace(new State(getString(R.string.about_title)));
		replaceFragment(fragment, false);
	}
	
	@Override
	protected void showMoreFromDevFragment(AboutMoreFromDevFragment fragment) {
		mState = mState.replace(new State(getString(R.string.about_more_apps_title)));
		replaceFragment(fragment, false);
	}
	
	@Override
	public void buyNumberShowFragment(Fragment fragment, String actionBarTitle, boolean isRoot) {
		// A root step replaces the state, as the other root screens do; a later step is pushed and
		// goes on the back stack.
		mState = isRoot ? mState.replace(new State(actionBarTitle)) : mState.push(new State(actionBarTitle));
		replaceFragment(fragment, !isRoot);
	}

}
