/*
 * Home screen of a wiki section. Once its view exists, it wires the search, navigation and contact
 * controls, then starts two separate JSON downloads: one for three featured entries and one for a
 * topic list. Each download stores its raw string in a field through the callback's setResult. The
 * callback's execute then dismisses that download's progress dialog and either shows an error
 * toast or parses the JSON with Gson into mResult or mArgomenti. The entry panels and the topics
 * button check fields filled by those downloads and do nothing before them. Every navigation goes
 * through the host activity's OnChangeFragmentListener, passing a layout id and an optional
 * Bundle.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.axa.previsio.R;
import it.axa.previsio.model.WikiData;
import it.axa.previsio.model.WikiData.Argomenti;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The host activity must implement OnChangeFragmentListener; onAttach enforces this before any
 * view is built.
 */
public class WikiFragment extends RoboSherlockFragment {

	private ImageButton mSearchImageButton;
	private EditText mSearchKw;
	private Button mDefinitionListButton;
	private Button mSegnalaButton;
	private Button mArgomentiButton;
	private Button mCollaboratoriButton;

	private RelativeLayout mWikiScelto;
	private TextView mWikiSceltoTitle;
	private TextView mWikiSceltoText;
	private RelativeLayout mWikiRecente;
	private TextView mWikiRecenteTitle;
	private TextView mWikiRecenteText;
	private RelativeLayout mWikiPiuCercata;
	private TextView mWikiPiuCercataTitle;
	private TextView mWikiPiuCercataText;

	private static final String EMAIL = "redazione@wiki.example";
	/**
	 * WS_URL feeds populateInfoHomeWiki and WS_URL_ARGOMENTI feeds populateArgomenti, each through
	 * its own downloader and progress dialog.
	 */
	private static final String WS_URL = "http://wiki.example/wikihp";
	private static final String WS_URL_ARGOMENTI = "http://wiki.example/argomentilist";
	
	/**
	 * Raw body of the home download, null until a download returns one; the three entry panels use
	 * this null check to decide whether to react.
	 */
	private String mResultJson;
	/**
	 * Parsed entries, where index 0, 1 and 2 back the chosen, recent and most searched panels in
	 * that order.
	 */
	private ArrayList<WikiData> mResult;
	
	private View mRootView;

	/**
	 * Covers the home download; it is dismissed in that download's callback and again in onStop.
	 */
	private ProgressDialog mProgressDialog;
	
	private String mArgomentiJson;
	private ArrayList<Argomenti> mArgomenti;
	
	/**
	 * Covers the topic download; it is dismissed in its callback and in onDestroyView.
	 */
	private ProgressDialog mProgressDialog2;

	private OnChangeFragmentListener mListener;

	public static WikiFragment newInstance() {

		// The arguments bundle is empty, because the fragment takes no parameters.
		WikiFragment fragment = new WikiFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement the interface, the cast fails and is rethrown
			// with a message naming the activity.
			mListener = (OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChangeFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null parent, so the view is not attached here; it is kept in mRootView
		// because every findViewById in initVisualComponent goes through it.
		View root = inflater.inflate(R.layout.wiki_fragment, null);
		mRootView = root;

		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// init runs only now because it looks up views in mRootView.
		init();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Dismissing on stop keeps the home dialog from outliving the visible screen.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mProgressDialog2 != null)
			mProgressDialog2.dismiss();
	}

	private void init() {

		// Views and both progress dialogs must exist first; the two downloads show dialogs that
		// are created at the end of initVisualComponent.
		initVisualComponent();
		downloadInfoHomeWiki();
		downloadArgomenti();
	}

