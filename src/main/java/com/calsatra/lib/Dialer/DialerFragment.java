/*
 * Implements a phone dialer screen as a support-library Fragment with a keypad, a number field, a
 * suggestion list and call, tariff and contacts buttons. Every edit of the number field runs
 * through onNumberChanged. That method enables the call button, asks SuggestionManager to refresh,
 * notifies the host listener and updates the country button. SuggestionManager reports back
 * through suggestionsUpdated, which rebuilds the list adapter. Public setters called before the
 * view exists store their values in preset fields, and onViewCreated replays them once the view is
 * built. A DialerStyle holds the colour and drawable resources that applyStyle pushes onto every
 * widget.
 */
package com.calsatra.lib.Dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.lib.Contacts.Contacts;
import com.calsatra.lib.Contacts.SaveContactDialog;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The host wires behaviour in through the setter methods for listeners. It must forward back
 * presses to onBackPressed itself, because that method is not a framework override.
 */
public class DialerFragment extends Fragment implements SuggestionManager.Delegate {
	protected static final String TAG = "DialerFragment";

	/**
	 * Holds no data. Its two static instances act as mode markers that mDialerMode is compared
	 * against by reference.
	 */
	private static class DialerMode {
		public static DialerMode ContactsMode = new DialerMode();
		public static DialerMode DialerMode = new DialerMode();
	}

	/**
	 * Receives the style ID computed by toggleStyle. Nothing in this class applies that ID, so
	 * whoever implements this interface decides whether to pass a style to applyStyle.
	 */
	public static interface OnStyleChangeRequestListener {
		public void onStyleChangeRequested(int styleID);
	}

	/**
	 * Immutable bundle of resource IDs for one colour scheme. The only mutable parts are three
	 * lazily built ColorStateList caches.
	 */
	public static class DialerStyle {
		public static final String SETTINGS_KEY = "DialerFragment.DialerStyle.SETTINGS_KEY";
		/**
		 * IDs run from 0 to 11. DEFAULT_STYLE_ID has no instance of its own, so styleByID maps it,
		 * like any unknown ID, to DARK_STYLE.
		 */
		public static final int DEFAULT_STYLE_ID = 0, DARK_STYLE_ID = 1, LIGHT_STYLE_ID = 2, ORANGE_STYLE_ID = 3, ORANGE_STYLE_LIGHT_ID = 4,
				YELLOW_STYLE_ID = 5, YELLOW_STYLE_LIGHT_ID = 6, RED_STYLE_ID = 7, RED_STYLE_LIGHT_ID = 8, BLUE_STYLE_ID = 9, GREEN_STYLE_ID = 10, GREEN_STYLE_LIGHT_ID = 11;
		/**
		 * Equals the highest ID (GREEN_STYLE_LIGHT_ID), not the number of IDs. toggleStyle uses it
		 * as the point where the cycle wraps.
		 */
		public static final int STYLES_COUNT = 11;

