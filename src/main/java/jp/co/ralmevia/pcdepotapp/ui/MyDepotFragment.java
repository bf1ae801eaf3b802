/*
 * Shows the user's saved stores as a list of rows, rebuilt from persisted data each time the
 * fragment resumes or is shown again. Tapping a row's button stacks a store details fragment over
 * this one, and the add-more button switches the parent's tab to home and sends a broadcast. It
 * also has helpers that compute a mod-10 check digit and draw an EAN-8 barcode into an image view,
 * saving the shown code in the activity's private preferences.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fedorvlasov.lazylist.LoaderImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN8Writer;

import java.util.ArrayList;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.StoreData;
import jp.co.ralmevia.pcdepotapp.ui.store.StoreDetailsFragment;
import jp.co.ralmevia.pcdepotapp.util.PersistData;

public class MyDepotFragment extends BaseFragment {
	private ViewGroup mMyStoresContainer = null;
	private ArrayList<StoreData> mData;
	EditText mInputBarcode = null;
	TextView mBarcodeTextDisplay = null;
	ImageView mBarcodeImage = null;

	View mInputForm = null;
	View mBarcodeDisplay = null;
	public MyDepotFragment() {
	}
	/**
	 * The passed list is replaced by setupStoreList on every resume, so rows always come from
	 * persisted data.
	 */
	public MyDepotFragment(ArrayList<StoreData> data) {
		super();
		mData = data;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.mydepot, null);
		mMyStoresContainer = (ViewGroup) v.findViewById(R.id.my_stores_container);

		v.findViewById(R.id.addMoreButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ClickEventController.isClickEvent()){
					((RalmeVia)getActivity().getParent()).selectTab(RalmeVia.Tabs.HOME);
					// The broadcast is sent after the tab switch, and only when
					// ClickEventController allows the click.
					Intent intent = new Intent();
					intent.setAction("jp.co.ralmevia.addmydepotopenarealist");
					getActivity().sendBroadcast(intent);
				}
			}
		});

		return v;
	}

	

	@Override
	public void onResume() {
		// Resuming always rebuilds the rows, so stores changed on other screens appear here.
		RalmeVia.trackPage("mydepot");
		setupStoreList();

		super.onResume();
	}
	@Override
	public void onHiddenChanged(boolean hidden){
		// Only the change to visible rebuilds the rows, for example when the back stack pops the
		// details fragment that hid this one.
		if(!hidden){
			setupStoreList();
		}
		super.onHiddenChanged(hidden);

	}
	/**
	 * Walks from the last digit backwards, weighting that digit and every second one before it by
	 * 3 and the rest by 1, then returns the distance to the next multiple of 10. For "1234567"
	 * with length 7: 7*3+6+5*3+4+3*3+2+1*3 = 60, giving "0". A wrong length returns an empty
	 * string, and a non-digit makes parseInt throw.
	 */
	protected String computeChecksum(String eightDigitBarcode, int length) {

		if (eightDigitBarcode.length() == length) {
			int mod10Count = 0;
			int count = length - 1;
			for (; count >= 0; count -= 2) {
				mod10Count += Integer.parseInt(eightDigitBarcode.substring(
						count, count + 1)) * 3;
				if (count > 0) {
					mod10Count += Integer.parseInt(eightDigitBarcode
							.substring(count - 1, count));
				}
			}
			// Rounds the sum up to the next multiple of 10 and subtracts. With a sum of 57,
			// returnVal becomes 5, then 6, and 60 - 57 gives 3.
			int returnVal = mod10Count / 10;
			if (mod10Count % 10 != 0)
				returnVal++;
			returnVal = returnVal * 10 - mod10Count;
			return (new Integer(returnVal)).toString();
		}
		return "";

	}


	private static final int BLACK = 0xFF000000;
	private static final int WHITE = 0xFFFFFFFF;

	private void displayBarcode(String eightDigitBarcode) {

		// Uses the layout params as pixel sizes, so the image view needs a fixed positive width
		// and height for the pixel array and bitmap.
		int barcodeWidth = mBarcodeImage.getLayoutParams().width;
		int barcodeHeight = mBarcodeImage.getLayoutParams().height;

		try {
			BitMatrix result = new EAN8Writer().encode(eightDigitBarcode,
					BarcodeFormat.EAN_8, barcodeWidth, barcodeHeight, null);

			int[]pixels = new int[barcodeWidth * barcodeHeight];

			for (int y = 0; y < barcodeHeight; y++) {
				int offset = y * barcodeWidth;
				for (int x = 0; x < barcodeWidth; x++) {
	                // Each module set in the matrix becomes an opaque black pixel, and every other
	                // pixel becomes opaque white.
	                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
			
			bitmap.setPixels(pixels, 0, barcodeWidth , 0, 0, barcodeWidth ,
					barcodeHeight);
				
			if (bitmap != null) {
				mInputForm.setVisibility(View.GONE);
				mBarcodeDisplay.setVisibility(View.VISIBLE);
				mBarcodeImage.setImageBitmap(bitmap);
				mBarcodeTextDisplay.setText(eightDigitBarcode);
				// The code is saved only after a successful render, and commit writes it before
				// returning. Any encoding or bitmap failure is caught below and only printed.
				SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("barcode", eightDigitBarcode);
				editor.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Rebuilds the list of saved stores from persisted data.
	 */
	private void setupStoreList() {
		// Old rows are removed first, so repeated calls do not add duplicates.
		mMyStoresContainer.removeAllViews();
		PersistData persistData = new PersistData(getActivity());
		mData = persistData.getMyDepotStores(false);
		for (int position = 0; position < mData.size(); position++) {
			StoreData myDepotObj = mData.get(position);
			View myStoreObj = LayoutInflater.from(getActivity()).inflate(
					R.layout.store_info, null);

			Button showDetails = (Button) myStoreObj
					.findViewById(R.id.showStoreDetails);
			// The tag holds the row index, and the click reads mData when tapped, which this
			// method has just refilled in the same order.
			showDetails.setTag(Integer.valueOf(position));
			showDetails.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(ClickEventController.isClickEvent()){
					int pos = ((Integer) v.getTag()).intValue();
					StoreData storeData = mData.get(pos);
					Fragment details = new StoreDetailsFragment();
					Bundle args = new Bundle();
					args.putInt("store_id", storeData.store_id);
					details.setArguments(args);
					FragmentTransaction transaction = getActivity()
							.getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(
							R.anim.fragment_slide_left_enter,						
							R.anim.fragment_slide_left_exit, 
							R.anim.fragment_slide_right_enter, 
							R.anim.fragment_slide_right_exit);
					// Hiding instead of replacing keeps this fragment alive, so pressing back
					// shows it again.
					transaction.hide(MyDepotFragment.this); 
					transaction.add(R.id.fragment_container, details);
					transaction.addToBackStack(null);					
					transaction.commit();
					}
				}
			});

			((TextView) myStoreObj.findViewById(R.id.storeName))
					.setText(myDepotObj.name);
			// Set facility icons
			if (!myDepotObj.type_store) {
				myStoreObj.findViewById(R.id.typeShop)
						.setVisibility(View.GONE);
			}
			// The clinic icon stays visible if either type_clinic or type_ks is set.
			if (!myDepotObj.type_clinic && !myDepotObj.type_ks) {
				myStoreObj.findViewById(R.id.typeClinic)
						.setVisibility(View.GONE);
			}
			
			LoaderImageView storeThumb = (LoaderImageView) myStoreObj.findViewById(R.id.storeThumb);
			storeThumb.setImageDrawable(myDepotObj.picture_url);
			mMyStoresContainer.addView(myStoreObj);
		}

	}
}
