/*
 * Abstract fragment activity that stands in for the platform action bar with a quasi action bar
 * and puts a sliding menu from a SlideHolder next to it. Each onResume checks that the required
 * views exist, registers a listener that switches the menu header between logged-in and logged-out
 * states, and rebuilds the slider list from the items a subclass returns. A single back-press
 * receiver can take over the next back press, and icon hooks show which mode is active. Factory
 * methods build common menu entries, and the buy-number entry chains the first step, passport and
 * second step fragments through a BuyNumberDelegate that decides where each fragment appears.
 */
package com.calsatra.lib.App;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.dids.PrefixDIDPrice;
import com.calsatra.lib.fragments.DIDBuyFirstStepFragment;
import com.calsatra.lib.fragments.DIDBuySecondStepFragment;
import com.calsatra.lib.fragments.PassportFragment;
import com.calsatra.lib.slidermenu.SliderMenuAdapter;
import com.calsatra.lib.slidermenu.SliderMenuItem;

import java.util.ArrayList;
import java.util.List;

public abstract class CalsatraFragmentSliderMenuActivity extends CalsatraFragmentActivity {

	/**
	 * The host shows each fragment of the buy flow; addBToStack is true for the first step and
	 * false for the passport and second step screens.
	 */
	public static interface BuyNumberDelegate {
		public void buyNumberShowFragment(Fragment f, String title, boolean addBToStack);
	}

	/**
	 * Registered in onResume so the slider header follows login and logout events for the current
	 * user.
	 */
	private UserinfoListener mMenuTitleChanger = new UserinfoListener() {
		@Override
		public void onNewUserInfo(CalsatraUser user) {
			showMenuTitleLoggedIn();
		}

		@Override
		public void onUserLoggedOut() {
			showMenuTitleNotLoggedIn();
		}
	};

	/**
	 * Lets a screen take over the back key; the activity holds at most one receiver at a time.
	 */
	public static interface OnBackPressedReceiver {
		public void onBackPressed();
	}

	/*
	 * Implementation of quasi-action bar (to be used in cases when no
	 * ActionBar may be created.
	 */
	public void requestTitle(int titleResourceID) {
		// Resolves the resource and hands off to the String overload, which subclasses override;
		// the default keeps the title unchanged.
		requestTitle(getString(titleResourceID));
	}

	public void requestTitle(String title) {
		// default implementation do nothing = don't change title.
	}

	private OnBackPressedReceiver mBackPressedReceiver = null;

	protected boolean hasBackPressedReceiver() {
		return mBackPressedReceiver != null;
	}

	public void resetOnBackPressedReceiver() {
		// Drops the receiver without calling it, so the next back press goes to the default
		// behaviour.
		mBackPressedReceiver = null;
		setMenuButtonWithShowMenuIcon();
	}

	public void addOnBackPressedReceiver(OnBackPressedReceiver receiver) {
		// Replaces any earlier receiver; passing null has the same effect as
		// resetOnBackPressedReceiver.
		this.mBackPressedReceiver = receiver;
		if (mBackPressedReceiver != null) {
			setMenuButtonWithBackpressIcon();
		} else {
			setMenuButtonWithShowMenuIcon();
		}
	}

	@Override
	public void onBackPressed() {
		if (mBackPressedReceiver == null) {
			super.onBackPressed();
		} else {
			// The receiver is used for one back press only: it is called, cleared, and the menu
			// icon is restored, so a second press falls through to super.
			mBackPressedReceiver.onBackPressed();
			mBackPressedReceiver = null;
			setMenuButtonWithShowMenuIcon();
		}
	}

	protected void setMenuButtonWithBackpressIcon() {
		// empty default implementation
	}

