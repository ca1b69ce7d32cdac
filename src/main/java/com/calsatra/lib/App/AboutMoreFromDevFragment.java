/*
 * Shows the shared about layout switched to its list of other apps from the publisher, each row
 * with a link that opens its store page. AboutDialogInfo is used only for the current app's name,
 * which hides that app's own row; the resource IDs are saved and restored across recreation the
 * same way AboutFragment does it. setView waits for both a view and info, so setAboutInfo may come
 * before or after onViewCreated, while the click handlers are attached once per created view.
 */
package com.calsatra.lib.App;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsatra.lib.R;

public class AboutMoreFromDevFragment extends Fragment {

	private CalsatraFragmentActivity.AboutDialogInfo mInfo;
	
	private View mCalsatraLink;
	private View mIPPhoneView;
	private View mIPPhoneDelimiter;
	private View mIPPhoneLink;
	private View mIPSMSView;
	private View mIPSMSDelimiter;
	private View mIPSMSLink;
	private View mIPCallbackView;
	private View mIPCallbackDelimiter;
	private View mIPCallbackLink;
	private View mIPConferenceView;
	private View mIPConferenceDelimiter;
	private View mIPConferenceLink;
	private View mVirtualNumberView;
	private View mVirtualNumberLink;
			
	/**
	 * Same key strings as AboutFragment uses; the presence of the about key marks a saved set.
	 */
	private static final String RETAINED_ABOUT_RES_ID = "RETAINED_ABOUT_RES_ID";
	private static final String RETAINED_APP_NAME_RES_ID = "RETAINED_APP_NAME_RES_ID";
	private static final String RETAINED_ICON_RES_ID = "RETAINED_ICON_RES_ID";
	private static final String RETAINED_LICENSE_RES_ID = "RETAINED_LICENSE_RES_ID";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Restores the saved IDs only when the bundle holds them; otherwise mInfo stays as
		// setAboutInfo left it.
		if (savedInstanceState != null && savedInstanceState.containsKey(RETAINED_ABOUT_RES_ID)) {
			CalsatraFragmentActivity.AboutDialogInfo retainedInfo = new CalsatraFragmentActivity.AboutDialogInfo();
			retainedInfo.aboutResID = savedInstanceState.getInt(RETAINED_ABOUT_RES_ID);
			retainedInfo.appNameResID = savedInstanceState.getInt(RETAINED_APP_NAME_RES_ID);
			retainedInfo.iconResID = savedInstanceState.getInt(RETAINED_ICON_RES_ID);
			retainedInfo.licenseResID = savedInstanceState.getInt(RETAINED_LICENSE_RES_ID);
			mInfo = retainedInfo;
		}
		
		View view = inflater.inflate(
				R.layout.dialog_about,
				container, false);
		
		// Hides the about-only, support and licence parts so only the more-apps list is visible.
		view.findViewById(R.id.aboutAboutOnlyLayout).setVisibility(View.GONE);
		view.findViewById(R.id.aboutAboutMoreAppsLayout).setVisibility(View.VISIBLE);
		view.findViewById(R.id.aboutSupport).setVisibility(View.GONE);
		
		view.findViewById(R.id.aboutLicenseSheat).setVisibility(View.GONE);
		
		// The title row is itself a link, to the publisher's full list in the store.
		mCalsatraLink = view.findViewById(R.id.aboutMoarFromCalsatraTitle);
		
		mIPPhoneView = view.findViewById(R.id.aboutMoarIPPhoneRow);
		mIPPhoneDelimiter = view.findViewById(R.id.aboutMoarIPPhoneDelimiter);
		mIPPhoneLink = view.findViewById(R.id.aboutMoarIPPhoneDownload);
		
		mIPSMSView = view.findViewById(R.id.aboutMoarIPSMSRow);
		mIPSMSDelimiter = view.findViewById(R.id.aboutMoarIPSMSDelimiter);
		mIPSMSLink = view.findViewById(R.id.aboutMoarIPSMSDownload);
		
