/*
 * Turns raw text that may hold a vCard into a short on-screen summary. The button and link forms
 * also make that summary a tap target that opens ContactImportDialog. Each public method first
 * checks for the "BEGIN:VCARD" prefix and then runs an anonymous PropertyNodesTraverser. Its
 * visitNode builds a "vCard: name" string from FN and, in the interactive forms, fills a
 * VCardHolder kept in the view's tag. parse visits properties only after the library parser
 * succeeds. The tag holder is the state shared with the click listener, which reads it back when
 * tapped.
 */
package com.calsatra.lib.Contacts.vCard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class VCardHelper {
    /**
     * Returns true whenever data starts with "BEGIN:VCARD", even if parsing then fails. In that
     * case the button still appears with plain "vCard" text, and a tap shows the bad-vCard warning
     * instead of the import dialog. Otherwise the button is hidden, errorTextView is shown and
     * false is returned. data must be non-null because startsWith is called on it directly.
     */
    public static boolean vCardToButton(final Context context, final String data,
                                        final TextView vCardButton, final TextView errorTextView) {
        boolean footerValid = false;
        if (data.startsWith("BEGIN:VCARD")) {
            final StringBuilder vBuilder = new StringBuilder();
            vBuilder.append("vCard");
            boolean parsed = new PropertyNodesTraverser() {
                // Position counters: the first three TEL and EMAIL properties fill the primary,
                // secondary and tertiary slots. A fourth and later one only advances its counter
                // and is dropped.
                int phoneCounter = 0;
                int emailCounter = 0;

                VCardHolder vCardHolder = null;

                {
                    // This instance initializer runs when the anonymous traverser is constructed,
                    // before parse. It reuses the holder already in the tag, replaces a tag of any
                    // other type, and clears the holder so fields from an earlier card on the same
                    // view do not carry over.
                    try {
                        vCardHolder = (VCardHolder) vCardButton.getTag();
                    } catch (ClassCastException e) {

                    }
                    if (vCardHolder == null) {
                        vCardHolder = new VCardHolder();
                        vCardButton.setTag(vCardHolder);
                    }
                    vCardHolder.clear();
                }

                @Override
                protected void visitNode(PropertyNode prop, String propName, String propVal) {
                    // Every FN is appended: one FN of "A B" gives "vCard: A B", and two FN
                    // properties "A" and "B" give "vCard: A: B". For ORG and TITLE, a later value
                    // overwrites an earlier one.
                    if (propName.equalsIgnoreCase("FN")) {
                        vBuilder.append(": ").append(propVal);
                        vCardHolder.name = propVal;
                    } else if (propName.equalsIgnoreCase("ORG")) {
                        vCardHolder.company = propVal;
                    } else if (propName.equalsIgnoreCase("TITLE")) {
                        vCardHolder.title = propVal;
                    } else if (propName.equalsIgnoreCase("TEL")) {
                        switch (phoneCounter) {
                            case 0:
                                // prop.propValue is the same value that arrives as propVal. The
                                // TYPE set is stored next to the number so VCardHolder can map it
                                // to a contacts phone type later.
                                vCardHolder.phone = prop.propValue;
                                vCardHolder.phoneType = prop.paramMap_TYPE;
                                break;
                            case 1:
                                vCardHolder.phoneSec = prop.propValue;
                                vCardHolder.phoneSecType = prop.paramMap_TYPE;
                                break;
                            case 2:
                                vCardHolder.phoneTer = prop.propValue;
                                vCardHolder.phoneTerType = prop.paramMap_TYPE;
                                break;
                        }
                        phoneCounter++;
                    } else if (propName.equalsIgnoreCase("EMAIL")) {
                        switch (emailCounter) {
                            case 0:
                                vCardHolder.email = propVal;
                                break;
                            case 1:
                                vCardHolder.emailSec = propVal;
                                break;
                            case 2:
                                vCardHolder.emailTer = propVal;
                                break;
                        }
                        emailCounter++;

                    }
                }
            }.parse(data);

            if (parsed) {
                // The listener reads the holder from the tag at click time instead of capturing
                // it, so it uses whatever holder the latest call left on this view.
                vCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VCardHolder vCardHolder = null;
                        // A tag of another type leaves vCardHolder null, and the tap is then
                        // ignored.
                        try {
                            vCardHolder = (VCardHolder) v.getTag();
                        } catch (ClassCastException e) {

                        }
                        if (vCardHolder != null) {
                            new ContactImportDialog(context, vCardHolder).show();
                        }
                    }
                });
            } else {
                vCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.getWarningDialog(context, R.string.contact_bad_vcard).show();
                    }
                });

            }

            // When parsing failed, visitNode never ran, so the text here is just "vCard".
            vCardButton.setText(vBuilder.toString());
            vCardButton.setVisibility(View.VISIBLE);
            errorTextView.setVisibility(View.GONE);
            footerValid = true;
        } else {
            vCardButton.setVisibility(View.GONE);
            errorTextView.setVisibility(View.VISIBLE);
        }
        return footerValid;
    }

    /**
     * Display only. The parse result is ignored, so a card that fails to parse still shows "vCard"
     * in color_vCard and returns true. For non-vCard text only the color changes; the view keeps
     * its existing text.
     */
    public static boolean vCardToSimpleText(final String data, TextView resultTextView, int color_nonVcard, int color_vCard) {
        boolean footerValid = false;
        if (data.startsWith("BEGIN:VCARD")) {
            final StringBuilder vBuilder = new StringBuilder();
            vBuilder.append("vCard");
            new PropertyNodesTraverser() {

                @Override
                protected void visitNode(PropertyNode prop, String propName, String propVal) {
                    if (propName.equalsIgnoreCase("FN")) {
                        vBuilder.append(": ").append(propVal);
                    }
                }
            }.parse(data);
            resultTextView.setTextColor(color_vCard);
            resultTextView.setText(vBuilder.toString());
            footerValid = true;
        } else {
            resultTextView.setTextColor(color_nonVcard);
        }
        return footerValid;
    }

    public static boolean vCardToLink(final Context context, final String data, final TextView vCardView, final TextView errorTextView) {
        boolean footerValid = false;
        if (data.startsWith("BEGIN:VCARD")) {
            final StringBuilder vBuilder = new StringBuilder();
            // The <u> opened here is closed after parsing, so Html.fromHtml renders the whole
            // summary underlined, like a link.
            vBuilder.append("<u>vCard");
            // Collects the same holder fields and uses the same click handling as vCardToButton;
            // only the display text differs.
            boolean parsed = new PropertyNodesTraverser() {
                int phoneCounter = 0;
                int emailCounter = 0;
                VCardHolder vCardHolder = null;
                {
                    try {
                        vCardHolder = (VCardHolder) vCardView.getTag();
                    } catch (ClassCastException e) {

                    }
                    if (vCardHolder == null) {
                        vCardHolder = new VCardHolder();
                        vCardView.setTag(vCardHolder);
                    }
                    vCardHolder.clear();
                }

                @Override
                protected void visitNode(PropertyNode prop, String propName, String propVal) {
                    if (propName.equalsIgnoreCase("FN")) {
                        vBuilder.append(": ").append(TextUtils.htmlEncode(propVal));
                        // The holder keeps the raw name for the dialog; only the display string is
                        // escaped.
                        vCardHolder.name = propVal;
                    } else if (propName.equalsIgnoreCase("ORG")) {
                        vCardHolder.company = propVal;
                    } else if (propName.equalsIgnoreCase("TITLE")) {
                        vCardHolder.title = propVal;
                    } else if (propName.equalsIgnoreCase("TEL")) {
                        switch (phoneCounter) {
                            case 0:
                                vCardHolder.phone = prop.propValue;
                                vCardHolder.phoneType = prop.paramMap_TYPE;
                                break;
                            case 1:
                                vCardHolder.phoneSec = prop.propValue;
                                vCardHolder.phoneSecType = prop.paramMap_TYPE;
                                break;
                            case 2:
                                vCardHolder.phoneTer = prop.propValue;
                                vCardHolder.phoneTerType = prop.paramMap_TYPE;
                                break;
                        }
                        phoneCounter++;
                    } else if(propName.equalsIgnoreCase("EMAIL")){
                        switch (emailCounter) {
                            case 0:
                                vCardHolder.email = propVal;
                                break;
                            case 1:
                                vCardHolder.emailSec = propVal;
                                break;
                            case 2:
                                vCardHolder.emailTer = propVal;
                                break;
                        }
                        emailCounter++;

                    }
                }
            }.parse(data);

            if (parsed) {
                vCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VCardHolder vCardHolder = null;
                        try {
                            vCardHolder = (VCardHolder) v.getTag();
                        } catch (ClassCastException e) {

                        }
                        if (vCardHolder != null) {
                            new ContactImportDialog(context, vCardHolder).show();
                        }
                    }
                });
            } else {
                vCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.getWarningDialog(context, R.string.contact_bad_vcard).show();
                    }
                });

            }
            // FN is appended HTML-escaped, so markup in the name shows as plain text.
            vBuilder.append("</u>");
            // Html.fromHtml produces styled text, so the view shows an underlined "vCard: name"
            // with no visible tags.
            vCardView.setText(Html.fromHtml(vBuilder.toString()));
            vCardView.setVisibility(View.VISIBLE);
            errorTextView.setVisibility(View.GONE);
            footerValid = true;
        } else {
            vCardView.setVisibility(View.GONE);
            errorTextView.setVisibility(View.VISIBLE);
        }
        return footerValid;
    }

    /**
     * Returns data unchanged when it lacks the prefix. Otherwise it returns "vCard" plus ": name"
     * for each FN, which is "vCard" alone if parsing fails.
     */
    public static String vCardToSimpleString(final String data) {
        String result = data;
        if (data.startsWith("BEGIN:VCARD")) {
            final StringBuilder vBuilder = new StringBuilder();
            vBuilder.append("vCard");
            new PropertyNodesTraverser() {

                @Override
                protected void visitNode(PropertyNode prop, String propName, String propVal) {
                    if (propName.equalsIgnoreCase("FN")) {
                        vBuilder.append(": ").append(propVal);
                    }
                }
            }.parse(data);
            result = vBuilder.toString();
        }
        return result;
    }

    /**
     * Base for the anonymous visitors above. Subclasses override visitNode and may set up state in
     * an instance initializer, because that runs before parse is called.
     */
    private static abstract class PropertyNodesTraverser {

        /**
         * Parses as UTF-8 into a VDataBuilder. Any exception from the parser is printed and
         * treated as failure, so callers simply see false. On success visitNode runs
         * synchronously, before parse returns, so a caller can use what it collected right after
         * the call.
         */
        public final boolean parse(String rawString) {

            VCardParser	vcardParser	= new VCardParser();
            VDataBuilder vdataBuilder	= new VDataBuilder();

            boolean success	= false;
            try {
                success	= vcardParser.parse(rawString, "UTF-8", vdataBuilder);
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            if(success){
                traverse(vdataBuilder.vNodeList);
            }
            return success;
        }

        // Only the first contact node is visited.
        private void traverse(final Collection<VNode> pimContacts) {

            // The break after the first pass leaves later cards in the same text unvisited, and an
            // empty node list visits nothing. Properties that are null or have no name are
            // skipped, so visitNode always gets a non-null propName.
            Iterator<VNode> iterator	= pimContacts.iterator();

            while(iterator.hasNext()){

                VNode contact	= iterator.next();

                ArrayList<PropertyNode> props = contact.propList;

                for( PropertyNode prop: props ){
                    if( prop==null || prop.propName==null ) {
                        continue;
                    }
                    visitNode(prop, prop.propName, prop.propValue);
                }

                break;
            }
        }

        /**
         * Called once per named property of the first card, in the card's property order; propVal
         * equals prop.propValue.
         */
        protected abstract void visitNode(PropertyNode prop, String propName, String propVal);
    }
}
