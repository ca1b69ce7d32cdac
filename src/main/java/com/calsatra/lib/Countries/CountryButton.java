/*
 * Country picker widget laid out as a horizontal row holding a flag image and a small arrow image.
 * A click opens a new CountriesListDialog. Picking a country swaps the flag, forwards the choice
 * to the optional listener and closes the dialog. Click handling is locked in: the public
 * setOnClickListener is overridden to do nothing, so init registers the handler through super.
 */
package com.calsatra.lib.Countries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calsatra.lib.R;

/**
 * A country selector button showing the selected country's flag.
 * Clicking it opens a {@link CountriesListDialog}.
 *
 * @see CountriesListDialog
 * @see CountryInfo
 */
public class CountryButton extends LinearLayout {
    private ImageView _flagView;
    /**
     * Optional; while null, a selection only updates the flag.
     */
    private OnCountrySelectedListener _onCountrySelectedListener = null;
    private ImageView mArrowView;



    public interface OnCountrySelectedListener {
        /**
         * Called when the user selects a country.
         * @param countryInfo information about the selected country. Includes country name, phone code and flag resource ID.
         *
         */
        void onCountrySelected(CountryInfo countryInfo);
    }

    public CountryButton(Context context) {
        super(context);
        init(context);
    }

    public CountryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    @SuppressLint("NewApi")
    public CountryButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Left empty so callers cannot replace the handler that opens the dialog.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // clicks are handled internally; external click listeners are ignored
    }

    /**
     * mArrowView is created in init, which every constructor calls, so the theme can be switched
     * right after construction. Only the arrow drawable changes.
     */
    public void switchToDarkTheme() {
        mArrowView.setImageResource(R.drawable.tiny_down_arrow_white);
    }

    public void switchToLightTheme() {
        mArrowView.setImageResource(R.drawable.tiny_down_arrow);
    }

    /**
     * Used internally. Don't touch this.
     */
    private void init(final Context context) {
        this.setOrientation(HORIZONTAL);
        this.setBackgroundResource(R.drawable.simple_bg);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // The flag gets weight 1 so it takes the leftover width, while the arrow, with weight 0,
        // keeps its natural size. setMargins takes pixel values.
        LinearLayout.LayoutParams llpF = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        llpF.setMargins(4, 0, 2, 0);

        LinearLayout.LayoutParams llpA = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        llpA.setMargins(2, 0, 4, 0);

        mArrowView = new ImageView(context);
        mArrowView.setImageResource(R.drawable.tiny_down_arrow);
        mArrowView.setLayoutParams(llpA);

        _flagView = new ImageView(context);
        _flagView.setImageResource(R.drawable.flag_def);
        _flagView.setLayoutParams(llpF);

        this.addView(_flagView);
        this.addView(mArrowView);
        // Must go through super, because this class's own setOnClickListener discards its
        // argument.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectorDialog(context);
            }
        });

    }

    /**
     * Used internally. Don't touch this.
     */
    private void showSelectorDialog(Context context) {
        // A new dialog, and with it a freshly built adapter, is created on every click.
        CountriesListDialog seldialog = new CountriesListDialog(context);
        seldialog.setOnCountrySelectedListener(new CountriesListDialog.OnCountrySelectedListener() {

            @Override
            public boolean shouldDismissAfterSelection() {
                // Always true, so the dialog closes after each pick.
                return true;
            }

            @Override
            public void onSelection(CountryInfo countryInfo) {
                // The flag is updated before the external listener runs, so that listener sees the
                // button already showing the new country.
                setCountry(countryInfo);
                if(_onCountrySelectedListener != null) {
                    _onCountrySelectedListener.onCountrySelected(countryInfo);
                }
            }
        });
        seldialog.show();
    }

    /**
     * selects (changes) the current chosen country to which this countryInfo represents.
     *
     */
    public void setCountry(CountryInfo countryInfo) {
        // Only the flag image changes; no field keeps the chosen country.
        _flagView.setImageResource(countryInfo.getFlagResourceID());
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener onCountrySelectedListener) {
        _onCountrySelectedListener = onCountrySelectedListener;
    }
}