		/**
		 * Arguments follow the constructor's positional order: background, contacts background,
		 * divider, then the contact button, text, keypad colour and drawable resources. That order
		 * differs from the field declaration order, so check the constructor when editing any
		 * constant.
		 */
		public static final DialerStyle DARK_STYLE = new DialerStyle(DARK_STYLE_ID, R.string.dialer_style_dark, false, R.color.dialer_divider_dark, R.color.dialer_background_dark, R.color.dialer_divider_dark,
				R.drawable.dialer_rounded_button_bg_dark, R.color.dialer_rounded_button_text_color_dark, R.color.dialer_primary_text_default_dark, R.color.dialer_pad_primary_text_default_dark,
				R.color.dialer_pad_primary_text_pressed_dark, R.color.dialer_pad_secondary_text_default_dark, R.color.dialer_pad_secondary_text_pressed_dark, R.color.dialer_pad_call_text_default_dark,
				R.color.dialer_pad_call_text_pressed_dark, R.drawable.dialer_button_bg_dark, R.drawable.dialer_button_bg_green);
		public static final DialerStyle LIGHT_STYLE = new DialerStyle(LIGHT_STYLE_ID, R.string.dialer_style_light, true, R.color.dialer_dialpad_divider_light, R.color.dialer_background_light,
				R.color.dialer_divider_light, R.drawable.dialer_rounded_button_bg_light, R.color.dialer_rounded_button_text_color_light, R.color.dialer_primary_text_default_light,
				R.color.dialer_pad_primary_text_default_light, R.color.dialer_pad_primary_text_pressed_light, R.color.dialer_pad_secondary_text_default_light,
				R.color.dialer_pad_secondary_text_pressed_light, R.color.dialer_pad_call_text_default_light, R.color.dialer_pad_call_text_pressed_light, R.drawable.dialer_button_bg_light,
				R.drawable.dialer_button_bg_green);
		public static final DialerStyle ORANGE_STYLE = new DialerStyle(ORANGE_STYLE_ID, R.string.dialer_style_orange, false, R.color.dialer_divider_orange, R.color.dialer_background_orange,
				R.color.dialer_divider_orange, R.drawable.dialer_rounded_button_bg_dark, R.color.dialer_rounded_button_text_color_dark, R.color.dialer_primary_text_default_orange,
				R.color.dialer_pad_primary_text_default_orange, R.color.dialer_pad_primary_text_pressed_orange, R.color.dialer_pad_secondary_text_default_orange,
				R.color.dialer_pad_secondary_text_pressed_orange, R.color.dialer_pad_call_text_default_orange, R.color.dialer_pad_call_text_pressed_orange, R.drawable.dialer_button_bg_orange,
				R.drawable.dialer_call_button_bg_orange);
		public static final DialerStyle ORANGE_STYLE_LIGHT = new DialerStyle(ORANGE_STYLE_LIGHT_ID, R.string.dialer_style_orange_light, true, R.color.dialer_divider_orange,
				R.color.dialer_background_light, R.color.dialer_divider_orange, R.drawable.dialer_rounded_button_bg_light, R.color.dialer_rounded_button_text_color_light,
				R.color.dialer_primary_text_default_light, R.color.dialer_pad_primary_text_default_orange, R.color.dialer_pad_primary_text_pressed_orange, R.color.dialer_pad_secondary_text_default_orange,
				R.color.dialer_pad_secondary_text_pressed_orange, R.color.dialer_pad_call_text_default_orange, R.color.dialer_pad_call_text_pressed_orange, R.drawable.dialer_button_bg_orange,
				R.drawable.dialer_call_button_bg_orange);
		public static final DialerStyle YELLOW_STYLE = new DialerStyle(YELLOW_STYLE_ID, R.string.dialer_style_yellow, false, R.color.dialer_divider_yellow, R.color.dialer_background_yellow,
				R.color.dialer_divider_yellow, R.drawable.dialer_rounded_button_bg_dark, R.color.dialer_rounded_button_text_color_dark, R.color.dialer_primary_text_default_yellow,
				R.color.dialer_pad_primary_text_default_yellow, R.color.dialer_pad_primary_text_pressed_yellow, R.color.dialer_pad_secondary_text_default_yellow,
				R.color.dialer_pad_secondary_text_pressed_yellow, R.color.dialer_pad_call_text_default_yellow, R.color.dialer_pad_call_text_pressed_yellow, R.drawable.dialer_button_bg_yellow,
				R.drawable.dialer_call_button_bg_yellow);
		public static final DialerStyle YELLOW_STYLE_LIGHT = new DialerStyle(YELLOW_STYLE_LIGHT_ID, R.string.dialer_style_yellow_light, true, R.color.dialer_divider_yellow,
				R.color.dialer_background_light, R.color.dialer_divider_yellow, R.drawable.dialer_rounded_button_bg_light, R.color.dialer_rounded_button_text_color_light,
				R.color.dialer_primary_text_default_light, R.color.dialer_pad_primary_text_default_yellow, R.color.dialer_pad_primary_text_pressed_yellow, R.color.dialer_pad_secondary_text_default_yellow,
				R.color.dialer_pad_secondary_text_pressed_yellow, R.color.dialer_pad_call_text_default_yellow, R.color.dialer_pad_call_text_pressed_yellow, R.drawable.dialer_button_bg_yellow,
				R.drawable.dialer_call_button_bg_yellow);
		public static final DialerStyle RED_STYLE = new DialerStyle(RED_STYLE_ID, R.string.dialer_style_red, false, R.color.dialer_divider_red, R.color.dialer_background_red, R.color.dialer_divider_red,
				R.drawable.dialer_rounded_button_bg_dark, R.color.dialer_rounded_button_text_color_dark, R.color.dialer_primary_text_default_red, R.color.dialer_pad_primary_text_default_red,
				R.color.dialer_pad_primary_text_pressed_red, R.color.dialer_pad_secondary_text_default_red, R.color.dialer_pad_secondary_text_pressed_red, R.color.dialer_pad_call_text_default_red,
				R.color.dialer_pad_call_text_pressed_red, R.drawable.dialer_button_bg_red, R.drawable.dialer_call_button_bg_red);
		public static final DialerStyle RED_STYLE_LIGHT = new DialerStyle(RED_STYLE_LIGHT_ID, R.string.dialer_style_red_light, true, R.color.dialer_divider_red, R.color.dialer_background_light,
				R.color.dialer_divider_red, R.drawable.dialer_rounded_button_bg_light, R.color.dialer_rounded_button_text_color_light, R.color.dialer_primary_text_default_light,
				R.color.dialer_pad_primary_text_default_red, R.color.dialer_pad_primary_text_pressed_red, R.color.dialer_pad_secondary_text_default_red, R.color.dialer_pad_secondary_text_pressed_red,
				R.color.dialer_pad_call_text_default_red, R.color.dialer_pad_call_text_pressed_red, R.drawable.dialer_button_bg_red, R.drawable.dialer_call_button_bg_red);
		public static final DialerStyle BLUE_STYLE = new DialerStyle(BLUE_STYLE_ID, R.string.dialer_style_blue, true, R.color.dialer_dialpad_divider_blue, R.color.dialer_background_blue,
				R.color.dialer_divider_blue, R.drawable.dialer_rounded_button_bg_light, R.color.dialer_rounded_button_text_color_light, R.color.dialer_primary_text_default_light,
				R.color.dialer_pad_primary_text_default_blue, R.color.dialer_pad_primary_text_pressed_blue, R.color.dialer_pad_secondary_text_default_blue,
				R.color.dialer_pad_secondary_text_pressed_blue, R.color.dialer_pad_call_text_default_blue, R.color.dialer_pad_call_text_pressed_blue, R.drawable.dialer_button_bg_blue,
				R.drawable.dialer_call_button_bg_blue);
		public static final DialerStyle GREEN_STYLE = new DialerStyle(GREEN_STYLE_ID, R.string.dialer_style_green, false, R.color.dialer_dialpad_divider_green, R.color.dialer_background_green,
				R.color.dialer_divider_green, R.drawable.dialer_rounded_button_bg_dark, R.color.dialer_rounded_button_text_color_dark, R.color.dialer_primary_text_default_dark,
				R.color.dialer_pad_primary_text_default_green, R.color.dialer_pad_primary_text_pressed_green, R.color.dialer_pad_secondary_text_default_green,
				R.color.dialer_pad_secondary_text_pressed_green, R.color.dialer_pad_call_text_default_green, R.color.dialer_pad_call_text_pressed_green, R.drawable.dialer_button_bg_green_dark,
				R.drawable.dialer_button_bg_green);
		public static final DialerStyle GREEN_STYLE_LIGHT = new DialerStyle(GREEN_STYLE_LIGHT_ID, R.string.dialer_style_green_light, true, R.color.dialer_dialpad_divider_green_light,
				R.color.dialer_background_green_light, R.color.dialer_divider_green_light, R.drawable.dialer_rounded_button_bg_light, R.color.dialer_rounded_button_text_color_light,
				R.color.dialer_primary_text_default_light, R.color.dialer_pad_primary_text_default_green_light, R.color.dialer_pad_primary_text_pressed_green_light,
				R.color.dialer_pad_secondary_text_default_green_light, R.color.dialer_pad_secondary_text_pressed_green_light, R.color.dialer_pad_call_text_default_green_light,
				R.color.dialer_pad_call_text_pressed_green_light, R.drawable.dialer_button_bg_green_light, R.drawable.dialer_call_button_bg_green_light);

