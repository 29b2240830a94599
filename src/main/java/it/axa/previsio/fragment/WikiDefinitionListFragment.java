/*
 * Downloads the full list of wiki terms as JSON, parses it with Gson and shows each term's post
 * title in a ListView through CustomListAdapter. The download starts as soon as the view is
 * created, and a progress dialog stays up until the callback runs. Tapping a row sends that term's
 * numeric id to the host activity, which must implement OnChangeFragmentListener, to open the term
 * detail layout.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.axa.previsio.R;
import it.axa.previsio.fragment.WikiFragment.OnChangeFragmentListener;
import it.axa.previsio.model.WikiData.TerminiCollaboratori;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.CustomListAdapter;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS.CallbackJson;
import it.axa.previsio.webservice.JsonWS.JsonDownloader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class WikiDefinitionListFragment extends RoboSherlockFragment {

	/**
	 * Endpoint that returns every term as a JSON array.
	 */
	private static final String WS_URL = "http://service.example/getallpost";

	private View mRootView;
	private ProgressDialog mProgressDialog;
	private ArrayList<TerminiCollaboratori> mResult;
	private String mResultJson;

	private OnChangeFragmentListener mListener;

	public static WikiDefinitionListFragment newInstance() {
		WikiDefinitionListFragment wikiDefinitionListFragment = new WikiDefinitionListFragment();
		Bundle args = new Bundle();
		wikiDefinitionListFragment.setArguments(args);
		return wikiDefinitionListFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChangeFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRoot = inflater.inflate(R.layout.wiki_definition_list_fragment,
				null);
		mRootView = mRoot;
		// Created in onCreateView so it already exists when init, through downloadInfo, shows it.
		mProgressDialog = new ProgressDialog(getActivity());
		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	private void init() {
		downloadInfo();
	}

	private void downloadInfo() {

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
		// Registered before execute; setResult stores the raw response, and execute then dismisses
		// the dialog and builds the list even when the response is null.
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
					return;
				}

				populateList();
			}
		});

		mProgressDialog.show();
		jsonDownloader.execute(new String[] { WS_URL });
	}

	private void populateList() {

		GsonBuilder gsonBuilder = new GsonBuilder();
		// Date fields in the JSON are parsed with this pattern, where Z expects a numeric zone
		// offset such as +0100.
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Gson gson = gsonBuilder.create();

		Type collectionType = new TypeToken<Collection<TerminiCollaboratori>>() {
		}.getType();
		Collection<TerminiCollaboratori> wikiList = gson.fromJson(mResultJson,
				collectionType);

		// Gson returns null for null JSON, so a failed download ends at the check below with an
		// empty list and no message.
		mResult = (ArrayList<TerminiCollaboratori>) wikiList;
		// nothing to show when the download returned no data
		if (mResult == null) {
			return;
		}

		ListView listView = (ListView) mRootView
				.findViewById(R.id.wiki_definition_listView);
		// list of term titles
		String[] stringList = new String[mResult.size()];
		int i = 0;
		// Titles follow mResult order, so a row index is also the index of its term.
		for (TerminiCollaboratori terms : mResult) {
			stringList[i++] = terms.getPostTitle();
		}

		List<String> values = Arrays.asList(stringList);
		listView.setAdapter(new CustomListAdapter(getActivity(), values));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (mResult != null && mResultJson != null) {
					Bundle info = new Bundle();
					// With no header row, position indexes mResult directly: tapping row 0 sends
					// the first term's id under the key wp_post_id.
					info.putInt("wp_post_id", mResult.get(position).getId());
					mListener.onChangeFragment(
							R.layout.wiki_dettaglio_termine_fragment, info);
				}
			}
		});
	}

}
