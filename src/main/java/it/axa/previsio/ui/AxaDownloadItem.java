/*
 * Compound view that, once its XML has been inflated, fills itself with the axa_download_item
 * layout: a title and up to three rows, each a RelativeLayout holding a text and an image. Every
 * field is assigned only in onFinishInflate, so the setters work only after that point. Callers
 * then fill each row's text, image and click listener one by one, and setNumberOfItem hides rows
 * to show one, two or three.
 */
package it.axa.previsio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.axa.previsio.R;

public class AxaDownloadItem extends LinearLayout {

	/**
	 * Upper bound used by setNumberOfItem; counts outside 1..3 are ignored there.
	 */
	private static final int MAX_ITEM = 3;
	private TextView mTextViewItemTile;
	private TextView mTextView1;
	private TextView mTextView2;
	private TextView mTextView3;
	private ImageView mImageView1;
	private ImageView mImageView2;
	private ImageView mImageView3;
	private RelativeLayout mRelativeLayout1;
	private RelativeLayout mRelativeLayout2;
	private RelativeLayout mRelativeLayout3;

	public AxaDownloadItem(Context context) {
		super(context);
	}

	public AxaDownloadItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs after the XML children are inflated. The layout is inflated with this view as root, so
	 * the returned view is this one and the lookups search the whole hierarchy. An instance built
	 * only through a constructor never gets this callback, and every field stays null.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		View inflate = LayoutInflater.from(getContext()).inflate(R.layout.axa_download_item, this);

		mTextViewItemTile = (TextView)inflate.findViewById(R.id.axa_download_item_title);

		mRelativeLayout1 = (RelativeLayout)inflate.findViewById(R.id.axa_download_item_relativeLayout1);
		mTextView1 = (TextView)inflate.findViewById(R.id.axa_download_item_textView1);
		mImageView1 = (ImageView)inflate.findViewById(R.id.axa_download_item_imageView1);

		mRelativeLayout2 = (RelativeLayout)inflate.findViewById(R.id.axa_download_item_relativeLayout2);
		mTextView2 = (TextView)inflate.findViewById(R.id.axa_download_item_textView2);
		mImageView2 = (ImageView)inflate.findViewById(R.id.axa_download_item_imageView2);

		mRelativeLayout3 = (RelativeLayout)inflate.findViewById(R.id.axa_download_item_relativeLayout3);
		mTextView3 = (TextView)inflate.findViewById(R.id.axa_download_item_textView3);
		mImageView3 = (ImageView)inflate.findViewById(R.id.axa_download_item_imageView3);
	}

	public void setTextTitle(String title) {
		mTextViewItemTile.setText(title);
	}

	public void setTextOnItem1(String title) {
		mTextView1.setText(title);
	}

	public void setTextOnItem2(String title) {
		mTextView2.setText(title);
	}

	public void setTextOnItem3(String title) {
		mTextView3.setText(title);
	}

	public void setImageOnItem1(int resId) {
		mImageView1.setImageResource(resId);
	}

	public void setImageOnItem2(int resId) {
		mImageView2.setImageResource(resId);
	}

	public void setImageOnItem3(int resId) {
		mImageView3.setImageResource(resId);
	}

	/**
	 * The listener goes on the row container, so a tap anywhere in the row fires it, not only on
	 * its text or image.
	 */
	public void setOnClickItem1(OnClickListener onClickListener) {
		mRelativeLayout1.setOnClickListener(onClickListener);
	}

	public void setOnClickItem2(OnClickListener onClickListener) {
		mRelativeLayout2.setOnClickListener(onClickListener);
	}

	public void setOnClickItem3(OnClickListener onClickListener) {
		mRelativeLayout3.setOnClickListener(onClickListener);
	}

	/**
	 * With 3 nothing changes. With 2, row 2 is hidden and rows 1 and 3 stay visible. With 1, rows
	 * 2 and 3 are hidden and row 1 gets the download_box background. Values above 3 or below 1
	 * return before any change. No branch sets a row back to visible.
	 */
	public void setNumberOfItem(int numberOfItem) {
		if ((numberOfItem > MAX_ITEM) || (numberOfItem < 1)) {
			return;
		}
		switch (numberOfItem) {
		default:
		case 3:
			break;
		case 2:
			mRelativeLayout2.setVisibility(View.GONE);
			break;
		case 1:
			mRelativeLayout2.setVisibility(View.GONE);
			mRelativeLayout3.setVisibility(View.GONE);
			mRelativeLayout1.setBackgroundResource(R.drawable.download_box);
			break;
		}
	}
}
