/*
 * Builds the screen for creating or editing a tag of type "other", and acts as the base that
 * type-specific subclasses reuse through overridable hooks. onCreate picks edit mode by whether a
 * "ztag" JSON string was passed, and onCreateView inflates the layout from getLayoutId, wires the
 * phrase and submit buttons and, in edit mode, fills the fields from that JSON. Phrases are held
 * both in the shared mPhrases array and as chip views in mPhrasesLayout, and the add and delete
 * dialogs update both. Submitting either queues a create request built from getZtagType and
 * getZtagArguments, or gathers only the changed values in saveChanges, lets subclasses add theirs
 * through checkChildClassesForUpdates, and queues an update keyed by the tag id.
 */
package com.syvotia.android.client.ui.ztags;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.FlowLayoutSimple;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherTypeZtagFragment extends Fragment {

	View mRootView;
	TextView mTextInfo;
	EditText mName;
	FlowLayoutSimple mPhrasesLayout;
	JSONArray						mPhrases;
	/**
	 * True when the fragment was created with an existing tag's JSON; it decides between save and
	 * create and whether fields are prefilled.
	 */
	boolean							mEditMode = false;
	/**
	 * Set only in edit mode when a phrase is added or deleted, so saveChanges sends the phrases
	 * array only after such a change.
	 */
	boolean 						isPhrasesChanged = false;
	/**
	 * Set as soon as the image picker opens, even if the pick is then cancelled; saveChanges
	 * therefore also requires bmp to be non-null before sending an image.
	 */
	boolean 						imageChanged = false;
	ImageView 						mZtagImage;
	TextView text;
	/**
	 * The 332x332 square bitmap from the last successful pick; the circular version is only
	 * displayed, and this one is what gets uploaded.
	 */
	Bitmap 							bmp = null;
	/**
	 * Maps a display country name to the first Locale that produced it; filled by getCountriesList
	 * and used by subclasses to turn a chosen name back into a Locale.
	 */
	Map<String, Locale>				mCountries = new HashMap<String, Locale>();
	/**
	 * The same names in case-insensitive order, used as the item list of showChoiceDialog.
	 */
	ArrayList<String>				mCountriesList = new ArrayList<String> ();
	View.OnClickListener 			imageSelectionListener;
	private String 					mime;
	/**
	 * Request code that onActivityResult matches to recognise the image picker result.
	 */
	private static int RESULT_LOAD_IMAGE = 1;

	/**
	 * A null ztag creates the fragment in create mode; any non-null JSON string puts it in edit
	 * mode.
	 */
	public static OtherTypeZtagFragment newInstance(String ztag) {
		OtherTypeZtagFragment f = new OtherTypeZtagFragment();

		Bundle args = new Bundle();
		args.putString("ztag", ztag);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditMode = getArguments().getString("ztag") != null;
		// Built once here but attached to the tag image only in edit mode, so the picture can be
		// changed only for an existing tag.
		imageSelectionListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				imageChanged = true;
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// getLayoutId runs before any subclass field is set, so overrides must return a constant;
		// subclass layouts must also contain every id looked up below.
		mRootView = inflater.inflate(getLayoutId(), container, false);

		mZtagImage = (ImageView) mRootView.findViewById(R.id.ztag_image);
		mTextInfo = (TextView) mRootView.findViewById(R.id.ztags_info);

		text = (TextView) mRootView.findViewById(R.id.ztag_name_header);
		text.setTypeface(ZynappStyle.FontRegular());
		text.setText(R.string.other_name_header);

		mName = (EditText) mRootView.findViewById(R.id.add_ztag_name);
		mName.setTypeface(ZynappStyle.FontRegular());

		// The vehicle and residence layouts have more fields after the name, so the keyboard
		// action moves to the next field instead of finishing.
		if(getLayoutId() == R.layout.fragment_vehicle_ztag) {
			mName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		else if(getLayoutId() == R.layout.fragment_residence_ztag) {
			mName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}


		TextView phrases_text = (TextView) mRootView.findViewById(R.id.phrases_text);
		phrases_text.setTypeface(ZynappStyle.FontRegular());
		// Reset here so create mode starts with an empty phrase list; edit mode replaces it with
		// the stored array further down.
		mPhrases = new JSONArray();
		mPhrasesLayout = (FlowLayoutSimple) mRootView.findViewById(R.id.phrases);
		ImageView phrase = (ImageView) mRootView.findViewById(R.id.add_phrase);
		phrase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog();
			}
		});

		final Button mCreate = (Button) mRootView.findViewById(R.id.create);
		mCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// In edit mode the original JSON is parsed again on each click, so saveChanges
					// compares against the stored values; a JSONException is only printed.
					if (mEditMode) saveChanges(new JSONObject(getArguments().getString("ztag"))); //update
					else createZtag(mName.getText().toString(), getZtagType(), getZtagArguments());	// create
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		RelativeLayout infoLayout = (RelativeLayout) mRootView.findViewById(R.id.ztag_info_layout);
		// The info header showing the current name appears only when editing an existing tag.
		infoLayout.setVisibility(mEditMode ? View.VISIBLE : View.GONE);

		if (mEditMode) {
			try {
				mCreate.setText(R.string.save);
				JSONObject mZtag = new JSONObject(getArguments().getString("ztag"));
				// arguments is stored as a JSON string inside the tag JSON, so it needs a second
				// parse.
				JSONObject arg = new JSONObject(DarcyUtils.optString(mZtag,  "arguments"));
				mTextInfo.setText(DarcyUtils.optString(mZtag, "name"));
				getZtagImage(mZtag, mZtagImage);
				mName.setText(DarcyUtils.optString(mZtag, "name"));
				// Keeps the info header text in step with the name while it is edited.
				mName.addTextChangedListener(new TextWatcher	() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						mTextInfo.setText(mName.getText().toString());
					}
				});
				mPhrases = arg.optJSONArray("phrases");
				// Phrase views are inserted in order, ahead of the layout's last existing
				// child. With an empty layout the index is -1, which appends.
				int pos = mPhrasesLayout.getChildCount();
				// With no stored phrases, or when detached from the activity, an empty array is
				// used so later adds still have a target.
				if (mPhrases == null || (getActivity() == null)) {
					mPhrases = new JSONArray();
				} else {
					for(int i = 0; i < mPhrases.length(); i++){
						// For example, with one existing child (the add button) pos is 1, so three
						// phrases go to indexes 0, 1 and 2 and the button stays last.
						mPhrasesLayout.addView(createPhrase(mPhrases.optString(i)), pos > 0 ? pos - 1 + i : -1);
					}
				}
				mZtagImage.setOnClickListener(imageSelectionListener);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return mRootView;
	}

	/**
	 * Only values that differ from the original tag go into mUpdatedValues; the name is compared
	 * ignoring case, so a rename that only changes letter case is not sent.
	 */
	private void saveChanges(JSONObject mZtag) throws JSONException {

		JSONObject mUpdatedValues = new JSONObject();

		if (!mName.getText().toString().equalsIgnoreCase(DarcyUtils.optString(mZtag, "name"))) {
			mUpdatedValues.put("name", mName.getText().toString());
		}

		if (isPhrasesChanged) {
			mUpdatedValues.put("phrases", mPhrases);
		}

		if (imageChanged && bmp != null) {
			mUpdatedValues.put("imageType", "image/jpeg");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is encoded as JPEG at quality 100, then base64 with URL_SAFE and NO_WRAP,
			// so the value is one line without '+' or '/'. imageType names that JPEG format.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
			byte[] b = baos.toByteArray(); 
			String encodedImage = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP);
			mUpdatedValues.put("image", encodedImage);
		}

		// Subclasses add their own changed fields here, before the request is built from
		// mUpdatedValues.
		checkChildClassesForUpdates(mUpdatedValues, mZtag);

		(new UpdateZtagRequest(mUpdatedValues, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
						// On success the fragment leaves by popping the back stack; if it is
						// already detached nothing happens.
						if (getActivity() == null)
							return;

						Toast.makeText(getActivity(), "saved", Toast.LENGTH_SHORT).show();
						getActivity().getSupportFragmentManager().popBackStack();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			}, new String[]{DarcyUtils.optString(mZtag, "id")})).addToQueue();
	}


	/**
	 * Hook for subclasses to put their own changed fields into mUpdatedValues; the base type has
	 * none.
	 */
	protected void checkChildClassesForUpdates(JSONObject mUpdatedValues, JSONObject mZtag) {}

	protected String getZtagType() {
		return "other";
	}

	/**
	 * Arguments sent on create; the base type carries only its phrases.
	 */
	protected JSONObject getZtagArguments() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("phrases", mPhrases);
		return obj;
	}

	protected int getLayoutId() {
		return R.layout.fragment_other_ztag;
	}

	/**
	 * Splits a code such as "en_US" on "_" into language and country and returns the country's
	 * display name; a null code or one without a second part throws, and a fixed name is returned
	 * instead.
	 */
	protected String getCountryName(String countryCode){
		try {
			String[] str = countryCode.split("_");
			Locale loc = new Locale(str[0], str[1]);
			return loc.getDisplayCountry();
		} catch (Exception e) {
			return "Sweden";
		}
	}

	/**
	 * Without an imageDigest a built-in illustration is chosen by streamType, and an unmatched
	 * type leaves res at 0; otherwise the bitmap is fetched through OS.i() and shown cropped to a
	 * circle.
	 */
	protected void getZtagImage(JSONObject mZtag, final ImageView imageView){
		if (DarcyUtils.optString(mZtag, "imageDigest") == null) {
			int res = 0;
			switch (DarcyUtils.optString(mZtag, "streamType")) {
				case "vehicle":
					res = R.drawable.ztag_vehicle_ill;
					break;
				case "residence":
					res = R.drawable.ztag_residence_ill;
					break;
				case "other":
					res = R.drawable.ztag_other_ill;
					break;
			}
			imageView.setImageResource(res);
		} else {
			OS.i().getBitmap(
					DarcyUtils.optString(mZtag, "imageDigest"),
					DarcyUtils.optString(mZtag, "imageURL"),
					new Presley.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap, boolean b) {
							Log.d("DIDI", String.format("got here %d %d", bitmap.getWidth(), bitmap.getHeight()));
							imageView.setImageBitmap(ImageUtils.getCircularBitmap(bitmap));
							// The fetched bitmap is recycled once the circular version has been
							// set on the view.
							bitmap.recycle();
						}
					}, null, OS.BitmapType.RawBitmap, true);
		}
	}

	/**
	 * Keeps one Locale per distinct non-empty display country name, so the first locale seen for a
	 * name wins; the list is then sorted case-insensitively.
	 */
	protected void getCountriesList(){
		for(Locale loc : Locale.getAvailableLocales()){
			String name = loc.getDisplayCountry();
			if(name.length() > 0 && !mCountries.containsKey(name)) {
				mCountries.put(name, loc);
				mCountriesList.add(name);
			}
		}

		Collections.sort(mCountriesList, String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Choosing an item writes its name into v at once, with nothing preselected (-1); OK only
	 * closes the dialog.
	 */
	protected void showChoiceDialog(final TextView v){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select Country");
		builder.setSingleChoiceItems(mCountriesList.toArray(new String[mCountriesList.size()]), -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				v.setText(mCountriesList.get(i));
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Inflates one phrase chip; tapping it asks for confirmation and then removes the phrase from
	 * mPhrases and the chip from the layout.
	 */
	protected View createPhrase(String s){
		LayoutInflater lInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final TextView searchTokenView = (TextView) lInflater.inflate(R.layout.phrase_textview, null);
		searchTokenView.setText(s);
		searchTokenView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				new android.app.AlertDialog.Builder(getActivity()).setTitle("Do you want to delete this phrase").
						setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								for (int i = 0; i < mPhrases.length(); i++) {
									if (mPhrases.opt(i).equals(((TextView) view).getText())) {
										mPhrases.remove(i);
									}
								}
								mPhrasesLayout.removeView(view);
								// Only in edit mode does a deletion mark the phrases as changed;
								// on create the whole array is sent anyway.
								isPhrasesChanged = mEditMode;
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).show();
			}
		});
		return searchTokenView;
	}

	/**
	 * Empty input is refused with a toast; otherwise the phrase is appended to mPhrases and its
	 * chip is inserted just before the layout's last child.
	 */
	private void showDialog(){
		final EditText edittext = new EditText(getActivity());
		new android.app.AlertDialog.Builder(getActivity()).setTitle("Enter phrase to add to your Ztag")
				.setView(edittext)
				.setPositiveButton("Add phrase", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = edittext.getText().toString();
						if (!value.equalsIgnoreCase("")) {
							mPhrases.put(value);
							int pos = mPhrasesLayout.getChildCount();
							// For example, with three children (two chips and the add button) pos
							// - 1 is 2, so the new chip lands just before the button.
							mPhrasesLayout.addView(createPhrase(value), pos - 1);
							isPhrasesChanged = mEditMode;
							// Hides the soft keyboard that the dialog's text field opened.
							InputMethodManager imm = (InputMethodManager) ((Activity)getActivity()).
									getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
						} else {
							Toast.makeText(getActivity(), "Can not add empty phrase", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Success and failure both show a toast and pop the back stack up to and including the entry
	 * named "ztagIntro"; the arguments are passed in the order getUri reads them: name, type,
	 * JSON.
	 */
	protected void createZtag(String name, String streamType, JSONObject arguments){
		(new CreateZtagRequest(new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				if (getActivity() == null)
					return;

				Toast.makeText(getActivity(), "Ztag created", Toast.LENGTH_SHORT).show();
				getActivity().getSupportFragmentManager().popBackStack("ztagIntro", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (getActivity() == null)
					return;

				Toast.makeText(getActivity(), "error creating Ztag", Toast.LENGTH_SHORT).show();
				getActivity().getSupportFragmentManager().popBackStack("ztagIntro", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}, new String[]{name, streamType , arguments.toString()})).addToQueue();
	}

	/**
	 * Resolves the picked image's file path through the DATA column, decodes it subsampled, scales
	 * it so the shorter side is 332, crops to a 332 square kept in bmp, and shows a circular
	 * version.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
			Uri selectedImage = data.getData();

			ContentResolver mCr = getActivity().getContentResolver();
			mime = mCr.getType(selectedImage);
			String[] filePathColumn = {MediaStore.Images.Media.DATA};

			Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				Bitmap tmp = getScaledBitmap(picturePath, 332, 332);
				if (tmp == null)
					return;
				Bitmap scaledBmp;
				if(tmp.getWidth() < tmp.getHeight())
				{
					// For example, a 1000x1500 decode becomes 332x498 (1500*332/1000), and a
					// 1500x1000 one becomes 498x332 in the branch below.
					scaledBmp = Bitmap.createScaledBitmap(tmp, 332, tmp.getHeight() * 332 / tmp.getWidth(), true);
				}
				else
				{
					scaledBmp = Bitmap.createScaledBitmap(tmp, tmp.getWidth() * 332 / tmp.getHeight(), 332, true);
				}
				Bitmap squareBmp = ImageUtils.getSquareBitmapFromBitmap(scaledBmp, 332);
				Bitmap circularBitmap = ImageUtils.getCircularBitmap(squareBmp);
				bmp = squareBmp;
				Log.d("DIDI", String.format("dim is %d %d", bmp.getWidth(), bmp.getHeight()));
				mZtagImage.setImageBitmap(circularBitmap);
			}

		}
	}

	/**
	 * The first decode reads only the bounds, without pixels, to work out the sample size; the
	 * second decode loads the pixels at that reduced size.
	 */
	private Bitmap getScaledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Returns the smaller of the rounded height and width ratios, so the tighter side stays near
	 * the requested size; for example, 3000x2000 against 332 gives 9 (9.04) and 6 (6.02), so 6 is
	 * used.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = Math.round((float) height / (float) reqHeight);

			final int halfWidth = Math.round((float) width / (float) reqWidth);

			inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;

		}
		return inSampleSize;
	}



	/**
	 * Builds the create endpoint as path segments after the base URL: session token, then name,
	 * type and arguments JSON, each encoded by appendPath.
	 */
	static class CreateZtagRequest extends PendingPresleyStringRequest {
		public CreateZtagRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
			super(listener, errorListener, presleyArguments);
		}

		public String getUri(String sessionToken) {
			return Uri.parse(getDarcyUrl())
					.buildUpon()
					.appendPath("createztag")
					.appendPath(sessionToken)
					.appendPath(presleyArguments[0])
					.appendPath(presleyArguments[1])
					.appendPath(presleyArguments[2])
					.build()
					.toString();
		}
	}
}
