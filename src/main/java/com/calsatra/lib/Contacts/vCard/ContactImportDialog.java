/*
 * Shows a parsed vCard in a dialog and lets the user send chosen fields to the system contact
 * editor. The constructor fills one row per holder field and hides each row whose value is null,
 * then wires the two buttons. Import calls doImport, which reads the row check boxes at click time
 * and builds an insert intent from them. Phone rows use VCardHolder's type lookup with the same
 * index 0, 1 or 2 that doImport uses for the type extra, so each shown label matches the type that
 * is saved.
 */
package com.calsatra.lib.Contacts.vCard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calsatra.lib.R;

public class ContactImportDialog extends Dialog{

	protected static final String TAG = ContactImportDialog.class.getSimpleName();

	/**
	 * vcard must be non-null. Its fields are read here once for display, but doImport reads the
	 * same object again on click, so a change to the holder after the dialog is built reaches the
	 * import but not the rows.
	 */
	public ContactImportDialog(final Context context, final VCardHolder vcard){
		super(context);
		setContentView(R.layout.dialog_import_contact);
		setTitle(R.string.contact_import_title);
		// Makes the dialog window full width, with its height wrapping the content.
		getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		// Each optional field follows the same pattern: set the text when present, otherwise hide
		// the whole row layout so no empty label is left behind.
		if(vcard.name != null) {
			((TextView) findViewById(R.id.importContactNameView)).setText(vcard.name);
		} else {
			findViewById(R.id.importContactNameLayout).setVisibility(View.GONE);
		}
		if(vcard.company != null) {
			((TextView) findViewById(R.id.importContactCompanyView)).setText(vcard.company);
		} else {
			findViewById(R.id.importContactCompanyLayout).setVisibility(View.GONE);
		}
		if(vcard.title != null) {
			((TextView) findViewById(R.id.importContactTitleView)).setText(vcard.title);
		} else {
			findViewById(R.id.importContactTitleLayout).setVisibility(View.GONE);
		}
		findViewById(R.id.importContactUrlLayout).setVisibility(View.GONE);
		if(vcard.phone != null) {
			((TextView) findViewById(R.id.importContactPhoneView)).setText(vcard.phone);
			// If the type set maps to none of home, mobile or work, the type label is hidden
			// rather than left empty; getPhoneTypeStr would return "" in that case.
			if (vcard.getPhoneTypeInt(0) != Phone.TYPE_CUSTOM) {
				((TextView) findViewById(R.id.importContactPhoneTypeView)).setText(vcard.getPhoneTypeStr(context, 0));
			}else{
				findViewById(R.id.importContactPhoneTypeView).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.importContactPhoneLayout).setVisibility(View.GONE);
		}
		if(vcard.phoneSec != null) {
			((TextView) findViewById(R.id.importContactPhoneSecView)).setText(vcard.phoneSec);
			if (vcard.getPhoneTypeInt(1) != Phone.TYPE_CUSTOM) {
				((TextView) findViewById(R.id.importContactPhoneSecTypeView)).setText(vcard.getPhoneTypeStr(context, 1));
			}else{
				findViewById(R.id.importContactPhoneSecTypeView).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.importContactPhoneSecLayout).setVisibility(View.GONE);
		}
		if(vcard.phoneTer != null) {
			((TextView) findViewById(R.id.importContactPhoneTerView)).setText(vcard.phoneTer);
			if (vcard.getPhoneTypeInt(2) != Phone.TYPE_CUSTOM) {
				((TextView) findViewById(R.id.importContactPhoneTerTypeView)).setText(vcard.getPhoneTypeStr(context, 2));
			}else{
				findViewById(R.id.importContactPhoneTerTypeView).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.importContactPhoneTerLayout).setVisibility(View.GONE);
		}
		if(vcard.email != null) {
			((TextView) findViewById(R.id.importContactEmailView)).setText(vcard.email);
		} else {
			findViewById(R.id.importContactEmailLayout).setVisibility(View.GONE);
		}
		if(vcard.emailSec != null) {
			((TextView) findViewById(R.id.importContactEmailSecView)).setText(vcard.emailSec);
		} else {
			findViewById(R.id.importContactEmailSecLayout).setVisibility(View.GONE);
		}
		if(vcard.emailTer != null) {
			((TextView) findViewById(R.id.importContactEmailTerView)).setText(vcard.emailTer);
		} else {
			findViewById(R.id.importContactEmailTerLayout).setVisibility(View.GONE);
		}
		// Cancel only dismisses the dialog; nothing is written to contacts.
		findViewById(R.id.importContactCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		// The holder is captured here and passed to doImport on each tap, so the check boxes are
		// read when the user presses Import, not when the dialog is built.
		findViewById(R.id.importContactImportButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doImport(vcard);
			}
		});
	}

	/**
	 * A field goes into the intent only when it is non-null and its check box is ticked; the name
	 * has no check box and is added whenever present. ready records whether any extra was added:
	 * if none was, no activity starts and the dialog stays open.
	 */
	private void doImport(VCardHolder vcard){
		boolean ready = false;
		Intent importIntennt = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		if(vcard.name != null){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.NAME, vcard.name);
		}
		if(vcard.company != null && ((CheckBox) findViewById(R.id.importContactCompanyCheckBox)).isChecked()){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.COMPANY, vcard.company);
		}
		if(vcard.title != null && ((CheckBox) findViewById(R.id.importContactTitleCheckBox)).isChecked()){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, vcard.title);
		}
		if(vcard.phone != null && ((CheckBox) findViewById(R.id.importContactPhoneCheckBox)).isChecked()){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.PHONE, vcard.phone);
			// An unrecognised (custom) type adds no PHONE_TYPE extra, so only the number is passed
			// for that slot.
			if (vcard.getPhoneTypeInt(0) != Phone.TYPE_CUSTOM) {
				importIntennt.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, vcard.getPhoneTypeInt(0));
			}
		}
		if(vcard.phoneSec != null && ((CheckBox) findViewById(R.id.importContactPhoneSecCheckBox)).isChecked()){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, vcard.phoneSec);
			if (vcard.getPhoneTypeInt(1) != Phone.TYPE_CUSTOM) {
				importIntennt.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, vcard.getPhoneTypeInt(1));
			}
		}
		if(vcard.phoneTer != null && ((CheckBox) findViewById(R.id.importContactPhoneTerCheckBox)).isChecked()){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, vcard.phoneTer);
			if (vcard.getPhoneTypeInt(2) != Phone.TYPE_CUSTOM) {
				importIntennt.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, vcard.getPhoneTypeInt(2));
			}
		}
		if(vcard.email != null && ((CheckBox) findViewById(R.id.importContactEmailCheckBox)).isChecked()){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.EMAIL, vcard.email);
		}
		if(vcard.emailSec != null && ((CheckBox) findViewById(R.id.importContactEmailSecCheckBox)).isChecked()){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, vcard.emailSec);
		}
		if(vcard.emailTer != null && ((CheckBox) findViewById(R.id.importContactEmailTerCheckBox)).isChecked()){
			ready = true;
			importIntennt.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, vcard.emailTer);
		}
		// Example: a card with no name whose only phone has its box unticked leaves ready false,
		// so pressing Import does nothing.
		if(ready) {
			getContext().startActivity(importIntennt);
			// The dialog closes only after the editor has been launched.
			cancel();
		}
	}

}
