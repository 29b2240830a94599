/*
 * Shows one blog post fetched as JSON from a web service and offers sharing, a comment list,
 * writing a comment and a push subscription for that post. The view is built in onViewCreated,
 * which picks a stylesheet, binds the widgets and starts the download. The download callback
 * parses the JSON into mResult, which every button handler reads. The post id comes from mInfo,
 * set through setUp, or else from the activity's preferences through checkmInfoAndSet. That method
 * must run before any request URL is built, so mInfo is never null there.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import it.axa.previsio.R;
import it.axa.previsio.activity.DrawerLayoutActivity;
import it.axa.previsio.model.BlogData;
import it.axa.previsio.pushnotification.GcmRegistration;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.CustomWebViewClient;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS;

import java.util.Random;

/**
 * Stores the post id in the activity's private preferences, so a later instance created without
 * setUp still knows which post to load.
 */
public class BlogDettaglioPostFragment extends RoboSherlockFragment {

	private TextView mGiornoTextView;
	private TextView mMeseTextView;
	private TextView mAutoreTextView;
	private Button mShareButton;
	private TextView mTitleTextView;
	private WebView mContentWebView;
	private Button mCommentiButton;
	private Button mAddCommentoButton;
	private ImageView mSubscribePostImageButton;

	/**
	 * Set in onAttach. The comment and list screens are opened through it, and it is asked to go
	 * back to the blog when the parsed JSON holds no post.
	 */
	private BlogFragment.OnChangeFragmentListener mListener;

	private Bundle mInfo;

	/**
	 * Raw response from the last detail download, or null if it failed. populateVisualComponent
	 * rewrites it in place before parsing.
	 */
	private String mResultJson;
	/**
	 * Stays null until a parse succeeds. The button handlers return early while it or its post is
	 * null.
	 */
	private BlogData.DettaglioPost mResult;

	private static final String WS_URL = "http://www.blog-host.example/services/getpostdetail/";

	private ProgressDialog mProgressDialog;

	private View mRootView;

	/**
	 * A link-tag prefix plus the stylesheet URL ending in "?v=". The tag is finished in
	 * populateVisualComponent with a random number and "\" />".
	 */
	private String mCssLink;

