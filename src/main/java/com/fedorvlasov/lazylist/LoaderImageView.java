/*
 * Shows one image in a RelativeLayout that stacks three layers: a padded grey placeholder, a
 * full-size image view and a small centred spinner. Setting a source hides the placeholder and the
 * image, then passes the source and this view to one ImageLoader that every instance shares. When
 * imageLoadedSuccessfully runs with mShouldResizeOnLoad set, the view's layout size is worked out
 * again from the loaded drawable.
 */
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.co.ralmevia.pcdepotapp.R;

public class LoaderImageView extends RelativeLayout {

	private Context mContext;
	/**
	 * Static, so every LoaderImageView uses the same loader; it is created lazily by the first
	 * setImageDrawable call.
	 */
	private static ImageLoader mImgLoader;

	FileCache mFileCache;

	protected ImageView mImage;
	protected ImageView mPlaceHolderImage;
	protected ProgressBar mSpinner;

	public boolean mShouldResizeOnLoad = false;
	
	public LoaderImageView(Context context, String img_src) {
		super(context);
		instantiate(context, img_src);
	}

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Reads an "image" attribute with no namespace; when it is absent, the view is built
		// without starting a load.
		String image = attrs.getAttributeValue(null, "image");

		if (image != null) {
			instantiate(context, image);
		} else {
			instantiate(context, null);
		}
	}

	private void instantiate(Context context, String img_src) {
		mContext = context;

		// Create placeholder image view
		mPlaceHolderImage = new ImageView(mContext);
		LayoutParams para = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPlaceHolderImage.setLayoutParams(para);
		mPlaceHolderImage.setBackgroundColor(0xFFEFEFEF);
		mPlaceHolderImage.setImageResource(R.drawable.noimage);
		// TODO 全方位で一意な解像度を生むようにする
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10f, context.getResources().getDisplayMetrics());
		// 10dp converted to pixels, for example 20 px at density 2.0, applied on all four sides so
		// the placeholder icon sits inset.
		mPlaceHolderImage.setPadding(padding, padding, padding, padding);

		mImage = new ImageView(mContext);
		para = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mImage.setLayoutParams(para);
		mImage.setScaleType(ImageView.ScaleType.FIT_XY);

		// Create progress spinner view
		mSpinner = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
		para = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		para.alignWithParent = true;
		para.addRule(RelativeLayout.CENTER_IN_PARENT);

		mSpinner.setLayoutParams(para);
		mSpinner.setIndeterminate(true);

		// Add elements to view
		addView(mPlaceHolderImage);
		// Children are added in this order, so the spinner draws over the image, and the image
		// draws over the placeholder.
		addView(mImage);
		addView(mSpinner);

		if (img_src != null) {
			setImageDrawable(img_src);
		}
	}

	public void setImageDrawable(String img_src) {
		if (mImgLoader == null) {
			// Built from the application context, and its cache is cleared only here, when the
			// shared loader is first created.
			mImgLoader = new ImageLoader(getContext().getApplicationContext());
			mImgLoader.clearCache();
		}

		// Both image layers are hidden before the load is requested; the spinner's visibility is
		// left as it was.
		mPlaceHolderImage.setVisibility(View.INVISIBLE);
		mImage.setVisibility(View.INVISIBLE);
		mImgLoader.DisplayImage(img_src, this);
	}

	public void setImageScaleType(ImageView.ScaleType scaleType) {
		mImage.setScaleType(scaleType);
	}

	protected void imageLoadedSuccessfully() {

		if (mShouldResizeOnLoad) {
			
			
				Log.d("RALMEVIA", "Image Layout WxH Before:"+getLayoutParams().width+"x"+getLayoutParams().height);

				// Intrinsic size is scaled by screen density divided by 2.25. At density 3.0 the
				// factor is 1.333, so a 150x120 drawable gives a 200x160 layout; at density 2.25
				// the size stays the same.
				float density = getContext().getResources().getDisplayMetrics().density / 2.25f;

		    	// Writes straight into the current layout params and reads the drawable now held
		    	// by mImage.
		    	getLayoutParams().height = (int) (mImage.getDrawable().getIntrinsicHeight() * density);
		    	getLayoutParams().width = (int) (mImage.getDrawable().getIntrinsicWidth() * density);
		    	
				Log.d("RALMEVIA", "Image Layout WxH After:"+getLayoutParams().width+"x"+getLayoutParams().height);
			
		}
		
	}
}
