/*
 * Builds a key-to-text translation map for one scene, read from an external pack file or from the
 * app's assets. Both sources try the device language first and then English. Both feed parse,
 * which collects the text of each string element under its name attribute. translate then looks
 * keys up, returning null when a key is absent. Load errors are printed, leaving the map empty or
 * partly filled.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

public class SuperManifestTranslator {

	private Map<String, String> mTranslate = new HashMap<String, String>();
	/**
	 * The context is read from the app instance when the object is created.
	 */
	private Context mCtx = StickmanApp.sInstance;

	SuperManifestTranslator(String scene, boolean external) {
		if (external) {
			initFromFile(scene);
		} else {
			initFromAssets(scene);
		}
	}

	private void initFromFile(String scene) {
		String lang = mCtx.getResources().getConfiguration().locale
				.getLanguage();

		File f = new File(ExternalPack.getTranslationPath(scene, lang));

		// Falls back to the English file; if that is missing too, the map stays empty.
		if (!f.exists()) {
			f = new File(ExternalPack.getTranslationPath(scene, "en"));
			if (!f.exists()) {
				return;
			}
		}

		try {
			parse(new FileInputStream(f));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	String translate(String string) {
		// Returns null for unknown keys, so callers can keep their own text.
		return mTranslate.containsKey(string) ? mTranslate.get(string) : null;
	}

	private void initFromAssets(String scene) {
		String prefix = "translate_";
		String folder = "scenes/" + scene;

		String suffix = ".xml";

		Locale loc = mCtx.getResources().getConfiguration().locale;
		String lang = loc.getLanguage();

		try {
			AssetManager am = mCtx.getAssets();
			String[] files = am.list(folder);
			List<String> filesList = Arrays.asList(files);
			String fileName;
			// Any language without its own file falls back to English; if that asset is missing,
			// open throws and the exception is caught below.
			if (filesList.contains(prefix + lang + suffix)) {
				fileName = prefix + lang + suffix;
			} else {
				fileName = prefix + "en" + suffix;
			}
			InputStream is = am.open(folder + "/" + fileName);
			parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void parse(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser find the encoding itself.
		parser.setInput(is, null); 
		String currentKey = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("string")) {
					String key = parser.getAttributeValue("", "name");
					currentKey = key;
				} else {
					// Any other start tag clears the key, so text inside nested elements is not
					// stored.
					currentKey = null;
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("string")) {
					currentKey = null;
				}
				break;
			case XmlPullParser.TEXT:
				if (currentKey != null) {
					String val = parser.getText();
					// A repeated name overwrites the earlier value.
					mTranslate.put(currentKey, val);
				}
				break;
			}
			eventType = parser.next();
		}
	}
}
