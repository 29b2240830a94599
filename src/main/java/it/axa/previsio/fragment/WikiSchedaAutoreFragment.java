/*
 * Shows an author's profile page in a WebView and, on request, a dialog listing the terms that
 * author wrote. After the view is created, init picks the tablet or phone stylesheet, wires the
 * button and, if setUp has already supplied the info Bundle, downloads the profile HTML. Only when
 * that succeeds does it chain a second download of the author's terms as JSON. Only when that also
 * succeeds does populateVisualComponent parse the list and render the page. The button does
 * nothing until both results are stored, and setUp can start the same chain later while the
 * fragment is visible.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.google.gson.reflect.TypeToken;

import it.axa.previsio.R;
import it.axa.previsio.activity.DrawerLayoutActivity;
import it.axa.previsio.model.WikiData;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

public class WikiSchedaAutoreFragment extends RoboSherlockFragment {
  private static final String WS_URL_AUTORE = "http://glossary.example/schedaAutore/";
  private static final String WS_URL_TERMINI = "http://glossary.example/postperautore/";

  /**
   * Opening of a stylesheet link element with the href quote left open, so a URL, a query value
   * and the tag's closing can follow.
   */
  private static final String CSS_LINK = "<link rel=\"stylesheet\" type=\"text/css\" href=\"";

  // Stylesheet link prefix; a cache-busting value and the closing of the tag are appended later
  private static String CSS_URL = CSS_LINK;

  /**
   * The hosting activity, set in onAttach; choosing a term in the dialog goes through it to open
   * the term-detail fragment.
   */
  private WikiFragment.OnChangeFragmentListener mListener;
  private View mRootView;
  private ProgressDialog mProgressDialog;
  /**
   * Bundle from setUp: "post_author" is appended to both request URLs and "post_author_name" is
   * shown as text and in the dialog title; null until setUp runs.
   */
  private Bundle mInfo;

  private WebView mContentWebView;
  private TextView mAutoreTextView;
  private Button mTerminiCollaboratoreButton;

  /**
   * Profile HTML with its links rewritten; stays null until a download succeeds.
   */
  private String mResultContent;
  private String mResultJson;

  /**
   * Parsed terms; a dialog row's position indexes straight into this list.
   */
  private ArrayList<WikiData.TerminiCollaboratori> mResult;

  public WikiSchedaAutoreFragment () {
  }

  /**
   * Use this factory method to create a new instance of this fragment.
   * 
   * @return A new instance of fragment WikiSchedaAutoreFragment.
   */
  public static WikiSchedaAutoreFragment newInstance() {
	// The arguments Bundle stays empty; the author data arrives through setUp instead.
	final WikiSchedaAutoreFragment fragment = new WikiSchedaAutoreFragment();

    final Bundle args = new Bundle();

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);

    try {
      // The activity must implement the listener; otherwise attaching fails with a message naming
      // the activity.
      mListener = (WikiFragment.OnChangeFragmentListener) activity;
    } catch (final ClassCastException e) {
      throw new ClassCastException(new StringBuilder(String.valueOf(activity.toString())).append(
          " must implement OnChangeFragmentListener").toString());
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	      final Bundle savedInstanceState) {
    // The root is kept because initVisualComponent looks up every child view through it.
    final View mRoot = inflater.inflate(R.layout.wiki_scheda_autore_fragment, null);

    mRootView = mRoot;
    return mRoot;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    init();
  }

  /**
   * The stylesheet prefix is set before any download so the page built later gets the right one,
   * and the views and progress dialog are created before downloadInfoSchedaAutore, which uses
   * them.
   */
  private void init() {
    if (((DrawerLayoutActivity) getActivity()).isTablet()) {
      // The static prefix is rewritten on each init and ends in "?v=", so the random number added
      // when the page is built completes the query.
      CSS_URL = CSS_LINK + ("http://glossary.example/css/main-android-tablet.css?v=");
    } else {
      CSS_URL = CSS_LINK + ("http://glossary.example/css/main-android-smart.css?v=");
    }
    initVisualComponent();
    if (mInfo != null) {
      downloadInfoSchedaAutore();
    }
  }

  private void initVisualComponent() {
    mAutoreTextView = (TextView) mRootView.findViewById(R.id.wiki_scheda_autore_autore);
    mContentWebView = (WebView) mRootView.findViewById(R.id.wiki_scheda_autore_content);
    mTerminiCollaboratoreButton = (Button) mRootView .findViewById(R.id.wiki_scheda_autore_terminiCollaboratore);
    
    mTerminiCollaboratoreButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        // Show the author's terms only once both downloads have completed
        if (mResultContent != null && mResultJson != null) {      	
          final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle("Termini scritti da " + mInfo.getString("post_author_name"));
          // The array has one title per parsed term in list order, so the clicked position matches
          // the index used below.
          final String[] stringList = new String[mResult.size()];
          int i = 0;
          for (final WikiData.TerminiCollaboratori terms : mResult) {
        	  stringList[i++] = terms.getPostTitle();
          }
          final ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(),
              android.R.layout.simple_list_item_1, android.R.id.text1, stringList);
          builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int posItemClicked) {
              final Bundle info = new Bundle();
              // The chosen term's id is the only value passed on, under "wp_post_id".
              info.putInt("wp_post_id", mResult.get(posItemClicked).getId());
              mListener.onChangeFragment(R.layout.wiki_dettaglio_termine_fragment, info);
            }
          });
          final Dialog dialog = builder.create();
          dialog.setCanceledOnTouchOutside(true);
          dialog.show();
        }
      }
    });
    // Created last; both downloads show and dismiss this same dialog.
    mProgressDialog = new ProgressDialog(getActivity());
  }

  private void downloadInfoSchedaAutore() {
    try {
      // When offline, a centred toast is shown and no request is made; if the check itself throws,
      // the method returns silently.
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
        mResultContent = result;
        if (mResultContent != null) {
          mResultContent = result.replaceAll("\"external:", "\"http:");

        }
      }

      @Override
      public void execute() {
        try {
          // If dismissing throws, the callback stops with no message and no second download.
          mProgressDialog.dismiss();
        } catch (final Exception e) {
          return;
        }
        if (mResultContent == null) {
          final Toast t = Toast.makeText(getActivity(), "Errore: download informazioni non riuscito.",
              Toast.LENGTH_LONG);
          t.setGravity(Gravity.CENTER, 0, 0);
          t.show();
        } else {
          // The author's terms are downloaded after the author profile
          downloadInfoTerminiCollaboratore();
        }
      }
    });
    mProgressDialog.show();
    // The request is WS_URL_AUTORE plus the author id, so post_author "42" ends the URL in
    // /schedaAutore/42.
    jsonDownloader.execute(WS_URL_AUTORE + mInfo.getString("post_author"));
  }
  
  /**
   * Second step of the chain; it repeats the offline guard and shows the progress dialog again.
   */
  private void downloadInfoTerminiCollaboratore() {
    try {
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
        // Kept as received; unlike the profile HTML, no links are rewritten here.
        mResultJson = result;
      }

      @Override
      public void execute() {
        try {
          mProgressDialog.dismiss();
        } catch (final Exception e) {
          return;
        }
        if (mResultJson == null) {
          final Toast t = Toast.makeText(getActivity(), "Errore: download informazioni non riuscito.",
              Toast.LENGTH_LONG);
          t.setGravity(Gravity.CENTER, 0, 0);
          t.show();
        } else {
          // Reached only when both downloads have produced a result.
          populateVisualComponent();
        }
      }
    });
    mProgressDialog.show();
    jsonDownloader.execute(WS_URL_TERMINI + mInfo.getString("post_author"));
  }
  
  /**
   * Gson reads the JSON array into a Collection using the given date pattern; for a Collection
   * type Gson builds an ArrayList, which the cast relies on.
   */
  private void populateVisualComponent() {
    final GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    final Gson gson = gsonBuilder.create();
    final Type collectionType = new TypeToken<Collection<WikiData.TerminiCollaboratori>>() {
    }.getType();
    final Collection<WikiData.TerminiCollaboratori> termCollaboratore = gson.fromJson(mResultJson, collectionType);
    mResult = (ArrayList<WikiData.TerminiCollaboratori>) termCollaboratore;
    mAutoreTextView.setText(mInfo.getString("post_author_name"));
    // JavaScript is turned on so the jQuery and custom scripts placed before the profile HTML can
    // run.
    mContentWebView.getSettings().setJavaScriptEnabled(true);
    // Random query values keep the scripts and the stylesheet from being served from cache
    mContentWebView .loadDataWithBaseURL(
        null,
        "<script src=\"http://glossary.example/js/jquery-1.9.0.min.js\" type=\"text/javascript\"></script>"
            + "<script src=\"http://glossary.example/js/xCustom.js?v=" + new Random().nextInt()
            + "\" type=\"text/javascript\"></script>" + CSS_URL + new Random().nextInt() + "\" />" + mResultContent,
        "text/html", "utf-8", null);
  }

  /**
   * Stores the Bundle and downloads at once only while the fragment is visible; otherwise the
   * download starts from init when the view is created.
   */
  public void setUp(final Bundle info) {
    mInfo = info;
    if (isVisible()) {
      downloadInfoSchedaAutore();
    }
  }

}
