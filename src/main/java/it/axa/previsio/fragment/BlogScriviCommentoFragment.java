/*
 * Shows a comment form and posts it to the blog's submit service, either as a new comment on a
 * post or as a reply to a comment. The name, email and comment fields are checked as the user
 * types and again on submit. The post id and parent comment id come from setUp or from the
 * activity's private preferences. The upload runs on an AsyncTask. The form values are collected
 * on the UI thread before it starts, and on success the fragment listener switches to the post
 * detail view.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.axa.previsio.R;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class BlogScriviCommentoFragment extends RoboSherlockFragment {
	
	private static String SUBMISSION_URL = "http://www.blog-comments.example/services/submitcomment/";

	private View mRootView;
	private BlogFragment.OnChangeFragmentListener mListener;
	
	private EditText mNomeText;
	private EditText mEmailText;
	private EditText mSitoText;
	private EditText mCommentoText;
	
	private Button mSubmitButton;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Carries "id" (the post) and "cid" (the comment being answered), as set by the comment list's
	 * Reply link.
	 */
	private Bundle mInfo;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment BlogScriviCommentoFragment.
	 */
	public static BlogScriviCommentoFragment newInstance() {
		BlogScriviCommentoFragment fragment = new BlogScriviCommentoFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    return fragment;
	}
	
	public BlogScriviCommentoFragment() {
	    // Required empty public constructor
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (BlogFragment.OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChangeFragmentListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    mRootView = inflater.inflate(R.layout.blog_scrivi_commento_fragment, null);
	    return mRootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    init();
	}
	
	private void init() {
		initVisualComponent();
	}
	
	private void initVisualComponent() {
		mNomeText = (EditText) mRootView.findViewById(R.id.blog_scrivi_commento_editNome);
		mEmailText = (EditText) mRootView.findViewById(R.id.blog_scrivi_commento_editEmail);
		mSitoText = (EditText) mRootView.findViewById(R.id.blog_scrivi_commento_editSito);
		mCommentoText = (EditText) mRootView.findViewById(R.id.blog_scrivi_commento_content);
		
		mSubmitButton = (Button) mRootView.findViewById(R.id.blog_scrivi_commento_submit);
		
		
		// The watchers re-run validation after every edit, so an error shown on a field clears as
		// soon as its text becomes valid. The site field has no watcher and is never validated.
		mNomeText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				Validation.hasText(mNomeText);
			}
		});
		
		mEmailText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				Validation.isEmailAddress(mEmailText, true);
			}
		});
		
		mCommentoText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				Validation.hasText(mCommentoText);
			}
		});
		
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// checkValidation runs every check, so all invalid fields show their errors at
            	// once before the toast appears.
            	if (checkValidation()) submitForm();
                else {
                	Toast toast = Toast.makeText(view.getContext(), 
                			"Il form contiene degli errori", Toast.LENGTH_LONG);
            		toast.setGravity(Gravity.CENTER, 0, 0);
            		toast.show();
                }
            }
        });
		
		mProgressDialog = new ProgressDialog(getActivity());
	}
	
	/**
	 * The checks are not short-circuited: each one runs and sets its own error even after an
	 * earlier one fails.
	 */
	private boolean checkValidation() {
	    boolean ret = true;

	    if (!Validation.hasText(mNomeText)) ret = false;
	    if (!Validation.isEmailAddress(mEmailText, true)) ret = false;
	    if (!Validation.hasText(mCommentoText)) ret = false;

	    return ret;
	}
	
	private void submitForm() {
		if (!Utils.isOnline(getActivity())) {
			Toast toast = Toast.makeText(getActivity(), "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{		
			GrabURL task = new GrabURL();
			
			// Restores or saves mInfo before the task reads "id" and "cid" in onPreExecute.
			checkmInfoAndSet();
			
			task.execute(new String[] { SUBMISSION_URL });
		}
	}
	
	private void checkmInfoAndSet() {
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

		if (mInfo == null) {
			mInfo = new Bundle();
			mInfo.putInt("id", preferences.getInt("id", -1));
			mInfo.putInt("cid", preferences.getInt("cid", -1));
		} else {
			SharedPreferences.Editor e = preferences.edit();
			e.putInt("id", mInfo.getInt("id"));
			e.putInt("cid", mInfo.getInt("cid"));
			e.commit();
		}
	}
	
	public void setUp(Bundle info) {
		mInfo = info;
	}

	/**
	 * The six form fields are read in onPreExecute on the UI thread, and only the prepared list is
	 * used in the background. mInviato records whether the POST succeeded.
	 */
	private class GrabURL extends AsyncTask<String, Void, Void> {
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
	    boolean mInviato;
        @Override
        protected void onPreExecute() {
        	mProgressDialog.show();
        	nameValuePairs.add(new BasicNameValuePair("pid", mInfo.getInt("id")+""));
    		nameValuePairs.add(new BasicNameValuePair("aut_name", mNomeText.getText().toString().trim()));
    		nameValuePairs.add(new BasicNameValuePair("aut_email", mEmailText.getText().toString().trim()));
    		nameValuePairs.add(new BasicNameValuePair("aut_url", mSitoText.getText().toString().trim()));
    		nameValuePairs.add(new BasicNameValuePair("commento", mCommentoText.getText().toString().trim()));
    		// When no "cid" was ever stored, the fallback from preferences is -1; otherwise this
    		// carries the id of the comment being answered.
    		nameValuePairs.add(new BasicNameValuePair("commento_parent", mInfo.getInt("cid")+""));
        }

		@Override
		protected void onPostExecute(Void v) {
			// On any exception here, for example when the fragment is no longer attached, it
			// returns before navigating.
			try {
				mProgressDialog.dismiss();
				// on a failure doInBackground has shown its toast and the form stays
				if (!mInviato) return;
				
				Toast toast = Toast.makeText(getActivity(), 
						"Commento in attesa di approvazione", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}catch (Exception e){ return;	}
			
			// Only a successful submission leaves the form, going to the post's detail view with
			// the same post id.
			Bundle info = new Bundle();
			info.putInt("id", mInfo.getInt("id"));
			mListener.onChangeFragment(R.layout.blog_dettaglio_post_fragment, info);	
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
					
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(SUBMISSION_URL);
		
				// The fields are sent as a UTF-8 form-encoded body; the urls argument is not used,
				// since the URL comes from the constant.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		
				HttpResponse response = httpclient.execute(httppost);
				// Any 4xx or 5xx status is treated as a failure, so mInviato stays false and the
				// failure toast is shown.
				if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST)
					throw new IOException(response.getStatusLine().toString());
				mInviato = true;

			} catch (Exception e) {
				// toasts must be shown from the UI thread
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getActivity(), 
								"Invio commento non riuscito", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
			return null;
		}

	}
	
	/**
	 * Each check clears the field's error first and then sets a message only on failure, so it can
	 * run on every keystroke.
	 */
	private static class Validation {

	    // Regular Expression
		private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	    /**
	     * Error message shown on a required field that is empty or only whitespace.
	     */
	    private static final String REQUIRED_MSG = "Campo obbligatorio";
	    private static final String EMAIL_MSG = "Email non valida";

	    // call this method when you need to check email validation
	    public static boolean isEmailAddress(EditText editText, boolean required) {
	        return isValid(editText, EMAIL_REGEX, EMAIL_MSG, required);
	    }

	    // return true if the input field is valid, based on the parameter passed
	    public static boolean isValid(EditText editText, String regex, String errMsg, boolean required) {

	        // The value is trimmed before matching, so leading and trailing spaces never cause a
	        // failure.
	        String text = editText.getText().toString().trim();
	        // clearing the error, if it was previously set by some other values
	        editText.setError(null);

	        // text required and editText is blank, so return false
	        if (required && !hasText(editText)) return false;

	        // pattern doesn't match so returning false
	        if (required && !Pattern.matches(regex, text)) {
	            // This is reached only when the field is required and not blank; an empty field
	            // gets the required message from hasText instead.
	            editText.setError(errMsg);
	            return false;
	        };

	        // An optional field is always valid, whatever its content.
	        return true;
	    }

	    // check the input field has any text or not
	    // return true if it contains text otherwise false
	    public static boolean hasText(EditText editText) {

	        // Trimming means a field that holds only spaces counts as empty.
	        String text = editText.getText().toString().trim();
	        editText.setError(null);

	        // length 0 means there is no text
	        if (text.length() == 0) {
	            editText.setError(REQUIRED_MSG);
	            return false;
	        }

	        return true;
	    }

	}
}
