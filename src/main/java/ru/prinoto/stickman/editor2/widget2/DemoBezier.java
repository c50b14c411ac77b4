/*
 * Inflates the demo_bezier layout into this panel, sets the explanation font and button colour,
 * and starts a frame animation loaded from an XML drawable. Callers attach the OK button's action
 * through the public mOkay field.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansatro.commons.utils.Fonts;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.utils.Constants;

public class DemoBezier extends RelativeLayout {
	
	public Button mOkay;

	public DemoBezier(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.demo_bezier, this, true);

		mOkay = (Button) findViewById(R.id.got_it);
		ImageView demo = (ImageView) findViewById(R.id.demo_show);

		TextView mExplain = (TextView) findViewById(R.id.explain);
		mExplain.setTypeface(Fonts.getTypeface(1));

		mOkay.setBackgroundColor(Constants.CROP_BEZIER_COLOR);

		// A failure to build or cast the drawable is only logged, and the panel is still built
		// without the animation.
		try {
			AnimationDrawable bezAnimation = (AnimationDrawable) Drawable.createFromXml(
                    getResources(), getResources().getXml(R.drawable.demo_bez));
			demo.setImageDrawable(bezAnimation);
			bezAnimation.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
