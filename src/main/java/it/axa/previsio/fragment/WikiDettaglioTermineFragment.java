/*
 * Shows one wiki term: its author, its title, its HTML content in a WebView and a button listing
 * related terms. The term arrives through setUp as a Bundle. If the Bundle carries the full term
 * it is shown directly; otherwise the term is downloaded as JSON by post id and parsed with Gson.
 * Tapping the author or a related term asks the hosting activity, through its
 * OnChangeFragmentListener, to switch screens, or reloads this fragment with another post id. The
 * share button builds a hyphenated link from the title shown.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.axa.previsio.R;
import it.axa.previsio.activity.DrawerLayoutActivity;
import it.axa.previsio.model.WikiData;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.CustomWebViewClient;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Random;

public class WikiDettaglioTermineFragment extends RoboSherlockFragment {

	private View mRootView;
	private TextView mAutoreTextView;
	private TextView mTitleTextView;
	private WebView mContentWebView;
	private Button mTerminiCorrelatiButton;
	private Button mShareButton;

	private static final String WS_URL = "http://wiki.example/show/";
	private static final String CSS_LINK = "<link rel=\"stylesheet\" type=\"text/css\" href=\"";
	/**
	 * Static, so it is shared by every instance; init rewrites it with the tablet or phone
	 * stylesheet before any content is loaded.
	 */
	private static String CSS_URL = CSS_LINK;

	private WikiFragment.OnChangeFragmentListener mListener;

	private ProgressDialog mProgressDialog;
	private WikiData mResult;
	private String mAutoreId;
	private String mAutoreName;
	private ArrayList<WikiData.TerminiCorrelati> mTerminiCorrelati;

	private Bundle mInfo;

	/**
	 * Stays null until a term has loaded, and the click handlers check it to tell whether data is
	 * present; the direct path sets it to an empty string.
	 */
	private String mResultJson;

	/**
	 * The arguments Bundle stays empty; the term to show is passed later through setUp.
	 */
	public static WikiDettaglioTermineFragment newInstance() {
		final WikiDettaglioTermineFragment fragment = new WikiDettaglioTermineFragment();

		final Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener, since every navigation goes through
			// it; any other activity fails here at attach time.
			mListener = (WikiFragment.OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChangeFragmentListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without a parent; the framework attaches the returned view.
		final View mRoot = inflater.inflate(
				R.layout.wiki_dettaglio_termine_fragment, null);
		mRootView = mRoot;
		return mRootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	private void init() {

		// Assumes the host is a DrawerLayoutActivity; isTablet picks which stylesheet URL is
		// prefixed with the link tag.
		if (((DrawerLayoutActivity) getActivity()).isTablet()) {
			CSS_URL = CSS_LINK + "https://wiki.example/css/main-android-tablet.css?v=";
		} else {
			CSS_URL = CSS_LINK + "https://wiki.example/css/main-android-smart.css?v=";
		}

		initVisualComponent();
		// If setUp has not been called yet, nothing is loaded here; a later setUp call on the
		// visible fragment triggers the download.
		if (mInfo != null) {
			// A bundle with more than the post id already carries the full term
			if (mInfo.size() > 1) {
				populateVisualComponentDirect();
			} else {
				downloadInfoDettaglioTermine();
			}
		}
	}

	private void initVisualComponent() {
		mAutoreTextView = (TextView) mRootView
				.findViewById(R.id.wiki_dettaglio_termine_autore);
		mTitleTextView = (TextView) mRootView
				.findViewById(R.id.wiki_dettaglio_termine_titolo);
		mContentWebView = (WebView) mRootView
				.findViewById(R.id.wiki_dettaglio_termine_content);
		mTerminiCorrelatiButton = (Button) mRootView
				.findViewById(R.id.wiki_dettaglio_termine_terminiCorrelati);
		mShareButton = (Button) mRootView
				.findViewById(R.id.wiki_dettaglio_termine_shareButton);

		mAutoreTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The author screen gets the id and name kept from the last loaded term.
				if (mResultJson != null) {
					Bundle info = new Bundle();
					info.putString("post_author", mAutoreId);
					info.putString("post_author_name", mAutoreName);
					mListener.onChangeFragment(
							R.layout.wiki_scheda_autore_fragment, info);
				}
			}
		});

		mContentWebView.setWebViewClient(new CustomWebViewClient());

		mTerminiCorrelatiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (mResultJson != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("Termini correlati");

					// Lists related-term titles in the same order as mTerminiCorrelati, so the
					// tapped position indexes straight back into that list for the post id.
					String[] stringList = new String[mTerminiCorrelati.size()];
					int i = 0;
					for (WikiData.TerminiCorrelati terms : mTerminiCorrelati) {
						stringList[i++] = terms.getWp_post_title();
					}

					ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
							getActivity(), android.R.layout.simple_list_item_1,
							android.R.id.text1, stringList);

					builder.setAdapter(modeAdapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int posItemClicked) {
									Bundle info = new Bundle();
									info.putInt(
											"wp_post_id",
											mTerminiCorrelati.get(
													posItemClicked)
													.getWp_post_id());
									// Passes only a post id, so setUp reloads this same fragment
									// by download instead of opening a new screen.
									setUp(info);
								}
							});

					Dialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
		});

		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Builds the URL slug by stripping characters that are neither word characters nor
				// whitespace, removing combining accent marks, and joining the non-empty
				// space-separated words with hyphens. Case is kept. For example "Tasso  di
				// interesse!" becomes "Tasso  di interesse", splits into Tasso, empty, di,
				// interesse, and yields "Tasso-di-interesse".
				String title = ((String) mTitleTextView.getText())
						.replaceAll("[^\\w\\s]", "");
				title = Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll(
						"\\p{InCombiningDiacriticalMarks}+", "");
				String[] arrayTitle = title.split(" ");
				String titleUrl = "";
				for (int i = 0; i < arrayTitle.length - 1; i++) {
					if (!arrayTitle[i].equals("")) {
						titleUrl += arrayTitle[i] + '-';
					}
				}
				// Handled apart from the loop so the last word gets no trailing hyphen.
				if (!arrayTitle[arrayTitle.length - 1].equals("")) {
					titleUrl += arrayTitle[arrayTitle.length - 1];
				}
				Intent sharingIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Condividi");
				sharingIntent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						(String) mTitleTextView.getText() + " "
								+ "http://www.site.example/wiki/termini/"
								+ titleUrl);
				startActivity(Intent.createChooser(sharingIntent,
						"Condividi tramite"));

			}
		});

		mProgressDialog = new ProgressDialog(getActivity());
	}

	private void downloadInfoDettaglioTermine() {

		try {
			// When offline the user gets a centred toast and nothing is requested; an exception
			// from the connectivity check also ends the method, silently.
			if (!Utils.isOnline(getActivity())) {
				Toast toast = Toast
						.makeText(getActivity(),
								"Errore: connessione ad Internet non presente.",
								Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		} catch (Exception e) {
			return;
		}

		final JsonWS.JsonDownloader jsonDownloader = new JsonWS.JsonDownloader();

		jsonDownloader.onFinish(new JsonWS.CallbackJson() {

			@Override
			public void setResult(final String result) {
				// Stores the raw body; execute then reads it from the field, so it relies on
				// setResult running first.
				mResultJson = result;
			}

			@Override
			public void execute() {

				try {
					// If the progress dialog cannot be dismissed, the result is neither shown nor
					// reported.
					mProgressDialog.dismiss();
				} catch (Exception e) {
					return;
				}

				if (mResultJson == null) {
					Toast t = Toast
							.makeText(getActivity(),
									"Errore: download informazioni non riuscito.",
									Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();

					// A failed download sends the user back to the main wiki screen.
					mListener.onChangeFragment(R.layout.wiki_fragment, null);
				} else {
					populateVisualComponent();
				}

			}
		});

		mProgressDialog.show();
		// The post id from the Bundle is appended to the service base URL as a path segment.
		jsonDownloader.execute(WS_URL + mInfo.getInt("wp_post_id"));
	}

	private void populateVisualComponent() {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		final Gson gson = gsonBuilder.create();

		// Turn "external:" and bare "www." links in the escaped content into http links
		mResultJson = mResultJson.replaceAll("\\\\\"external:\\\\", "\\\\\"http:\\\\");
		mResultJson = mResultJson.replaceAll("href=\\\\\"www.", "href=\\\\\"http:\\\\\\\\www.");
		mResult = gson.fromJson(mResultJson, WikiData.class);

		mAutoreId = mResult.getPost_author();
		mAutoreName = mResult.getPost_author_name();

		mAutoreTextView.setText(mAutoreName);
		mTitleTextView.setText(mResult.getPost_title());
		// JavaScript is enabled because the page loads jQuery and the wiki script ahead of the
		// content.
		mContentWebView.getSettings().setJavaScriptEnabled(true);
		mContentWebView
				.loadDataWithBaseURL(
						null,
						"<script src=\"https://wiki.example/js/jquery-1.9.0.min.js\" type=\"text/javascript\">"
								+ "</script>"
								+ "<script src=\"https://wiki.example/js/xWiki.js?v="
								+ new Random().nextInt()
								+ "\" type=\"text/javascript\">"
								+ "</script>"
								+ CSS_URL
								+ new Random().nextInt()
								+ "\" />"
								+ mResult.getPost_content(), "text/html",
						"utf-8", null);

		// Related terms come from the parsed JSON here; on the direct path they come from the
		// Bundle's parcelable list instead.
		mTerminiCorrelati = mResult.getTermini_correlati();

		checkTerminiCorrelati();

	}

	private void populateVisualComponentDirect() {
		if (mInfo != null) {
			// Set to an empty string rather than left null, so the author and related-term
			// handlers treat this term as loaded.
			mResultJson = "";
			mAutoreId = mInfo.getString("post_author");
			mAutoreName = mInfo.getString("post_author_name");

			mAutoreTextView.setText(mAutoreName);
			mTitleTextView.setText(mInfo.getString("post_title"));
			mContentWebView.getSettings().setJavaScriptEnabled(true);
			mContentWebView
					.loadDataWithBaseURL(
							null,
							"<script src=\"https://wiki.example/js/jquery-1.9.0.min.js\" type=\"text/javascript\">"
									+ "</script>"
									+ "<script src=\"https://wiki.example/js/xWiki.js?v="
									+ new Random().nextInt()
									+ "\" type=\"text/javascript\">"
									+ "</script>"
									+ CSS_URL
									+ new Random().nextInt()
									+ "\" />"
									+ mInfo.getString("post_content"),
							"text/html", "utf-8", null);

			mTerminiCorrelati = mInfo
					.getParcelableArrayList("termini_correlati");

			checkTerminiCorrelati();

		}

	}

	private void checkTerminiCorrelati() {
		// With no related terms the button is disabled and drawn with the disabled footer
		// background; otherwise it is re-enabled, so a reload restores the right state.
		if (mTerminiCorrelati.size() < 1) {
			mTerminiCorrelatiButton.setEnabled(false);
			mTerminiCorrelatiButton
					.setBackgroundResource(R.drawable.btn_footer_disable);
		} else {
			mTerminiCorrelatiButton.setEnabled(true);
			mTerminiCorrelatiButton
					.setBackgroundResource(R.drawable.btn_footer);
		}
	}

	/**
	 * Always stores the Bundle. It downloads immediately only while the fragment is visible, and
	 * then always downloads even if the Bundle holds the full term. Otherwise init uses the stored
	 * Bundle once the view is created.
	 */
	public void setUp(final Bundle info) {
		mInfo = info;
		if (isVisible()) {
			downloadInfoDettaglioTermine();
		}
	}
}