	protected void setMenuButtonWithShowMenuIcon() {
		// empty default implementation
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isSDKNew picks between applying a Holo theme without an action bar and removing the
		// window title feature; either way the platform action bar is kept off so the quasi bar
		// can take its place.
		if (isSDKNew()) {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	@Override
	public void onRequestLogin() {
		// A fresh UserinfoFragment is built for each request and shown by the subclass.
		UserinfoFragment fragment = new UserinfoFragment();
		showUserinfoFragment(fragment);
	}

	@Override
	public void onAbout() {
		AboutFragment fragment = new AboutFragment();
		// The about data comes from getAboutDialogInfo, and the subclass decides where the
		// fragment is shown.
		fragment.setAboutInfo(getAboutDialogInfo());
		showAboutFragment(fragment);
	}

	protected void onMoreFromCalsatra() {
		AboutMoreFromDevFragment fragment = new AboutMoreFromDevFragment();
		fragment.setAboutInfo(getAboutDialogInfo());
		showMoreFromDevFragment(fragment);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The view checks run first and throw IllegalStateException when the layout lacks the
		// quasi bar, header or list, before any later step calls methods on those views.
		verifyActionBar();
		verifySliderMenuHeader();
		verifySliderMenuList();
		addUserinfoListener(mMenuTitleChanger);
		// The slider list and its adapter are rebuilt on each resume, so items returned by
		// getSliderMenuItems are read again every time.
		setSliderMenu(R.id.sliderItemsView);
	}

	abstract protected void showAboutFragment(AboutFragment fragment);

	/**
	 * No-op by default, so the More from Calsatra menu entry shows nothing unless a subclass
	 * overrides this.
	 */
	protected void showMoreFromDevFragment(AboutMoreFromDevFragment fragment) {
		// default implementation
	};

	abstract protected void showUserinfoFragment(UserinfoFragment fragment);

	abstract public SlideHolder getSlideHolder();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two handled ids; any other item gets the superclass result.
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.comtubeact_userinfo) {
			UserinfoFragment fragment = new UserinfoFragment();
			showUserinfoFragment(fragment);
		} else if (id == R.id.set_style) {
			showStylePickerDialog();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void verifyActionBar() {
		// Both quasi action bar views are required; a missing one stops onResume with the same
		// message.
		if (!(findViewById(R.id.quasiActionBarButtonsLayout) != null)) {
			throw new IllegalStateException("No quasi action bar present");
		}
		if (!(findViewById(R.id.quasiActionBarTitleView) != null)) {
			throw new IllegalStateException("No quasi action bar present");
		}
	}

	private void verifySliderMenuHeader() {
		if (!(findViewById(R.id.sliderUserLayout) != null)) {
			throw new IllegalStateException("No slider header present");
		}
	}

	private void verifySliderMenuList() {
		if (!(findViewById(R.id.sliderItemsView) != null)) {
			throw new IllegalStateException("No slider header present");
		}
	}

	/*
	 * Helpers to substitute ActionBars
	 */
	protected final void setQuasiActionBatTitle(String title) {
		// Restores a plain title: left aligned, with no spinner background or click handler, and
		// the left stub hidden.
		TextView tv = (TextView) findViewById(R.id.quasiActionBarTitleView);
		tv.setBackgroundDrawable(null);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setOnClickListener(null);
		tv.setText(title);
		findViewById(R.id.quasiActionBarStubLeft).setVisibility(View.GONE);
	}

	protected final void setQuasiActionBatTitle(String title, View.OnClickListener onClickListener) {
		// Makes the title look like a spinner: centred, clickable, and with the left stub shown;
		// the plain overload undoes each of these settings.
		TextView tv = (TextView) findViewById(R.id.quasiActionBarTitleView);
		tv.setBackgroundResource(R.drawable.quazi_ab_spinner_bg);
		tv.setGravity(Gravity.CENTER);
		tv.setOnClickListener(onClickListener);
		tv.setText(title);
		findViewById(R.id.quasiActionBarStubLeft).setVisibility(View.VISIBLE);
	}

	protected final String getQuasiActionBatTitle() {
		TextView tv = (TextView) findViewById(R.id.quasiActionBarTitleView);
		// Returns whatever text the title view currently shows, including text set by either
		// setter.
		return tv.getText().toString();
	}

	protected final void setSliderMenu(int menuListID) {
		// The options button on the quasi bar opens the activity's options menu, which
		// onOptionsItemSelected then handles.
		findViewById(R.id.quasiActionBarOptionsMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		List<SliderMenuItem> menuItems = getSliderMenuItems();
		SliderMenuAdapter adapter = new SliderMenuAdapter(this, menuItems);
		// The adapter also listens for user info changes, so its rows can react to login and
		// logout.
		addUserinfoListener(adapter);
		ListView lv = (ListView) findViewById(menuListID);
		lv.setDivider(null);
		lv.setAdapter(adapter);
		lv.setSelector(R.drawable.slider_menu_selected_bg);
		lv.setDrawSelectorOnTop(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks count only while the slider is open; taps that arrive while it is closed
				// are ignored.
				if (getSlideHolder().isOpened()) {
					SliderMenuAdapter listAdapter = (SliderMenuAdapter) parent.getAdapter();
					SliderMenuItem item = listAdapter.getItem(position);
					item.onClick();
				}
			}
		});
	}

	/**
	 * Default is an empty list, which gives an empty slider until a subclass supplies items.
	 */
	protected List<SliderMenuItem> getSliderMenuItems() {
		return new ArrayList<SliderMenuItem>();
	}

	protected void addViewToQuasiActionBar(View view) {
		view.setBackgroundResource(R.drawable.slider_menu_pressable_bg);
		// Converts 8dp to pixels and truncates it: a density of 1.5 gives 12.0, so 12px on each
		// side.
		float pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		int lpad = (int) pad;
		view.setPadding(lpad, lpad, lpad, lpad);
		final LinearLayout lv = (LinearLayout) findViewById(R.id.quasiActionBarButtonsLayout);
		// A weight of 0 keeps each added button at its natural width, and buttons are appended in
		// call order.
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				0);
		lv.addView(view, lllp);
	}

