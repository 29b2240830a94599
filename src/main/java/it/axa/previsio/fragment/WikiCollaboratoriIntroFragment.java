/*
 * Shows the collaborators introduction in one of two layouts, chosen by the hosting WikiActivity.
 * On a phone, the intro text gets a clickable bold blue range that asks the host, through
 * OnChangeFragmentListener, to switch to the collaborators layout. On a tablet, the same text
 * becomes the header row of a ListView, and a JSON list of collaborators is downloaded, parsed
 * with Gson into mResult and shown by login name. Tapping a row passes that entry's ID and login
 * to the host to open the author page. The host activity must implement OnChangeFragmentListener,
 * which onAttach checks.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.axa.previsio.R;
import it.axa.previsio.activity.WikiActivity;
import it.axa.previsio.fragment.WikiFragment.OnChangeFragmentListener;
import it.axa.previsio.model.WikiData.Collaboratori;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS.CallbackJson;
import it.axa.previsio.webservice.JsonWS.JsonDownloader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class WikiCollaboratoriIntroFragment extends RoboSherlockFragment {

	/**
	 * Endpoint that returns the collaborators JSON array; it is fetched only in tablet mode.
	 */
	private static final String WS_URL = "http://service.example/listacollaboratori";

	private TextView mContentTextView;
	private ListView mListaCollaboratoriListView;

	private View mRootView;
	private ProgressDialog mProgressDialog;
	/**
	 * Parsed collaborators, in the same order as the list rows below the header; only
	 * populateInfoCollaboratori sets it.
	 */
	private ArrayList<Collaboratori> mResult;
	/**
	 * Raw response stored by the download callback's setResult; when it is null, execute shows an
	 * error toast instead of building the list.
	 */
	private String mResultJson;

	private OnChangeFragmentListener mListener;

	public static WikiCollaboratoriIntroFragment newInstance() {
		WikiCollaboratoriIntroFragment wikiCollaboratoriIntro = new WikiCollaboratoriIntroFragment();
		Bundle args = new Bundle();
		wikiCollaboratoriIntro.setArguments(args);
		return wikiCollaboratoriIntro;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time with a clearer message if the host cannot take fragment-change
			// requests, since both the phone link and the tablet rows call mListener.
			mListener = (OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChangeFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRoot = inflater.inflate(
				R.layout.wiki_collaboratori_intro_fragment, null);
		// Kept so the init methods can look up child views after onViewCreated.
		mRootView = mRoot;
		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	private void init() {
		// The cast requires the host to be a WikiActivity; only the tablet branch builds the list,
		// creates the progress dialog and downloads data.
		if (!((WikiActivity) getActivity()).isTablet()) {
			// smartphone mode
			initVisualComponentSmartphone();
		} else {
			// tablet mode
			initVisualComponentTablet();
			downloadInfoCollaboratori();
		}
	}

	private void initVisualComponentSmartphone() {
		mContentTextView = (TextView) mRootView
				.findViewById(R.id.wiki_collaboratori_intro_content);

		SpannableString span = new SpannableString(getActivity()
				.getResources().getString(
						R.string.wiki_collaboratori_intro_content));

		// The clickable, blue and bold spans all cover characters 77 up to 84 (end exclusive) of
		// the resource string, so that text must be at least 84 characters long or setSpan throws.
		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				mListener.onChangeFragment(
						R.layout.wiki_collaboratori_fragment, null);
			}
		}, 77, 84, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		span.setSpan(new ForegroundColorSpan(Color.BLUE), 77, 84,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), 77, 84,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto-Regular.ttf");
		mContentTextView.setTypeface(font);

		mContentTextView.setText(span);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		mContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void initVisualComponentTablet() {
		// set intro text as first listview item
		TextView contentTextView = new TextView(getActivity());

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"Roboto-Regular.ttf");
		contentTextView.setTypeface(font);

		contentTextView.setText(getActivity().getResources().getString(
				R.string.wiki_collaboratori_intro_content));
		contentTextView.setTextSize(18);
		contentTextView.setPadding(5, 0, 0, 0);
		contentTextView.setLineSpacing(0, 1.5f);

		mListaCollaboratoriListView = (ListView) mRootView
				.findViewById(R.id.wiki_collaboratori_listaCollaboratori);
		// As a header, the intro takes adapter position 0, which shifts every collaborator row
		// down by one in the click handler.
		mListaCollaboratoriListView.addHeaderView(contentTextView);

		// Created here because only the tablet path downloads data and shows this dialog.
		mProgressDialog = new ProgressDialog(getActivity());
	}

	private void downloadInfoCollaboratori() {

		try {
			// Check internet connection
			if (!Utils.isOnline(getActivity())) {
				// When offline, a centred long toast is shown and no request starts; an exception
				// from the connectivity check also stops the download, without any message.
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

		JsonDownloader jsonDownloader = new JsonDownloader();
		// The callback is registered before execute starts the download; its execute step reads
		// the string that setResult stored.
		jsonDownloader.onFinish(new CallbackJson() {
			@Override
			public void setResult(String result) {
				mResultJson = result;
			}

			@Override
			public void execute() {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					// If dismissing the dialog throws, the result is left unprocessed.
					return;
				}

				if (mResultJson == null) {
					Toast toast = Toast
							.makeText(getActivity(),
									"Errore: download informazioni non riuscito.",
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					populateInfoCollaboratori();
				}
			}
		});

		mProgressDialog.show();
		jsonDownloader.execute(new String[] { WS_URL });
	}

	private void populateInfoCollaboratori() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Gson gson = gsonBuilder.create();

		Type collectionType = new TypeToken<Collection<Collaboratori>>() {
		}.getType();
		Collection<Collaboratori> wikiCollaboratori = gson.fromJson(
				mResultJson, collectionType);

		// The cast relies on Gson building an ArrayList for a Collection target type.
		mResult = (ArrayList<Collaboratori>) wikiCollaboratori;

		// list collaboratori
		String[] stringList = new String[mResult.size()];
		int i = 0;
		// Row labels are the login names in mResult order, so a row's index minus the header gives
		// its list index.
		for (Collaboratori coll : mResult) {
			stringList[i++] = coll.getUser_login();
		}

		List<String> values = Arrays.asList(stringList);
		mListaCollaboratoriListView.setAdapter(new ArrayAdapter<String>(
				getActivity(), R.layout.list_item1, values));
		mListaCollaboratoriListView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// position 0 is the intro header
						if (position > 0) {
							// For example, tapping the third collaborator, at position 3, reads
							// mResult index 2.
							int pos = position - 1;
							if (mResult != null && mResultJson != null) {
								Bundle info = new Bundle();
								// The host receives the author's ID under post_author and the
								// login under post_author_name, together with the author-sheet
								// layout id.
								info.putString("post_author", mResult.get(pos)
										.getID());
								info.putString("post_author_name", mResult.get(
										pos).getUser_login());
								mListener.onChangeFragment(
										R.layout.wiki_scheda_autore_fragment,
										info);
							}
						}
					}
				});
	}
}
