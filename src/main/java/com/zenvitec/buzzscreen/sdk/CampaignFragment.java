/*
 * Shows one campaign image in a fragment, loading it by URL through Universal Image Loader while a
 * progress bar is visible, or falling back to the SDK's configured empty-state drawable.
 * newInstance puts the URL and an is_first flag into the arguments, and onCreateView reads them
 * back. The literal URL "default", which getDefaultCampaign uses, skips loading altogether.
 */
package com.zenvitec.buzzscreen.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class CampaignFragment extends Fragment {

 	final static String TAG = "CampaignFragment";

	ImageView iv;

	ProgressBar loading;

	public static CampaignFragment newInstance(String url, boolean isFirst) {
		CampaignFragment f = new CampaignFragment();

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("is_first", isFirst);

		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_campaign, container,
				false);

		iv = (ImageView) view.findViewById(R.id.campaign_image);

		// Without arguments the loader is skipped and only the fallback drawable is applied.
		if (getArguments() == null) {
			showDefaultImage();
		} else {
			String imageUrl = getArguments().getString("url");

			Log.d(TAG, imageUrl);
			if (imageUrl.equals("default")) {
				showDefaultImage();
			} else {
				// The progress bar is looked up only on this path, and displayImage uses it, so
				// this assignment must come first.
				loading = (ProgressBar) view.findViewById(R.id.campaign_loading);
				displayImage(imageUrl);
			}
		}

        return view;
	}

	private void displayImage(String imageUrl) {
		loading.setVisibility(View.VISIBLE);

		ImageLoadingListener listener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				loading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				loading.setVisibility(View.GONE);
				
				// Setting the fallback drawable can run out of memory, so the error is printed
				// instead of crashing the fragment.
				try {
					showDefaultImage();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				loading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				loading.setVisibility(View.GONE);
				showDefaultImage();
			}
		};

		// First-slot images are cached on disk but not in memory, while other images use the
		// loader's default options.
		if (getArguments().getBoolean("is_first", false)) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(false).cacheOnDisk(true).build();

			ImageLoader.getInstance().displayImage(imageUrl, iv, options, listener);
		} else {
			ImageLoader.getInstance().displayImage(imageUrl, iv, listener);
		}
	}

	private void showDefaultImage() {
		// A resource id of 0 or less means none is configured, and the ImageView keeps its current
		// content.
		if (BuzzScreen.getInstance().getImageResourceOnEmpty() > 0) {
			iv.setImageResource(BuzzScreen.getInstance().getImageResourceOnEmpty());
		}
	}
}