	protected String getMenuTitleExtra() {
		// A null result hides the extra line under the user name; any non-null text is shown.
		return null; // no extra info in general
	}

	/**
	 * Reads _user, which must already hold the logged-in user's image and name when this runs.
	 */
	private void showMenuTitleLoggedIn() {
		LinearLayout userLayout = (LinearLayout) findViewById(R.id.sliderUserLayout);
		ImageView userImage = (ImageView) userLayout.findViewById(R.id.sliderUserImage);
		TextView userName = (TextView) userLayout.findViewById(R.id.sliderUserName);
		TextView userExtra = (TextView) userLayout.findViewById(R.id.sliderUserExtra);
		View loginButton = userLayout.findViewById(R.id.sliderLogin);
		loginButton.setVisibility(View.GONE);
		// In the logged-in state a tap on the whole header opens the user info fragment and closes
		// the slider.
		userLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserinfoFragment fragment = new UserinfoFragment();
				showUserinfoFragment(fragment);
				getSlideHolder().close();
			}
		});
		userImage.setImageBitmap(_user.getUserImage());
		userName.setText(_user.getUsername());

		userImage.setVisibility(View.VISIBLE);
		userName.setVisibility(View.VISIBLE);

		String userExtraTitle = getMenuTitleExtra();
		if (userExtraTitle != null) {
			userExtra.setText(userExtraTitle);
			userExtra.setVisibility(View.VISIBLE);
		} else {
			userExtra.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the user views and the extra line, and shows the login button, which requests login
	 * and closes the slider.
	 */
	private void showMenuTitleNotLoggedIn() {
		LinearLayout userLayout = (LinearLayout) findViewById(R.id.sliderUserLayout);
		View userImage = userLayout.findViewById(R.id.sliderUserImage);
		View userName = userLayout.findViewById(R.id.sliderUserName);
		View loginButton = userLayout.findViewById(R.id.sliderLogin);

		userImage.setVisibility(View.GONE);
		userName.setVisibility(View.GONE);
		userLayout.findViewById(R.id.sliderUserExtra).setVisibility(View.GONE);

		userLayout.setOnClickListener(null);
		// setOnClickListener marks a view clickable even when it is given null, so clickability is
		// cleared explicitly afterwards.
		userLayout.setClickable(false);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalsatraFragmentSliderMenuActivity.this.onRequestLogin();
				getSlideHolder().close();
			}
		});

		loginButton.setVisibility(View.VISIBLE);
	}

	/*
	 * Menu items accessors
	 */
	protected SliderMenuItem getCommonMenuItemCalsatraCommonHeader() {
		// The header entry sets only a title; the entries below set the title to null and give a
		// label, icon and click action.
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(getString(R.string.app_common_slider_menu_common_header));
		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemRecharge() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(null).setLabel(getString(R.string.billing_title)).setIconResID(R.drawable.slider_menu_ballance_top_up)
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unregistered users are sent to login instead of recharge, and the slider
						// closes in both cases.
						if (CalsatraFragmentSliderMenuActivity.this._user.isRegistered()) {
							onRecharge();
						} else {
							onRequestLogin();
						}
						getSlideHolder().close();
					}
				});
		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemBuyNumber(String label, final BuyNumberDelegate delegate) {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(null).setLabel(label).setIconResID(R.drawable.slider_menu_cart).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same registration check as recharge: registered users start the buy flow, others
				// are asked to log in.
				if (CalsatraFragmentSliderMenuActivity.this._user.isRegistered()) {
					showBuyFirstStep(delegate);
				} else {
					onRequestLogin();
				}
				getSlideHolder().close();
			}
		});
		return itemBuilder.build();
	}

	/**
	 * Flow: pick a prefix on the first step, fill in the passport, and on OK go to the second
	 * step; ordering a number starts again at the first step.
	 */
	protected void showBuyFirstStep(final BuyNumberDelegate delegate) {
		DIDBuyFirstStepFragment f1 = new DIDBuyFirstStepFragment();
		f1.setOnPrefixSelectedListener(new DIDBuyFirstStepFragment.OnPrefixSelectedListener() {

			@Override
			public void onPrefixSelected(PrefixDIDPrice prefix) {
				// Copied into a final local so the anonymous OnOKListener can capture it on older
				// Java language levels.
				final PrefixDIDPrice selectedPrefix = prefix;
				showPassport(new PassportFragment.OnOKListener() {
					@Override
					public void onNext() {
						showBuySecondStep(selectedPrefix, delegate);
					}
				}, delegate);
			}
		});
		// Only the first step is put on the back stack, so back from the passport or second step
		// returns here.
		delegate.buyNumberShowFragment(f1, getString(R.string.buy_first_step_action_bar_title), true);
	}

	private void showBuySecondStep(final PrefixDIDPrice price, final BuyNumberDelegate delegate) {
		DIDBuySecondStepFragment f2 = new DIDBuySecondStepFragment();
		f2.setNumberOrderedListener(new DIDBuySecondStepFragment.NumberOrderedListener() {
			@Override
			public void onNumberOrdered() {
				// After an order the flow restarts at the first step, which the delegate again
				// adds to the back stack.
				showBuyFirstStep(delegate);
			}
		});
		f2.setPrefix(price);
		delegate.buyNumberShowFragment(f2, getString(R.string.verify_action_bar_title), false);
	}

	private void showPassport(PassportFragment.OnOKListener onOKListener, final BuyNumberDelegate delegate) {
		PassportFragment passport = new PassportFragment();
		passport.setOnOKListener(onOKListener);
		delegate.buyNumberShowFragment(passport, getString(R.string.passport_action_bar_title), false);
	}

	protected SliderMenuItem getCommonMenuItemProfileInfo() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(null).setLabel(getString(R.string.ui_profile_info)).setIconResID(R.drawable.slider_menu_profile)
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserinfoFragment fragment = new UserinfoFragment();
						showUserinfoFragment(fragment);
						getSlideHolder().close();
					}
				});
		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemAbout() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(null).setLabel(getString(R.string.about_title)).setIconResID(R.drawable.slider_menu_about)
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAbout();
						getSlideHolder().close();
					}
				});
		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemMoreFromCalsatra() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(null).setLabel(getString(R.string.about_more_apps_title)).setIconResID(R.drawable.slider_menu_more_apps)
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMoreFromCalsatra();
						getSlideHolder().close();
					}
				});
		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemSettings() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(null).setLabel(getString(R.string.settings_title)).setIconResID(R.drawable.slider_menu_settings)
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// settings dialog
						showDialog(DIALOG_ID_SETTINGS);
						getSlideHolder().close();
					}
				});
		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemSwitchStyle() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(null).setLabel(getString(R.string.settings_appearance_title)).setIconResID(R.drawable.slider_menu_styles)
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showStylePickerDialog();
						getSlideHolder().close();
					}
				});
		return itemBuilder.build();
	}

	protected void showStylePickerDialog() {
		// The adapter holds theme IDs, and getView replaces each row's text with getStyleName, so
		// rows show names while positions still map to IDs.
		ArrayAdapter<String> styleAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, android.R.id.text1,
				getStylePickerThemesIDs()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(getStyleName(position, getItem(position)));
				return view;
			}
		};
		DialogInterface.OnClickListener dioc = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The subclass gets the chosen position before the dialog is dismissed.
				onStylePickerDialogSelectedItem(which);
				dialog.dismiss();
			}
		};
		AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(this);
		// getCurrentStylePosition gives the pre-checked row; the default -1 leaves every row
		// unchecked.
		adb.setTitle(R.string.settings_appearance_title).setSingleChoiceItems(styleAdapter, getCurrentStylePosition(), dioc);
		adb.create().show();
	}

	/**
	 * The defaults below give an empty picker, no checked row, blank names and no reaction to a
	 * choice; subclasses override them as a set.
	 */
	protected List<String> getStylePickerThemesIDs() {
		return new ArrayList<String>();
	}

	protected int getCurrentStylePosition() {
		return -1;
	}

	protected String getStyleName(int position, String styleID) {
		return "";
	}

	protected void onStylePickerDialogSelectedItem(int which) {

	}

}
