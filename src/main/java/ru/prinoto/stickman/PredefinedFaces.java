/*
 * Shows a dialog with a grid of face images read from the asset folder faces/<scene>, and passes
 * the tapped image to the host fragment's applyFace before closing. The adapter lists that folder
 * once, when it is built, and decodes each image only when its cell is first drawn, keeping it in
 * a map. After the first layout pass, the column count is set from the window width. mHost must be
 * set before a tap, because the click handler calls it directly.
 */
package ru.prinoto.stickman;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PredefinedFaces extends Dialog {

	SelectFaceFragment mHost;
	private FacesAdapter mAdapter;
	private GridView mGrid;
	private String mSceneName;
	private static int THUMB_SIZE = ScrProps.scale(90);
	
	public PredefinedFaces(final Context c, String scene) {
		super(c);
		mSceneName = scene;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.predefined_faces);
		
		mGrid = (GridView)findViewById(R.id.predefined_faces);
		mAdapter = new FacesAdapter();
		mGrid.setAdapter(mAdapter);
		mGrid.setBackgroundColor(Color.WHITE);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The image is decoded again by getThumb instead of being read from the cache. It
				// can be null if the asset fails to open.
				mHost.applyFace(mAdapter.getThumb(mAdapter.getItem(position).toString()), 0, 0);
				PredefinedFaces.this.dismiss();
			}
		});
		
		final View root = findViewById(android.R.id.content);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Each column needs a thumbnail plus a scaled gap of 10. For example, a 600-wide
				// root with a thumbnail size of 90 gives 600 / 100 = 6 columns.
				int colNum = root.getWidth() / (THUMB_SIZE + ScrProps.scale(10));
				mGrid.setNumColumns(colNum);
				// The listener is removed so the column count is computed only once.
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	
	class FacesAdapter extends BaseAdapter {
		
		private List<String> mFaces = new LinkedList<String>();
		private Context mCtx;
		private Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();

		public FacesAdapter() {
			mCtx = getContext();
			
			try {
				mFaces.clear();
				// If listing the assets throws, mFaces stays empty and the grid shows nothing.
				mFaces.addAll(Arrays.asList(mCtx.getAssets().list("faces/" + mSceneName)));
				// faces.xml sits in the same folder but is not a face image.
				mFaces.remove("faces.xml");
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public int getCount() {
			return mFaces.size();
		}

		@Override
		public Object getItem(int position) {
			return mFaces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imv = null;
			if (convertView == null) {
				imv = new ImageView(getContext());
			} else {
				imv = (ImageView) convertView;
			}
			// The params are set again on recycled views so every cell stays square.
			AbsListView.LayoutParams pars = new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE);
			imv.setLayoutParams(pars);

			final String name = getItem(position).toString();
			Bitmap thumb;
			// containsKey is also true for a cached null, so an image that failed to decode is not
			// retried.
			if (mCache.containsKey(name)) {
				thumb = mCache.get(name);
			} else {
				thumb = getThumb(name);
				mCache.put(name, thumb);
			}

			imv.setImageBitmap(thumb);
			
			return imv;
		}

		private Bitmap getThumb(String name) {
			InputStream is = null;
			Bitmap thumb;
			try {
				is = mCtx.getAssets().open("faces/" + mSceneName + "/" + name);
				thumb = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on every path, including when opening the asset fails and is is still null.
				IOUtils.closeQuietly(is);
			}
			return thumb;
		}
	}
}
