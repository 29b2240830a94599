/*
 * Searches the glossary by keyword and lists the matching terms; tapping one opens the term-detail
 * fragment with that term's fields. setUp or onViewCreated calls downloadInfo, which shows
 * progress and resolves the keyword through checkmInfoAndSet, stored in or restored from the
 * activity's preferences. It then requests the search URL, and on a non-null response populateList
 * parses the JSON array into mResult and fills the ListView. The progress dialog created in
 * onCreateView is used by every download.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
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

public class WikiSearchFragment extends RoboSherlockFragment {
	  private static final String WS_URL = "http://glossary.example/searchkw/";
	  /**
	   * Holds "search_kw"; null until setUp, unless checkmInfoAndSet fills it in.
	   */
	  private Bundle mInfo;
	  private WikiFragment.OnChangeFragmentListener mListener;
	  private View mRootView;
	  private ProgressDialog mProgressDialog;

		private String mResultJson;

	  /**
	   * Parsed results; a list row's position indexes straight into this list.
	   */
	  private ArrayList<WikiData> mResult;

	  public WikiSearchFragment () {
	  }

	  /**
	   * Use this factory method to create a new instance of this fragment.
	   * 
	   * @return A new instance of fragment WikiSearchFragment.
	   */
	  public static WikiSearchFragment newInstance() {
		final WikiSearchFragment fragment = new WikiSearchFragment();

	    final Bundle args = new Bundle();

	    fragment.setArguments(args);
	    return fragment;
	  }

	  @Override
	  public void onAttach(final Activity activity) {
	    super.onAttach(activity);

	    try {
	      mListener = (WikiFragment.OnChangeFragmentListener) activity;
	    } catch (final ClassCastException e) {
	      throw new ClassCastException(new StringBuilder(String.valueOf(activity.toString()))
	          .append(" must implement OnChangeFragmentListener").toString());
	    }
	  }

	  @Override
	  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	      final Bundle savedInstanceState) {
	    final View mRoot = inflater.inflate(R.layout.wiki_search_fragment, null);
	    mRootView = mRoot;
	    // Made along with the view, since downloadInfo shows and dismisses it.
	    mProgressDialog = new ProgressDialog(getActivity());
	    return mRoot;
	  }

	  @Override
	  public void onViewCreated(final View view, final Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    init();
	  }

	  /**
	   * A search runs here only if setUp already gave a Bundle.
	   */
	  private void init() {
	    if (mInfo != null) {
	      downloadInfo();
	    }
	  }

	  private void downloadInfo() {
		  try {
		      // When offline, a centred toast is shown and no request is made; if the check
		      // throws, the method returns silently.
		      if (!Utils.isOnline(getActivity())) {
		        final Toast toast = Toast.makeText(getActivity(),
		            "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
		      return;
		      }
		    } catch (final Exception e) {
		      return;
		    }
		    final JsonWS.JsonDownloader jsonDownloader = new JsonWS.JsonDownloader();
		    jsonDownloader.onFinish(new JsonWS.CallbackJson() {

		      @Override
		      public void setResult(final String result) {
		        mResultJson = result;

		      }

		      @Override
		      public void execute() {
		        try {
		          mProgressDialog.dismiss();
		        } catch (final Exception e) {
		          return;
		        }
		        // A null response leaves the list untouched and shows no message.
		        if (mResultJson != null) {
		          populateList();
		        }
	      }
		    });
		    mProgressDialog.show();
		    // Must run before the request, because it may create mInfo from the stored keyword.
		    checkmInfoAndSet();
		    try {
		     // The keyword is URI-encoded, so "tasso fisso" is sent as tasso%20fisso; if building
		     // or starting the request throws, a connection-error toast is shown.
		     jsonDownloader.execute(WS_URL + Uri.encode(mInfo.getString("search_kw")));
		    } catch (Exception e) {
		      Toast t = Toast.makeText(getActivity(), "Errore di connessione", Toast.LENGTH_LONG);
		      t.setGravity(Gravity.CENTER, 0, 0);
		      t.show();
		    }
	  }

	  /**
	   * Links inside HTML strings sit in the JSON with escaped quotes and slashes, so the rewrite
	   * turns \"external:\/\/ into \"http:\/\/ before parsing.
	   */
	  private void populateList() {
		    final GsonBuilder gsonBuilder = new GsonBuilder();
		    gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		    final Gson gson = gsonBuilder.create();
		    
		    // Turn escaped "external:" links into "http:" links
		    mResultJson = mResultJson.replaceAll("\\\\\"external:\\\\", "\\\\\"http:\\\\");
		    
		    final Type collectionType = new TypeToken<Collection<WikiData>>() {
		    }.getType();
		    final Collection<WikiData> wikiList = gson.fromJson(mResultJson, collectionType);
		    // Gson builds an ArrayList for a Collection type, which this cast relies on.
		    mResult = (ArrayList<WikiData>) wikiList;
		    final ListView listView = (ListView) mRootView.findViewById(R.id.wiki_search_listView);
		    // One title per result in list order, so row positions line up with mResult.
		    final String[] stringList = new String[mResult.size()];
		    int i = 0;
		    for (final WikiData terms : mResult) {
		      stringList[i++] = terms.getPost_title();
		    }
		    final List<String> values = Arrays.asList(stringList);
		    listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item1, values));
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		      @Override
		      public void onItemClick(final AdapterView<?> parent, final View view, final int position,
		          final long id) {
		        // Guards against taps before a result has been parsed.
		        if (mResult != null && mResultJson != null) {
		          final Bundle info = new Bundle();
		          info.putInt("wp_post_id", mResult.get(position).getId());
		          info.putString("post_author", mResult.get(position).getPost_author());
		          info.putString("post_author_name",
		              mResult.get(position).getPost_author_name());
		          info.putString("post_title", mResult.get(position).getPost_title());
		          info.putString("post_content", mResult.get(position).getPost_content());
		          // Related terms travel as a parcelable list alongside the term's text fields.
		          info.putParcelableArrayList("termini_correlati",
		              mResult.get(position).getTermini_correlati());
		          mListener
		          .onChangeFragment(R.layout.wiki_dettaglio_termine_fragment, info);
		        }
		      }
		    });
		  }

	  // Restores the last search keyword when none was given, otherwise stores the given one
	  private void checkmInfoAndSet() {
		  // Preferences are private to the hosting activity; commit writes them before the method
		  // returns.
		  final SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
		    if (mInfo == null) {
		      mInfo = new Bundle();
		      mInfo.putString("search_kw", prefs.getString("search_kw", ""));
		    } else {
		      final SharedPreferences.Editor editor = prefs.edit();
		      editor.putString("search_kw", mInfo.getString("search_kw"));
		      editor.commit();
		    }
	  }
	  
	  /**
	   * Passing a null Bundle while visible makes the search reuse the last stored keyword, or an
	   * empty one if none was stored.
	   */
	  public void setUp(final Bundle info) {
		    mInfo = info;
		    if (isVisible()) {
		      downloadInfo();
		    }
		  }
}
