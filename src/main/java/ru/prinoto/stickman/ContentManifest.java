/*
 * On construction by injection with a Context, parses the asset content_manifest.xml with a pull
 * parser. It collects one SceneRepres per scene element, holding its id attribute, in document
 * order. Any read or parse error is rethrown as a RuntimeException, so construction fails.
 */
package ru.prinoto.stickman;

import android.content.Context;
import android.util.Xml;

import com.google.inject.Inject;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ContentManifest {
  
  private List<SceneRepres> mScenes = new LinkedList<SceneRepres>();
  
  @Inject
  ContentManifest(Context ctx) {
    try {
      parse(ctx.getAssets().open("content_manifest.xml"));
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  
  private void parse(InputStream is) throws Exception {
    
    XmlPullParser parser = Xml.newPullParser();

    // A null encoding lets the parser detect the encoding itself.
    parser.setInput(is, null);
    String name;

    int eventType = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {

      switch (eventType) {
      case XmlPullParser.START_TAG:

        name = parser.getName();

        // Matched case-insensitively; other tags are ignored, and nesting depth does not matter.
        if (name.equalsIgnoreCase("scene")) {
          SceneRepres scene = new SceneRepres();
          // Read with the empty namespace; a scene element without an id attribute gets a null
          // longId.
          scene.longId = parser.getAttributeValue("", "id");
          mScenes.add(scene);
        } 
        break;
      }

      eventType = parser.next();
    }
  }
  
  
  class SceneRepres {
    String longId;
  }
}
