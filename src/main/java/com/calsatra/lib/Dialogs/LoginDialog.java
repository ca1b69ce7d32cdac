/*
 * Shows a full-screen login form whose button hands the trimmed username and password to the
 * hosting activity's doLogin. A second button closes the form and asks the activity to show dialog
 * 7402. The keyboard is requested visible while the window is set up, then switched to always
 * hidden once show() has run.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.R;

public class LoginDialog extends Dialog {
	
	/**
	 * Диалог логина
	 * @param context Контекст для диалога
	 * @param app Ссылка на активность, в контексте которой вызвается диалог
	 */
	public LoginDialog(Context context, final CalsatraFragmentActivity app) {
		super(context, android.R.style.Theme);
        setContentView(R.layout.dialog_login);
        setTitle(R.string.auth_dologin);
        // Adjust-pan keeps the focused field visible above the keyboard instead of resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
        		                     WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        ((EditText)findViewById(R.id.loginLoginEdit)).setInputType(InputType.TYPE_CLASS_TEXT |
        		InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        findViewById(R.id.loginBtn).setOnClickListener(
        		new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                String username = ((EditText)findViewById(R.id.loginLoginEdit)).getText().toString();
		                String password = ((EditText)findViewById(R.id.loginPassEdit)).getText().toString();
		                // Both fields are trimmed, so surrounding spaces never reach the login
		                // call; an empty field is passed on as an empty string.
		                app.doLogin(username.trim(), password.trim());
		            }
		        });
        
        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first keeps the login form from staying open under whatever the
				// activity shows next.
				LoginDialog.this.dismiss();
				app.showDialog(7402);
			}
		});
	}
	
	@Override
	public void show() {
		super.show();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
