package it.axa.previsio.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.axa.previsio.R;
import it.axa.previsio.activity.DrawerLayoutActivity;
import it.axa.previsio.model.BlogData;
import it.axa.previsio.pushnotification.GcmRegistration;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.Utils;
import it.axa.previsio.webservice.JsonWS.CallbackJson;
import it.axa.previsio.webservice.JsonWS.JsonDownloader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BlogFragment extends RoboSherlockFragment {

	private static final String WS_URL = "http://blog.example/services/getpostlist/?pp=";

	private OnChangeFragmentListener mListener;

	private ListView mPostListView;
	private PostListAdapter mPostListAdapter;
	private ProgressDialog mProgressDialog;

	private View mRootView;

	private String mRegId;
	private String mResultJson;
	private BlogData.PostList mResult;

	private ArrayList<BlogData.Post> mPosts;
	private ArrayList<BlogData.NewPost> mNewPosts = null;

	ImageLoader imageLoader;

	private int mCurrentPage;
	private int mMaxPage;

	public static BlogFragment newInstance() {
		BlogFragment fragment = new BlogFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;
	}

	public interface OnChangeFragmentListener {
		public void onChangeFragment(int fragment, Bundle args);

		public void openDetailPost();

		public void returnToBlog();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnChangeFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChangeFragmentListener");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mRoot = inflater.inflate(R.layout.blog_fragment, null);
		this.mRootView = mRoot;
		return this.mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		init();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private void init() {
		mCurrentPage = 1;

		imageLoader = ImageLoader.getInstance();

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).memoryCacheExtraOptions(300, 300)
				.discCacheExtraOptions(300, 300, Bitmap.CompressFormat.JPEG, 70, null).defaultDisplayImageOptions(defaultOptions).build();

		imageLoader.init(config);
		
		initVisualComponent();
		downloadNewPosts();
	}

	private void initVisualComponent() {
		mPostListView = (ListView) mRootView.findViewById(R.id.blog_post_list);
		mPostListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (mPosts != null) {
					((AxaBlogPost) mPostListAdapter.getItem(pos)).setNew(false);
					mPostListAdapter.notifyDataSetChanged();

					notifyRead(mPosts.get(pos).getId());

					Bundle info = new Bundle();
					info.putInt("id", mPosts.get(pos).getId());

					mListener.onChangeFragment(R.layout.blog_dettaglio_post_fragment, info);
					mListener.openDetailPost();
				}
			}
		});

		ImageView imageLoadMore = new ImageView(getActivity());
		imageLoadMore.setImageResource(R.drawable.carica);
		imageLoadMore.setPadding(0, 10, 0, 0);
		imageLoadMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentPage++;
				if (mCurrentPage > mMaxPage) {
					mCurrentPage--;
				} else {
					downloadNewInfoBlog();
				}
			}
		});

		mPostListView.addFooterView(imageLoadMore);

		mProgressDialog = new ProgressDialog(getActivity());
	}

	private void downloadNewPosts() {
		try {
			if (!Utils.isOnline(getActivity())) {
				Toast toast = Toast.makeText(getActivity(), "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		} catch (Exception e) {
			return;
		}

		GcmRegistration gcmRegistration = new GcmRegistration(getActivity());
		mRegId = gcmRegistration.getRegistrationId(getActivity());

		if (mRegId.isEmpty()) {
			Toast t = Toast.makeText(getActivity(), "Errore Caricamento Posts", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return;
		} else {
			JsonDownloader jsonDownloader = new JsonDownloader();
			jsonDownloader.onFinish(new CallbackJson() {
				@Override
				public void setResult(String path) {
					mResultJson = path;
				}

				@Override
				public void execute() {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
						return;
					}

					if (mResultJson == null) {
						downloadInfoBlog();
					} else {
						Type collectionType = new TypeToken<Collection<BlogData.NewPost>>() {
						}.getType();
						GsonBuilder gsonBuilder = new GsonBuilder();
						gsonBuilder.setDateFormat("dd/MM/yyyy HH:mm");
						Gson gson = gsonBuilder.create();

						Collection<BlogData.NewPost> newPost = gson.fromJson(mResultJson, collectionType);

						mNewPosts = (ArrayList<BlogData.NewPost>) newPost;

						downloadInfoBlog();
					}
				}
			});
			mProgressDialog.show();

			jsonDownloader.execute(new String[] { "http://api.example/app3.php/newPostPerToken/" + mRegId });
		}
	}

	private void downloadInfoBlog() {
		try {
			if (!Utils.isOnline(getActivity())) {
				Toast toast = Toast.makeText(getActivity(), "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		} catch (Exception e) {
			return;
		}

		JsonDownloader jsonDownloader = new JsonDownloader();
		jsonDownloader.onFinish(new CallbackJson() {
			@Override
			public void setResult(String path) {
				mResultJson = path;
			}

			@Override
			public void execute() {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					return;
				}

				if (mResultJson == null) {
					Toast t = Toast.makeText(getActivity(), "Errore: download informazioni non riuscito.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					populateInfoHomeBlog();
				}
			}
		});
		mProgressDialog.show();

		jsonDownloader.execute(new String[] { WS_URL + mCurrentPage });
	}

	private void populateInfoHomeBlog() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("dd/MM/yyyy HH:mm");
		Gson gson = gsonBuilder.create();

		// Turn escaped "external:" links into "http:" links
		mResultJson = mResultJson.replaceAll("\\\\\"external:\\\\", "\\\\\"http:\\\\");

		mResult = gson.fromJson(mResultJson, BlogData.PostList.class);

		mMaxPage = (int) Math.ceil((float) mResult.getFound_posts() / mResult.getPosts_per_page());

		mPosts = mResult.getPosts();

		ArrayList<AxaBlogPost> list = new ArrayList<AxaBlogPost>(mPosts.size() * 3);
		String numCom;
		int pos;
		boolean isPost;
		for (BlogData.Post p : mPosts) {
			numCom = p.getComments() + (p.getComments() == 1 ? " commento" : " commenti");
			pos = checkIfNew(p.getId());
			isPost = false;
			if (pos != -1 && mNewPosts.get(pos).getType().equals("new_post"))
				isPost = true;
			list.add(new AxaBlogPost(Utils.getDay(p.getDate()), Utils.getMonth(p.getDate()), p.getPost_author(), p.getThumbnail(),
					p.getTitle(), p.getExcerpt(), numCom, pos != -1, isPost));
		}

		try {
			mPostListAdapter = new PostListAdapter(getActivity(), R.layout.axa_blog_post, list);
			mPostListView.setAdapter(mPostListAdapter);
		} catch (Exception e) {
			return;
		}
	}

	private void downloadNewInfoBlog() {
		try {
			if (!Utils.isOnline(getActivity())) {
				Toast toast = Toast.makeText(getActivity(), "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mCurrentPage--;
				return;
			}
		} catch (Exception e) {
			return;
		}

		JsonDownloader jsonDownloader = new JsonDownloader();
		jsonDownloader.onFinish(new CallbackJson() {
			@Override
			public void setResult(String path) {
				mResultJson = path;
			}

			@Override
			public void execute() {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					return;
				}

				if (mResultJson == null) {
					Toast t = Toast.makeText(getActivity(), "Errore: download informazioni non riuscito.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					mCurrentPage--;
				} else {
					populateNewInfoHomeBlog();
				}
			}
		});
		mProgressDialog.show();

		jsonDownloader.execute(new String[] { WS_URL + mCurrentPage });
	}

	private void populateNewInfoHomeBlog() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("dd/MM/yyyy HH:mm");
		Gson gson = gsonBuilder.create();

		mResultJson = mResultJson.replaceAll("\\\\\"external:\\\\", "\\\\\"http:\\\\");

		mResult = gson.fromJson(mResultJson, BlogData.PostList.class);

		mPosts.addAll(mResult.getPosts());

		String numCom;
		int pos;
		boolean isPost;
		for (BlogData.Post p : mResult.getPosts()) {
			numCom = p.getComments() + (p.getComments() == 1 ? " commento" : " commenti");
			pos = checkIfNew(p.getId());
			isPost = false;
			if (pos != -1 && mNewPosts.get(pos).getType().equals("new_post"))
				isPost = true;

			mPostListAdapter.add(new AxaBlogPost(Utils.getDay(p.getDate()), Utils.getMonth(p.getDate()), p.getPost_author(), p.getThumbnail(), p
					.getTitle(), p.getExcerpt(), numCom, pos != -1, isPost));
		}

		mPostListAdapter.notifyDataSetChanged();
	}

	private int checkIfNew(int idPost) {
		if (mNewPosts != null) {
			for (int i = 0; i < mNewPosts.size(); i++) {
				if (mNewPosts.get(i).getIdPost() == idPost) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	private void notifyRead(int idPost) {
		try {
			if (!Utils.isOnline(getActivity())) {
				Toast toast = Toast.makeText(getActivity(), "Errore: connessione ad Internet non presente.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		} catch (Exception e) {
			return;
		}

		JsonDownloader jsonDownloader = new JsonDownloader();
		jsonDownloader.onFinish(new CallbackJson() {
			@Override
			public void setResult(String path) {
				mResultJson = path;
			}

			@Override
			public void execute() {
				if (mResultJson == null) {
					Toast t = Toast.makeText(getActivity(), "Errore: comunicazione col server non riuscita.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		});

		jsonDownloader.execute(new String[] { "http://api.example/app3.php/notifyRead/" + mRegId + "/" + idPost });
	}

	private class PostListAdapter extends ArrayAdapter<BlogFragment.AxaBlogPost> {

		private Context mContext;
		private LayoutInflater mInflater;
		private int mLayout;
		private ViewHolder holder;

		public PostListAdapter(Context context, int layout, List<BlogFragment.AxaBlogPost> dataSource) {

			super(context, layout, dataSource);

			mContext = context;
			mLayout = layout;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				convertView = mInflater.inflate(mLayout, null);

				holder = new ViewHolder();

				holder.mGiornoTextView = (TextView) convertView.findViewById(R.id.axa_blog_post_giorno);
				holder.mMeseTextView = (TextView) convertView.findViewById(R.id.axa_blog_post_mese);
				holder.mAutoreTextView = (TextView) convertView.findViewById(R.id.axa_blog_post_autore);
				holder.mThumbImageView = (ImageView) convertView.findViewById(R.id.axa_blog_post_thumb);
				holder.mTitoloTextView = (TextView) convertView.findViewById(R.id.axa_blog_post_titolo);
				holder.mExcerptTextView = (TextView) convertView.findViewById(R.id.axa_blog_post_excerpt);
				holder.mNumCommentiTextView = (TextView) convertView.findViewById(R.id.axa_blog_post_numCommenti);
				holder.mLeggiTextView = (TextView) convertView.findViewById(R.id.axa_blog_post_leggi);
				holder.mNewImageView = (ImageView) convertView.findViewById(R.id.axa_blog_post_new);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.mGiornoTextView.setText(((BlogFragment.AxaBlogPost) this.getItem(position)).getGiorno() + "");
			holder.mMeseTextView.setText(((BlogFragment.AxaBlogPost) this.getItem(position)).getMese());
			holder.mAutoreTextView.setText(((BlogFragment.AxaBlogPost) this.getItem(position)).getAutore());
			imageLoader.displayImage(((BlogFragment.AxaBlogPost) this.getItem(position)).getThumb(), holder.mThumbImageView);
			holder.mTitoloTextView.setText(Html.fromHtml(((BlogFragment.AxaBlogPost) this.getItem(position)).getTitolo()));
			holder.mExcerptTextView.setText(Html.fromHtml(((BlogFragment.AxaBlogPost) this.getItem(position)).getExcerpt()));
			holder.mNumCommentiTextView.setText(((BlogFragment.AxaBlogPost) this.getItem(position)).getNumCommenti());

			Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");

			if (((DrawerLayoutActivity) getActivity()).isTablet() == false) {
				if (((BlogFragment.AxaBlogPost) this.getItem(position)).mIsNew) {
					holder.mNewImageView.setVisibility(View.VISIBLE);
					if (((BlogFragment.AxaBlogPost) this.getItem(position)).mIsPost) {
						holder.mLeggiTextView.setTypeface(font, Typeface.BOLD);
						holder.mLeggiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
						holder.mNumCommentiTextView.setTypeface(font, Typeface.NORMAL);
						holder.mNumCommentiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					} else {
						holder.mNumCommentiTextView.setTypeface(font, Typeface.BOLD);
						holder.mNumCommentiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
						holder.mLeggiTextView.setTypeface(font, Typeface.NORMAL);
						holder.mLeggiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					}
				} else {
					holder.mNewImageView.setVisibility(View.GONE);
					holder.mLeggiTextView.setTypeface(font, Typeface.NORMAL);
					holder.mNumCommentiTextView.setTypeface(font, Typeface.NORMAL);
					holder.mLeggiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					holder.mNumCommentiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
			} else {
				if (((BlogFragment.AxaBlogPost) this.getItem(position)).mIsNew) {
					holder.mNewImageView.setVisibility(View.VISIBLE);
					if (((BlogFragment.AxaBlogPost) this.getItem(position)).mIsPost) {
						holder.mLeggiTextView.setTypeface(font, Typeface.BOLD);
						holder.mLeggiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
						holder.mNumCommentiTextView.setTypeface(font, Typeface.NORMAL);
						holder.mNumCommentiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					} else {
						holder.mNumCommentiTextView.setTypeface(font, Typeface.BOLD);
						holder.mNumCommentiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
						holder.mLeggiTextView.setTypeface(font, Typeface.NORMAL);
						holder.mLeggiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					}
				} else {
					holder.mNewImageView.setVisibility(View.GONE);
					holder.mLeggiTextView.setTypeface(font, Typeface.NORMAL);
					holder.mNumCommentiTextView.setTypeface(font, Typeface.NORMAL);
					holder.mLeggiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					holder.mNumCommentiTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				}
			}

			return convertView;
		}

		private class ViewHolder {
			TextView mGiornoTextView;
			TextView mMeseTextView;
			TextView mAutoreTextView;
			ImageView mThumbImageView;
			TextView mTitoloTextView;
			TextView mExcerptTextView;
			TextView mNumCommentiTextView;
			TextView mLeggiTextView;
			ImageView mNewImageView;
		}
	}

	private class AxaBlogPost {

		private int mGiorno;
		private String mMese;
		private String mAutore;
		private String mThumb;
		private String mTitolo;
		private String mExcerpt;
		private String mNumCommenti;
		private boolean mIsNew;
		private boolean mIsPost;

		public AxaBlogPost(int mGiorno, String mMese, String mAutore, String mThumb, String mTitolo, String mExcerpt, String mNumCommenti,
				boolean mIsNew, boolean mIsPost) {
			super();
			this.mGiorno = mGiorno;
			this.mMese = mMese;
			this.mAutore = mAutore;
			this.mThumb = mThumb;
			this.mTitolo = mTitolo;
			this.mExcerpt = mExcerpt;
			this.mNumCommenti = mNumCommenti;
			this.mIsNew = mIsNew;
			this.mIsPost = mIsPost;
		}

		public int getGiorno() {
			return mGiorno;
		}

		public void setGiorno(int mGiorno) {
			this.mGiorno = mGiorno;
		}

		public String getMese() {
			return mMese;
		}

		public void setMese(String mMese) {
			this.mMese = mMese;
		}

		public String getAutore() {
			return mAutore;
		}

		public void setAutore(String mAutore) {
			this.mAutore = mAutore;
		}

		public String getThumb() {
			return mThumb;
		}

		public void setThumb(String mThumb) {
			this.mThumb = mThumb;
		}

		public String getTitolo() {
			return mTitolo;
		}

		public void setTitolo(String mTitolo) {
			this.mTitolo = mTitolo;
		}

		public String getExcerpt() {
			return mExcerpt;
		}

		public void setExcerpt(String mExcerpt) {
			this.mExcerpt = mExcerpt;
		}

		public String getNumCommenti() {
			return mNumCommenti;
		}

		public void setNumCommenti(String mNumCommenti) {
			this.mNumCommenti = mNumCommenti;
		}

		public boolean isNew() {
			return mIsNew;
		}

		public void setNew(boolean mIsNew) {
			this.mIsNew = mIsNew;
		}

		public boolean isPost() {
			return mIsPost;
		}

		public void setPost(boolean mIsPost) {
			this.mIsPost = mIsPost;
		}
	}
}