		/**
		 * Looks up the shared constant for an ID. Any value without a case, including
		 * DEFAULT_STYLE_ID (0) and negative numbers, falls back to DARK_STYLE, so the result is
		 * never null.
		 */
		public static DialerStyle styleByID(int styleID) {
			DialerStyle style = null;
			switch (styleID) {
			case DARK_STYLE_ID:
				style = DARK_STYLE;
				break;
			case LIGHT_STYLE_ID:
				style = LIGHT_STYLE;
				break;
			case ORANGE_STYLE_ID:
				style = ORANGE_STYLE;
				break;
			case ORANGE_STYLE_LIGHT_ID:
				style = ORANGE_STYLE_LIGHT;
				break;
			case YELLOW_STYLE_ID:
				style = YELLOW_STYLE;
				break;
			case YELLOW_STYLE_LIGHT_ID:
				style = YELLOW_STYLE_LIGHT;
				break;
			case RED_STYLE_ID:
				style = RED_STYLE;
				break;
			case RED_STYLE_LIGHT_ID:
				style = RED_STYLE_LIGHT;
				break;
			case BLUE_STYLE_ID:
				style = BLUE_STYLE;
				break;
			case GREEN_STYLE_LIGHT_ID:
				style = GREEN_STYLE_LIGHT;
				break;
			case GREEN_STYLE_ID:
				style = GREEN_STYLE;
				break;

			default:
				style = DARK_STYLE;
				break;
			}
			return style;
		}

		/**
		 * All of these are resource IDs, not resolved colours. They are turned into colours only
		 * when applyStyle or the text-colour methods receive a Context.
		 */
		private int mStyleID, mNameResID, mBackgroundColorRes, mContactBackgroundColorRes, mContactButtonBackgroundRes, mContactButtonTextColorRes, mPrimaryTextColorRes, mDialerMainColorRes,
				mDialerMainPressedColorRes, mDialerSecondaryColorRes, mDialerSecondaryPressedColorRes, mDialerCallColorRes, mDialerCallPressedColorRes, mDialerButtonBackgroundRes,
				mDialerCallButtonBackgroundRes, mDividerColorRes;

		private boolean mIsLight;

		/**
		 * These caches are filled on the first call and then reused. Because every style is a
		 * static constant, the lists built from the first Context are shared by all later callers
		 * and fragments.
		 */
		private ColorStateList mCachedMainTextCSL = null, mCachedSecondaryTextCSL = null, mCachedCallTextCSL = null;

		/**
		 * Private, so the static constants above are the only instances. It copies each argument
		 * into the matching field.
		 */
		private DialerStyle(int styleID, int nameResID, boolean isLight, int backgroundColorRes, int contactsBackgroundColorRes, int dividerColorRes, int contactButtonBackgroundRes,
				int contactButtonTextColorRes, int primaryTextColorRes, int dialerMainColorRes, int dialerMainPressedColorRes, int dialerSecondaryColorRes,
				int dialerSecondaryPressedColorRes, int dialerCallColorRes, int dialerCallPressedColorRes, int dialerButtonBackgroundRes, int dialerCallButtonBackgroundRes) {
			mStyleID = styleID;
			mNameResID = nameResID;
			mIsLight = isLight;
			mBackgroundColorRes = backgroundColorRes;
			mDividerColorRes = dividerColorRes;
			mContactBackgroundColorRes = contactsBackgroundColorRes;
			mContactButtonBackgroundRes = contactButtonBackgroundRes;
			mContactButtonTextColorRes = contactButtonTextColorRes;
			mPrimaryTextColorRes = primaryTextColorRes;
			mDialerMainColorRes = dialerMainColorRes;
			mDialerMainPressedColorRes = dialerMainPressedColorRes;
			mDialerSecondaryColorRes = dialerSecondaryColorRes;
			mDialerSecondaryPressedColorRes = dialerSecondaryPressedColorRes;
			mDialerCallColorRes = dialerCallColorRes;
			mDialerCallPressedColorRes = dialerCallPressedColorRes;
			mDialerButtonBackgroundRes = dialerButtonBackgroundRes;
			mDialerCallButtonBackgroundRes = dialerCallButtonBackgroundRes;
		}

		public int getStyleID() {
			return mStyleID;
		}

		public int getNameResID() {
			return mNameResID;
		}

		public boolean isLight() {
			return mIsLight;
		}

		public int backgroundColorRes() {
			return mBackgroundColorRes;
		}

		public int contactBackgroundColorRes() {
			return mContactBackgroundColorRes;
		}

		public int getDividerColorRes() {
			return mDividerColorRes;
		}

		public int contactButtonBackgroundRes() {
			return mContactButtonBackgroundRes;
		}

		public int contactButtonTextColorRes() {
			return mContactButtonTextColorRes;
		}

		public int textColorRes() {
			return mPrimaryTextColorRes;
		}

		/**
		 * Builds a two-entry list with the pressed state first and an empty state set last.
		 * ColorStateList takes the first entry that matches, and the empty set matches any state,
		 * so putting it first would hide the pressed colour. For example, a pressed keypad button
		 * gets the pressed colour and an idle one gets the default colour.
		 */
		public ColorStateList dialerMainTextColor(Context context) {
			if (mCachedMainTextCSL != null) // Cache color state list
				return mCachedMainTextCSL;
			final int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };
			final int[] colors = new int[] { context.getResources().getColor(mDialerMainPressedColorRes), context.getResources().getColor(mDialerMainColorRes) };
			mCachedMainTextCSL = new ColorStateList(states, colors);
			return mCachedMainTextCSL;
		}

