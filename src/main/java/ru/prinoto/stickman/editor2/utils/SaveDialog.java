/*
 * Builds and shows a save dialog with name, author and pack fields, checks input as it is typed,
 * and hands the values to the callback on OK. In pyramid mode, names must be letters, digits or
 * underscores, and the advanced pack section is shown. Otherwise a name must be non-empty, pass
 * FileUtils.isGoodFileName, and not match an existing .ati file in saveDir. The last non-empty
 * pack name is kept in default preferences, and long-pressing the name field restores it.
 */
package ru.prinoto.stickman.editor2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;

public class SaveDialog {
	public static interface OnNameSelected {
		/**
		 * humanName is the text as typed. sysName is the same with spaces replaced by underscores.
		 * pack is "@" when left empty.
		 */
		void onNameSelected(String humanName, String sysName, String author, String pack, int slotNumber);
	}
	
	private static final String PREF_PACK_NAME = "savedialog.packname";

	public static void show(final Context ctx, File saveDir, final OnNameSelected callback, String suggest, int slotNumber, boolean isPyramid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.save_item);
		
		LayoutInflater li = LayoutInflater.from(ctx);
		View v = li.inflate(R.layout.save_dialog, null);
		builder.setView(v);
		
		final EditText nameEditField = (EditText) v.findViewById(R.id.prompt_edit);
		final EditText authorEditField = (EditText) v.findViewById(R.id.prompt_author);
		final EditText packEditField = (EditText) v.findViewById(R.id.save_item_pack);
		
		// For this build type the author field is hidden but still filled and passed to the
		// callback.
		if (BuildType.isKDDI()) {
			authorEditField.setVisibility(View.GONE);
		}
		// Requires UnitDrawingScene to have a current unit with metadata.
		authorEditField.setText(UnitDrawingScene.getInstance().unit().mMeta.author);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                String humanName = nameEditField.getEditableText().toString();
                String author = authorEditField.getText().toString();
                String pack = packEditField.getText().toString();
                String sysName = humanName;
                
				// Example: "my item" with an empty pack gives sysName "my_item" and pack "@".
				callback.onNameSelected(humanName, sysName.replace(" ", "_"), author, TextUtils.isEmpty(pack) ? "@" : pack, slotNumber);
				
				// remember the entered pack name
				String packName = packEditField.getText().toString();
				// Only a non-empty pack is stored, so a blank entry keeps the previously
				// remembered name.
				if (!TextUtils.isEmpty(packName)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
					prefs.edit().putString(PREF_PACK_NAME, packName).apply();
				}
			}
		});
		
		final AlertDialog ad = builder.create();
		
		final TextView warning = (TextView) v.findViewById(R.id.warning_save);
		
		// The watcher is attached after this call, so the suggested name is not checked. With no
		// suggestion, a clock of 1234567 ms gives "item_1234".
		nameEditField.setText(TextUtils.isEmpty(suggest) ? "item_" + System.currentTimeMillis() / 1000 : suggest);
		
		nameEditField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Button saveBtn = ad.getButton(AlertDialog.BUTTON_POSITIVE);
				String name = s.toString();
				// In pyramid mode only the pattern decides, and the warning view is left
				// unchanged.
				if (isPyramid) {
					Pattern pat = Pattern.compile("[a-zA-Z0-9_]+");
					Matcher m = pat.matcher(name);
					ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(m.matches());
				} else {
					if (TextUtils.isEmpty(name)) {
						warning.setVisibility(View.GONE);
						saveBtn.setEnabled(false);
					} else {
						if (!FileUtils.isGoodFileName(name)) {
							warning.setVisibility(View.VISIBLE);
							warning.setText(R.string.illegal_symbols);
							saveBtn.setEnabled(false);
						} else {
							saveBtn.setEnabled(true);
							// The button is enabled first, then disabled again if a .ati file with
							// this name already exists in saveDir.
							if (new File(saveDir, name + ".ati").exists()) {
								warning.setVisibility(View.VISIBLE);
								warning.setText(R.string.file_exists);
								saveBtn.setEnabled(false);
							} else {
								warning.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		nameEditField.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				// Filling the pack field triggers the pack watcher, which checks the restored
				// value.
				packEditField.setText(prefs.getString(PREF_PACK_NAME, ""));
				return true;
			}
		});
		
		LinearLayout advLay = (LinearLayout) v.findViewById(R.id.save_item_advanced);
		advLay.setVisibility(isPyramid ? View.VISIBLE : View.GONE);
		packEditField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String name = s.toString();
				// The pack must be empty or letters, a dot, then letters: "abc.def" passes and
				// "abc" fails. The name is checked again too, so a valid pack cannot enable OK
				// while the name is invalid.
				Pattern pat = Pattern.compile("[a-zA-Z]+\\.[a-zA-Z]+");
				Matcher m = pat.matcher(name);
				ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
						(m.matches() || TextUtils.isEmpty(name))
						&& isNameValid(nameEditField.getText().toString(), saveDir, isPyramid));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		
		
		ad.show();
	}

	/**
	 * Applies the same rules as the name watcher but only returns a result and leaves the warning
	 * view alone.
	 */
	private static boolean isNameValid(String name, File saveDir, boolean isPyramid) {
		if (isPyramid) {
			return Pattern.compile("[a-zA-Z0-9_]+").matcher(name).matches();
		}
		return !TextUtils.isEmpty(name) && FileUtils.isGoodFileName(name)
				&& !new File(saveDir, name + ".ati").exists();
	}
}
