/*
 * Shows and edits a passport record made of six text fields and two page images, fetched and saved
 * through the API object taken from the host activity. onResume either fetches the record or
 * redisplays the one restored from saved state, and viewPassport fills the form. For each page,
 * viewPassport shows a newly picked image, a scan fetched from the API, or a placeholder. Tapping
 * a page opens a camera-or-gallery choice, and onActivityResult turns the result into a local path
 * in mNewScanPath1 or mNewScanPath2 for preview. proceed validates the form, and if anything
 * changed it reads the new page files off the main thread and sends them with the fields to
 * updatePassport. The record and both new paths survive recreation through the instance-state
 * bundle.
 */
package com.calsatra.lib.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.lib.API.ByteLoad;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.API.DefaultApiUIDelegate;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.common.Passport;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PassportFragment extends Fragment {
	
	/**
	 * Log tag, also used by the static helper class and static methods further down.
	 */
	protected static final String TAG = "PassportFragment";
	
	/**
	 * Bundle keys under which onSaveInstanceState stores the record and the two new page paths,
	 * read back in onViewCreated.
	 */
	private static final String SAVED_PASSPORT_DETAILS = "SAVED_PASSPORT_DETAILS";
	private static final String SAVED_NEW_SCAN_1 = "SAVED_NEW_SCAN_1";
	private static final String SAVED_NEW_SCAN_2 = "SAVED_NEW_SCAN_2";
	
	/**
	 * Set by the host and may stay null; every call site checks it before calling onNext.
	 */
	private OnOKListener mListener = null;
	private CalsatraApi mApi;
	/**
	 * Record as last received from the API; null means nothing loaded, which makes onResume fetch
	 * it, and viewError and a successful upload set it back to null.
	 */
	private Passport mPassport;
	private String mNewScanPath1 = null;
    private String mNewScanPath2 = null;
	
	/**
	 * Called when the user proceeds, either with nothing changed or after the server accepted the
	 * update.
	 */
	public interface OnOKListener {
		public void onNext();
	}
	
	public void setOnOKListener(OnOKListener listener) {
		mListener = listener;
	}
	
	
	
	/**
	 * The host activity must be the library's fragment activity type or the cast throws; mApi is
	 * set here, before onResume, so loadPassport normally finds it non-null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final CalsatraFragmentActivity activity = (CalsatraFragmentActivity) getActivity();
		
		mApi = activity.getApi();
		
	}
	
	/**
	 * Binds the six edit fields used by viewPassport, proceed and validation, wires the tap
	 * handlers and applies the two font assets.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View ret = inflater.inflate(R.layout.passport_layout, container, false);
				
		mFirstNameText = (EditText) ret.findViewById(R.id.passportViewFirstName);
		mLastNameText = (EditText) ret.findViewById(R.id.passportViewLastName);
		mMiddleNameText = (EditText) ret.findViewById(R.id.passportViewMiddleName);
		mNumberText = (EditText) ret.findViewById(R.id.passportViewNumber);
		mIssuedByText = (EditText) ret.findViewById(R.id.passportViewIssuedBy);
		mIssuedAtText = (EditText) ret.findViewById(R.id.passportViewIssuedAt);
		
		// Both page containers include the same sub-layout, so the shared ids are looked up inside
		// each container; tapping one opens the source choice for page 1 or page 2.
		ret.findViewById(R.id.passportScanLayout1).findViewById(R.id.passportScanImageLayout).setOnClickListener(
				new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickScan(1);	
			}
		});
		ret.findViewById(R.id.passportScanLayout2).findViewById(R.id.passportScanImageLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						pickScan(2);	
					}
				});
		
		ret.findViewById(R.id.passportBtnProceed).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				proceed();
			}
		});
		
		final Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoRegular.ttf");
		final Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoBold.ttf");
		
		Helper.applyTypefaceToTextView(ret, R.id.passportViewLabel1, robotoBold);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewLabel2, robotoRegular);
		
		Helper.applyTypefaceToTextView(ret, R.id.passportViewLastNameLabel, robotoBold);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewFirstNameLabel, robotoBold);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewMiddleNameLabel, robotoBold);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewNumberLabel, robotoBold);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewIssuedByLabel, robotoBold);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewIssuedOnLabel, robotoBold);
		
		Helper.applyTypefaceToTextView(ret, R.id.passportViewLastName, robotoRegular);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewFirstName, robotoRegular);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewMiddleName, robotoRegular);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewNumber, robotoRegular);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewIssuedBy, robotoRegular);
		Helper.applyTypefaceToTextView(ret, R.id.passportViewIssuedAt, robotoRegular);
		
		// The label id repeats in both containers, so each label is found under its own container
		// before its font and text are set.
		Helper.applyTypefaceToTextView(ret.findViewById(R.id.passportScanLayout1), R.id.passportScanLabel, robotoBold);
		Helper.applyTypefaceToTextView(ret.findViewById(R.id.passportScanLayout2), R.id.passportScanLabel, robotoBold);
		
		final TextView scanLabel1 = (TextView) ret.findViewById(R.id.passportScanLayout1).findViewById(R.id.passportScanLabel);
		final TextView scanLabel2 = (TextView) ret.findViewById(R.id.passportScanLayout2).findViewById(R.id.passportScanLabel);
		
		scanLabel1.setText(R.string.passport_scan1_label);
		scanLabel2.setText(R.string.passport_scan2_label);
		
		return ret;
	}
	
	/**
	 * Restores state once the view exists; onResume then finds mPassport set and redisplays it
	 * instead of fetching again, and the restored new paths are shown in place of the stored
	 * pages.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVED_PASSPORT_DETAILS)) {
				mPassport = savedInstanceState.getParcelable(SAVED_PASSPORT_DETAILS);
			}
			
			if (savedInstanceState.containsKey(SAVED_NEW_SCAN_1)) {
				mNewScanPath1 = savedInstanceState.getString(SAVED_NEW_SCAN_1);
			}
			if (savedInstanceState.containsKey(SAVED_NEW_SCAN_2)) {
				mNewScanPath2 = savedInstanceState.getString(SAVED_NEW_SCAN_2);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// No record yet means a fetch; a kept record is redrawn, which also re-runs the per-page
		// choice in viewPassport.
		if (mPassport == null) {
			loadPassport();
		} else {
			viewPassport(mPassport);
		}
	}
	
	/**
	 * Only non-null values are written, so a missing key on restore means the value was null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mPassport != null) {
			outState.putParcelable(SAVED_PASSPORT_DETAILS, mPassport);
		}
		
		if (mNewScanPath1 != null) {
			outState.putString(SAVED_NEW_SCAN_1, mNewScanPath1);
		}
		
		if (mNewScanPath2 != null) {
			outState.putString(SAVED_NEW_SCAN_2, mNewScanPath2);
		}
	}
	
	/**
	 * Only RESULT_OK is handled, so a cancelled pick leaves the page as it was; an unknown request
	 * code leaves sourceType at 0 and the result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK){
			int requestedScan = 0;
			int sourceType = 0; // 1 - gallery; 2 - camera.
			switch (requestCode) {
			case PICK_FIRST_SCAN_CAM:
				requestedScan = 1;
				sourceType = 2;
				break;
			case PICK_SECOND_SCAN_CAM:
				requestedScan = 2;
				sourceType = 2;
				break;
			case PICK_FIRST_SCAN_GALLERY:
				requestedScan = 1;
				sourceType = 1;
				break;
			case PICK_SECOND_SCAN_GALLERY:
				requestedScan = 2;
				sourceType = 1;
				break;

			default:
				break;
			}
			if (sourceType == 1 || sourceType == 2) {
				Uri selectedImage;
				// A gallery result carries its URI in the intent; a camera capture with
				// EXTRA_OUTPUT may return no data, so the page's temp file is used, which is where
				// pickScanCam told the camera to write.
				if (data != null && data.getData() != null) {
					selectedImage = data.getData();
				} else {
					selectedImage = getPassportScanUri(getActivity(), requestedScan);
				}
				if(selectedImage != null) {
					// Copied to a final local because the anonymous task below reads it later.
					final int finalRequestedScan = requestedScan;
					// A content URI is resolved to a file path through a media query in the
					// background; any other URI goes straight to onNewScan as a string, for
					// example a file URI whose prefix onNewScan then strips.
					if (selectedImage.getScheme() != null 
							&& selectedImage.getScheme().equalsIgnoreCase("content")) {
						AsyncTask<Uri, Void, String> taskLoadImagePath = new AsyncTask<Uri, Void, String>() {
							
							private Dialog mProgress = DialogHelper.getProgressDialog(getActivity());

							@Override
							protected void onPreExecute() {
								mProgress.show();
							}
							
							@Override
							protected String doInBackground(Uri... params) {
								String ret = null;
								
								Uri uri = params[0];
								// Asks for the DATA column only; with no cursor or no row the
								// result stays null and onPostExecute skips the page, leaving its
								// previous image.
								Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
					            if (cursor != null && cursor.moveToFirst()) {
					            	ret = cursor.getString(0);
					            }
					            if (cursor != null) {
					                cursor.close();
					            }
								
								return ret;
							}
							
							@Override
							protected void onPostExecute(String result) {
								mProgress.dismiss();
								
								if (result != null) {
									onNewScan(finalRequestedScan, result);	
								}
							}

						};
						taskLoadImagePath.execute(selectedImage);
					} else {
						onNewScan(requestedScan, selectedImage.toString());
					}
				}
			}
			
		}
	}
	
	private void onNewScan(int which, String newScanPath) {
		if (newScanPath.startsWith("file://")) {
			newScanPath = newScanPath.replaceFirst("^file://", "");
		}
		
		if (which == 1) {
			mNewScanPath1 = newScanPath;
		} else {
			mNewScanPath2 = newScanPath;
		}
		
		// Decoding runs in the background behind a progress dialog; with no view there is nothing
		// to preview, but the path is already kept.
		if (getView() != null) {
			final int finalWhich = which;
			AsyncTask<String, Void, Bitmap> loadBitmapTask = new AsyncTask<String, Void, Bitmap>() {
				
				private Dialog mProgress = DialogHelper.getProgressDialog(getActivity());
				
				@Override
				protected void onPreExecute() {
					mProgress.show();
				}
				
				@Override
				protected Bitmap doInBackground(String... paths) {
					// decodeFile returns null when the file can't be decoded, and the preview then
					// stays unchanged while the path remains set.
					return BitmapFactory.decodeFile(paths[0]);
				}
				
				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						viewScan(finalWhich, result);
					}
					
					mProgress.dismiss();
				}
				
			};
			loadBitmapTask.execute(newScanPath);
		}
	}
	
	/**
	 * Called from onResume and the load callback; for each page a new local image wins over a
	 * stored page, which wins over the placeholder.
	 */
	private void viewPassport(Passport passport) {
		mPassport = passport;
		
		getView().findViewById(R.id.passportViewLayout).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.passportViewError).setVisibility(View.GONE);
		getView().findViewById(R.id.passportViewProgress).setVisibility(View.GONE);
		
		mFirstNameText.setText(passport.getFirstName());
		mLastNameText.setText(passport.getLastName());
		mMiddleNameText.setText(passport.getMiddleName());
		mNumberText.setText(passport.getDocumentNumber());
		mIssuedByText.setText(passport.getIssuedBy());
		mIssuedAtText.setText(passport.getIssuedWhen());

		if (mNewScanPath1 != null) {
			onNewScan(1, mNewScanPath1);
		} else if (passport.hasPage1()) {
			loadScan(1);
		} else {
			viewNoScan(1);
		}
		
		if (mNewScanPath2 != null) {
			onNewScan(2, mNewScanPath2);
		} else if (passport.hasPage2()) {
			loadScan(2);
		} else {
			viewNoScan(2);
		}
	}
	
	/**
	 * Clearing the record makes the next onResume try the fetch again.
	 */
	private void viewError() {
		mPassport = null;
		
		getView().findViewById(R.id.passportViewLayout).setVisibility(View.GONE);
		getView().findViewById(R.id.passportViewError).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.passportViewProgress).setVisibility(View.GONE);
	}
	
	/**
	 * Shows only the progress view while the record is fetched.
	 */
	private void viewLoading() {
		getView().findViewById(R.id.passportViewLayout).setVisibility(View.GONE);
		getView().findViewById(R.id.passportViewError).setVisibility(View.GONE);
		getView().findViewById(R.id.passportViewProgress).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Entry point for bitmaps delivered by the page-scan receiver.
	 */
	private void viewScanBitmap(int which, Bitmap scan) {
		// from api receiver
		viewScan(which, scan);
	}
	
	private void viewNoScan(int which) {
		viewScan(which, null);
	}
	
	/**
	 * A null bitmap shows the placeholder with the add icon, a bitmap shows the edit icon; the tap
	 * area is re-enabled here after viewScanProgress disabled it. Nothing happens once the view is
	 * gone.
	 */
	private void viewScan(int which, Bitmap scan) {
		if (getView() != null) {
			final View rootLayout = getView().findViewById(which == 1 ? R.id.passportScanLayout1 : R.id.passportScanLayout2);
			
			final ImageView scanView = (ImageView) rootLayout.findViewById(R.id.passportScanImage);
			final ImageView actionIcon = (ImageView) rootLayout.findViewById(R.id.passportScanActionIcon);
			final View progressView = rootLayout.findViewById(R.id.passportScanProgress);
			final View layoutView = rootLayout.findViewById(R.id.passportScanImageLayout);
			
			if (scan == null) {
				scanView.setImageResource(R.drawable.passport_scan_placeholder);
				actionIcon.setImageResource(R.drawable.passport_scan_add);
			} else {
				scanView.setImageBitmap(scan);
				actionIcon.setImageResource(R.drawable.passport_scan_edit);
			}
			
			layoutView.setEnabled(true);
			scanView.setVisibility(View.VISIBLE);
			actionIcon.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Disables the page's tap area and hides its icon while a stored page is being fetched, so no
	 * new pick starts for that page until viewScan or viewScanError runs.
	 */
	private void viewScanProgress(int which) {
		final View rootLayout = getView().findViewById(which == 1 ? R.id.passportScanLayout1 : R.id.passportScanLayout2);
		
		final ImageView scanView = (ImageView) rootLayout.findViewById(R.id.passportScanImage);
		final ImageView actionIcon = (ImageView) rootLayout.findViewById(R.id.passportScanActionIcon);
		final View progressView = rootLayout.findViewById(R.id.passportScanProgress);
		final View layoutView = rootLayout.findViewById(R.id.passportScanImageLayout);
		
		scanView.setImageResource(R.drawable.passport_scan_placeholder);
		
		layoutView.setEnabled(false);
		scanView.setVisibility(View.VISIBLE);
		actionIcon.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves the page looking empty and tappable, so the user can pick an image instead.
	 */
	private void viewScanError(int which) {
		if (getView() != null) {
			final View rootLayout = getView().findViewById(which == 1 ? R.id.passportScanLayout1 : R.id.passportScanLayout2);
			
			final ImageView scanView = (ImageView) rootLayout.findViewById(R.id.passportScanImage);
			final ImageView actionIcon = (ImageView) rootLayout.findViewById(R.id.passportScanActionIcon);
			final View progressView = rootLayout.findViewById(R.id.passportScanProgress);
			final View layoutView = rootLayout.findViewById(R.id.passportScanImageLayout);
			
			scanView.setImageResource(R.drawable.passport_scan_placeholder);
			actionIcon.setImageResource(R.drawable.passport_scan_add);
			
			layoutView.setEnabled(true);
			scanView.setVisibility(View.VISIBLE);
			actionIcon.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Validation toasts the first problem and stops; unchanged data just moves on without a
	 * network call.
	 */
	private void proceed() {
		if (isDataValid()) {
			
			if (!hasDataChanged()) {
				if (mListener != null) {
					mListener.onNext();
				}
			} else {
				// Keys are the server's field names; document_type and page_three_id are fixed
				// values, and the page ids come from the loaded record.
				final Map<String, String> data = new HashMap<String, String>();
				data.put("first_name", mFirstNameText.getText().toString());
				data.put("middle_name", mMiddleNameText.getText().toString());
				data.put("last_name", mLastNameText.getText().toString());
				data.put("document_num", mNumberText.getText().toString());
				data.put("who_issued", mIssuedByText.getText().toString());
				data.put("when_issued", mIssuedAtText.getText().toString());
				data.put("document_type", "1");
				data.put("page_one_id", mPassport.getPage1ID());
				data.put("page_two_id", mPassport.getPage2ID());
				data.put("page_three_id", "0");
				
				// The activity is captured now so the callbacks below use the one present at tap
				// time.
				final Context context = getActivity();
				PageFileLoader pfl = new PageFileLoader(context) {
					@Override
					protected void onResolvedFiles(List<ByteLoad> resolvedFileByteLoads) {
						// A null list means at least one page file could not be read, so nothing
						// is sent.
						if (resolvedFileByteLoads == null) {
							Toast.makeText(context, R.string.passport_not_uploaded, Toast.LENGTH_LONG).show();
							return;
						}
						// The loader keeps one slot per argument, so index 0 is page 1 and index 1
						// is page 2; for example, if only page 2 was replaced the list is [null,
						// page 2 load] and page 1 is sent as null.
						mApi.updatePassport(data, resolvedFileByteLoads.get(0), resolvedFileByteLoads.get(1), new DefaultApiUIDelegate(getActivity()) {
							@Override
							protected void onSuccess(int apiID) {
								// the camera's scans are uploaded, so they are removed; coming back
								// to this screen loads the stored passport and its pages again
								for (int which = 1; which <= 2; which++) {
									File scan = getPassportScanFile(context, which);
									if (scan != null) {
										scan.delete();
									}
								}
								mPassport = null;
								if (mListener != null) {
									mListener.onNext();
								}
							}
							
							@Override
							protected void onError(int apiID, int resultCode, String resultDesc) {
								Toast.makeText(getActivity(), R.string.passport_not_uploaded, Toast.LENGTH_LONG).show();
							}
						});
					}
				};
				// Either path may be null; a null path yields a null slot rather than being
				// skipped.
				pfl.execute(mNewScanPath1, mNewScanPath2);
				
			}							
			
		}
		
	}
	
	/**
	 * Compares each field's text with the record and stops at the first difference; a newly picked
	 * page also counts. With no record it returns false. A null value from a record getter never
	 * equals the text, so it counts as changed.
	 */
	private boolean hasDataChanged() {
		boolean ret = false;
		
		if (mPassport != null) {
			if (!(mFirstNameText.getText().toString().equals(mPassport.getFirstName()))) {
				ret = true;
			} else if (!(mLastNameText.getText().toString().equals(mPassport.getLastName()))) {
				ret = true;
			} else if (!(mMiddleNameText.getText().toString().equals(mPassport.getMiddleName()))) {
				ret = true;
			} else if (!(mNumberText.getText().toString().equals(mPassport.getDocumentNumber()))) {
				ret = true;
			} else if (!(mIssuedByText.getText().toString().equals(mPassport.getIssuedBy()))) {
				ret = true;
			} else if (!(mIssuedAtText.getText().toString().equals(mPassport.getIssuedWhen()))) {
				ret = true;
			} else if (mNewScanPath1 != null) {
				ret = true;
			} else if (mNewScanPath2 != null) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Checks run in form order and only the first failure is shown. A page is satisfied by either
	 * a stored page on the record or a newly picked path.
	 */
	private boolean isDataValid() {
		boolean ret = false;
		
		if (isInvalidField(mFirstNameText)) {
			showErrorToastForField(R.string.passport_entry_first_name_not_provided);
		} else if (isInvalidField(mLastNameText)) {
			showErrorToastForField(R.string.passport_entry_last_name_not_provided);	
		} else if (isInvalidField(mMiddleNameText)) {
			showErrorToastForField(R.string.passport_entry_middle_name_not_provided);				
		} else if (isInvalidField(mNumberText)) {
			showErrorToastForField(R.string.passport_entry_number_not_provided);				
		} else if (isInvalidField(mIssuedByText)) {
			showErrorToastForField(R.string.passport_issued_by_not_provided);					
		} else if (isInvalidField(mIssuedAtText)) {
			showErrorToastForField(R.string.passport_issued_on_not_provided);					
		} else if (!mPassport.hasPage1() && mNewScanPath1 == null) {
			showErrorToastForField(R.string.passport_scan1_not_provided);				
		} else if (!mPassport.hasPage2() && mNewScanPath2 == null) {
			showErrorToastForField(R.string.passport_scan2_not_provided);				
		} else {
			ret = true;
		}
		
		return ret;
	}
	
	private void showErrorToastForField(int fieldDescriptionId) {
		showErrorToastForField(getString(fieldDescriptionId));
	}
	
	private void showErrorToastForField(String fieldDescription) {
		Toast.makeText(getActivity(), fieldDescription, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Every whitespace character is removed before the length test, so "   " is invalid and "A B"
	 * is valid.
	 */
	private boolean isValidField(TextView field) {
		return field.getText().toString().replaceAll("[\\s]", "").length() > 0;
	}
	
	private boolean isInvalidField(TextView field) {
		return !isValidField(field);
	}
	
	/**
	 * Below API 9 one camera is assumed, because getNumberOfCameras needs API 9. With no camera
	 * the gallery opens directly; otherwise a two-item list appears where index 0 is the camera
	 * and index 1 is the gallery.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void pickScanChoice(final int whichScan) {		
		// below API 9 pickScan comes here only when the device has a camera
		int numCameras = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? 1 : Camera.getNumberOfCameras();
		if (numCameras == 0) {
			pickScanGallery(whichScan);
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			// The -1 argument means no item is preselected; picking one closes the dialog and
			// starts that source.
			adb.setSingleChoiceItems(
					new String[] { getString(R.string.passport_scan_camera), getString(R.string.passport_scan_existing) }, 
					-1, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								pickScanCam(whichScan);
								break;
							case 1:
								pickScanGallery(whichScan);
								break;

							default:
								break;
							}
						}
					});
			adb.create().show();
		}
	}
	
	/**
	 * Request codes for gallery picks; onActivityResult maps them back to page and source.
	 */
	private static final int PICK_FIRST_SCAN_GALLERY = 5100;
	private static final int PICK_SECOND_SCAN_GALLERY = 5101;
	
	/**
	 * ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for an image that can be opened as a stream.
	 * A page number other than 1 or 2 gives request code 0, which onActivityResult ignores.
	 */
	private void pickScanGallery(int whichScan) {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		
		int requestCode = 0; 
		switch (whichScan) {
		case 1:
			requestCode = PICK_FIRST_SCAN_GALLERY;
			break;
		case 2:
			requestCode = PICK_SECOND_SCAN_GALLERY;
			break;

		default:
			break;
		}
		
		startActivityForResult(i, requestCode);
	}
	
	/**
	 * Request codes for camera captures; the result image is read from the page's temp file.
	 */
	private static final int PICK_FIRST_SCAN_CAM = 5000;
	private static final int PICK_SECOND_SCAN_CAM = 5001;
	
	/**
	 * The camera writes straight into the page's temp file through EXTRA_OUTPUT; when no temp file
	 * is available nothing starts.
	 */
	private void pickScanCam(int whichScan) {
		Intent i = new Intent();
		i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		
		Uri imageUri = getPassportScanUri(getActivity(), whichScan);
		if (imageUri != null) {
			i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			
			int requestCode = 0;
			switch (whichScan) {
			case 1:
				requestCode = PICK_FIRST_SCAN_CAM;
				break;
			case 2:
				requestCode = PICK_SECOND_SCAN_CAM;
				break;

			default:
				break;
			}
			
			startActivityForResult(i, requestCode);
		}		
	}
	
	/**
	 * Below API 9 the camera feature flag decides whether to offer the choice; from API 9
	 * pickScanChoice counts cameras itself.
	 */
	private void pickScan(int which) { 
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				pickScanChoice(which);				
			} else {
				pickScanGallery(which);
			}
		} else {
			pickScanChoice(which);
		}
	}
	
	/**
	 * Bound in onCreateView; read by viewPassport, hasDataChanged, isDataValid and proceed.
	 */
	private EditText mFirstNameText;
	private EditText mLastNameText;
	private EditText mMiddleNameText;
	private EditText mNumberText;
	private EditText mIssuedByText;
	private EditText mIssuedAtText;
	
	/**
	 * Does nothing while mApi is null. The receiver's own mPassport field shadows the fragment's:
	 * onPassportReceived stores into it and clears both new paths, so picks made before a reload
	 * are dropped. onLeftMainThread shows the loading state, and onReturnedToMainThread shows the
	 * record or the error state.
	 */
	private void loadPassport() {
		if (mApi != null) {
			mApi.getPassportData(new CalsatraApi.PassportReceiver() {
				private Passport mPassport = null;
				@Override
				public void onReturnedToMainThread(boolean success) {
					if (success) {
						viewPassport(mPassport);
					} else {
						viewError();
					}
				}
				@Override
				public void onPassportReceived(Passport passport) {
					mPassport = passport;
					mNewScanPath1 = null;
					mNewScanPath2 = null;
				}
				@Override
				public void onLeftMainThread() {
					viewLoading();
				}
			});
		}
	}
	
	/**
	 * Returns early while a newly picked image exists for that page, so a fetched scan can't
	 * replace the user's choice.
	 */
	private void loadScan(int which) {
		if ((which == 1 && mNewScanPath1 != null) || (which == 2 && mNewScanPath2 != null)) {
			return;
		}
		
		if (mApi != null) {
			mApi.getPassportScan(which, mReceiver);
		}
	}
	
	/**
	 * One receiver serves both pages; each bitmap is held in scan1 or scan2 until
	 * onReturnedToMainThread displays it, and any page number other than 1 goes to scan2.
	 */
	private CalsatraApi.PassportScanReceiver mReceiver = new CalsatraApi.PassportScanReceiver() {
		
		private Bitmap scan1 = null;
		private Bitmap scan2 = null;
		
		@Override
		public void onReturnedToMainThread(int which, boolean success) {
			if (success) {
				viewScanBitmap(which, which == 1 ? scan1 : scan2);
			} else {
				viewScanError(which);
			}
		}
		
		@Override
		public void onPassportScanReceived(int which, Bitmap scan) {
			if (which == 1) {
				scan1 = scan;
			} else {
				scan2 = scan;
			}
		}
		
		@Override
		public void onLeftMainThread(int which) {
			viewScanProgress(which);
		}
	};
	
	/**
	 * Static, so it holds only the given context and not the fragment. For each path it reads the
	 * whole file into a ByteLoad named after the file, keeping a null slot for a null path.
	 */
	private static abstract class PageFileLoader extends AsyncTask<String, Void, List<ByteLoad>> {
		private Dialog mProgressDialog;
		private Context mContext;
		
		public PageFileLoader(Context context) {
			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is built here, on the main thread, rather than in the constructor.
			mProgressDialog = DialogHelper.getProgressDialog(mContext);
			mProgressDialog.show();
		}

		@Override
		protected List<ByteLoad> doInBackground(String... params) {
			List<ByteLoad> ret = new ArrayList<ByteLoad>();
			
			for (String filePath : params) {
				if (filePath != null) {
					// Paths are stored without the scheme, so it is added back to make a URI that
					// openInputStream accepts.
					if (!filePath.startsWith("file://")) {
						filePath = "file://" + filePath;
					}
					
					// Bytes are collected in a growing list in 1024-byte reads, then copied into
					// an array of exact size.
					List<Byte> imageByteList = new ArrayList<Byte>();
					InputStream imageStream = null;
					try {
						imageStream = mContext.getContentResolver().openInputStream(Uri.parse(filePath));
						byte [] buffer = new byte[1024];
						int bytesRead;
						while((bytesRead = imageStream.read(buffer)) != -1) {
							for (int b = 0; b < bytesRead; b++) {
								imageByteList.add(Byte.valueOf(buffer[b]));
							}
						}
					} catch (Exception e) {
						Log.w(TAG, "error");
						e.printStackTrace();
						// Any failure aborts the whole batch with null, which onResolvedFiles
						// treats as "not uploaded".
						return null;
					} finally {
						try {
							if (imageStream != null) imageStream.close();
						} catch (Exception e) { }
					}
					
					byte[] pageFile = new byte[imageByteList.size()];
					Iterator<Byte> imageByteListIterator = imageByteList.iterator();
					int i = 0;
					while(imageByteListIterator.hasNext()) {
						pageFile[i] = imageByteListIterator.next().byteValue();
						i++;
					}
					
					String fileName = filePath.replaceFirst(".*[/](.*)", "$1");
					ret.add(new ByteLoad(pageFile, fileName));
				} else {
					// Keeps the list position so index 0 always stays page 1.
					ret.add(null);
				}
			}

			return ret;
		}
		
		/**
		 * Dismisses the dialog before handing the result on, whether or not reading succeeded.
		 */
		@Override
		protected void onPostExecute(List<ByteLoad> result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			onResolvedFiles(result);
		}
		
		// result is null when a page could not be read
		protected abstract void onResolvedFiles(List<ByteLoad> result);
	}
	
	/**
	 * File URI of the page's temp file, or null when getPassportScanFile has none.
	 */
	private static Uri getPassportScanUri(Context context, int which) {
		File scanFile = getPassportScanFile(context, which);
		return scanFile != null ? Uri.fromFile(scanFile) : null;
	}
	
	// in the app's own storage, not the shared pictures; null when there is no storage for it
	@SuppressLint("NewApi")
	private static File getPassportScanFile(Context context, int which) {
		// Builds <app pictures dir>/<fixed subfolder>/passportTempScan<which>.jpg, so page 2 maps
		// to passportTempScan2.jpg. The subfolder is created on first use, and a failed mkdirs
		// returns null.
		File ret = null;
		File appPicturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File imageStorageDir = new File(appPicturesDir, "CalsatraVirtualNumberTmp");
		if (appPicturesDir == null) {
			Log.e(TAG, "no storage for the scans");
		} else if (!imageStorageDir.exists()) {
			if(! imageStorageDir.mkdirs()){
				Log.e(TAG, "failed to create directory");
			} else {
				ret = new File(imageStorageDir.getPath() + File.separator + "passportTempScan" + which + ".jpg");
			}
		} else {
			ret = new File(imageStorageDir.getPath() + File.separator + "passportTempScan" + which + ".jpg");
		}
		
		return ret;
	}
	
}
