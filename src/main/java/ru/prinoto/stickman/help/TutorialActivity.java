/*
 * Runs the first-launch intro: a ViewPager shows the ImgFragment pages supplied by
 * TutorialAdapter, with a circle indicator and a skip button. Before the pager is set up, onCreate
 * copies a demo scene from assets into the saved-scenes directory, because the "fluid" page loads
 * it from there. Scroll callbacks go from the pager listener to TutorialAdapter.onPositionChanged.
 * That method fades the texts of the cached fragments and drives their MovingView, so it relies on
 * getItem returning the same instances the pager shows. The skip button, the back button and the
 * last page's text each call launchLandingActivity and log an analytics event.
 */
package ru.prinoto.stickman.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.NewLandingActivity3;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.PreviewWidget;

public class TutorialActivity extends BaseRoboActivity {
	
	private static final String TAG = "TutorialActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		Log.d(TAG, "Launch time: "+(System.currentTimeMillis()/1000));
		
		// A failed copy is only logged, and onCreate carries on.
		try {
			IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), "demos/~white.ats", 
					StickmanApp.SAVED_DIR+"/~white.ats");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		final TutorialAdapter adapter = new TutorialAdapter(getSupportFragmentManager());
		
		final ViewPager pager = (ViewPager)findViewById(com.lansatro.newvp.R.id.pager2);
		final Button skip = (Button)findViewById(com.lansatro.newvp.R.id.tut_skip);
		Fonts.setFont(skip, 1);
		
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchLandingActivity();
				// Logs the name of the page the user skipped from, e.g. "faces" when the pager is
				// at index 3.
				Analytics.event("intro_tutorial", "intro_tutorial_skipped", adapter.mPages[pager.getCurrentItem()]);
			}
		});
		
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				// position is the first visible page and offset is how far it has scrolled away
				// (0..1). The page to its right gets the complementary 1 - offset, so offset 0.4
				// gives the left page text alpha 0.4 and the right page 0.1. The last page has no
				// right neighbour, hence the check.
				if (position != adapter.getCount()-1) {
					adapter.onPositionChanged(position+1, 1 - offset);
				}
				adapter.onPositionChanged(position, offset);
			}

			@Override
			public void onPageSelected(int position) {
				// Hides skip on the final "start" page, whose small text serves as the finish
				// button instead; INVISIBLE keeps the button's layout space.
				skip.setVisibility(position == adapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
		});
		pager.setAdapter(adapter);
		
		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(com.lansatro.newvp.R.id.landing_tab_indicator);
		titleIndicator.setViewPager(pager);
		// Keeps up to three pages on each side alive, so the neighbours that onPositionChanged
		// reaches already have their views built.
		pager.setOffscreenPageLimit(3);
		
		Analytics.event("intro_tutorial", "intro_tutorial_created", "");
	}
	
	/**
	 * Opens the landing screen flagged as first launch; FLAG_ACTIVITY_CLEAR_TOP removes any
	 * activities above an existing landing instance in the task.
	 */
	private void launchLandingActivity() {
		Intent intent = new Intent(TutorialActivity.this, NewLandingActivity3.class);
		intent.putExtra("extra_first_launch", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed runs last, finishing this activity after the landing screen has been
		// started.
		launchLandingActivity();
		Analytics.event("intro_tutorial", "intro_tutorial_back_pressed", "");
		super.onBackPressed();
	}
	
	/**
	 * Skips the superclass, so neither view nor fragment state is written into the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * One tutorial page. The page name given to the constructor picks the layout, MovingView
	 * variant, texts and background colour. The adapter later reads mMovingView and both text
	 * fields directly.
	 */
	@SuppressLint("ValidFragment")
	public static class ImgFragment extends Fragment {
		String mPageName;
		TextView mLargeText, mSmallText;
		MovingView mMovingView;
		
		public ImgFragment(String pageName) {
			mPageName = pageName;
		}
		
		void onPositionChanged(float pos) {
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = null;
			
			if (mPageName.equals("fluid")) {
				v = inflater.inflate(R.layout.tutorial_page_demo, null);

				mMovingView = MovingView.getInstance(getActivity(), mPageName);
				FrameLayout cont = (FrameLayout)v.findViewById(R.id.tut_pic_cont);
				cont.addView(mMovingView, new FrameLayout.LayoutParams(-1, -1));
				
				mLargeText = (TextView)v.findViewById(R.id.tut_msg_large);
				mSmallText = (TextView)v.findViewById(R.id.tut_msg_small);
				Fonts.setFont(mLargeText, 2);
				Fonts.setFont(mSmallText, 1);
				mLargeText.setText(getString(R.string.intro_fluid_1));
				mSmallText.setText(getString(R.string.intro_fluid_2));
				
				final PreviewWidget pw = new PreviewWidget(getActivity());
				((FrameLayout)v.findViewById(R.id.tut_demo_cont)).addView(pw);
				
				// set up the preview widget
				Scene demo = null;
				// If the scene can't be loaded, the whole activity finishes and an empty view is
				// returned in place of the page.
				try {
					demo = SceneManager.getInstance().getSceneFromPath( StickmanApp.SAVED_DIR+"/~white.ats" );
				} catch (Exception e) {
					e.printStackTrace();
					((Activity)getContext()).finish();
					return new View(getContext());
				}
				
				// Each frame's background is repainted in the page colour, so the preview matches
				// the page background set below.
				for (Frame frame : demo.getFrames()) {
					frame.setBg("#206194");
				}
				
				pw.setScene(demo);
				pw.setCycled(true);
				pw.preparePreview(demo);

				// Shrinks the preview to 0.6 of its default multiplier on tablets and 0.4 on
				// phones. The viewport arguments are the screen width minus the scaled scene width
				// and a 15-unit margin, and half the screen height minus half the scaled scene
				// height. For example, a 1080x1920 screen, an 800x600 scene, multiplier 0.5 and
				// scale(15)=30 give (650, 810).
				pw.mDefaultMultiplier *= (EnvUtils.isTablet() ? 0.6 : 0.4);
				pw.resetViewport(
						ScrProps.screenWidth - (int)(demo.mSize.w*pw.mDefaultMultiplier) - ScrProps.scale(15), 
						ScrProps.screenHeight/2 - (int)(demo.mSize.h*pw.mDefaultMultiplier/2));
				pw.playVideo(0);

				// restart the demo when the widget reports message 2
				pw.setHandler(new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.what == 2) {
							pw.playVideo(0);
						}
						return true;
					}
				}));
				
				v.setBackgroundColor(Color.parseColor("#206194"));
			} else {
				// Every other page shares the horizontal layout. An unknown name leaves
				// mMovingView null and sets no text.
				v = inflater.inflate(R.layout.tutorial_page_horiz, null);
				mLargeText = (TextView)v.findViewById(R.id.tut_msg_large);
				mSmallText = (TextView)v.findViewById(R.id.tut_msg_small);
				mLargeText.setTypeface(Fonts.getTypeface(2));
				mSmallText.setTypeface(Fonts.getTypeface(1));
				
				FrameLayout cont = (FrameLayout)v.findViewById(R.id.tut_pic_cont);
				
				if (mPageName.equals("welcome")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(-1, -1));
					mLargeText.setText(getString(R.string.intro_welcome_1)+"\n"+getString(R.string.appname));
					mSmallText.setText(getString(R.string.intro_welcome_2));
					v.setBackgroundColor(Color.parseColor("#1f97e1"));
				} else if (mPageName.equals("create_char")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(-1, -1));
					mLargeText.setText(getString(R.string.intro_create_char_1));
					mSmallText.setText(getString(R.string.intro_create_char_2));
					v.setBackgroundColor(Color.parseColor("#1f97e1"));
				} else if (mPageName.equals("faces")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(-1, -1));
					mLargeText.setText(getString(R.string.intro_faces_1));
					mSmallText.setText(getString(R.string.intro_faces_2));
					v.setBackgroundColor(Color.parseColor("#1f97e1"));
				}  else if (mPageName.equals("audio")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(-1, -1));
					mLargeText.setText(getString(R.string.intro_voice_1));
					mSmallText.setText(getString(R.string.intro_voice_2));
					v.setBackgroundColor(Color.parseColor("#1f97e1"));
				} else if (mPageName.equals("share")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(-1, -1));
					mLargeText.setText(getString(R.string.intro_share_1));
					mSmallText.setText(getString(R.string.intro_share_2));
					v.setBackgroundColor(Color.parseColor("#1f97e1"));
				}  else if (mPageName.equals("start")) {
					mMovingView = MovingView.getInstance(getActivity(), mPageName);
					cont.addView(mMovingView, new FrameLayout.LayoutParams(-1, -1));
					mLargeText.setText(getString(R.string.intro_start_1));
					mSmallText.setText(getString(R.string.intro_start_2));
					// The closing page turns its small text into a button: white background,
					// page-coloured text, 10 scaled units of padding, and a click that opens the
					// landing screen and logs completion.
					mSmallText.setTypeface(Fonts.getTypeface(3));
					
					int colorDark = Color.parseColor("#1f97e1");
					mSmallText.setBackgroundColor(Color.WHITE);
					int inPadding = ScrProps.scale(10);
					mSmallText.setPadding(inPadding, inPadding, inPadding, inPadding);
					mSmallText.setTextColor(colorDark);
					mSmallText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							((TutorialActivity)getActivity()).launchLandingActivity();
							Analytics.event("intro_tutorial", "intro_tutorial_finished", "");
						}
					});
					
					v.setBackgroundColor(colorDark);
				} 
			}
			
			return v;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
		}
	}
	
	/**
	 * Serves the pages in mPages order. mCache keys fragments by page name, so the pager and
	 * onPositionChanged both get the same instance for a page.
	 */
	class TutorialAdapter extends FragmentPagerAdapter {
		
		String[] mPages = {
				"welcome",
				"fluid",
				"create_char",
				"faces",
				"audio",
				"share",
				"start"
		};
		
		private Map<String, ImgFragment> mCache = new HashMap<>();
		
		public TutorialAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public ImgFragment getItem(int position) {
			String pageName = mPages[position];
			ImgFragment frag = null;
			
			if (mCache.containsKey(pageName)) {
				frag = mCache.get(pageName);
			} else {
				frag = new ImgFragment(pageName);
				mCache.put(pageName, frag);
			}
			return frag;
		}

		@Override
		public int getCount() {
			return mPages.length;
		}
		
		/**
		 * Applies a scroll amount to the page at index item, where pos 0 means fully shown. Text
		 * alpha is 1 - 1.5*pos, reaching 0 at pos 2/3; pos 0.5 gives 0.25. The fragment's view
		 * must already exist, since this reads mMovingView and the text fields.
		 */
		void onPositionChanged(int item, float pos) {
			ImgFragment frag = getItem(item);
			frag.mMovingView.onPositionChanged(pos);
			frag.mSmallText.setAlpha(1-pos*1.5f);
			frag.mLargeText.setAlpha(1-pos*1.5f);
		}
				
	}

}