	private void initVisualComponent() {

		mSearchKw = (EditText) mRootView.findViewById(R.id.wiki_editText);
		mSearchKw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;

		        // Only the search action is consumed; any other action returns false so the editor
		        // keeps its default behaviour.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	handled = true;
		        	
		        	// For example, "ab" opens a warning dialog, while "abc" opens the search
		        	// screen with the text under the key search_kw.
		        	if (mSearchKw.length() < 3) {
	            		
	            		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            		builder.setTitle("Attenzione");
	            	    builder.setMessage("Inserire almeno tre caratteri!");
	           	    	builder.setNeutralButton("Chiudi", null);
	           	    	AlertDialog alert = builder.create();
	           	    	alert.show();
	            	} else {
	            		
			        	Bundle info = new Bundle();
			        	info.putString("search_kw", mSearchKw.getText().toString());
			        	
			            mListener.onChangeFragment(R.layout.wiki_search_fragment, info);
	            	}
		        }
		        return handled;
		    }
		});
		mSearchImageButton = (ImageButton) mRootView.findViewById(R.id.wiki_search);
		mSearchImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is the same three-character rule as the keyboard search action, so both
				// entry points behave alike.
				if (mSearchKw.length() < 3) {
            		
            		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            		builder.setTitle("Attenzione");
            	    builder.setMessage("Inserire almeno tre caratteri!");
           	    	builder.setNeutralButton("Chiudi", null);
           	    	AlertDialog alert = builder.create();
           	    	alert.show();
            	} else {
            		
            		Bundle info = new Bundle();
		        	info.putString("search_kw", mSearchKw.getText().toString());
		        	
		        	mListener.onChangeFragment(R.layout.wiki_search_fragment, info);
	            }
			}
		});
		mDefinitionListButton = (Button) mRootView
				.findViewById(R.id.wiki_definitionList);
		mDefinitionListButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The definition list screen receives no arguments.
						mListener.onChangeFragment(
								R.layout.wiki_definition_list_fragment, null);
					}
				});
		mWikiScelto = (RelativeLayout) mRootView.findViewById(R.id.wiki_scelto);
		mWikiRecente = (RelativeLayout) mRootView.findViewById(R.id.wiki_recente);
		mWikiPiuCercata = (RelativeLayout) mRootView.findViewById(R.id.wiki_piuCercata);
		mWikiScelto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This waits on the raw JSON rather than mResult. Entry 0 is sent to the detail
				// screen under the keys it reads: id, author, author name, title, content and
				// related terms.
				if (mResultJson != null) {

					Bundle info = new Bundle();
					info.putInt("wp_post_id", mResult.get(0).getId());
					info.putString("post_author", mResult.get(0).getPost_author());
					info.putString("post_author_name", mResult.get(0).getPost_author_name());
					info.putString("post_title", mResult.get(0).getPost_title());
					info.putString("post_content", mResult.get(0).getPost_content());
					info.putParcelableArrayList("termini_correlati", mResult.get(0).getTermini_correlati());

					mListener.onChangeFragment(
							R.layout.wiki_dettaglio_termine_fragment,
							info);
				} 
			}
		});
		mWikiRecente.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mResultJson != null) {

					Bundle info = new Bundle();
					// Same as the chosen panel, using entry 1.
					info.putInt("wp_post_id", mResult.get(1).getId());
					info.putString("post_author", mResult.get(1).getPost_author());
					info.putString("post_author_name", mResult.get(1).getPost_author_name());
					info.putString("post_title", mResult.get(1).getPost_title());
					info.putString("post_content", mResult.get(1).getPost_content());
					info.putParcelableArrayList("termini_correlati", mResult.get(1).getTermini_correlati());

					mListener.onChangeFragment(
							R.layout.wiki_dettaglio_termine_fragment,
							info);
				} 
			}
		});
		mWikiPiuCercata.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mResultJson != null) {

					Bundle info = new Bundle();
					// Same again, using entry 2.
					info.putInt("wp_post_id", mResult.get(2).getId());
					info.putString("post_author", mResult.get(2).getPost_author());
					info.putString("post_author_name", mResult.get(2).getPost_author_name());
					info.putString("post_title", mResult.get(2).getPost_title());
					info.putString("post_content", mResult.get(2).getPost_content());
					info.putParcelableArrayList("termini_correlati", mResult.get(2).getTermini_correlati());

					mListener.onChangeFragment(
							R.layout.wiki_dettaglio_termine_fragment,
							info);
				} 
			}
		});
		mWikiSceltoTitle = (TextView) mRootView.findViewById(R.id.wiki_scelto_title);
		mWikiSceltoText = (TextView) mRootView.findViewById(R.id.wiki_scelto_text);
		mWikiRecenteTitle = (TextView) mRootView.findViewById(R.id.wiki_recente_title);
		mWikiRecenteText = (TextView) mRootView.findViewById(R.id.wiki_recente_text);
		mWikiPiuCercataTitle = (TextView) mRootView.findViewById(R.id.wiki_piuCercata_title);
		mWikiPiuCercataText = (TextView) mRootView.findViewById(R.id.wiki_piuCercata_text);
		
		mSegnalaButton = (Button) mRootView.findViewById(R.id.wiki_segnala);
		mArgomentiButton = (Button) mRootView.findViewById(R.id.wiki_argomenti);
		mCollaboratoriButton = (Button) mRootView.findViewById(R.id.wiki_collaboratori);
		
		mSegnalaButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A mailto URI with a preset subject; the chooser lets the user pick the mail app.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", EMAIL, null));
				// NO_HISTORY keeps the launched activity off the back stack once the user leaves
				// it.
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Segnalazione parola o argomento");
				startActivity(Intent.createChooser(emailIntent, "Invia email..."));
			}
		});
		mArgomentiButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens until the topic download has been parsed.
				if (mArgomenti != null) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Argomenti");
				    
				    // Names are copied in list order, so posItemClicked in the dialog indexes
				    // straight back into mArgomenti.
				    String[] listItems = new String[mArgomenti.size()];
				    int i = 0;
				    for (Argomenti a:mArgomenti) {
				    	listItems[i++] = a.getName();
				    }
				    ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(),
				    		android.R.layout.simple_list_item_1, android.R.id.text1, listItems);
				    
				    builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int posItemClicked) {
							Bundle info = new Bundle();
							// The topics screen receives the chosen topic's term id and name.
							info.putInt("term_id", mArgomenti.get(posItemClicked).getTermId());
							info.putString("name", mArgomenti.get(posItemClicked).getName());
							mListener.onChangeFragment(R.layout.wiki_argomenti_fragment, info);
				        }
				    });

				    Dialog dialog = builder.create();
				    dialog.setCanceledOnTouchOutside(true);
				    dialog.show();
				} 
			}
		});
		mCollaboratoriButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onChangeFragment(R.layout.wiki_collaboratori_intro_fragment, null);
			}
		});
		// Created here, not in the download methods, so both downloads started right after can
		// show them.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog2 = new ProgressDialog(getActivity());
	}

	private void downloadInfoHomeWiki() {
		try {
	        // When offline, a centred toast is shown and no request or dialog starts; if the
	        // connectivity check itself throws, the method returns silently.
	        if (!Utils.isOnline(getActivity())) {
	            Toast t = Toast.makeText(getActivity(),
	                    "Errore: connessione ad Internet non presente.",
	                    Toast.LENGTH_LONG);
	            t.setGravity(Gravity.CENTER, 0, 0);
	            t.show();
	            return;
	        }
		} catch(Exception e) {return;}
		JsonWS.JsonDownloader jsonDownloader = new JsonWS.JsonDownloader();
		jsonDownloader.onFinish(new JsonWS.CallbackJson() {

			@Override
			public void setResult(String result) {
				// execute reads this field, so the downloaded body must be stored here first; null
				// means the download failed.
				mResultJson = result;
			}

			@Override
			public void execute() {

				try {
				// If dismissing throws, the callback stops without showing an error or populating
				// the panels.
				mProgressDialog.dismiss();
				} catch(Exception e) {return;}
				if (mResultJson == null) {
					// Without an attached activity there is no context for the toast, so the error
					// is dropped.
					if (getActivity() == null)
						return;
					Toast t = Toast.makeText(getActivity(),
							"Errore: download informazioni non riuscito.",
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else
					populateInfoHomeWiki();

			}

		});
		// The dialog appears before the request starts and stays up until execute dismisses it.
		mProgressDialog.show();
		jsonDownloader.execute(WS_URL);

	}
	
	private void downloadArgomenti() {
		try {
	        if (!Utils.isOnline(getActivity())) {
	            Toast t = Toast.makeText(getActivity(),
	                    "Errore: connessione ad Internet non presente.",
	                    Toast.LENGTH_LONG);
	            t.setGravity(Gravity.CENTER, 0, 0);
	            t.show();
	            return;
	        }
		} catch(Exception e) {return;}
		JsonWS.JsonDownloader jsonDownloader = new JsonWS.JsonDownloader();
		jsonDownloader.onFinish(new JsonWS.CallbackJson() {

			@Override
			public void setResult(String result) {
				mArgomentiJson = result;
			}

			@Override
			public void execute() {

				try {
					// This mirrors the home callback, but for the topic list and its own dialog.
					mProgressDialog2.dismiss();
				} catch(Exception e) {return;}
				if (mArgomentiJson == null) {
					if (getActivity() == null)
						return;
					Toast t = Toast.makeText(getActivity(),
							"Errore: download informazioni non riuscito.",
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else
					populateArgomenti();

			}

		});
		// Shown before the request; it is dismissed either by the callback or by onDestroyView.
		mProgressDialog2.show();
		jsonDownloader.execute(WS_URL_ARGOMENTI);

	}

	private void populateInfoHomeWiki() {

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // ISO 8601
		Gson gson = gsonBuilder.create();
		// The TypeToken keeps the generic element type, so Gson builds WikiData objects. Gson
		// fills a Collection target with an ArrayList, which the cast below depends on.
		Type collectionType = new TypeToken<Collection<WikiData>>() {
		}.getType();
		// Before parsing, this rewrites an escaped "external:" prefix inside quoted strings to
		// "http:" in the raw text.
		mResultJson = mResultJson.replaceAll("\\\\\"external:\\\\", "\\\\\"http:\\\\");
		Collection<WikiData> c = gson.fromJson(mResultJson, collectionType);
		mResult = (ArrayList<WikiData>) c;
		
		// each entry fills a title and an excerpt view, in order
		TextView[] items = new TextView[] {
				mWikiSceltoTitle, mWikiSceltoText,
				mWikiRecenteTitle, mWikiRecenteText,
				mWikiPiuCercataTitle, mWikiPiuCercataText
		};
		// Each entry uses two slots. Entry 0 fills slots 0 and 1 (chosen title and excerpt), entry
		// 1 fills slots 2 and 3, and entry 2 fills slots 4 and 5. Newlines are removed from
		// excerpts.
		int pos = 0;
		for (WikiData w:mResult) {
			items[pos++].setText(w.getPost_title());
			items[pos++].setText(w.getPost_excerpt().replaceAll("\n", ""));
		}
	}
	
	private void populateArgomenti() {

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // ISO 8601
		Gson gson = gsonBuilder.create();
		// The topic JSON is an array of arrays; Gson turns both levels into ArrayLists.
		Type collectionType = new TypeToken<Collection<Collection<Argomenti>>>() {
		}.getType();
		Collection<Collection<Argomenti>> c = gson.fromJson(mArgomentiJson, collectionType);
		
		ArrayList<Collection<Argomenti>> lA = (ArrayList<Collection<Argomenti>>) c;
		// Only the first inner array is kept as the topic list shown by the topics button.
		mArgomenti = (ArrayList<Argomenti>) lA.get(0);
	}

	/**
	 * view is the layout id that identifies the target screen, and info carries its arguments or
	 * is null when the target screen takes none.
	 */
	public interface OnChangeFragmentListener {

		public void onChangeFragment(int view, Bundle info);

	}

}