		/**
		 * Same pressed-then-default layout as dialerMainTextColor, built from the secondary label
		 * colours and cached separately.
		 */
		public ColorStateList dialerSecondaryTextColor(Context context) {
			if (mCachedSecondaryTextCSL != null) // Cache color state list
				return mCachedSecondaryTextCSL;

			final int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };
			final int[] colors = new int[] { context.getResources().getColor(mDialerSecondaryPressedColorRes), context.getResources().getColor(mDialerSecondaryColorRes) };
			mCachedSecondaryTextCSL = new ColorStateList(states, colors);
			return mCachedSecondaryTextCSL;
		}

		/**
		 * Same pressed-then-default layout, built from the call colours. applyStyleToCallButton
		 * reads both entries back out to tint the call icon.
		 */
		public ColorStateList dialerCallTextColor(Context context) {
			if (mCachedCallTextCSL != null) // Cache color state list
				return mCachedCallTextCSL;
			final int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };
			final int[] colors = new int[] { context.getResources().getColor(mDialerCallPressedColorRes), context.getResources().getColor(mDialerCallColorRes) };
			mCachedCallTextCSL = new ColorStateList(states, colors);
			return mCachedCallTextCSL;
		}

		public int dialerButtonBackgroundRes() {
			return mDialerButtonBackgroundRes;
		}

		public int dialerCallButtonBackgroundRes() {
			return mDialerCallButtonBackgroundRes;
		}

	}

	/**
	 * Starts as DARK_STYLE so that applyStyle called before the view exists, or no call at all,
	 * still leaves a style for onViewCreated to apply.
	 */
	private DialerStyle mDialerStyle = DialerStyle.DARK_STYLE;

	/**
	 * Called from onNumberChanged on every edit, and once straight away when the listener is set.
	 */
	public static interface OnNumberChangedListener {
		public void onNumberChanged(PhoneNumber number);
	}

	/**
	 * The boolean tells the receiver whether to list all prices. The call button always passes
	 * true, while the tariff button passes shouldListAllPricesOnTariffClick().
	 */
	public static interface OnControlClickListener {
		public void onControlClick(boolean listAllPrices, PhoneNumber phoneNumber);
	}

	public static interface OnControlLongClickListener {
		public void onControlLongClick(boolean listAllPrices, PhoneNumber phoneNumber);
	}

	/**
	 * Any of these may be null. The click handlers check them first, and onNumberChanged wraps the
	 * number listener call in a try block.
	 */
	private OnNumberChangedListener _numberListener;
	private OnControlClickListener _callClickListener, _tariffClickListener;
	private OnControlLongClickListener _callLongClickListener;

	/**
	 * Built in code inside onViewCreated and placed in the list footer. They are shown only while
	 * the number field is not empty.
	 */
	private Button mSaveContactButton, mSendSMSButton;

	private NumberEdit _numberEdit;

	private DialerButton.OnDialerClickListener mDialerListener;

	/**
	 * Created in onCreateView. It becomes the delegate only near the end of onViewCreated, so
	 * suggestionsUpdated never runs before the list and buttons are wired.
	 */
	private SuggestionManager mSuggestionManager;
	/**
	 * Stays null until the first non-empty suggestion result, so code that touches it sits inside
	 * try blocks.
	 */
	private SuggestionAdapter mCurrentAdapter;

	private DialerControlButton mLeftButton, mRightButton;

	/**
	 * Null until onViewCreated calls switchToDialerMode. From then on it is always one of the two
	 * DialerMode instances.
	 */
	private DialerMode mDialerMode;

	private View _dialerBtnCall;
	private LinearLayout mFooterView;

	private CountryButton _countryButton;

	/**
	 * Optional. toggleStyle does nothing observable when it is null.
	 */
	private OnStyleChangeRequestListener mStyleChangeRequestListener = null;

	public void setOnStyleChangeRequestListener(OnStyleChangeRequestListener l) {
		mStyleChangeRequestListener = l;
	}

	/**
	 * Returns true while the field is missing or holds fewer than 6 characters. For example,
	 * "+3712" (5 characters) gives true and "+37120" (6 characters) gives false. This also chooses
	 * the label of the right button.
	 */
	private boolean shouldListAllPricesOnTariffClick() {
		return _numberEdit == null || _numberEdit.getText().length() < 6;
	}

	/**
	 * Preset fields hold values that setters receive while getView() is null. onViewCreated
	 * replays each one and then resets it.
	 */
	private String mPreSetCallButtonTitle = null;
	private int mPreSetCallButtonTitleID = 0;
	private PhoneNumber mPreSetOnNumberChanged = null;
	private String mPresetNumber = null;
	private CountryInfo mPresetCountryInfo;

	/**
	 * Only inflates the layout and looks up views. Listeners and styling wait for onViewCreated
	 * because they go through getView(), which is not set yet here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialer_fragment, container, false);

		_dialerBtnCall = view.findViewById(R.id.dialerBtnCall);

		mSuggestionManager = new SuggestionManager(view.getContext());

		mLeftButton = (DialerControlButton) view.findViewById(R.id.dialerLeftControlButton);
		mRightButton = (DialerControlButton) view.findViewById(R.id.dialerRightControlButton);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Converts 5dp to pixels for this screen's density. The value is reused for margins and
		// icon padding below.
		final float px_5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getActivity().getResources().getDisplayMetrics());

		LinearLayout la = new LinearLayout(view.getContext());
		la.setOrientation(LinearLayout.VERTICAL);

		// The two buttons use weight 1 with side and top margins. The empty stub after them uses
		// weight 0 and only a bottom margin, which adds spacing below the last button.
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		lllp.setMargins((int) px_5, (int) px_5, (int) px_5, 0);

		LinearLayout.LayoutParams lllp_stub = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		lllp_stub.setMargins(0, 0, 0, (int) px_5);

		mSaveContactButton = new Button(view.getContext());
		mSaveContactButton.setText(R.string.dialer_save_contact);
		mSaveContactButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		mSaveContactButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mSaveContactButton.setCompoundDrawablePadding((int) px_5);

		setSaveContactButton(mSaveContactButton);

		mSendSMSButton = new Button(view.getContext());
		mSendSMSButton.setText(R.string.dialer_send_sms);
		mSendSMSButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		mSendSMSButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mSendSMSButton.setCompoundDrawablePadding((int) px_5);

		setSendMessageButton(mSendSMSButton);

		final View stub = new View(view.getContext());

		la.addView(mSaveContactButton, lllp);
		la.addView(mSendSMSButton, lllp);
		la.addView(stub, lllp_stub);

		mFooterView = la;

		// Must come after both footer buttons exist, because it ends in
		// setSuggestionButtonsVisibility, which changes their visibility. With _numberEdit still
		// null, the current number is empty and the buttons start hidden.
		switchToDialerMode();

		// Order matters here. The country and right buttons are set before setNumberEdit, because
		// the text watcher installed there uses both. setEraseButton comes after setNumberEdit,
		// because it wires nothing while _numberEdit is null.
		setCountriesButton(R.id.dialerCountryButton);
		setLeftControlButton();
		setRightControlButton();
		setControlButtons(R.id.dialerBtnCall);
		setNumberEdit(R.id.dialerNumberEdit);
		setDialerButtons();
		setEraseButton(R.id.dialerErase);

		// Adds the footer before SuggestionManager gets its delegate, so no adapter has been
		// attached to the list when addFooterView runs.
		setListView();

		mSuggestionManager.setDelegate(this);

		setSuggestionButtonsVisibility();

		// Applies the current style now, because any earlier applyStyle call returned before
		// touching views.
		applyStyle(mDialerStyle);

		// When both title presets are set, the string is applied first and the resource ID second,
		// so the ID wins.
		if (mPreSetCallButtonTitle != null) {
			setCallButtonTitle(mPreSetCallButtonTitle);
			mPreSetCallButtonTitle = null;
		}

		if (mPreSetCallButtonTitleID != 0) {
			setCallButtonTitle(mPreSetCallButtonTitleID);
			mPreSetCallButtonTitleID = 0;
		}

		if (mPreSetOnNumberChanged != null) {
			onNumberChanged(mPreSetOnNumberChanged);
			mPreSetOnNumberChanged = null;
		}

		// A preset number wins over a preset country. The country is dropped because
		// onCountryInfoUpdated only fills an empty field or a bare "+".
		if (mPresetNumber != null) {
			setNumber(mPresetNumber);
			mPresetNumber = null;
			mPresetCountryInfo = null;
		} else if (mPresetCountryInfo != null) {
			onCountryInfoUpdated(mPresetCountryInfo);
			mPresetCountryInfo = null;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the suggestion source each time the fragment resumes, so contacts added
		// elsewhere can show up.
		mSuggestionManager.loadSource();
	}

	/**
	 * Returns false when the press was consumed by leaving contacts mode, and true when the caller
	 * may handle back itself.
	 */
	public boolean onBackPressed() {
		boolean result = true;
		if (mDialerMode == DialerMode.ContactsMode) {
			switchToDialerMode();
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Request codes passed to startActivityForResult. onActivityResult uses them to tell the
	 * contact editor apart from the contact picker.
	 */
	private final static int SAVE_CONTACT_RESULT = 1337, PICK_CONTACT_RESULT = 1338;

	@Override
	@SuppressWarnings("incomplete-switch")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Runs whatever the result code is. It re-runs onNumberChanged on the current text so the
		// suggestions refresh after the contact editor closes.
		case SAVE_CONTACT_RESULT: {
			onNumberChanged(getCurrentNumber());
		}
			break;
		case PICK_CONTACT_RESULT: {
			if (resultCode == Activity.RESULT_OK) {
				// A single phone fills the field through setNumber. A contact without phones shows
				// a toast instead.
				Contacts.processContactPickerResponse(getActivity(), data, new Contacts.ContactReceiver() {
					@Override
					public void onPhoneSelected(String phone) {
						setNumber(phone);
					}

					@Override
					public void onNoPhones() {
						Toast.makeText(getActivity(), R.string.contacts_no_phone, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
			break;
		}

	}

	/**
	 * Without a view the number is only stored as a preset. Otherwise setText fires the text
	 * watcher, which runs onNumberChanged, and the caret then moves to the end.
	 */
	public void setNumber(String num) {
		if (getView() == null)
			mPresetNumber = num;
		else {
			_numberEdit.setText(num);
			_numberEdit.setSelection(_numberEdit.length());
		}
	}

	/**
	 * Always records the style first. If the view does not exist yet, it returns, and
	 * onViewCreated applies the recorded style later.
	 */
	public void applyStyle(DialerStyle style) {
		mDialerStyle = style;

		if (getView() == null)
			return;

		if (style.isLight())
			_countryButton.switchToLightTheme();
		else
			_countryButton.switchToDarkTheme();

		final View v = getView();
		final Context context = v.getContext();

		v.findViewById(R.id.dialerRootLayout).setBackgroundResource(style.backgroundColorRes());

		v.findViewById(R.id.dialerSuggestionList).setBackgroundResource(style.contactBackgroundColorRes());

		mSaveContactButton.setBackgroundResource(style.contactButtonBackgroundRes());
		mSendSMSButton.setBackgroundResource(style.contactButtonBackgroundRes());

		mSaveContactButton.setCompoundDrawablesWithIntrinsicBounds(
				style.isLight() ? R.drawable.dialer_ic_add_contact_light : R.drawable.dialer_ic_add_contact_dark, 0, 0, 0);
		mSendSMSButton.setCompoundDrawablesWithIntrinsicBounds(style.isLight() ? R.drawable.dialer_ic_message_light : R.drawable.dialer_ic_message_dark,
				0, 0, 0);

		// Contact button text colour comes from a colour state list resource, so it can change
		// with the press state. The keypad lists are built by hand instead.
		final ColorStateList contactsButtonsTextColor = context.getResources().getColorStateList(style.contactButtonTextColorRes());

		mSaveContactButton.setTextColor(contactsButtonsTextColor);
		mSendSMSButton.setTextColor(contactsButtonsTextColor);

		// Padding is set after setBackgroundResource because a new background drawable can replace
		// the view's padding with its own.
		final float px_3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getActivity().getResources().getDisplayMetrics());
		final float px_4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getActivity().getResources().getDisplayMetrics());

		mSaveContactButton.setPadding((int) px_4, (int) px_3, (int) px_4, (int) px_3);
		mSendSMSButton.setPadding((int) px_4, (int) px_3, (int) px_4, (int) px_3);

		v.findViewById(R.id.dialerInputLayout).setBackgroundResource(style.contactBackgroundColorRes());
		_numberEdit.setColor(context.getResources().getColor(style.textColorRes()));

		v.findViewById(R.id.dialerErase).setBackgroundResource(style.isLight() ? R.drawable.dialer_button_erase_light : R.drawable.dialer_button_erase_dark);

		// All twelve keypad buttons are collected so that one loop applies the same title colour,
		// label colour and background to each.
		final List<DialerButton> dialerButtons = new ArrayList<DialerButton>();
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn1));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn2));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn3));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn4));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn5));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn6));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn7));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn8));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn9));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtnP));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtn0));
		dialerButtons.add((DialerButton) v.findViewById(R.id.dialerBtnHash));

		for (DialerButton b : dialerButtons) {
			b.setTitleColor(style.dialerMainTextColor(context));
			b.setLabelColor(style.dialerSecondaryTextColor(context));
			b.setBackgroundResource(style.dialerButtonBackgroundRes());
		}

		applyStyleToCallButton(style.dialerCallButtonBackgroundRes(), style.dialerCallTextColor(context));

		mLeftButton.setBackgroundResource(style.dialerButtonBackgroundRes());
		mRightButton.setBackgroundResource(style.dialerButtonBackgroundRes());

		mLeftButton.setTextColor(style.dialerMainTextColor(context));
		mRightButton.setTextColor(style.dialerMainTextColor(context));

		// Before the first suggestions arrive, mCurrentAdapter is null. The catch then skips only
		// the theme call, because the divider has already been set on the line before.
		try {
			ListView slv = (ListView) v.findViewById(R.id.dialerSuggestionList);
			slv.setDivider(new ColorDrawable(context.getResources().getColor(mDialerStyle.getDividerColorRes())));
			slv.setDividerHeight(1);
			mCurrentAdapter.applyTheme(mDialerStyle.isLight() ? SuggestionAdapter.Theme.LIGHT_THEME : SuggestionAdapter.Theme.DARK_THEME);
		} catch (Exception e) {

		}

	}

	/**
	 * Sets the call button's background and text colour. It then tints its top icon with the same
	 * pressed and default colours so that icon and text change together.
	 */
	private void applyStyleToCallButton(int backgroundResID, final ColorStateList textColorStateList) {
		_dialerBtnCall.setBackgroundResource(backgroundResID);

		((TextView) _dialerBtnCall).setTextColor(textColorStateList);

		// If the list has no pressed entry, getColorForState returns the default colour, and the
		// icon then never changes colour.
		final int pressedColor = textColorStateList.getColorForState(new int[] { android.R.attr.state_pressed }, textColorStateList.getDefaultColor()), defaultColor = textColorStateList
				.getDefaultColor();

		final Drawable callIcon = _dialerBtnCall.getContext().getResources().getDrawable(R.drawable.btn_dialer_call_white);

		// Goes through the states in order. A pressed entry applies the pressed tint and stops the
		// loop; any other entry applies the default tint. For example, {enabled, pressed} tints
		// default and then pressed. An empty array changes nothing, so the previous tint stays.
		LayerDrawable sld = new LayerDrawable(new Drawable[] { callIcon }) {
			@Override
			protected boolean onStateChange(int[] states) {
				for (int i : states) {
					if (i == android.R.attr.state_pressed) {
						super.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
						break;
					} else {
						super.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
					}
				}
				return super.onStateChange(states);
			}

			@Override
			public boolean isStateful() {
				return true;
			}

		};

		((TextView) _dialerBtnCall).setCompoundDrawablesWithIntrinsicBounds(null, sld, null, null);

		// Padding is applied after setBackgroundResource on the call button so that the drawable's
		// own padding does not replace it.
		final float px_5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getActivity().getResources().getDisplayMetrics());

		_dialerBtnCall.setPadding((int) px_5, (int) px_5, (int) px_5, (int) px_5);
	}

	/**
	 * Hides the keypad so the suggestion list can take its space, and turns the left button into a
	 * way back to the keypad.
	 */
	private void switchToContactsMode(boolean scrollToContacts) {
		mDialerMode = DialerMode.ContactsMode;

		mLeftButton.setButtonImage(R.drawable.btn_dialer_contacts_dialer_white, R.string.dialer_dialpad);
		mLeftButton.setTextColor(mDialerStyle.dialerMainTextColor(getActivity()));

		getView().findViewById(R.id.dialerDialerPad).setVisibility(View.GONE);

		// The scroll is posted so it runs after the list has laid out. It only happens when the
		// first contact is below position 0. The try block covers a null mCurrentAdapter.
		if (scrollToContacts) {
			try {
				final ListView lv = (ListView) getView().findViewById(R.id.dialerSuggestionList);
				final int position = mCurrentAdapter.getFirstContactPosition();
				if (position > 0) {
					lv.post(new Runnable() {
						@Override
						public void run() {
							lv.setSelection(position);
						}
					});
				}
			} catch (Exception e) {

			}
		}

		setSuggestionButtonsVisibility();
	}

	/**
	 * Reverses switchToContactsMode by showing the keypad and restoring the left button's contacts
	 * icon. It reads getView(), so it only works after the view is created.
	 */
	private void switchToDialerMode() {
		mDialerMode = DialerMode.DialerMode;

		mLeftButton.setButtonImage(R.drawable.btn_dialer_contacts_white, R.string.dialer_contacts);
		mLeftButton.setTextColor(mDialerStyle.dialerMainTextColor(getView().getContext()));

		getView().findViewById(R.id.dialerDialerPad).setVisibility(View.VISIBLE);

		setSuggestionButtonsVisibility();
	}

	/**
	 * Uses the caret position. When there is no selection (-1), it falls back to the last index.
	 * For example, "123" gives 2, and empty text gives -1, which the keypad and erase handlers
	 * treat as nothing to do.
	 */
	private int getEditPosition() {
		int pos = _numberEdit.getSelectionStart();
		if (pos == -1)
			pos = _numberEdit.getEditableText().length() - 1;

		return pos;
	}

	/**
	 * The watcher's afterTextChanged is the single place where edits become onNumberChanged calls.
	 * It also refreshes the tariff label, because that label depends on the text length.
	 */
	private void setNumberEdit(int editID) {
		_numberEdit = (NumberEdit) getView().findViewById(editID);
		_numberEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mRightButton.setButtonLabel("$", shouldListAllPricesOnTariffClick() ? R.string.tariff_menu_all_prices : R.string.dialer_check_tariff);

				onNumberChanged(new PhoneNumber(s.toString()));
			}
		});

		// In contacts mode, a tap on the field brings back the keypad and returns false to tell
		// NumberEdit not to go on with its own handling.
		_numberEdit.setOnNumberEditClickListener(new NumberEdit.OnNumberEditClickListener() {
			@Override
			public boolean numberEditShouldContinue(NumberEdit n) {
				if (mDialerMode == DialerMode.DialerMode)
					return true;
				switchToDialerMode();
				return false;
			}
		});
	}

	/**
	 * Opens a messaging app through an ACTION_SENDTO intent with an "smsto" URI built from the
	 * formatted current number.
	 */
	private void setSendMessageButton(View view) {
		if (view != null)
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
					sendIntent.setData(Uri.fromParts("smsto", new PhoneNumber(_numberEdit.getText().toString()).getFormattedNumber(), null));
					startActivity(sendIntent);
				}
			});
	}

	/**
	 * Both dialog choices start their activity with SAVE_CONTACT_RESULT, so onActivityResult
	 * refreshes the suggestions when the user returns.
	 */
	private void setSaveContactButton(View view) {
		if (view != null)
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new SaveContactDialog(getActivity(), getCurrentNumber().getFormattedNumber()) {

						@Override
						protected void newContact() {

							Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
							intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
							intent.setData(Uri.fromParts("tel", m_sc_number, null));

							startActivityForResult(intent, SAVE_CONTACT_RESULT);
							dismiss();
						}

						@Override
						protected void addContact() {
							Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
							contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
							contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, m_sc_number);

							startActivityForResult(contactIntent, SAVE_CONTACT_RESULT);
							dismiss();
						}
					}.show();
				}
			});
	}

	/**
	 * A tap deletes the character before the caret; at position 0 nothing is deleted. For example,
	 * with "12|3" the position is 2 and "2" is removed. A long press clears the whole field, and
	 * each change reaches onNumberChanged through the watcher.
	 */
	private void setEraseButton(int buttonID) {
		View view = getView().findViewById(buttonID);
		if (view != null && _numberEdit != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("InlinedApi")
				@Override
				public void onClick(View v) {
					// The haptic call is wrapped in a try block so that any exception it throws
					// does not stop the deletion below it.
					try {
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					} catch (Exception e) {

					}

					final int pos = getEditPosition();
					if (pos > 0)
						_numberEdit.getEditableText().delete(pos - 1, pos);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					_numberEdit.getEditableText().clear();
					return true;
				}
			});
		}
	}

	/**
	 * One shared listener inserts each button's text at the caret. The insertion is skipped when
	 * getEditPosition gives -1.
	 */
	private void setDialerButtons() {
		mDialerListener = new DialerButton.OnDialerClickListener() {
			@Override
			public void onDialerClickListener(DialerButton button, String text, String label) {
				final int pos = getEditPosition();
				if (pos >= 0)
					_numberEdit.getEditableText().insert(pos, text);
			}
		};

		((DialerButton) getView().findViewById(R.id.dialerBtn1)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn2)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn3)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn4)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn5)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn6)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn7)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn8)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn9)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtn0)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtnP)).setOnDialerClickListener(mDialerListener);
		((DialerButton) getView().findViewById(R.id.dialerBtnHash)).setOnDialerClickListener(mDialerListener);

		// A long press on 0 inserts "+" at the caret under the same position rule as a tap, and
		// returns true so the normal 0 click does not also fire.
		getView().findViewById(R.id.dialerBtn0).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final int pos = getEditPosition();
				if (pos >= 0)
					_numberEdit.getEditableText().insert(pos, "+");
				return true;
			}
		});

		// A long press on # asks for the next colour style instead of typing.
		getView().findViewById(R.id.dialerBtnHash).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toggleStyle();
				return true;
			}
		});
	}

	/**
	 * Steps to the next style ID and wraps back to 1 after STYLES_COUNT. For example, 10 gives 11
	 * and 11 gives 1. Exceptions thrown by the listener are swallowed.
	 */
	private void toggleStyle() {
		int styleID;

		if (mDialerStyle.getStyleID() != DialerStyle.STYLES_COUNT) {
			styleID = mDialerStyle.getStyleID() + 1;
		} else {
			styleID = DialerStyle.DEFAULT_STYLE_ID + 1;
		}
		if (mStyleChangeRequestListener != null) {

			try {
				mStyleChangeRequestListener.onStyleChangeRequested(styleID);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * In dialer mode, the left button opens the system contact picker, whose result arrives as
	 * PICK_CONTACT_RESULT. In contacts mode, it returns to the keypad.
	 */
	private void setLeftControlButton() {
		mLeftButton.setButtonImage(R.drawable.btn_dialer_contacts_white, R.string.dialer_contacts);

		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialerMode == DialerMode.DialerMode) {
					final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, PICK_CONTACT_RESULT);
				} else
					switchToDialerMode();
			}
		});
	}

	/**
	 * The "$" label is set here once, and the text watcher updates it as the number changes.
	 */
	private void setRightControlButton() {
		mRightButton.setButtonLabel("$", shouldListAllPricesOnTariffClick() ? R.string.tariff_menu_all_prices : R.string.dialer_check_tariff);

		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_tariffClickListener != null)
					_tariffClickListener.onControlClick(shouldListAllPricesOnTariffClick(), getCurrentNumber());
			}
		});
	}

	/**
	 * A click always reports listAllPrices as true. A long press returns false when no long-click
	 * listener is set, so the press is not consumed.
	 */
	private void setControlButtons(int callButtonResId) {
		getView().findViewById(callButtonResId).setOnClickListener(new View.OnClickListener() {
			@Override // listen the call click event
			public void onClick(View v) {
				if (_callClickListener != null)
					_callClickListener.onControlClick(true, getCurrentNumber());
			}
		});

		getView().findViewById(callButtonResId).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			// listen the long click event
			public boolean onLongClick(View v) {
				if (_callLongClickListener == null)
					return false;
				else {
					_callLongClickListener.onControlLongClick(true, getCurrentNumber());
					return true;
				}
			}
		});
	}

	/**
	 * Entering a touch scroll switches to contacts mode, but only when the adapter reports more
	 * than 2 rows. The try block covers a missing adapter.
	 */
	private void setListView() {
		final ListView lv = (ListView) getView().findViewById(R.id.dialerSuggestionList);
		lv.addFooterView(mFooterView, null, false);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					boolean shouldSwitch = false;
					try {
						if (view.getAdapter().getCount() > 2)
							shouldSwitch = true;
					} catch (Exception e) {

					}

					if (shouldSwitch)
						switchToContactsMode(false);
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer is added with null data, so it is not a SuggestionItem and the
				// instanceof check ignores taps on it.
				final Adapter listAdapter = parent.getAdapter();
				if (listAdapter != null) {
					Object item = listAdapter.getItem(position);
					if (item instanceof SuggestionItem) {
						final SuggestionItem si = (SuggestionItem) item;
						final List<SuggestionItem.PhoneNumberItem> sipnis = si.getItemNumbers();
						// One number is used directly. Several numbers open a choice dialog, and
						// no numbers show a toast. Either selection returns to the keypad if
						// contacts mode was active.
						if (sipnis.size() > 0) {
							if (sipnis.size() > 1) {
								final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								ArrayAdapter<SuggestionItem.PhoneNumberItem> adapter = new ArrayAdapter<SuggestionItem.PhoneNumberItem>(getActivity(),
										android.R.layout.simple_dropdown_item_1line, android.R.id.text1, sipnis);

								final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setNumber(sipnis.get(which).getPhone());
										if (mDialerMode == DialerMode.ContactsMode)
											switchToDialerMode();
										dialog.dismiss();
									}
								};

								builder.setSingleChoiceItems(adapter, -1, listener).create().show();
							} else {
								setNumber(sipnis.get(0).getPhone());
								if (mDialerMode == DialerMode.ContactsMode)
									switchToDialerMode();
							}
						} else
							Toast.makeText(view.getContext(), R.string.dialer_contact_no_numbers, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Picking a country replaces the whole field with "+" and its phone code, then moves the caret
	 * to the end.
	 */
	private void setCountriesButton(int countriesButtonId) {
		_countryButton = (CountryButton) getView().findViewById(countriesButtonId);

		_countryButton.setOnCountrySelectedListener(new CountryButton.OnCountrySelectedListener() {

			@Override
			public void onCountrySelected(CountryInfo selectedCountry) {
				String newPrefix = "+" + selectedCountry.getPhoneCode();
				_numberEdit.setText(newPrefix);
				_numberEdit.setSelection(_numberEdit.length());
			}
		});
	}

	/**
	 * Returns an empty PhoneNumber before the field exists, so callers never see null. Each call
	 * builds a new object from the current text.
	 */
	public PhoneNumber getCurrentNumber() {
		if (_numberEdit == null)
			return new PhoneNumber("");

		return new PhoneNumber(_numberEdit.getText().toString());
	}

	/**
	 * Fires once at once with the current number. Before the view exists, that call is only stored
	 * as a preset by onNumberChanged.
	 */
	public void setOnNumberChangedListener(OnNumberChangedListener listener) {
		_numberListener = listener;
		onNumberChanged(getCurrentNumber());
	}

	public void setCallButtonListener(OnControlClickListener listener) {
		_callClickListener = listener;
	}

	public void setCallButtonLongListener(OnControlLongClickListener listener) {
		_callLongClickListener = listener;
	}

	public void setTariffButtonListener(OnControlClickListener listener) {
		_tariffClickListener = listener;
	}

	/**
	 * Without a view the ID is kept as a preset. Otherwise it is resolved to a string and passed
	 * to the String overload.
	 */
	public void setCallButtonTitle(int titleId) {
		if (getView() == null)
			mPreSetCallButtonTitleID = titleId;
		else
			setCallButtonTitle(getView().getContext().getString(titleId));
	}

	/**
	 * Stores the title as a preset while the view is missing; otherwise it writes the text
	 * straight onto the call button.
	 */
	public void setCallButtonTitle(String title) {
		if (getView() == null)
			mPreSetCallButtonTitle = title;
		else
			((TextView) getView().findViewById(R.id.dialerBtnCall)).setText(title);
	}

	/**
	 * Fills in the prefix only when the field is empty or holds exactly "+". For example, "+"
	 * becomes "+371" for a country with code 371, while typed digits are left alone.
	 */
	public void onCountryInfoUpdated(CountryInfo countryInfo) {
		if (getView() == null)
			mPresetCountryInfo = countryInfo;
		else if (_numberEdit.length() == 0 || _numberEdit.getText().toString().equalsIgnoreCase("+")) {
			String newPrefix = "+" + countryInfo.getPhoneCode();
			_numberEdit.setText(newPrefix);
			_numberEdit.setSelection(_numberEdit.length());
		}
	}

	/**
	 * Before the view exists, only the latest number is kept. After that, the call button is
	 * enabled only for a non-empty formatted number.
	 */
	private void onNumberChanged(PhoneNumber phoneNumber) {
		if (getView() == null)
			mPreSetOnNumberChanged = phoneNumber;
		else {
			_dialerBtnCall.setEnabled(phoneNumber.getFormattedNumber().length() > 0);

			// Suggestions are filtered only once the source number is longer than 3 characters.
			// For example, "+371" (4 characters) filters by the formatted number, while "+37"
			// sends an empty constraint.
			final String constraint = phoneNumber.getSourceNumber().length() > 3 ? getCurrentNumber().getFormattedNumber() : "";
			mSuggestionManager.refreshForDigiAlphaConstraint(constraint, false);

			// A null listener throws here, and the catch swallows it so the country update below
			// still runs.
			try {
				_numberListener.onNumberChanged(phoneNumber);
			} catch (Exception e) {

			}

			_countryButton.setCountry(CountriesInfo.getCountryInfo(getActivity(), getCurrentNumber().getFormattedNumber()));
		}
	}

	/**
	 * Callback from SuggestionManager. It replaces the list adapter with a new SuggestionAdapter
	 * themed from the current style, and then updates the footer buttons.
	 */
	@Override
	public void suggestionsUpdated(List<SuggestionItem> suggestions, Pattern constraintNamePattern, Pattern constraintNumberPattern) {

		final int suggestionsCount = suggestions.size();

		ListView suggestionsList = null;
		// Without a view, getView() returns null and the lookup throws; the method then returns
		// and drops the results.
		try {
			suggestionsList = (ListView) getView().findViewById(R.id.dialerSuggestionList);
		} catch (Exception e) {
			return;
		}

		// An empty result clears the list's adapter, and mCurrentAdapter is not changed here.
		if (suggestionsCount == 0)
			suggestionsList.setAdapter(null);
		else {

			mCurrentAdapter = new SuggestionAdapter(getActivity(), suggestions, constraintNamePattern, constraintNumberPattern, mDialerStyle != null && mDialerStyle.isLight() ? SuggestionAdapter.Theme.LIGHT_THEME
					: SuggestionAdapter.Theme.DARK_THEME);
			suggestionsList.setAdapter(mCurrentAdapter);
		}

		setSuggestionButtonsVisibility();
	}

	/**
	 * The footer buttons are shown only when the raw number text is non-empty, so saving a contact
	 * or sending an SMS always has a number to use.
	 */
	private void setSuggestionButtonsVisibility() {
		if (getCurrentNumber().getSourceNumber().length() == 0) {
			mSaveContactButton.setVisibility(View.GONE);
			mSendSMSButton.setVisibility(View.GONE);
		} else {
			mSaveContactButton.setVisibility(View.VISIBLE);
			mSendSMSButton.setVisibility(View.VISIBLE);
		}
	}
}
