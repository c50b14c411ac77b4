/*
 * A button that styles itself in code: typeface 1 from Fonts, white 13sp text and an upper-cased
 * HTML label in which "PRO" is bold and larger.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lansatro.commons.utils.Fonts;

public class OfferPurchaseWidget extends Button {
	

	public OfferPurchaseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setTypeface(Fonts.getTypeface(1), Typeface.NORMAL);
		// Upper-casing also turns the tags into "<BIG>" and "<B>", which Html.fromHtml still
		// recognises because it matches tag names without regard to case.
		String s = "Upgrade to <big><b>PRO</b></big> version to get unlimited number of slots".toUpperCase();
		Spanned sp = Html.fromHtml(s);
		setText(sp);
		setTextColor(Color.parseColor("#ffffff"));
		setTextSize(13f);

		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i  = new Intent();
			}
		});
	}
	
	



}
