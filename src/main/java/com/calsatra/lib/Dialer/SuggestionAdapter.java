/*
 * Shows dialer suggestions as list rows of two kinds, contact rows and call history rows, and
 * bolds the part of a name or number that matches the constraint patterns. The constructor starts
 * a Preloader, which puts the default photo into the static caches for every item. It then
 * launches two background loaders: one fetches contact photos by photo id, the other fetches a
 * contact name and photo for each history phone number. The loaders write into the static
 * concurrent maps and call notifyDataSetChanged, so getView redraws rows from whatever the caches
 * hold. On a cache miss, getView itself starts a loader for that one key. The caches, default
 * photo, arrow drawable and maximum height are static, so every adapter instance shares them.
 */
package com.calsatra.lib.Dialer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.Dialer.SuggestionItem.PhoneNumberItem;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class SuggestionAdapter extends ArrayAdapter<SuggestionItem> {

	/**
	 * Set only by applyTheme, which the constructor calls before any row is drawn.
	 */
	private Theme mTheme;
	
	private static final int VIEW_TYPE_CONTACT = 0;
	private static final int VIEW_TYPE_HISTORY = 1;

	/* cache for photos from contacts (hashed by id) */
	private static Map<Long, Bitmap> sPhotosForID = new ConcurrentHashMap<Long, Bitmap>();
	/**
	 * Keyed by the first phone number of a history item. A value with null name and photo records
	 * a lookup that found no contact.
	 */
	private static Map<String, HistoryItemInfoCache> sHistoryInfo = new ConcurrentHashMap<String, HistoryItemInfoCache>();

	/* default photo */
	private static Bitmap sDefaultPhoto = null;

	/* arrow for drop-down list */
	private static Drawable sArrowDrawable = null;

	/**
	 * These give, for example, "5 Mar" and "14:07". Both formats use the default locale and time
	 * zone.
	 */
	private static SimpleDateFormat sSDFDate = new SimpleDateFormat("d MMM");
	private static SimpleDateFormat sSDFTime = new SimpleDateFormat("HH:mm");

	/**
	 * Computed on the first construction as 42dp in pixels, for example 126 on a screen of density
	 * 3.0, and reused by every later instance.
	 */
	private static int MAX_HEIGHT = 0;
	
	/**
	 * Either pattern may be null, which turns off bolding for names or for numbers.
	 */
	private Pattern mConstraintNamePattern = null;
	private Pattern mConstraintNumberPattern = null;
	
	public SuggestionAdapter(Context context, List<SuggestionItem> objects, 
			Pattern constraintNamePattern, Pattern constraintNumberPattern, Theme theme) {
		super(context, 0, objects);
		
		if (MAX_HEIGHT == 0) {
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getContext().getResources().getDisplayMetrics());
			MAX_HEIGHT = (int) px;
		}
		
		if (sDefaultPhoto == null)
			sDefaultPhoto = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_def_user); 
		
		// A null theme falls back to the no-argument Theme, which uses white for every text color.
		applyTheme((theme == null) ? (new Theme()) : theme);
		
		mConstraintNamePattern = constraintNamePattern;
		mConstraintNumberPattern = constraintNumberPattern;
		
		// The Preloader gets a snapshot array of the items, so items added to the adapter later
		// are not preloaded.
		new Preloader().execute(objects.toArray(new SuggestionItem[] {}));
	}

	/**
	 * Scales down to MAX_HEIGHT and keeps the aspect ratio. For example, with MAX_HEIGHT 84, a
	 * 168x120 photo gives divider 2 and becomes 60x84. Bitmaps no taller than MAX_HEIGHT are
	 * returned as they are.
	 */
	private static Bitmap scaledBitmap(Bitmap srcBitmap) {
		
		if (srcBitmap.getHeight() <= MAX_HEIGHT) return srcBitmap;
		
		float divider = (float) srcBitmap.getHeight() / (float) MAX_HEIGHT;
		float newWidth = srcBitmap.getWidth() / divider;
		Bitmap ret = Bitmap.createScaledBitmap(srcBitmap, (int) newWidth, MAX_HEIGHT, true);
		// The source is recycled only when a scaled copy replaces it, so callers must use only the
		// returned bitmap.
		srcBitmap.recycle();
		
		return ret;
	}
	
	@Override
	public int getViewTypeCount() {
		// With two types, the ListView passes in only a convertView inflated for the same type, so
		// the tag cast below finds the matching holder class.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (getItem(position) instanceof ContactsItem) ? VIEW_TYPE_CONTACT : VIEW_TYPE_HISTORY;
	}

	/**
	 * Returns 0 both when item 0 is a contact and when the list has no contact item at all.
	 */
	public int getFirstContactPosition() {
		for (int i = 0; i < getCount(); i++)
			if (getItem(i) instanceof ContactsItem) return i;
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		int type = getItemViewType(position);
		
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(type == VIEW_TYPE_CONTACT ? R.layout.dialer_suggestion_contact_layout : 
				R.layout.dialer_suggestion_history_layout, parent, false);
		}
		
		if (type == VIEW_TYPE_CONTACT) {
			ContactViewHolder holder = (ContactViewHolder) row.getTag();
			
			if (holder == null) {
				holder = new ContactViewHolder();
				row.setTag(holder);

				holder.delimiter = row.findViewById(R.id.dialer_suggestion_delimiter);
				holder.photo = (ImageView) row.findViewById(R.id.dialer_suggestion_image);
				holder.displayName = (TextView) row.findViewById(R.id.dialer_suggestion_displayname);
				holder.phone = (TextView) row.findViewById(R.id.dialer_suggestion_phone);
			}
			
			// The delimiter separates the history block from the contacts: it shows only on a
			// contact row directly after a history row.
			holder.delimiter.setVisibility((position > 0) && (getItem(position - 1) instanceof HistoryItem) ? View.VISIBLE : View.GONE);
			
			holder.displayName.setTextColor(mTheme.getPrimaryTextColor());
			holder.phone.setTextColor(mTheme.getSecondaryTextColor());
			
		    /* base data */
		    SuggestionItem ci = getItem(position);
		    List<PhoneNumberItem> numbers = ci.getItemNumbers();
		    List<String> displayNames = ci.getItemDisplayNames();
		    List<Long> photoIDs = ci.getItemPhotoIDs();
		    
		    /* phone and arrow */
		    if (numbers.size() > 0) {

		    	// The list comes from a HashSet, so its first number is whichever the set yields
		    	// first, not necessarily the first one added.
		    	String text = numbers.get(0).getPhone();
		    	
		    	/* pick any matching number */
		    	if (mConstraintNumberPattern != null) {
		    		for (PhoneNumberItem pni : numbers) {
		    			Matcher m = mConstraintNumberPattern.matcher(pni.getPhone());
		    			if (m.find()) {
		    				// $0 is the whole match, and only its first occurrence is bolded. For
		    				// example, pattern "900" on "+79001234567" gives
		    				// "+7<b>900</b>1234567".
		    				text = m.replaceFirst("<b>$0</b>");
		    				break;
		    			}
		    		}
		    	}
		    	
		    	holder.phone.setText(Html.fromHtml(text));
				holder.phone.setVisibility(View.VISIBLE);
				// The down arrow tells the user the item holds more than one number.
				holder.phone.setCompoundDrawablesWithIntrinsicBounds(null, null, numbers.size() > 1 ? sArrowDrawable : null, null);

			} else {
				
				holder.phone.setVisibility(View.GONE);
			
			}

			/* names */
		    setDisplayNameView(displayNames, holder.displayName);

		    /* photo */
			Bitmap bm = null;
			
			/* take the first positive photo id */
			if (photoIDs.size() > 0) {
			
				// Only the first positive id is used. Id 0 is kept by addPhotoID but skipped here.
				for (Long photoID : photoIDs)
					if (photoID > 0) {
						
						bm = sPhotosForID.get(photoID);
						if (bm == null) {
							// The default photo goes in before the loader starts, so redrawing
							// this row before the load finishes finds an entry and starts no
							// second loader.
							sPhotosForID.put(photoID, sDefaultPhoto);						
							new PhotosLoader().execute(photoID);
						}

						break;
					}
				
			}
				
			// bm is null only when the item has no positive photo id. A cached placeholder is
			// shown through the bitmap branch.
			if (bm == null) {
				holder.photo.setImageResource(R.drawable.icon_def_user);
			} else {
				holder.photo.setImageBitmap(bm);
			}
			
		} else if (type == VIEW_TYPE_HISTORY) {
			
			HistoryViewHolder holder = (HistoryViewHolder) row.getTag();
			
			if (holder == null) {
				holder = new HistoryViewHolder();
				row.setTag(holder);

				holder.photo = (ImageView) row.findViewById(R.id.dialer_suggestion_image);
				holder.type = (ImageView) row.findViewById(R.id.dialer_suggestion_call_type);
				holder.displayName = (TextView) row.findViewById(R.id.dialer_suggestion_displayname);
				holder.phone = (TextView) row.findViewById(R.id.dialer_suggestion_phone);
				holder.count = (TextView) row.findViewById(R.id.dialer_suggestion_count);
				holder.date = (TextView) row.findViewById(R.id.dialer_suggestion_date);
				holder.time = (TextView) row.findViewById(R.id.dialer_suggestion_time);
			}
			
			holder.displayName.setTextColor(mTheme.getPrimaryTextColor());
			holder.phone.setTextColor(mTheme.getSecondaryTextColor());
			
		    /* base data */
		    HistoryItem hi = (HistoryItem) getItem(position);
		    List<PhoneNumberItem> pnis = hi.getItemNumbers();
		    List<String> displayNames = hi.getItemDisplayNames();
		    // Stays null when the history item has no number, and then no lookup runs.
		    String phone = null;

		    /* phone and arrow */
		    if (pnis.size() > 0) {
		    	
		    	phone = pnis.get(0).getPhone();
		    	String text = phone;
		    	
		    	/* pick any matching number */
		    	if (mConstraintNumberPattern != null) {
		    		for (PhoneNumberItem pni : pnis) {
		    			Matcher mm = mConstraintNumberPattern.matcher(pni.getPhone());
		    			if (mm.find()) {
		    				text = mm.replaceFirst("<b>$0</b>");
		    				break;
		    			}
	    			}
				}
		    	
				holder.phone.setText(Html.fromHtml(text));
				holder.phone.setVisibility(View.VISIBLE);
				holder.phone.setCompoundDrawablesWithIntrinsicBounds(null, null, pnis.size() > 1 ? sArrowDrawable : null, null);

			} else {
				
				holder.phone.setVisibility(View.GONE);
			
			}

		    /* get photo and displayname, if any */
			HistoryItemInfoCache hiic = null;
			
			if (phone != null) {
			
				hiic = sHistoryInfo.get(phone);
			
				if (hiic == null) {
					
					// This temporary entry is not stored in the map. The loader stores its result
					// under the same phone key and then triggers a redraw.
					hiic = new HistoryItemInfoCache();
					
					hiic.photo = sDefaultPhoto;
					hiic.displayName = displayNames.size() > 0 ? displayNames.get(0) : null;

					new HistoryInfoLoader().execute(phone);
				}
			
			}

			if (hiic == null) {
				hiic = new HistoryItemInfoCache();
				hiic.photo = sDefaultPhoto;
				hiic.displayName = displayNames.size() > 0 ? displayNames.get(0) : null;
			} else {
				// The name from the lookup is appended to the item's list copy, so a bold match
				// may come from either source.
				if (hiic.displayName != null)
					displayNames.add(hiic.displayName);
			}

			/* full displayname */
		    setDisplayNameView(displayNames, holder.displayName);
		    
		    /* photo */
		    holder.photo.setImageBitmap(hiic.photo != null ? hiic.photo : sDefaultPhoto);

		    /* call count */
		    if (hi.getCount() > 1) {
		    	// The count is shown only for repeated calls, for example "(3)".
		    	holder.count.setText(String.format("(%d)", hi.getCount()));
		    	holder.count.setVisibility(View.VISIBLE);
		    } else {
		    	holder.count.setVisibility(View.GONE);
		    }
		    
		    /* call date and time */
			Date date = new Date(hi.getDate());
			holder.date.setText(sSDFDate.format(date));
			holder.time.setText(sSDFTime.format(date));
			
			holder.date.setTextColor(mTheme.getDateTextColor());
			holder.time.setTextColor(mTheme.getDateTextColor());
			holder.count.setTextColor(mTheme.getDateTextColor());
			
			/* call type */
			switch (hi.getType()) {
			// Any other call type hides the arrow icon.
			case CallLog.Calls.OUTGOING_TYPE:
				holder.type.setImageResource(R.drawable.call_arrow_out);
				holder.type.setVisibility(View.VISIBLE);
				break;
			case CallLog.Calls.INCOMING_TYPE:
				holder.type.setImageResource(R.drawable.call_arrow_in);
				holder.type.setVisibility(View.VISIBLE);
				break;
			case CallLog.Calls.MISSED_TYPE:
				holder.type.setImageResource(R.drawable.call_arrow_missed);
				holder.type.setVisibility(View.VISIBLE);
				break;
			default:
				holder.type.setVisibility(View.GONE);
			}
			
		}
		
		return row;
	}
	
	private static class ContactViewHolder {
	    public View delimiter;
	    public ImageView photo;
	    public TextView displayName;
	    public TextView phone;
	}

	private static class HistoryViewHolder {
	    public ImageView photo;
	    public ImageView type;
	    public TextView displayName;
	    public TextView phone;
	    public TextView count;
	    public TextView date;
	    public TextView time;
	}

	/**
	 * Built by HistoryInfoLoader. Both fields are null when no contact matches the number.
	 */
	private static class HistoryItemInfoCache {
	    public String displayName;
		public Bitmap photo;
	}

	/**
	 * Takes any number of photo ids and loads them in one background pass.
	 */
	private class PhotosLoader extends AsyncTask<Long,Void,Void> {

		@Override
		protected Void doInBackground(Long ... photoIDs) {
		
			int counter = 0;
			int notifyCount = 5;
			
			for (Long photoID : photoIDs) {

				// The id is used as a row id in the Data table, and only that row's Photo.PHOTO
				// blob is read.
				Uri pickedImage = ContentUris.withAppendedId(
					ContactsContract.Data.CONTENT_URI, photoID);
				
				Cursor cursorImage = getContext().getContentResolver().query(pickedImage, 
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, 
					null, null, null);
				
				byte[] rawBytes = null;
				
				try {
		
					// An empty cursor leaves rawBytes null, so the cache keeps the default photo
					// for this id.
					if (cursorImage.moveToFirst())
						rawBytes = cursorImage.getBlob(0);
				
				} catch (Exception e) {
					
					e.printStackTrace();
				
				} finally {
				
					cursorImage.close();
				
				}
				
				if (rawBytes != null) {
				
					Bitmap tmpBitmap = null;
					
					try {
						// decodeByteArray returns null for bytes it cannot decode. scaledBitmap
						// then throws, the catch swallows it, and the placeholder stays.
						Bitmap unscaledBitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
						tmpBitmap = scaledBitmap(unscaledBitmap);
						
					} catch (Exception e) {}
					
					if (tmpBitmap != null)
						sPhotosForID.put(photoID, tmpBitmap);
				
				}

				// notifyCount doubles, so the list refreshes after the 5th, 10th, 20th, 40th item
				// and so on, plus once at the end.
				if (++counter == notifyCount) {
					notifyCount += notifyCount;
					publishProgress();
				}

			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate (Void... values) {
			// Any exception from the refresh is swallowed.
			try { notifyDataSetChanged(); } catch (Exception ex) { }
		}

		@Override
		protected void onPostExecute(Void v) {
			try { notifyDataSetChanged(); } catch (Exception ex) { }
		}

	}

	/**
	 * Looks up each phone number in the contacts and caches a display name and a scaled photo for
	 * it.
	 */
	private class HistoryInfoLoader extends AsyncTask<String,Void,Void> {

		@Override
		protected Void doInBackground(String ... phoneNumbers) {
		
			int counter = 0;
			int notifyCount = 5;
			
			for (String phoneNumber : phoneNumbers) {
				
				ContentResolver cr = getContext().getContentResolver();

				// Uri.encode keeps characters such as "+" and "#" in the number from breaking the
				// lookup path.
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				          Uri.encode(phoneNumber));
			
				String[] projection = new String[] {
					    ContactsContract.PhoneLookup._ID,
					    ContactsContract.PhoneLookup.DISPLAY_NAME
				};

				Cursor cursor = cr.query(uri, projection, null, null, null);
	
				HistoryItemInfoCache hiic = new HistoryItemInfoCache();
				hiic.displayName = null;
				hiic.photo = null;

				if (cursor.moveToFirst()) {
					
		            // The name always comes from the first matching row, even when a later row
		            // supplies the photo.
		            hiic.displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
		            
		            InputStream in = null;
		            
		            // Tries each matching contact until one has a photo stream. moveToNext runs
		            // before isAfterLast is checked, so the last row is also tried.
		            do {
		            	long userID = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
		            	in = ContactsContract.Contacts.openContactPhotoInputStream(
		            		getContext().getContentResolver(), 
		            		ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userID));
		            	cursor.moveToNext();
		            } while ((in == null) && (!cursor.isAfterLast()));
		            
		            if (in != null) {
		            	
		            	Bitmap tmp;
		            	
		            	try {
		            		Bitmap unscaledBitmap = BitmapFactory.decodeStream(in, null, null);
		            		tmp = scaledBitmap(unscaledBitmap);
		            	} catch (Exception e) {
		            		// A stream that cannot be decoded falls back to the default photo.
		            		tmp = sDefaultPhoto;
		            	}
		            	try { in.close(); } catch (Exception e) { }

		            	hiic.photo = tmp;
		            }
		            
		        }
	            
	            cursor.close();

	            // The entry is stored even when nothing matched, so getView shows the default
	            // photo, adds no name, and starts no new lookup.
	            sHistoryInfo.put(phoneNumber, hiic);
				
	            if (++counter == notifyCount) {
	            	notifyCount += notifyCount;
	            	publishProgress();
	            }
	            
			}
			
			return null;
			
		}
		
		@Override
		protected void onProgressUpdate (Void... values) {
			try { notifyDataSetChanged(); } catch (Exception ex) { }
		}

		@Override
		protected void onPostExecute(Void v) {
			try { notifyDataSetChanged(); } catch (Exception ex) { }
		}
		
	}
	
	/**
	 * Runs before the loaders. It seeds the caches with placeholders and gathers the keys the two
	 * loaders will fetch.
	 */
	private class Preloader extends AsyncTask<SuggestionItem, Void, Void> {
		
		private List<String> mPhoneNumbersFromHistory = new ArrayList<String>();
		private List<Long> mPhotoIDsFromContacts = new ArrayList<Long>();

		@Override
		protected Void doInBackground(SuggestionItem ... items) {
				
			// One stub object is shared by every number that has no cache entry yet.
			HistoryItemInfoCache hiicStub = new HistoryItemInfoCache();
			hiicStub.photo = sDefaultPhoto;
			hiicStub.displayName = "";
			
			for (SuggestionItem si : items) {
				
				if (si instanceof HistoryItem) {
					
					HistoryItem hi = (HistoryItem) si;
					
					if (hi.getItemNumbers().size() > 0) {
						
						String phone = hi.getItemNumbers().get(0).getPhone();
						
						mPhoneNumbersFromHistory.add(phone);
						
						HistoryItemInfoCache hiic = sHistoryInfo.get(phone);
						
						// Existing entries are kept, including results loaded for an earlier
						// adapter.
						if (hiic == null)
							sHistoryInfo.put(phone, hiicStub);
						
					}
					
				} else if (si instanceof ContactsItem) {
					
					ContactsItem ci = (ContactsItem) si;
					
					for (long photoID : ci.getItemPhotoIDs())
						if (photoID > 0) {
							
							Long photoIDobj = photoID;
							
							mPhotoIDsFromContacts.add(photoIDobj);

							Bitmap bm = sPhotosForID.get(photoIDobj);

							// The placeholder stops getView from starting a loader for each id
							// that is already queued here.
							if (bm == null)
								sPhotosForID.put(photoIDobj, sDefaultPhoto);
							
						}
					
				}
												
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			
			// onPostExecute runs on the UI thread, where AsyncTask.execute must be called. Both
			// loaders start only after the placeholders are in place.
			new HistoryInfoLoader().execute(mPhoneNumbersFromHistory.toArray(new String[] {}));
			new PhotosLoader().execute(mPhotoIDsFromContacts.toArray(new Long[] {}));
			
		}

	}

	/**
	 * sArrowDrawable is static, so a new theme re-tints the arrow for every adapter instance.
	 * notifyDataSetChanged redraws rows with the new colors.
	 */
	public void applyTheme(Theme theme) {
		mTheme = theme;
		sArrowDrawable = getContext().getResources().getDrawable(R.drawable.tiny_down_arrow_white);	
		sArrowDrawable.setColorFilter(theme.getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
		notifyDataSetChanged();
	}
	
	/**
	 * Shows the first name, or the first name that matches mConstraintNamePattern with its first
	 * match bolded. For example, pattern "an" on "Ivan" gives "Iv<b>an</b>". An empty list hides
	 * the view.
	 */
	private void setDisplayNameView(List<String> displayNames, TextView displayNameView) {
		if (displayNames.size() > 0) {
			
			String text = displayNames.get(0);
			
	    	/* pick any matching name */
	    	if (mConstraintNamePattern != null) {
	    		for (String dn : displayNames) {
	    			Matcher mms = mConstraintNamePattern.matcher(dn);
	    			if (mms.find()) {
	    				text = mms.replaceFirst("<b>$0</b>");
	    				break;
	    			}
                }
			}
	    	
			displayNameView.setText(Html.fromHtml(text));
			displayNameView.setVisibility(View.VISIBLE);
		} else {
			displayNameView.setVisibility(View.GONE);
		}
	}

	/**
	 * Colors are ARGB ints. DARK_THEME uses opaque white for all three text colors, and
	 * LIGHT_THEME uses opaque black.
	 */
	public static class Theme {

		public static final Theme DARK_THEME = new Theme(0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF);
		public static final Theme LIGHT_THEME = new Theme(0xFF000000, 0xFF000000, 0xFF000000);
		
		private int mPrimaryTextColor;
		private int mSecondaryTextColor;
		private int mDateTextColor;
		
		/**
		 * Same colors as DARK_THEME.
		 */
		public Theme() {
			this(0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF);
		}
		
		/**
		 * Resource ids are resolved to colors once, at construction.
		 */
		public Theme(Context context, int primaryTextColorRes, int secondaryTextColorRes, int dateTextColorRes) {
			this(context.getResources().getColor(primaryTextColorRes), 
					context.getResources().getColor(secondaryTextColorRes),
					context.getResources().getColor(dateTextColorRes));
		}
		
		public Theme(int primaryTextColor, int secondaryTextColor, int dateTextColor) {
			mPrimaryTextColor = primaryTextColor;
			mSecondaryTextColor = secondaryTextColor;
			mDateTextColor = dateTextColor;
		}
		
		public int getPrimaryTextColor() {
			return mPrimaryTextColor;
		}
		
		public int getSecondaryTextColor() {
			return mSecondaryTextColor;
		}
		
		public int getDateTextColor() {
			return mDateTextColor;
		}
		
	}

}
