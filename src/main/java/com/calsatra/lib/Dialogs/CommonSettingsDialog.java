/*
 * A settings dialog for the sender number, the send-via option and GSM/Wi-Fi use, stored in
 * SharedPreferences under def_number, send_via, use_gsm and use_wifi. The constructor inflates the
 * layout, gives subclasses their view stubs, wires the collapsible sections, fills the via spinner
 * and then calls refresh. refresh fills the number spinner from the user before selecting stored
 * values, because selection depends on that list. Values are saved only when back is pressed, and
 * subclasses add their own values through the protected hooks.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.User.ClickSpan;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;

public class CommonSettingsDialog extends Dialog {

	/**
	 * The preferences onBackPressed saves into; a later refresh with other preferences does not
	 * change this target.
	 */
	private SharedPreferences m_settings; 
	protected CalsatraUser m_user;

	/**
	 * Created only for a registered, non-obsolete user; it otherwise stays null or keeps the list
	 * from an earlier refresh.
	 */
	private ArrayAdapter<PhoneNumber> m_from_adapter;

	/**
	 * Index 0 is the internet option and index 1 is GSM; send_via stores this index.
	 */
	private String[] via_options = new String[2];

	public CommonSettingsDialog(Context context, CalsatraUser user, SharedPreferences settings)
    {
		super(context, ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? android.R.style.Theme : android.R.style.Theme_Holo_Light));
		setContentView(R.layout.dialog_settings);
		setTitle(R.string.settings_title);
		// These hooks run before m_settings and m_user are assigned, so an override sees both as
		// null.
		addCustomView((ViewStub) findViewById(R.id.settingsCustomView));
		addCustomHeaderView((ViewStub) findViewById(R.id.settingsCustomHeaderView));
		m_settings = settings;
		m_user = user;
		
		setMinimise(R.id.settingsMainTitle, R.id.settingsMainSubLayout);
		setMinimise(R.id.settingsNetworkTitle, R.id.settingsNetworkSubLayout);
		
		setViaSpinner(R.string.settings_via_calsatra, R.string.settings_via_gsm);
		refresh(context, user, settings);
    }
    
    /**
     * Must populate the numbers first: setSettings looks up the saved number in the adapter this
     * creates.
     */
    public void refresh(Context context, CalsatraUser user, SharedPreferences settings)
    {
    	populateFromSpinner(context, user);
        setSettings(settings);
    } 
    
    /**
     * Shows either the number spinner or the message view, never both. Unregistered users get the
     * sign-in banner, obsolete users a message with their default number, and registered users
     * with an empty list a "no numbers" text.
     */
    private void populateFromSpinner(Context context, CalsatraUser user)
    {
    	if (user.isRegistered())
    	{
    		if (user.isObsolete())
    		{
    			findViewById(R.id.settingsFromSpinner).setVisibility(View.GONE);
    			findViewById(R.id.settingsNoNumbers).setVisibility(View.VISIBLE);
    			((TextView)findViewById(R.id.settingsNoNumbers)).setText(String.format(getContext().getString(R.string.settings_user_obsolete), user.getDefaultNumber()));
    		}
    		else
    		{
    			ArrayList<PhoneNumber> spinnerItems = new ArrayList<PhoneNumber>();
    			spinnerItems.addAll(user.getNumbers().toList());
		    	m_from_adapter = new ArrayAdapter<PhoneNumber>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
		        m_from_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        // With no numbers the adapter is still kept, but the spinner is hidden;
		        // saveSettings checks the count before reading from it.
		        if(m_from_adapter.getCount() > 0)
		        {
		        	((Spinner)findViewById(R.id.settingsFromSpinner)).setAdapter(m_from_adapter);
		        	findViewById(R.id.settingsFromSpinner).setVisibility(View.VISIBLE);
		        	findViewById(R.id.settingsNoNumbers).setVisibility(View.GONE);
		        }
		        else
		        {
		        	((TextView)findViewById(R.id.settingsNoNumbers)).setText(R.string.settings_no_numbers);
		        	findViewById(R.id.settingsFromSpinner).setVisibility(View.GONE);
		        	findViewById(R.id.settingsNoNumbers).setVisibility(View.VISIBLE);
		        }
    		}
    	}
    	else
    	{
			((TextView)findViewById(R.id.settingsNoNumbers)).setText(R.string.auth_banner);
    		findViewById(R.id.settingsFromSpinner).setVisibility(View.GONE);
        	findViewById(R.id.settingsNoNumbers).setVisibility(View.VISIBLE);    		
    	}
    }
    
    private void setSettings(SharedPreferences settings) 
    {
    	
    	// Turns the site text in the hint into a clickable span that opens a web page in the
    	// browser.
    	ClickSpan.clickify((TextView)findViewById(R.id.settingsNumberHint), "www.calsatra.com", new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-portal.example/index/edit_personal2"));
                getContext().startActivity(browserIntent);
            }
        }
    	);
    	
        Spinner from_spinner = (Spinner)findViewById(R.id.settingsFromSpinner);
        	// The count is above zero only after an adapter was attached to the spinner by a
        	// populate call.
        	if(from_spinner.getCount() > 0)
        	{
        		// The saved number is looked up by PhoneNumber equality. getPosition returns -1
        		// when nothing matches, and then the current selection is kept.
        		PhoneNumber def_number = new PhoneNumber(settings.getString("def_number", ""));
        		// Any exception during the lookup is ignored, which leaves the spinner's current
        		// selection unchanged.
        		try
        		{
        			int position = m_from_adapter.getPosition(def_number);
        			if (position >= 0) from_spinner.setSelection(position);
        		}
        		catch(Exception e)
        		{
        		}
        }
        
        Spinner via_spinner = (Spinner)findViewById(R.id.settingsViaSpinner);
        // A missing key gives 0, the internet option.
        via_spinner.setSelection(settings.getInt("send_via", 0));
        
        ((CheckBox)findViewById(R.id.settingsNetworkGSM)).setChecked(settings.getBoolean("use_gsm", true));
        ((CheckBox)findViewById(R.id.settingsNetworkWIFI)).setChecked(settings.getBoolean("use_wifi", true));
        setSettingsCustom(settings);
    }

    private void saveSettings(SharedPreferences settings)
    {
    	SharedPreferences.Editor editor = settings.edit();
        
    	// Same conditions under which the spinner was filled, so the stored number is only written
    	// when the user could have chosen one.
    	if(m_user.isRegistered() && !m_user.isObsolete() && null != m_from_adapter && m_from_adapter.getCount() > 0)
    	{    	
    		// setSettings never selects -1, so a non-empty list always has a selected position.
    		int pos = ((Spinner)findViewById(R.id.settingsFromSpinner)).getSelectedItemPosition();
    		// Stored as the formatted string that setSettings wraps back into a PhoneNumber, so
    		// restoring depends on PhoneNumber equality matching across that round trip.
    		editor.putString("def_number", m_from_adapter.getItem(pos).getFormattedNumber());
    		m_user.setDefaultNumber(m_from_adapter.getItem(pos));
    	}
    	
        editor.putInt("send_via", ((Spinner)findViewById(R.id.settingsViaSpinner)).getSelectedItemPosition());
        
        editor.putBoolean("use_gsm", ((CheckBox)findViewById(R.id.settingsNetworkGSM)).isChecked());
        editor.putBoolean("use_wifi", ((CheckBox)findViewById(R.id.settingsNetworkWIFI)).isChecked());
        saveSettingsCustom(editor);
	    // commit writes synchronously before the dialog closes.
	    editor.commit();
    }

	/**
	 * Clicking the title toggles the section between VISIBLE and GONE. The icon is then set from
	 * the new state, so a section that just closed shows the restore icon.
	 */
	protected final void setMinimise(int resTitle, final int resSubLayout) {
		findViewById(resTitle).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						View subLayout = findViewById(resSubLayout);
						subLayout.setVisibility(subLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0, 0, subLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_minimise : R.drawable.icon_restore, 0);
					}
				});
	}
    
    /**
     * Makes the via label and spinner visible again, with the given label text.
     */
    public void addViaSpinner(String title)
    {
    	((TextView)findViewById(R.id.settingsViaLabel)).setText(title);
    	findViewById(R.id.settingsViaLabel).setVisibility(View.VISIBLE);
    	findViewById(R.id.settingsViaSpinner).setVisibility(View.VISIBLE);
    }

    public void setViaSpinner(int resIdInternet, int resIdGSM)
    {
        // A resource id of 0 falls back to the default internet or GSM text.
        setViaSpinner((resIdInternet!=0) ? getContext().getString(resIdInternet) : getContext().getString(R.string.settings_via_calsatra),
        		(resIdGSM!=0) ? getContext().getString(resIdGSM) : getContext().getString(R.string.settings_via_gsm));
    }

    public void setViaSpinner(String stringInternet, String stringGSM)
    {
        this.via_options[0]=stringInternet;
        this.via_options[1]=stringGSM;
        Spinner via_spinner = (Spinner)findViewById(R.id.settingsViaSpinner);
        // The instance initializer sets the dropdown layout on the anonymous adapter. The adapter
        // uses the via_options array, whose two slots were just overwritten.
        via_spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, via_options) {
            {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }}
        );
    }
    
    public void setSenderLabel(int resIdSenderLabel)
    {
    	setSenderLabel(getContext().getString(resIdSenderLabel));
    }
    
    public void setSenderLabel(String senderLabel)
    {
    	((TextView)findViewById(R.id.settingsFromLabel)).setText(senderLabel);
    }
    
    /**
     * Only hides the views; saveSettings still writes the spinner's selected position.
     */
    public void removeViaSpinner()
    {
    	findViewById(R.id.settingsViaLabel).setVisibility(View.GONE);
    	findViewById(R.id.settingsViaSpinner).setVisibility(View.GONE);
    }
    
    /**
     * The four hooks below do nothing by default; subclasses override them to save, load and
     * inflate their own options.
     */
    protected void saveSettingsCustom(SharedPreferences.Editor editor){}
    
    protected void setSettingsCustom(SharedPreferences settings){}
    
    protected void addCustomView(ViewStub viewstub){}
    
    protected void addCustomHeaderView(ViewStub viewstub){}

    /**
     * Final so that every subclass saves before the dialog is dismissed by super.onBackPressed.
     */
    @Override
    public final void onBackPressed() {
        this.saveSettings(m_settings);
        super.onBackPressed();
    }

}
