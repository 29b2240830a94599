/*
 * Shows a blog post's comments as one threaded list. The post id and comment count come from setUp
 * or from the activity's private preferences. After the view is created, the first download
 * fetches the post's top-level comments. A chain of per-comment downloads then inserts each reply
 * right after its parent, so replies to replies come out nested in order. When the walk reaches
 * the end of the list, the list is wrapped for the adapter, which renders each comment in a
 * WebView. The Reply link hands the post id and the comment id to the activity's fragment
 * listener.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.axa.previsio.R;
import it.axa.previsio.activity.DrawerLayoutActivity;
import it.axa.previsio.model.BlogData;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.CustomWebViewClient;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

public class BlogListaCommentiFragment extends RoboSherlockFragment {
	
	/**
	 * Opening of an HTML link tag. init appends a stylesheet address that ends in "?v=", and the
	 * adapter closes the tag after a random number.
	 */
	private static String CSS_URL = "<link rel=\"stylesheet\" type=\"text/css\" href=\"";
	
	private static final String WS_URL_PID = "http://www.blog-comments.example/services/getcomments/?pid=";
	private static final String WS_URL_CID = "http://www.blog-comments.example/services/getcomments/?cid="; 
	
    private View mRootView;
	private BlogFragment.OnChangeFragmentListener mListener;
	
	private BlogData.CommentList mResult;
	/**
	 * Raw JSON shared by both download callbacks: setResult stores it, then execute reads it, so
	 * each response overwrites the previous one.
	 */
	private String mResultJson;
	private Bundle mInfo;
	/**
	 * Cursor into mAllComment for the reply walk; it starts at 0 in init and only moves forward.
	 */
	private int mCommentPosition;
	/**
	 * Flattened thread: top-level comments first, then replies spliced in after their parents; row
	 * positions in the ListView match indexes here.
	 */
	private ArrayList<BlogData.Comment> mAllComment;
	
	private ListView mCommentListView;
	private ProgressDialog mProgressDialog;
	
	private String mCssLink;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment BlogListaCommentiFragment.
	 */
	public static BlogListaCommentiFragment newInstance() {
		BlogListaCommentiFragment fragment = new BlogListaCommentiFragment();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    return fragment;
	}
	
	public BlogListaCommentiFragment() {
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
	    mRootView = inflater.inflate(R.layout.blog_lista_commenti_fragment, null);
	    return mRootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    init();
	}
	
	/**
	 * The CSS variant depends on the host's tablet flag, which assumes the host is a
	 * DrawerLayoutActivity. The cursor is reset before the first download so a recreated view
	 * walks the thread from the start.
	 */
	private void init() {
		if (((DrawerLayoutActivity) getActivity()).isTablet())
			mCssLink = CSS_URL + "https://assets.webview-static.example/css/main-android-tablet.css?v=";
		else
			mCssLink = CSS_URL + "https://assets.webview-static.example/css/main-android-smart.css?v=";
		
		mCommentPosition = 0;
		initVisualComponent();
		downloadInfoComments();
	}
	
	private void initVisualComponent() {
		mCommentListView = (ListView) mRootView.findViewById(R.id.blog_lista_commenti);
		mProgressDialog = new ProgressDialog(getActivity());
	}
	
	/**
	 * When offline, shows a toast and never shows the progress dialog. If the connectivity check
	 * itself throws, it returns silently and loads nothing.
	 */
	private void downloadInfoComments() {
		try {
			if (!Utils.isOnline(getActivity())) {
				Toast toast = Toast.makeText(getActivity(), "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		}catch (Exception e){
			return;
		}	
		
		JsonWS.JsonDownloader task = new JsonWS.JsonDownloader();
		task.onFinish(new JsonWS.CallbackJson() {
			
			@Override
			public void setResult(String result) {
				mResultJson = result;
			}
			
			@Override
			public void execute() {
				// A null progress dialog means the views were never set up, so the result is
				// ignored.
				if (mProgressDialog == null) {
					return;
				}
				
				if (mResultJson == null) {
					mProgressDialog.dismiss();
					Toast toast = Toast.makeText(getActivity() , "Errore: download informazioni non riuscito.", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				} else
					fillupInfoComments();
			
			}
		});
		// The dialog stays up through the whole reply walk; it is dismissed only on an error or
		// when the walk finishes.
		mProgressDialog.show();
		
		// Must run before the URL is built, because mInfo may still be null when setUp was never
		// called.
		checkmInfoAndSet();
		
		// id legge dalla activity
		task.execute(new String[] {WS_URL_PID + mInfo.getInt("id")});
	}

	/**
	 * Parses the top-level comments and seeds mAllComment, then starts the reply walk with the
	 * cursor still at 0.
	 */
	private void fillupInfoComments() {
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
		Gson gson = gsonb.create();
		// Rewrites the escaped sequence \"external:\ in the raw JSON text to \"http:\ before it is
		// parsed.
		mResultJson = mResultJson.replaceAll("\\\\\"external:\\\\", "\\\\\"http:\\\\");
	
		mResult = gson.fromJson(mResultJson, BlogData.CommentList.class);

		/** LISTA COMMENTI **/
		
		mAllComment = new ArrayList<BlogData.Comment>(mInfo.getInt("comments"));
		// The initial capacity comes from the stored comment count; the list still grows past it
		// as replies are inserted.
		mAllComment.addAll(mResult.getComments());
		
		downloadAllInfoComments();
	}

	/**
	 * Handles one step of the reply walk per call. A comment with replies starts an asynchronous
	 * fetch, and the callback calls this method again. A comment without replies advances the
	 * cursor and calls this method again at once. Example: with [A(2 replies), B(0)], A triggers a
	 * fetch and the cursor moves to 1. Two replies come back and are inserted, giving [A, r2, r1,
	 * B]. Then r2, r1 and B are each checked, and at cursor 4, which equals the size of 4, the
	 * list is shown.
	 */
	private void downloadAllInfoComments() {
		try {
			if (!Utils.isOnline(getActivity())) {
				mProgressDialog.dismiss();
				Toast toast = Toast.makeText(getActivity(), "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		}catch (Exception e){
			return;
		}	
		
		JsonWS.JsonDownloader task = new JsonWS.JsonDownloader();
		task.onFinish(new JsonWS.CallbackJson() {
			
			@Override
			public void setResult(String result) {
				mResultJson = result;
			}
			
			@Override
			public void execute() {
				if (mProgressDialog == null) {
					return;
				}
				
				if (mResultJson == null) {
					mProgressDialog.dismiss();
					Toast toast = Toast.makeText(getActivity() , "Errore: download informazioni non riuscito.", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				} else {
					GsonBuilder gsonb = new GsonBuilder();
					gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
					Gson gson = gsonb.create();
					mResultJson = mResultJson.replaceAll("\\\\\"external:\\\\", "\\\\\"http:\\\\");
				
					mResult = gson.fromJson(mResultJson, BlogData.CommentList.class);


					ArrayList<BlogData.Comment> list = mResult.getComments();
					// The server's reply order is reversed and the replies are inserted at the
					// cursor, which already points just past the parent. The cursor is not moved,
					// so the inserted replies are checked next for replies of their own.
					Collections.reverse(list);
					mAllComment.addAll(mCommentPosition, list);
					
					downloadAllInfoComments();

				}
			}
		});
		
		// Completion test: the cursor has passed every comment, including the inserted replies. If
		// dismissing the dialog throws, the list is never populated.
		if (mCommentPosition >= mAllComment.size()) {
			try {
				mProgressDialog.dismiss();
			}catch (Exception e){
				return;
			}	
			populateInfoComments();
		} else { 
			if (mAllComment.get(mCommentPosition).getNum_replies() != 0) {
				
				// The post-increment fetches the current comment's replies and leaves the cursor
				// right after it, which is the insertion point the callback uses.
				task.execute(new String[] {WS_URL_CID + mAllComment.get(mCommentPosition++).getId()});
				
			} else {
				mCommentPosition++;
				downloadAllInfoComments();
			}
		}
	}
	
	/**
	 * Copies each comment's author, date, content and parent id into a row object, keeping the
	 * order of mAllComment so that positions still line up with it.
	 */
	private void populateInfoComments() {
		int i = 0;
		AxaBlogComment[] list = new AxaBlogComment[mAllComment.size()];
		for (BlogData.Comment obj : mAllComment) {
			list[i++] = new AxaBlogComment(obj.getComment_author(), obj.getDate(), obj.getContent(), obj.getComment_parent());
		}
		
		mCommentListView.setAdapter(
				new CommentListAdapter(getActivity(), R.layout.axa_blog_comments, list));
	}
	
	/**
	 * If setUp was never called, for example after the fragment is recreated, mInfo is rebuilt
	 * from the activity's preferences with -1 as the default. Otherwise mInfo is saved there so
	 * that a later instance can restore it.
	 */
	private void checkmInfoAndSet() {
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

		if (mInfo == null) {
			mInfo = new Bundle();
			mInfo.putInt("id", preferences.getInt("id", -1));
			mInfo.putInt("comments", preferences.getInt("comments", -1));
		} else {
			SharedPreferences.Editor e = preferences.edit();
			e.putInt("id", mInfo.getInt("id"));
			e.putInt("comments", mInfo.getInt("comments"));
			e.commit();
		}
	}
	
	/**
	 * Should be called before the view is created; the first download reads mInfo.
	 */
	public void setUp(Bundle info) {
		mInfo = info;
	}
	
	private class AxaBlogComment {
		private String mAutore;
		private Date mData;
		private String mContent;
		/**
		 * Id of the parent comment; 0 marks a top-level comment, and any other value is drawn as a
		 * reply.
		 */
		private int mParentComment;
		
		public AxaBlogComment(String autore, Date data, String content, int parent) {
			mAutore = autore;
			mData = data;
			mContent = content;
			mParentComment = parent;
		}
		
		public String getAutore() {
			return mAutore;
		}
		public void setAutore(String autore) {
			this.mAutore = autore;
		}
		public Date getData() {
			return mData;
		}
		public void setData(Date data) {
			this.mData = data;
		}
		public String getContent() {
			return mContent;
		}
		public void setContent(String content) {
			this.mContent = content;
		}
		public int getParentComment() {
			return mParentComment;
		}
		public void setParentComment(int parent) {
			this.mParentComment = parent;
		}

		
	}
	
	/**
	 * Uses the view-holder pattern: the child views and the Reply listener are bound once per
	 * inflated row, and recycled rows reuse them through the view's tag.
	 */
	private class CommentListAdapter extends ArrayAdapter<AxaBlogComment> {
		
		private Context mContext;
		private int mLayout;
		private LayoutInflater mInflater;
	    private ViewHolder holder;
		public CommentListAdapter(Context context, int layoutId,
				AxaBlogComment[] DataSource) {
			super(context, layoutId, DataSource);
			mContext = context;
			mLayout = layoutId;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		private class ViewHolder {
			LinearLayout mLinearLayout;
			LinearLayout mCommentLinearLayout;
			TextView mAutoreTextView;
			TextView mDataTextView;
			WebView mContentWebView;
			TextView mRispondiTextView;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				
				convertView = mInflater.inflate( mLayout, null );
				holder = new ViewHolder();
				holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.axa_blog_comments_layout);
				holder.mCommentLinearLayout = (LinearLayout) convertView.findViewById(R.id.axa_blog_comment_line);
				holder.mAutoreTextView = (TextView) convertView.findViewById(R.id.axa_blog_comments_autore);
				holder.mDataTextView = (TextView) convertView.findViewById(R.id.axa_blog_comments_data);
				holder.mContentWebView = (WebView) convertView.findViewById(R.id.axa_blog_comments_content);
				holder.mContentWebView.setWebViewClient(new CustomWebViewClient());
				holder.mContentWebView.getSettings().setJavaScriptEnabled(true);
				holder.mRispondiTextView = (TextView) convertView.findViewById(R.id.axa_blog_comments_rispondi);
				holder.mRispondiTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle info = new Bundle();
						info.putInt("id", mInfo.getInt("id"));
						// Finds the row that was clicked from the view, not from the captured
						// position, so a recycled row still resolves to its current comment in
						// mAllComment.
						info.putInt("cid", mAllComment.get(mCommentListView.getPositionForView(v)).getId());
						mListener.onChangeFragment(R.layout.blog_scrivi_commento_fragment, info);
					}
				});
				
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			
			holder.mAutoreTextView.setText(getItem(position).getAutore());
			holder.mDataTextView.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", getItem(position).getData()));
			// Each load adds random numbers to the script and stylesheet addresses so they are
			// fetched again. The comment text is HTML-escaped, so it shows as plain text under the
			// injected CSS.
			holder.mContentWebView.loadDataWithBaseURL(null, 
					"<script src=\"https://assets.webview-static.example/js/jquery-1.9.0.min.js\" type=\"text/javascript\"></script><script src=\"https://assets.webview-static.example/js/xScript.js?v="
					+ new Random().nextInt() + "\" type=\"text/javascript\"></script>" 
					+ mCssLink + new Random().nextInt() + "\" />" +
					TextUtils.htmlEncode(getItem(position).getContent()), "text/html", "utf-8", null);
			
			// Both branches set the background and visibility, because a recycled row may still
			// carry the state of a reply or a top-level comment.
			if (getItem(position).getParentComment() != 0) {
				holder.mLinearLayout.setBackgroundResource(R.drawable.box_risposta_commenti);
				holder.mCommentLinearLayout.setVisibility(View.GONE);
			} else {
				holder.mLinearLayout.setBackgroundResource(0);
				holder.mCommentLinearLayout.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

	}
}
