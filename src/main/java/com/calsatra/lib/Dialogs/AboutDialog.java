/*
 * A full-screen "about" dialog that is built entirely in its constructor. It shows the app icon,
 * name, description, and an optional version, build number and license text. Rows that advertise
 * related apps are wired to store links, and the row for the app being described is hidden, chosen
 * by matching its name. The resource-id constructor resolves strings and delegates to the String
 * constructor.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;

public class AboutDialog extends Dialog {
	
	/**
	 * resAppName and resAppDesc are always resolved, so they must be valid ids. A license id of 0
	 * becomes null, which leaves the license text hidden.
	 */
	public AboutDialog(final Context context, int resIcon, int resAppName, int resAppDesc, String version, int build, int resLicenseSheat)
	{
		this(context, resIcon, context.getString(resAppName), context.getString(resAppDesc), version, build, (resLicenseSheat!=0)?context.getString(resLicenseSheat):null);
	}

	public AboutDialog(final Context context, int resIcon, String appName, String appDesc, String version, int build, String licenseSheat)
	{
		// Uses the platform's base full-screen theme.
		super(context, android.R.style.Theme);
		setContentView(R.layout.dialog_about);
		setTitle(
				context.getString(R.string.about_title)
				+ " " + appName);
		((ImageView)findViewById(R.id.aboutAppIcon)).setImageResource(resIcon);
		((TextView)findViewById(R.id.aboutAppName)).setText(appName);
		// A null version hides the whole version row, not just its value.
		if (version!=null)
		{
			((TextView)findViewById(R.id.aboutVersionDetail)).setText(version);
			// String.contains is case-sensitive, so only lower-case "dev" matches. For example,
			// "1.2-dev" is shown in red as "1.2-dev DEVELOPER BUILD".
			if (version.contains("dev"))
			{
				((TextView)findViewById(R.id.aboutVersionDetail)).setTextColor(Color.RED);
				((TextView)findViewById(R.id.aboutVersionDetail)).setText(version + " DEVELOPER BUILD");
			}
		}
		else
			findViewById(R.id.aboutVersionRow).setVisibility(View.GONE);
		// A build number of 0 means "none" and hides the build row.
		if (build != 0)
		{
			((TextView)findViewById(R.id.aboutBuildDetail)).setText(Integer.toString(build));
		}
		else
			findViewById(R.id.aboutBuildRow).setVisibility(View.GONE);
		((TextView)findViewById(R.id.aboutAppDesc)).setText(appDesc);
		
		// Case-sensitive checks in a fixed order, and only the first match takes effect. A name
		// containing both "Phone" and "SMS" hides only the phone row. A name matching none of them
		// hides no row.
		if (appName.contains("Phone"))
		{
			findViewById(R.id.aboutMoarIPPhoneRow).setVisibility(View.GONE);
			findViewById(R.id.aboutMoarIPPhoneDelimiter).setVisibility(View.GONE);
		}
		else if (appName.contains("SMS"))
		{
			findViewById(R.id.aboutMoarIPSMSRow).setVisibility(View.GONE);
			findViewById(R.id.aboutMoarIPSMSDelimiter).setVisibility(View.GONE);
		}
		else if (appName.contains("Callback"))
		{
			findViewById(R.id.aboutMoarIPCallbackRow).setVisibility(View.GONE);
			findViewById(R.id.aboutMoarIPCallbackDelimiter).setVisibility(View.GONE);
		}
		else if (appName.contains("Conference"))
		{
			findViewById(R.id.aboutMoarIPConferenceRow).setVisibility(View.GONE);
			findViewById(R.id.aboutMoarIPConferenceDelimiter).setVisibility(View.GONE);
		}
		else if (appName.contains("Number") || appName.contains("Номер"))
		{
			findViewById(R.id.aboutMoarVirtualNumberRow).setVisibility(View.GONE);
		}
		
		
		// Each listener opens a market: URI through the constructor's context. startActivity
		// throws ActivityNotFoundException when no app handles that scheme.
		findViewById(R.id.aboutMoarFromCalsatraTitle).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=pub:Sample Vendor"));
						context.startActivity(intent);
					}
				});		
		findViewById(R.id.aboutMoarIPPhoneDownload).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.ipphone"));
						context.startActivity(intent);
					}
				});
		findViewById(R.id.aboutMoarIPSMSDownload).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.smssender"));
						context.startActivity(intent);
					}
				});
		findViewById(R.id.aboutMoarIPCallbackDownload).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.ipcallback"));
						context.startActivity(intent);
					}
				});
		findViewById(R.id.aboutMoarIPConferenceDownload).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.ipconference"));
						context.startActivity(intent);
					}
				});
		findViewById(R.id.aboutMoarVirtualNumberDownload).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.example.virtualnumber"));
						context.startActivity(intent);
					}
				});
		
		// The license view is made visible only when text is given; otherwise it keeps the
		// visibility set in the layout.
		if (licenseSheat!=null)
		{
			((TextView)findViewById(R.id.aboutLicenseSheat)).setText(licenseSheat);
			findViewById(R.id.aboutLicenseSheat).setVisibility(View.VISIBLE);
			
		}

		
	}

}
