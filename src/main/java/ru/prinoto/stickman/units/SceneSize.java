/*
 * Keeps one static catalog of scene dimensions, built once when the class loads. The catalog holds
 * fixed portrait sizes, fixed landscape sizes, full-screen sizes taken from the current screen, a
 * padded landscape entry and a 1280x720 entry. Lookups scan the list by id or by width and height.
 * getSizes cuts the list by index rather than by id, so the order in which the static block adds
 * entries must stay as it is.
 */
package ru.prinoto.stickman.units;

import android.content.Context;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;

public class SceneSize {
	public int h;
	public int w;
	public String mName;

	public static final int LARGE_P = 1;
	public static final int MEDIUM_P = 2;
	public static final int SMALL_P = 3;
	public static final int FULL_SCREEN_P = 4;
	public static final int LARGE_L = 5;
	public static final int MEDIUM_L = 6;
	public static final int SMALL_L = 7;
	public static final int FULL_SCREEN_L = 8;

	public static final int FULL_SCREEN_L_PADDED = 9;

    public static final int HD_READY = 10;

	public int id;

	public SceneSize(int pid, int pw, int ph, String pname) {
		w = pw;
		h = ph;
		mName = pname;
		id = pid;
	}

	/**
	 * Filled only by the static block below; getSizes slices this list by position, so insertion
	 * order is part of its contract.
	 */
	public static List<SceneSize> sSizes = new LinkedList<SceneSize>();

	public static List<SceneSize> getSizes() {
		// Portrait gives subList(0, 4), the entries with ids 1 to 4; landscape gives subList(4,
		// 8), ids 5 to 8. The padded and HD entries at indices 8 and 9 are never returned here.
		return sSizes.subList(ScrProps.isLandscape() ? FULL_SCREEN_P : 0,
				ScrProps.isLandscape() ? FULL_SCREEN_L : FULL_SCREEN_P);
	}

	public static SceneSize getDefault() {
		// Tablets get the landscape full-screen size even when held in portrait, unlike
		// getFullScreen.
		boolean land = ScrProps.isLandscape() || EnvUtils.isTablet();
		return findById(land ? FULL_SCREEN_L : FULL_SCREEN_P);
	}

	public static SceneSize getFullScreen() {
		boolean land = ScrProps.isLandscape();
		return findById(land ? FULL_SCREEN_L : FULL_SCREEN_P);
	}

	public static SceneSize findSize(int w, int h) {
		int ind = -1;
		for (int i = 0; i < sSizes.size(); i++) {
			if (sSizes.get(i).w == w && sSizes.get(i).h == h) {
				ind = i;
				break;
			}
		}

		// An unmatched size becomes a new entry with id 0 and is not added to sSizes, so findById
		// cannot find it later.
		return ind == -1 ? new SceneSize(0, w, h, "Another") : sSizes.get(ind);
	}

	@Override
	public boolean equals(Object o) {
		SceneSize another = (SceneSize) o;
		// Only width and height count, so entries with the same dimensions but different ids or
		// names compare equal.
		return another.h == h && another.w == w;
	}

	public static SceneSize findById(int id) {
		for (SceneSize ss : sSizes) {
			if (ss.id == id) {
				return ss;
			}
		}
		// Returns null for an unknown id, including the id 0 that findSize gives unmatched sizes.
		return null;
	}

	static {
		// The app instance must already be set when this class first loads, since the names come
		// from its string resources.
		Context ctx = StickmanApp.sInstance;
		SceneSize large_p = new SceneSize(LARGE_P, 480, 640,
				ctx.getString(R.string.size_large_p));
		sSizes.add(large_p);

		SceneSize medium_p = new SceneSize(MEDIUM_P, 320, 480,
				ctx.getString(R.string.size_med_p));
		sSizes.add(medium_p);

		SceneSize small_p = new SceneSize(SMALL_P, 240, 320,
				ctx.getString(R.string.size_small_p));
		sSizes.add(small_p);

		// With mod at 1.0, each full-screen side is the screen dimension divided by the
		// multiplier; for example, a 1080 minimum dimension and a multiplier of 2 give a width of
		// 540.
		float mod = 1.0f;

		SceneSize full_p = new SceneSize(FULL_SCREEN_P,
				(int) (ScrProps.minDim() * mod / ScrProps.getMultiplier()),
				(int) (ScrProps.maxDim() * mod / ScrProps.getMultiplier()),
				ctx.getString(R.string.size_full_scr));

		sSizes.add(full_p);

		SceneSize large_l = new SceneSize(LARGE_L, 640, 480,
				ctx.getString(R.string.size_large_l));
		sSizes.add(large_l);

		SceneSize medium_l = new SceneSize(MEDIUM_L, 480, 320,
				ctx.getString(R.string.size_med_l));
		sSizes.add(medium_l);

		SceneSize small_l = new SceneSize(SMALL_L, 320, 240,
				ctx.getString(R.string.size_small_l));
		sSizes.add(small_l);

		SceneSize full_l = new SceneSize(FULL_SCREEN_L,
				(int) (ScrProps.maxDim() * mod / ScrProps.getMultiplier()),
				(int) (ScrProps.minDim() * mod / ScrProps.getMultiplier()),
				ctx.getString(R.string.size_full_scr));

		sSizes.add(full_l);

        // Shares full_l's dimensions, so findSize with those numbers returns full_l, which comes
        // earlier in the list.
        SceneSize full_l_padding = new SceneSize(FULL_SCREEN_L_PADDED, full_l.w, full_l.h, ctx.getString(R.string.size_default));
        sSizes.add(full_l_padding);

        SceneSize hdReady = new SceneSize(HD_READY,  1280, 720,
                ctx.getString(R.string.size_hd));
        sSizes.add(hdReady);

	}
}
