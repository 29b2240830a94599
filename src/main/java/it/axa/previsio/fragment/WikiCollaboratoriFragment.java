/*
 * Lists the wiki's collaborators by login name and opens an author sheet when one is tapped,
 * through the host activity's WikiFragment.OnChangeFragmentListener. Once the view is created,
 * init looks up the list view, creates the progress dialog and starts the download from a fixed
 * address. The downloader's callback stores the JSON, dismisses the dialog, and then either
 * reports a failure or fills the list. The parsed collaborators are kept in mResult so that a tap
 * can send the chosen author's id and login onward.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.axa.previsio.R;
import it.axa.previsio.model.WikiData;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class WikiCollaboratoriFragment extends RoboSherlockFragment {
	private static final String WS_URL = "http://wiki.example/listacollaboratori";
	private ListView mListaCollaboratoriListView;
	private ProgressDialog mProgressDialog;
	private View mRootView;
	private String mResultJson;
	private ArrayList<WikiData.Collaboratori> mResult;
	private WikiFragment.OnChangeFragmentListener mListener;

	public static WikiCollaboratoriFragment newInstance() {
		WikiCollaboratoriFragment wikiCollaboratoriFragment = new WikiCollaboratoriFragment();
        Bundle args = new Bundle();
        wikiCollaboratoriFragment.setArguments(args);
        return wikiCollaboratoriFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (WikiFragment.OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
		    // The exception is rethrown with the activity named, so a host lacking the listener
		    // fails at attach time instead of at the first tap.
		    throw new ClassCastException(activity.toString() + " must implement OnChangeFragmentListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mRoot = inflater.inflate(R.layout.wiki_collaboratori_fragment, null);
		mRootView = mRoot;
		 
		return mRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}
	
	private void init() {
		initVisualComponent();
		// The list view and progress dialog must exist before downloading, because the callback
		// uses both of them.
		downloadInfoCollaboratori();
	}
	
	private void initVisualComponent(){
		mListaCollaboratoriListView = (ListView) mRootView.findViewById(R.id.wiki_collaboratori_listaCollaboratori);
		
		mProgressDialog = new ProgressDialog(getActivity());
	}
	
	private void downloadInfoCollaboratori(){
		try{
			// When offline, a toast is shown and the request is skipped. An exception from the
			// check returns without a message.
			if (!Utils.isOnline(getActivity())) {
				Toast toast = Toast.makeText(getActivity(), "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;			
			}
		}
		catch(Exception e)
		{
			return;
		}
		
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
				} catch (Exception e) {
					// If the dialog cannot be dismissed, execute stops and the list is left empty.
					return;
				}
				
				// A null result means the download failed, so a toast is shown instead of parsing.
				if(mResultJson == null){
					Toast t = Toast.makeText(getActivity(), "Errore: download informazioni non riuscito.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}else
					populateInfoCollaboratori();
										
			}
		});
		
		mProgressDialog.show();
		
		jsonDownloader.execute(WS_URL);
		
		
	}
	
	private void populateInfoCollaboratori(){
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Gson gson = gsonBuilder.create();
		
		Type collectionType = new TypeToken<Collection<WikiData.Collaboratori>>(){}.getType();
		Collection<WikiData.Collaboratori> wikiCollaboratori = gson.fromJson(mResultJson, collectionType);
		// The cast relies on Gson returning an ArrayList for a Collection type. stringList keeps
		// mResult's order, so list positions index mResult directly.
		mResult = (ArrayList<WikiData.Collaboratori>) wikiCollaboratori;
		
		String[] stringList = new String[mResult.size()];
		int index = 0;
		for(WikiData.Collaboratori coll : mResult) {
			stringList[index++] = coll.getUser_login();
		}
		
		
		List<String> values = Arrays.asList(stringList);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item1, values);
		
		mListaCollaboratoriListView.setAdapter(adapter);
		mListaCollaboratoriListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mResult!=null && mResultJson != null){					
					Bundle info = new Bundle();
					// The author's id and login are passed under post_author and post_author_name
					// to the listener, which opens the author sheet layout.
					info.putString("post_author", mResult.get(position).getID());
					info.putString("post_author_name", mResult.get(position).getUser_login());
					mListener.onChangeFragment(R.layout.wiki_scheda_autore_fragment, info);
				}								
			}	
		});	
	}
	
}
