/*
 * Fragment that implements AdFragmentInterface by inflating the admob layout; refresh does nothing
 * and onDestroyView only calls the superclass. The public static ON, REFRESH_PERIOD and
 * mLastLoaded are shared class-wide.
 */
package ru.prinoto.stickman;

import ads.AdFragmentInterface;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.R;

public class AdmobFragment
  extends Fragment implements AdFragmentInterface {

  public static final boolean ON = true;
  
  public static final int REFRESH_PERIOD = 60;
  
  /**
   * Static and mutable, so every instance and any other class share one value, starting at 0.
   */
  public static long mLastLoaded = 0;

  
  public AdmobFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so the layout parameters declared on the layout's root view are
    // dropped.
    View v = inflater.inflate(com.animation.animator.videocreator.R.layout.admob, null);

    return v;
    
  }
  
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void refresh() {
  }
}
