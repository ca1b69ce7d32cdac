/*
 * Shows the about screen for an app: the icon, name, description and optional licence come from
 * resource IDs in an AboutDialogInfo, while the version and build rows are read from the package
 * manager. The info can arrive through setAboutInfo before or after the view exists, since setView
 * does nothing until there is a view and onViewCreated applies whatever is stored. The four
 * resource IDs are saved in the instance state and restored in onCreateView, so a recreated screen
 * shows the same content without the caller setting it again.
 */
package com.calsatra.lib.App;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;

public class AboutFragment extends Fragment {

	private ImageView mAboutAppIcon;

	private TextView mAboutAppName;

	private TextView mAppDescriptionView;

	private TextView mLicenceView;
	
	private TextView mVersionView;
	private View mVersionLayout;
	
	private TextView mBuildView;
	private View mBuildLayout;

	private CalsatraFragmentActivity.AboutDialogInfo mInfo;
	
	/**
	 * Bundle keys for the saved resource IDs; the presence of the about key marks a saved set.
	 */
	private static final String RETAINED_APP_NAME_RES_ID = "RETAINED_APP_NAME_RES_ID";
	private static final String RETAINED_ABOUT_RES_ID = "RETAINED_ABOUT_RES_ID";
	private static final String RETAINED_LICENSE_RES_ID = "RETAINED_LICENSE_RES_ID";
	private static final String RETAINED_ICON_RES_ID = "RETAINED_ICON_RES_ID";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Only a bundle saved with info restores it; otherwise mInfo keeps whatever setAboutInfo
		// gave.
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
		
		// The shared about layout holds sections for both about screens; this one shows the
		// about-only and support parts and hides the more-apps part.
		view.findViewById(R.id.aboutAboutOnlyLayout).setVisibility(View.VISIBLE);
		view.findViewById(R.id.aboutAboutMoreAppsLayout).setVisibility(View.GONE);
		view.findViewById(R.id.aboutSupport).setVisibility(View.VISIBLE);
		
		mVersionView = (TextView) view.findViewById(R.id.aboutVersionDetail);
		mVersionLayout = view.findViewById(R.id.aboutVersionRow);
		
		mBuildView = (TextView) view.findViewById(R.id.aboutBuildDetail);
		mBuildLayout = view.findViewById(R.id.aboutBuildRow);
		
		mAboutAppIcon = (ImageView) view
				.findViewById(R.id.aboutAppIcon);
		mAboutAppName = (TextView) view
				.findViewById(R.id.aboutAppName);
		mAppDescriptionView = (TextView) view
				.findViewById(R.id.aboutAppDesc);
		mLicenceView = (TextView) view
				.findViewById(R.id.aboutLicenseSheat);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setView();
	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// At attach time the view hasn't been created yet, so this returns early; the rows are
		// filled when setView runs from onViewCreated.
		setVersionAndBuildView();
	}

	
	public void setAboutInfo(CalsatraFragmentActivity.AboutDialogInfo info) {
		mInfo = info;
		setView();
	}
	
	private void setView() {
		if (getView() == null)
			return;

		setVersionAndBuildView();
		
		if (mInfo != null) {
			Context ctx = getView().getContext();
			int iconID = mInfo.iconResID;
			String appName = ctx.getString(mInfo.appNameResID);
			String aboutInfo = ctx.getString(mInfo.aboutResID);
			// A licence resource ID of 0 means none, and the licence view is then left as the
			// layout set it.
			String licenceInfo = (mInfo.licenseResID != 0)
                    ? ctx.getString(mInfo.licenseResID)
                    : null;

			mAboutAppIcon.setImageResource(iconID);
			mAboutAppName.setText(appName);
			mAppDescriptionView.setText(aboutInfo);

			if (licenceInfo != null) {
				mLicenceView.setText(licenceInfo);
				mLicenceView.setVisibility(View.VISIBLE);
			}

		}
	}
	
	private void setVersionAndBuildView() {
		if (getView() == null)
			return;
		String version = null;
		int build = 0;
		if (getActivity() != null) {
			// The package name comes from a ComponentName built on the activity, so version and
			// build are those of the installed package hosting this fragment.
			ComponentName comp = new ComponentName(getActivity(), getClass());
			PackageInfo pinfo;
			try {
				pinfo = getActivity().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
				version = pinfo.versionName;
				build = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				version = null;
			}
		}
		
		if (version != null) {
			mVersionView.setText(version);
			// A version name containing "dev", e.g. "1.3-dev", is shown in red as "1.3-dev
			// DEVELOPER BUILD".
			if (version.contains("dev")) { 
				mVersionView.setTextColor(Color.RED);
				mVersionView.setText(version + " DEVELOPER BUILD");
			}
			mVersionLayout.setVisibility(View.VISIBLE);
		} else {
			mVersionLayout.setVisibility(View.GONE);
		}
		
		// A package that can't be found leaves build at 0, which hides the build row as well.
		if (build != 0) {
			mBuildView.setText(Integer.toString(build));
			mBuildLayout.setVisibility(View.VISIBLE);
		} else {
			mBuildLayout.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved without info, so a recreated fragment then waits for setAboutInfo.
		if (mInfo != null) {
			outState.putInt(RETAINED_ABOUT_RES_ID, mInfo.aboutResID);
			outState.putInt(RETAINED_APP_NAME_RES_ID, mInfo.appNameResID);
			outState.putInt(RETAINED_ICON_RES_ID, mInfo.iconResID);
			outState.putInt(RETAINED_LICENSE_RES_ID, mInfo.licenseResID);
		}
	}
}