		mIPCallbackView = view.findViewById(R.id.aboutMoarIPCallbackRow);
		mIPCallbackDelimiter = view.findViewById(R.id.aboutMoarIPCallbackDelimiter);
		mIPCallbackLink = view.findViewById(R.id.aboutMoarIPCallbackDownload);
		
		mIPConferenceView = view.findViewById(R.id.aboutMoarIPConferenceRow);
		mIPConferenceDelimiter = view.findViewById(R.id.aboutMoarIPConferenceDelimiter);
		mIPConferenceLink = view.findViewById(R.id.aboutMoarIPConferenceDownload);
		
		mVirtualNumberView = view.findViewById(R.id.aboutMoarVirtualNumberRow);
		mVirtualNumberLink = view.findViewById(R.id.aboutMoarVirtualNumberDownload);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setView();
		setDownloadLinks();
	}
	
	/**
	 * Stores the info and applies it at once if the view exists; otherwise onViewCreated applies
	 * it later. The download links need no refresh, since they don't depend on the info.
	 */
	public void setAboutInfo(CalsatraFragmentActivity.AboutDialogInfo info) {
		mInfo = info;
		setView();
	}
	
	private void setView() {
		if (getView() == null || mInfo == null) {
			return;
		}

		Context ctx = getView().getContext();
		// The match below runs on the displayed, possibly localized, app name rather than on a
		// resource ID.
		String appName = ctx.getString(mInfo.appNameResID);

		// Only the first matching branch applies, so order decides: a name containing both "SMS"
		// and "Callback" hides only the SMS row. Matches are case-sensitive, so "phone" in lower
		// case hides nothing, and a name matching no branch keeps every row visible.
		if (appName.contains("Phone")) {
			mIPPhoneView.setVisibility(View.GONE);
			mIPPhoneDelimiter.setVisibility(View.GONE);
		} else if (appName.contains("SMS")) {
			mIPSMSView.setVisibility(View.GONE);
			mIPSMSDelimiter.setVisibility(View.GONE);
		} else if (appName.contains("Callback")) {
			mIPCallbackView.setVisibility(View.GONE);
			mIPCallbackDelimiter.setVisibility(View.GONE);
		} else if (appName.contains("Conference")) {
			mIPConferenceView.setVisibility(View.GONE);
			mIPConferenceDelimiter.setVisibility(View.GONE);
		}  else if (
                appName.contains("Number") ||
                appName.contains("номер") ||
                appName.contains("Номер")) {
			// This branch also accepts a Cyrillic word in lower or capitalized form, so a
			// localized app name still hides its own row.
			mVirtualNumberView.setVisibility(View.GONE);
			mIPConferenceDelimiter.setVisibility(View.GONE);
		}
	}
	
	private void setDownloadLinks() {
		
		// Without a view the row fields are unset, so no listener is attached.
		if (getView() == null)
			return;
		
		// Each listener opens a fixed store URI with ACTION_VIEW from the hosting activity,
		// letting whichever app handles that scheme show the page.
		mCalsatraLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://search?q=pub:Calsatra Ltd."));
	            getActivity().startActivity(intent);   
			}
		});
		
		mIPPhoneLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=calsatra.ipphone.sipua"));
	            getActivity().startActivity(intent);   
			}
		});
		
		mIPSMSLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=Calsatra.SMSSender"));
	            getActivity().startActivity(intent);   
			}
		});
		
		mIPCallbackLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=Calsatra.IPCallback"));
	            getActivity().startActivity(intent);   
			}
		});
		
		mIPConferenceLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=com.calsatra.IPConference"));
	            getActivity().startActivity(intent);   
			}
		});
		
		mVirtualNumberLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.calsatra.service"));
				getActivity().startActivity(intent);
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved only when info exists; the restore checks the about key, so the four IDs are
		// always restored together.
		if (mInfo != null) {
			outState.putInt(RETAINED_ABOUT_RES_ID, mInfo.aboutResID);
			outState.putInt(RETAINED_APP_NAME_RES_ID, mInfo.appNameResID);
			outState.putInt(RETAINED_ICON_RES_ID, mInfo.iconResID);
			outState.putInt(RETAINED_LICENSE_RES_ID, mInfo.licenseResID);
		}
	}

}
