package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calsatra.lib.R;

/**
 * Borderless info popup: no title bar, transparent window background so the layout's own shape
 * shows, an info icon left of the text, and one button that closes it.
 */
public class InfoDialog extends Dialog {
	/**
	 * Конструктор диалога с информацией
	 * @param context Контекст для диалога
	 * @param detailsId Идентификатор строки в xml/values для использования в качестве текста диалога
	 */
	public InfoDialog(Context context, int detailsId) {
		// The string resource is resolved here, so a bad id throws before any dialog is built.
		this(context, context.getString(detailsId));
	}
	/**
	 * Контсруктор диалога с информацией
	 * @param context Контекст для диалога
	 * @param details Текст диалога
	 */
	public InfoDialog(Context context, String details) {
		super(context);
		setView(context, details);
	}
	/**
	 * Конструктор диалога с информацией
	 * @param context Контекст для диалога
	 * @param theme Идентификтор темы для диалога
	 * @param detailsId Идентификатор строки в xml/values для использования в качестве текста диалога
	 */
	public InfoDialog(Context context, int theme, int detailsId) {
		this(context, theme, context.getString(detailsId));
	}
	/**
	 * Конструктор диалога с информацией
	 * @param context context Контекст для диалога
	 * @param theme Идентификтор темы для диалога
	 * @param details Текст диалога
	 */
	public InfoDialog(Context context, int theme, String details) {
		super(context, theme);
		setView(context, details);
	}
	
	private void setView(Context context, String details) {
        // requestWindowFeature only works before setContentView; calling it after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        // The window's default background would otherwise be drawn behind the layout's rounded
        // frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        final TextView dialog_message = (TextView) findViewById(R.id.dialog_message);
        dialog_message.setText(details);
        
		// These are drawable resource ids, not Drawables; 0 leaves the top, right and bottom slots
		// empty.
		dialog_message.setCompoundDrawablesWithIntrinsicBounds(R.drawable.m_info, 0, 0, 0);
        
        findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
	}
}
