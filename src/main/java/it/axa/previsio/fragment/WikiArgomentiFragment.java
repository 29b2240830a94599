/*
 * Lists the post titles of one wiki topic and opens a post's detail when a title is tapped,
 * through the host activity's WikiFragment.OnChangeFragmentListener. Topic data arrives through
 * setUp as a bundle. The download starts from init once the view exists, or right away from setUp
 * if the fragment is already visible. downloadInfo checks connectivity, shows the progress dialog,
 * syncs the id and comment values with the activity preferences and requests the topic's posts.
 * The downloader's callback stores the JSON and then builds the list in populateList.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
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

public class WikiArgomentiFragment extends RoboSherlockFragment {
	/**
	 * The topic's term_id is appended to this base, so term 12 requests WS_URL followed by "12".
	 */
	private static final String WS_URL = "http://wiki.example/postfromarg/";
	private ArrayList<WikiData.TerminiArgomenti> mResult;
	private ProgressDialog mProgressDialog;
	private View mRootView;
	private WikiFragment.OnChangeFragmentListener mListener;
	private String mResultJson;
	/**
	 * The topic bundle comes from setUp and is read for name, term_id, id and comments. It stays
	 * null until setUp or checkmInfoAndSet fills it.
	 */
	private Bundle mInfo;
	
	public static WikiArgomentiFragment newInstance() {
		WikiArgomentiFragment wikiArgomentiFragment = new WikiArgomentiFragment();
        Bundle args = new Bundle();
        wikiArgomentiFragment.setArguments(args);
        return wikiArgomentiFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (WikiFragment.OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
		    // The exception is rethrown with a message naming the activity, so a host without the
		    // listener fails at attach time instead of at the first tap.
		    throw new ClassCastException(activity.toString() + " must implement OnChangeFragmentListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mRoot = inflater.inflate(R.layout.wiki_argomenti_fragment, null);
		mRootView = mRoot;
		
		// The dialog is created with the view, and downloadInfo shows it, so a download must not
		// start before this point.
		mProgressDialog = new ProgressDialog(getActivity());
		
		return mRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}
	
	private void init() {
		// With no topic bundle yet, nothing is downloaded and the header keeps its layout text. A
		// later setUp while visible downloads but does not set the header.
		if(mInfo!=null){
			downloadInfo();
			TextView title = (TextView) mRootView.findViewById(R.id.wiki_argomenti_header_text);
			title.setText(mInfo.getString("name"));
		}
	}
	
	private void downloadInfo(){
		try{
			// When offline, a toast is shown and no request is made. Any exception thrown by the
			// check also aborts without a message.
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
				// The raw JSON is kept in a field so that populateList can parse it later.
				mResultJson = result;
				
			}
			
			@Override
			public void execute() {
				try {
					// If dismissing throws, execute returns early and the list is not populated.
					mProgressDialog.dismiss();					
				} catch (Exception e) {
					return;
				}
				
				populateList();

										
			}
		});
		
		mProgressDialog.show();
		// The sync happens before the URL is built. An existing mInfo writes id and comments to
		// preferences, while a null one is rebuilt from them. The rebuilt bundle has no term_id,
		// so getInt yields 0.
		checkmInfoAndSet();
		try{
			jsonDownloader.execute(WS_URL+mInfo.getInt("term_id"));
		} catch (Exception e) {
			// Any exception while starting the request is reported as a connection-error toast.
			Toast t = Toast.makeText(getActivity(), "Errore di connessione", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}	
	}
	
	private void populateList(){
		GsonBuilder gsonBuilder = new GsonBuilder();
		// The date pattern applies to any Date fields of the parsed type.
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Gson gson = gsonBuilder.create();
		
		Type collectionType = new TypeToken<Collection<WikiData.TerminiArgomenti>>(){}.getType();
		Collection<WikiData.TerminiArgomenti> wikiList = gson.fromJson(mResultJson, collectionType);
		// The cast relies on Gson building an ArrayList when asked for a Collection type.
		mResult = (ArrayList<WikiData.TerminiArgomenti>) wikiList;
		
		ListView listView = (ListView) mRootView.findViewById(R.id.wiki_argomenti_listView);
		
		// The titles array follows mResult's order, so a list position indexes the same item in
		// mResult.
		String[] stringList = new String[mResult.size()];
		int index = 0;
		for(WikiData.TerminiArgomenti terms : mResult) {
			stringList[index++] = terms.getPostTitle();
		}
		
		List<String> values = Arrays.asList(stringList);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item1, values);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mResult!=null && mResultJson !=null){					
					Bundle info = new Bundle();
					// The tapped post's id goes under wp_post_id, and the listener switches to the
					// detail layout.
					info.putInt("wp_post_id", mResult.get(position).getId());
					mListener.onChangeFragment(R.layout.wiki_dettaglio_termine_fragment, info);
				}								
			}	
		});	
	}
	
	private void checkmInfoAndSet(){
		// Mode 0 opens the activity's private preferences, which hold the id and comments values
		// between calls.
		SharedPreferences prefs = (getActivity()).getPreferences(0);
		if (mInfo == null){
			mInfo= new Bundle();
			//prendo da preferences
			mInfo.putInt("id", prefs.getInt("id", -1));
			mInfo.putInt("comments", prefs.getInt("comments", -1));
		}else{
			//salvo su Preferences
			SharedPreferences.Editor editor = prefs.edit();
		    editor.putInt("id", mInfo.getInt("id"));
		    editor.putInt("comments", mInfo.getInt("comments"));
		    editor.commit();
		}
	}
	
	public void setUp(Bundle info){
		mInfo = info;
		// Before the view is added the fragment is not visible, so setUp only stores the bundle
		// and init starts the download later.
		if (isVisible()){
			downloadInfo();
		}
	}
}