	/**
	 * The arguments bundle starts empty. The post id is supplied later through setUp.
	 */
	public static BlogDettaglioPostFragment newInstance() {
		BlogDettaglioPostFragment fragment = new BlogDettaglioPostFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws if the host activity does not implement the listener, so mListener is never null
		// once the fragment is attached.
		try {
			mListener = (BlogFragment.OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChangeFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.blog_dettaglio_post_fragment, null);
		mRootView = rootView;
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	private void init() {
		// Assumes the host is a DrawerLayoutActivity. Tablets get a different stylesheet from
		// phones.
		if (((DrawerLayoutActivity) getActivity()).isTablet()) {
			mCssLink = CSS_URL + "https://wiki.app-host.example/css/main-android-tablet.css?v=";
		} else {
			mCssLink = CSS_URL + "https://wiki.app-host.example/css/main-android-smart.css?v=";
		}

		// Widgets and mProgressDialog must exist before downloadInfo, because downloadInfo shows
		// the dialog at once.
		initVisualComponent();
		downloadInfo();
	}

	private void initVisualComponent() {
		mGiornoTextView = (TextView) mRootView
				.findViewById(R.id.blog_dettaglio_post_giorno);
		mMeseTextView = (TextView) mRootView
				.findViewById(R.id.blog_dettaglio_post_mese);
		mAutoreTextView = (TextView) mRootView
				.findViewById(R.id.blog_dettaglio_post_autore);
		mShareButton = (Button) mRootView
				.findViewById(R.id.blog_dettaglio_post_shareButton);
		mTitleTextView = (TextView) mRootView
				.findViewById(R.id.blog_dettaglio_post_titolo);
		mContentWebView = (WebView) mRootView
				.findViewById(R.id.blog_dettaglio_post_content);
		mCommentiButton = (Button) mRootView
				.findViewById(R.id.blog_dettaglio_post_commenti);
		mAddCommentoButton = (Button) mRootView
				.findViewById(R.id.blog_dettaglio_post_commentaArticolo);
		mSubscribePostImageButton = (ImageView) mRootView
				.findViewById(R.id.blog_dettaglio_post_segui);

		mContentWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mContentWebView.setWebViewClient(new CustomWebViewClient());

		mCommentiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mResult == null || mResult.getPost() == null)
					return;
				Bundle bundle = new Bundle();
				// The comment count is passed along with the id, so the list screen receives both
				// values.
				bundle.putInt("id", mResult.getPost().getId());
				bundle.putInt("comments", mResult.getPost().getComments());

				BlogDettaglioPostFragment.this.mListener.onChangeFragment(
						R.layout.blog_lista_commenti_fragment, bundle);
			}
		});

		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mResult == null || mResult.getPost() == null)
					return;
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Condividi");
				sharingIntent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						mResult.getPost().getTitle() + ' '
								+ mResult.getPost().getPermalink());

				startActivity(Intent.createChooser(sharingIntent,
						"Condividi tramite"));
			}
		});

		mAddCommentoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mResult == null || mResult.getPost() == null)
					return;
				Bundle bundle = new Bundle();
				bundle.putInt("id", mResult.getPost().getId());
				// The "cid" value is 0 when commenting on the article itself.
				bundle.putInt("cid", 0);

				BlogDettaglioPostFragment.this.mListener.onChangeFragment(
						R.layout.blog_scrivi_commento_fragment, bundle);
			}
		});

		mSubscribePostImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GcmRegistration gcmRegistration = new GcmRegistration(getActivity());
				String registrationId = gcmRegistration.getRegistrationId(getActivity());

				// An empty registration id means there is no push registration, so no request is
				// sent and only an error toast is shown.
				if(registrationId.isEmpty()) {
					Toast toast = Toast.makeText(getActivity(), "Errore durante la sottoscrizione del post. Riprovare.", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else {
					JsonWS.JsonDownloader jsonDownloader = new JsonWS.JsonDownloader();

					jsonDownloader.onFinish(new JsonWS.CallbackJson() {
						private String mSubscribeResult;

						@Override
						public void setResult(String result) { mSubscribeResult = result; }

						@Override
						public void execute() {
							try {
								// If dismissing the dialog throws, the callback returns without
								// showing any result.
								mProgressDialog.dismiss();
							}
							catch(Exception e) {
								return;
							}

							// Any non-null response counts as success. The body is not inspected.
							Toast toast = Toast.makeText(getActivity(), mSubscribeResult == null ? "Errore durante la sottoscrizione del post. Riprovare."
									: getResources().getString(R.string.blog_subscribe_post), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});

					mProgressDialog.show();

					checkmInfoAndSet();

					// The subscription request combines the device registration id and the post id
					// from mInfo as path segments.
					jsonDownloader.execute("http://wiki.app-host.example/app3.php/tokenPostconn/" + registrationId + "/" + mInfo.getInt("id"));
				}
			}
		});

		mProgressDialog = new ProgressDialog(getActivity());
	}

	private static String CSS_URL = "<link rel=\"stylesheet\" type=\"text/css\" href=\"";

	private void downloadInfo() {
		// When offline, only a toast is shown and no request starts.
		if (!Utils.isOnline(getActivity())) {
			Toast toast = Toast.makeText(
					getActivity(),
					"Errore: connessione ad Internet non presente.",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			JsonWS.JsonDownloader jsonDownloader = new JsonWS.JsonDownloader();

			jsonDownloader.onFinish(new JsonWS.CallbackJson() {

				@Override
				public void setResult(String result) {
					mResultJson = result;
				}

				@Override
				public void execute() {
					try {
						mProgressDialog.dismiss();
					}
					catch(Exception e) {
						return;
					}

					// A null result means the download failed. Otherwise the JSON is parsed and
					// the view is filled.
					if (mResultJson == null) {
						Toast toast = Toast.makeText(
								getActivity(),
								"Errore: download informazioni non riuscito.",
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						populateVisualComponent();
					}
				}
			});

			mProgressDialog.show();

			checkmInfoAndSet();

			jsonDownloader.execute(WS_URL + "?pid=" + mInfo.getInt("id"));
		}
	}

	private void populateVisualComponent() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("dd/MM/yyyy HH:mm");

		Gson gson = gsonBuilder.create();

		// Rewrite "external:" links and bare "www." links in the escaped HTML into http links
		mResultJson = mResultJson.replaceAll("\\\\\"external:\\\\",
				"\\\\\"http:\\\\");
		mResultJson = mResultJson.replaceAll("href=\\\\\"www.",
				"href=\\\\\"http:\\\\\\\\www.");

		// Malformed JSON is treated like an empty response and ends in the same error path as a
		// missing post.
		try {
			mResult = gson.fromJson(mResultJson, BlogData.DettaglioPost.class);
		} catch (JsonSyntaxException e) {
			mResult = null;
		}

		BlogData.PostDetail post = mResult == null ? null : mResult.getPost();

		if (post == null) {
			Toast toast = Toast.makeText(getActivity(),
					"Errore: download informazioni non riuscito.",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			// After the error toast the listener is asked to return to the blog view.
			mListener.returnToBlog();
		} else {
			// The day is appended to "" so that an int becomes text, rather than being taken as a
			// resource id.
			mGiornoTextView.setText(Utils.getDay(post.getDate()) + "");
			mMeseTextView.setText(Utils.getMonth(post.getDate()));
			mAutoreTextView.setText(post.getPost_author());
			mTitleTextView.setText(Html.fromHtml(post.getTitle()));

			// JavaScript is enabled because the page prepends jQuery and another script to the
			// post content.
			mContentWebView.getSettings().setJavaScriptEnabled(true);

			// With a null base URL, the page is built from script tags, the finished stylesheet
			// link and the post HTML. A new random number on each script and stylesheet URL means
			// every load asks for a different URL.
			mContentWebView
					.loadDataWithBaseURL(
							null,
							"<script src=\"https://wiki.app-host.example/js/jquery-1.9.0.min.js\" type=\"text/javascript\"></script>"
									+ "<script src=\"https://wiki.app-host.example/js/xcontent.js?v="
									+ new Random().nextInt()
									+ "\" type=\"text/javascript\"></script>"
									+ mCssLink
									+ new Random().nextInt()
									+ "\" />"
									+ post.getContent(), "text/html", "utf-8",
							null);

			// A post with zero comments, or a negative count, disables the comments button and
			// shows the disabled background.
			if (post.getComments() < 1) {
				mCommentiButton.setEnabled(false);
				mCommentiButton.setBackgroundResource(R.drawable.btn_footer_disable);
			} else {
				mCommentiButton.setEnabled(true);
				mCommentiButton.setBackgroundResource(R.drawable.btn_footer);
			}
		}
	}

	/**
	 * Either restores or saves the id. With no bundle, it makes one holding the stored id, or -1
	 * if none was saved. With a bundle, it writes that id back so the next restore finds it.
	 */
	private void checkmInfoAndSet() {
		SharedPreferences sharedPreferences = getActivity()
				.getPreferences(Activity.MODE_PRIVATE);

		if (mInfo == null) {
			mInfo = new Bundle();
			mInfo.putInt("id", sharedPreferences.getInt("id", -1));
		} else {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("id", mInfo.getInt("id"));
			editor.commit();
		}
	}

	/**
	 * If the fragment is already visible, it reloads at once. Otherwise the download started from
	 * onViewCreated will use this bundle.
	 */
	public void setUp(Bundle bundle) {
		this.mInfo = bundle;

		if (this.isVisible()) {
			downloadInfo();
		}
	}
}
