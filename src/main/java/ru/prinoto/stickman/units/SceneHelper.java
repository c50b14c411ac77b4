/*
 * Stores a scene as XML and packs it into a zip archive, then rebuilds scenes and single items
 * from those formats. parseSceneModel walks pull-parser events with a current frame and a current
 * unit: a frame tag opens a Frame, a unit tag opens a Unit, point tags attach to that unit, and
 * the closing tags hand the unit to its frame and the frame to the scene, so points must sit
 * inside units and units inside frames. serialize writes the same tags and attributes back, and
 * parsePointData and the private serialize overload mirror each other for points.
 * performSaveToPath writes the model, thumbnails, audio, backgrounds, faces, item files,
 * animations and metadata as zip entries. performLoadingFromPath first extracts item and
 * background entries into read-only directories, then loads the model, audio, faces, animations
 * and metadata, and finally sorts the frames.
 */
package ru.prinoto.stickman.units;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import roboguice.util.Ln;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.utils.AudioUtils;

/**
 * Holds only static helpers and constants, so it keeps no state between calls.
 */
public class SceneHelper {

    public final static String AUTOSAVED = "aaa_autosaved";
    private static final String TAG = "stickman:SceneHelper";

    /**
     * Returns the last unit that was opened, or null when the stream has no unit tag. Each point
     * goes to the most recently opened unit, so a point tag must follow a unit tag. hostFrame only
     * goes to UnitsFactory; the unit is not added to it, and alpha, scale and the other
     * scene-level attributes are not read here.
     */
    static Unit parseItemModel(InputStream is, Frame hostFrame) throws XmlPullParserException, IOException {
        Unit unit = null;
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(is , null);

        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {   
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("unit")) {
                        String uname = parser.getAttributeValue("", "name");
                        String type = parser.getAttributeValue("", "type");
                        unit = UnitsFactory.createInstance(type, hostFrame);

                        // Meta text is URL-decoded as UTF-8, which undoes the URLEncoder step in
                        // serialize.
                        String meta = parser.getAttributeValue("", "meta");
                        if (!TextUtils.isEmpty(meta)) {
                            unit.setMetadata(URLDecoder.decode(meta, "UTF-8"));
                        }

                        unit.setName(uname);

                    } else if ("point".equalsIgnoreCase(name)) {
                        UPoint point = parsePointData(parser, unit);
                        unit.addPoint(point);
                    }
                    break;
            }
        }

        return unit;
    }

    /**
     * Reads the attributes of the point tag the parser is currently on. x, y and id are required,
     * because Integer.parseInt throws NumberFormatException on a missing value. A missing "fixed"
     * reads as false.
     */
    private static UPoint parsePointData(XmlPullParser parser, Unit ownUnit) {
        int x = Integer.parseInt(parser.getAttributeValue("", "x"));
        int y = Integer.parseInt(parser.getAttributeValue("", "y"));
        int id = Integer.parseInt(parser.getAttributeValue("", "id"));

        UPoint point = new UPoint(x ,y);
        point.setId(id);
        point.setOwnUnit(ownUnit);

        point.mFixed = Boolean.parseBoolean(parser.getAttributeValue("", "fixed"));

        String attachable = parser.getAttributeValue("", "attachable");
        // attached is only looked at when attachable is present, and any value other than
        // "master", not just "slave", becomes 2.
        if (!TextUtils.isEmpty(attachable)) {

            // 1 - master, 2 - slave
            if (attachable.equals("master")) {
                point.mAttachable = 1;
            } else {
                point.mAttachable = 2;
            }

            String attached = parser.getAttributeValue("", "attached");
            if (!TextUtils.isEmpty(attached)) {
                // The value has the form "<unit name>&<point id>", as serialize writes it; for
                // example "common:arm#1&4" gives the name "common:arm#1" and the id 4. checkState
                // throws IllegalStateException unless there are exactly two parts, so unit names
                // must not contain '&'.
                String[] ar = attached.split("&");
                Preconditions.checkState(ar.length == 2);
                point.mAttachedId = Integer.parseInt(ar[1]);

                point.mAttachedUnitName = ar[0];
            }
        }

        // Base points carry no parent. Every other point must have "par", or parseInt throws.
        boolean isBase = Boolean.parseBoolean(parser.getAttributeValue("", "base"));
        if (isBase) {
            point.setBase(isBase);
        } else {
            int parent_id = Integer.parseInt(parser.getAttributeValue("", "par"));
            point.mParentId = parent_id;
        }

        String name = parser.getAttributeValue("", "name");
        if (!TextUtils.isEmpty(name)) {
            // An empty name is skipped, so the point keeps its existing mSemanticName.
            point.mSemanticName = name;
        }

        return point;
    }

    /**
     * Replaces scene.mFrames with a new list filled in document order. It returns the names of the
     * units it read with their "#n" suffix removed, so repeated copies of one item collapse into a
     * single entry.
     */
    static Set<String> parseSceneModel(Scene scene, InputStream is) throws XmlPullParserException, IOException {
        Set<String> unitNames = new HashSet();

        scene.mFrames = new ArrayList<Frame>();
        Frame frame = null;
        Unit unit = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is , null);

        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            String name = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if ("unit".equalsIgnoreCase(name)) {
                        String type = parser.getAttributeValue("", "type");

                        // The unit gets the frame that is currently open, so unit tags must sit
                        // inside a frame tag. Outside one, frame is null and the unit's end tag
                        // cannot add it.
                        unit = UnitsFactory.createInstance(type, frame);

                        String uname = parser.getAttributeValue("", "name");

                        // A name with no scene part gets the "common:" prefix; for example "arm#2"
                        // becomes "common:arm#2", which adds "common:arm" to the returned set.
                        if (TextUtils.isEmpty(Scene.extractSceneName(uname))) {
                            uname = "common:" + uname;
                        }

                        unit.setName(uname);

                        unitNames.add(removeNumber(uname));

                        String meta = parser.getAttributeValue("", "meta");
                        if (!TextUtils.isEmpty(meta)) {
                            unit.setMetadata(URLDecoder.decode(meta, "UTF-8"));
                        }

                        String salpha = parser.getAttributeValue("", "alpha");
                        if (!TextUtils.isEmpty(salpha)) {
                            unit.mAlpha = Float.parseFloat(salpha);
                        }

                        String sscale = parser.getAttributeValue("", "scale");
                        if (!TextUtils.isEmpty(sscale)) {
                            unit.mScale = Float.parseFloat(sscale);
                        }

                        String sface = parser.getAttributeValue("", "faceId");
                        if (!TextUtils.isEmpty(sface)) {
                            int id = Integer.parseInt(sface);
                            // A faceId of -1 leaves the unit's own default. serialize also omits
                            // the attribute when mFaceId is -1.
                            if (id != -1) {
                                unit.mFaceId = id;
                            }
                        }

                        String sarrange = parser.getAttributeValue("", "arrange");
                        if (!TextUtils.isEmpty(sarrange)) {
                            unit.setArrange(Integer.parseInt(sarrange));
                        }

                        // A missing "flipped" attribute reads as false.
                        unit.setFlipped(Boolean.parseBoolean(parser.getAttributeValue("", "flipped")));

                        String sstate = parser.getAttributeValue("", "state");
                        if (!TextUtils.isEmpty(sstate)) {
                            unit.mAssetsState = Integer.parseInt(sstate);
                        }

                        // state -1 is read as a flipped unit in state 0
                        if (unit.mAssetsState == -1) {
                            unit.mAssetsState = 0;
                            unit.setFlipped(true);
                        }

                    } else if ("point".equalsIgnoreCase(name)) {
                        UPoint point = parsePointData(parser, unit);
                        unit.addPoint(point);                        

                    } else if ("frame".equalsIgnoreCase(name)) {
                        // Every frame needs an integer id.
                        int id = Integer.parseInt(parser.getAttributeValue("", "id"));

                        frame = new Frame(scene, id);

                        String sbg = parser.getAttributeValue("", "bg");
                        if (!TextUtils.isEmpty(sbg)) {
                            // bg and camera hold the strings that mBgMove.serialize and
                            // mCameraMove.serialize produce in serialize.
                            frame.mBgMove.deserialize(sbg);
                        }

                        String sCam = parser.getAttributeValue("", "camera");
                        if (!TextUtils.isEmpty(sCam)) {
                            frame.mCameraMove.deserialize(sCam);
                        }

                        String sname = parser.getAttributeValue("", "bg_name");
                        if (!TextUtils.isEmpty(sname)) {
                            frame.setBg(sname);
                        }

                    } else if ("scene".equalsIgnoreCase(name)) {
                        String sw = parser.getAttributeValue("", "w");
                        String sh = parser.getAttributeValue("", "h");
                        if (!TextUtils.isEmpty(sw) && !TextUtils.isEmpty(sh)) {
                            // The size is only replaced when both w and h are present; otherwise
                            // the scene keeps its current mSize.
                            scene.mSize = SceneSize.findSize(Integer.parseInt(sw), Integer.parseInt(sh));
                        }
                        String ifrs = parser.getAttributeValue("", "interframes");
                        // A missing interframes count falls back to entry 1 of the
                        // INTERFRAMES_NUMBER setting.
                        scene.mInterframesNum = TextUtils.isEmpty(ifrs) ? StickmanApp.getSettings().INTERFRAMES_NUMBER[1] : Integer.parseInt(ifrs);

                        String spp = parser.getAttributeValue("", "pivot_points");
                        if (!TextUtils.isEmpty(spp)) {
                            // The pivot points are a Gson JSON array, the same form serialize
                            // writes.
                            scene.mPivotPoints = StickmanApp.sGson.fromJson(spp, VariableSpeedFragment.PivotPoint[].class);
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // A closing unit tag hands the unit to the current frame, and a closing frame
                    // tag appends the frame to the scene, so the frame list keeps document order.
                    if (name.equalsIgnoreCase("unit")) {
                        frame.addUnit(unit);
                        unit = null;

                    } else if (name.equalsIgnoreCase("frame")){
                        scene.mFrames.add(frame);
                        frame = null;
                    }
                    break;
            }
        }

        return unitNames;
    }

    /**
     * Transforms "sh#1" into "sh", leaving "sh" as is
     */
    public static String removeNumber(String name) {
        // split keeps only the text before the first '#': "a#1#2" gives "a", and "#1" gives an
        // empty string.
        if (name.contains("#")) {
            return name.split("#")[0];
        } else {
            return name;
        }
    }

    /**
     * Serializes the scene into xml
     */
    public static StringWriter serialize(Scene scene) throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);


        // The true value marks the document as standalone in the XML declaration.
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "scene");
        serializer.attribute("", "version_code", ""+EnvUtils.getVersionCode());
        serializer.attribute("", "w", "" + scene.mSize.w);
        serializer.attribute("", "h", "" + scene.mSize.h);
        serializer.attribute("", "interframes", "" + scene.mInterframesNum);
        if (scene.mPivotPoints != null && scene.mPivotPoints.length != 0) {
            Log.d(TAG, StickmanApp.sGson.toJson(scene.mPivotPoints));
            serializer.attribute("", "pivot_points", StickmanApp.sGson.toJson(scene.mPivotPoints));
        }

            for (Frame frame : scene.getFrames()) {
            // Frames with id -1 are left out, so they do not come back after a save and reload.
            if (frame.getId() == -1) {
                continue;
            }

            serializer.startTag("", "frame");
            serializer.attribute("", "id", "" + frame.getId());
            serializer.attribute("", "bg", frame.mBgMove.serialize());
            serializer.attribute("", "camera", frame.mCameraMove.serialize());
            serializer.attribute("", "bg_name", frame.getBg());

            for (Unit unit : frame.getUnits()) {
                serializer.startTag("", "unit");
                serializer.attribute("", "name", unit.getName());

                // Meta is URL-encoded so that any text fits in an attribute value; the parser
                // decodes it.
                String metaString = unit.mMeta == null ? null : unit.mMeta.toString();

                if (!TextUtils.isEmpty(metaString)) {
                    serializer.attribute("", "meta", URLEncoder.encode(metaString, "UTF-8"));
                }

                String type = unit.getType();
                // When the type is empty the attribute is omitted, and the parser then passes a
                // null type to UnitsFactory.
                if (!TextUtils.isEmpty(type)) {
                    serializer.attribute("", "type", type);
                }

                serializer.attribute("", "flipped", ""+unit.mFlipped);
                serializer.attribute("", "arrange", ""+unit.mArrange);
                serializer.attribute("", "scale", ""+unit.mScale);
                serializer.attribute("", "alpha", ""+unit.mAlpha);
                serializer.attribute("", "state", ""+unit.mAssetsState);

                if (unit.mFaceId != -1) {
                    serializer.attribute("", "faceId", ""+unit.mFaceId);
                }

                for (UPoint point : unit.getPoints()) {
                    // Calls the private overload below to write each point.
                    serialize(serializer, point);
                }
                serializer.endTag("", "unit");
            }

            serializer.endTag("", "frame");
        }

        serializer.endTag("", "scene");
        serializer.endDocument();

        return writer;
    }

    /**
     * Writes one point tag for parsePointData to read back. Coordinates are cast to int, which
     * truncates toward zero: 12.7 is written as 12 and -3.6 as -3.
     */
    private static void serialize(XmlSerializer serializer, UPoint point) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "point");
        serializer.attribute("", "id", ""+point.getId());
        serializer.attribute("", "x", "" + (int) point.x);
        serializer.attribute("", "y", "" + (int) point.y);

        if (point.isBase()) {
            serializer.attribute("", "base", "true");
        } else {
            serializer.attribute("", "par", "" + point.mParentId);
        }

        if (point.mFixed) {
            serializer.attribute("", "fixed", "true");
        }

        // 0 writes nothing, 2 writes slave, and any other nonzero value writes master.
        if (point.mAttachable != 0) {
            if (point.mAttachable == 2) {
                serializer.attribute("", "attachable", "slave");
                UPoint attached = point.getAttached();
                if (attached != null) {
                    // The linked point's id must equal the stored mAttachedId, or
                    // IllegalStateException is thrown. The value is the host unit name and the id
                    // joined by '&'.
                    Preconditions.checkState(attached.getId() == point.mAttachedId);
                    serializer.attribute("", "attached", attached.getHostUnit().getName() + "&" + point.mAttachedId);
                }
            } else {
                serializer.attribute("", "attachable", "master");
            }
        }

        if (!TextUtils.isEmpty(point.mSemanticName)) {
            serializer.attribute("", "name", point.mSemanticName);
        }

        serializer.endTag("", "point");
    }

    /**
     * Deletes any file already at path and returns its absolute path once the archive is written.
     * thumb must not be null; preview is optional. The finally block closes the stream even when
     * an entry fails, which leaves a partial archive at path.
     */
    public static String performSaveToPath(String path, Bitmap thumb, Bitmap preview, Scene scene, boolean skipAudio) throws Exception {
        // create archive
        File saveArch = new File(path);

        if (saveArch.exists()) {
            Ln.d("Warning: overriding");
            saveArch.delete();
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(saveArch));
        try {

            // model.xml
            ZipEntry entry = new ZipEntry("model.xml");
            zos.putNextEntry(entry);
            scene.writeSceneToXml(zos);
            zos.closeEntry();

            // thumb
            entry = new ZipEntry("thumb.png");
            zos.putNextEntry(entry);
            // PNG is lossless, so the quality value of 100 has no effect.
            thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            // thumb_big
            if (preview != null) {
                entry = new ZipEntry("thumb_big.png");
                zos.putNextEntry(entry);
                preview.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }


            // voice or music
            AudioManager am = AudioManager.getInstance();

            // A recorded voice takes priority over music, and skipAudio leaves out both.
            if (!skipAudio && am.hasVoiceRecorded()) {
                entry = new ZipEntry("voice.wav");
                zos.putNextEntry(entry);
                am.writeAudioBuffer(zos);
                zos.closeEntry();

            } else if (!skipAudio && am.hasMusicSelected()) {
                String format = AudioManager.getMusicFormat(scene.mAudioData);
                // The entry name is the format string appended to "music". The loader finds it by
                // checking extensions from AudioUtils.SUPPORTED_FORMATS.
                entry = new ZipEntry("music" + format);
                zos.putNextEntry(entry);
                am.writeMusic(zos, scene.mAudioData);
                zos.closeEntry();
            }

            // user made bgs
            Set<String> set = new HashSet<String>();
            // The set stores each background once, even when several frames share it.
            for (Frame frame : scene.getFrames()) {
                set.add(frame.getBg());
            }

            for (String bgKey : set) {
                if (BackgroundData.getBgType(bgKey) == BackgroundData.BG_TYPE.BG_USER_MADE) {
                    File arch = BackgroundData.findArchiveOfUsermade(bgKey);
                    // Entries under "_bgs/" are the ones the loader extracts into
                    // CUSTOM_BG_DIR_RO.
                    ZipEntry bgEntry = new ZipEntry("_bgs/" + Scene.extractOwnName(arch.getName()));
                    zos.putNextEntry(bgEntry);
                    IOUtils.copy(new FileInputStream(arch), zos);
                    zos.closeEntry();
                }
            }

            if (!scene.faces().mSet.isEmpty()) {
                // faces.json
                String descr = scene.faces().makeJsonDescription();
                ZipEntry fentry = new ZipEntry("faces/faces.json");
                zos.putNextEntry(fentry);
                // Written in the default charset, and the loader decodes faces.json with the same
                // charset.
                zos.write(descr.getBytes(Charset.defaultCharset()));
                zos.closeEntry();

                for (Face face : scene.mFaces.mSet) {
                    // Each bitmap's entry name is built from the face id, so the loader can find
                    // it from the id in faces.json.
                    ZipEntry fbentry = new ZipEntry("faces/" + face.mId + ".png");
                    zos.putNextEntry(fbentry);
                    face.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                    zos.closeEntry();
                }
            }

            // personal and external items

            Set<String> usedCustoms = new HashSet<String>();
            Set<String> usedExternals = new HashSet<>();
            for (Frame frame : scene.mFrames) {
                for (Unit unit : frame.getUnits()) {
                    String fullName = unit.getName();
                    String sceneName = Scene.extractSceneName(fullName);
                    String ownName = removeNumber(Scene.extractOwnName(fullName));
                    if ("@".equals(sceneName)) {
                        usedCustoms.add(ownName);
                    } else if (sceneName.contains(".")) { // external item
                        usedExternals.add(removeNumber(fullName));
                    }
                }
            }

            for (String custom : usedCustoms) {
                // The writable items directory is searched first, then the read-only one.
                File customFile = new File(StickmanApp.getCustomItemsDir(), custom + ".ati");
                if (!customFile.exists()) {
                    // looking for an item in read-only directory
                    customFile = new File(StickmanApp.getCustomROItemsDir(), custom + ".ati");
                    if (!customFile.exists()) {
                        Log.e(TAG, "custom item not found: " + custom);
                    }
                }
                // Personal items go at the root of the archive; the loader writes every .ati entry
                // into the read-only items directory.
                ZipEntry ventry = new ZipEntry(custom + ".ati");
                zos.putNextEntry(ventry);
                IOUtils.copy(new FileInputStream(customFile), zos);
                zos.closeEntry();
            }


            for (String ext : usedExternals) {
                String pack = Scene.extractSceneName(ext);
                String own = Scene.extractOwnName(ext);
                File extFile = new File(ExternalPack.getPath(pack, ExternalPack.ASSET.ITEMS), own + ".ati");
                if (!extFile.exists()) {
                    Log.e(TAG, "ext item not found: " + ext);
                }

                // For example, pack "a.b" and item "tree" give "a.b/items/tree.ati". The loader
                // keeps this relative path under the read-only items directory.
                ZipEntry ventry = new ZipEntry(pack + "/items" + '/' + own + ".ati");
                zos.putNextEntry(ventry);
                IOUtils.copy(new FileInputStream(extFile), zos);
                zos.closeEntry();
            }


            // animations
            if (!scene.mUnitAnimations.isEmpty()) {
                // Stored as a Gson JSON array of the map's values; the loader puts them back keyed
                // by unitname.
                UnitAnimation[] animations = SceneHelper.getSceneAnimations(scene);
                ZipEntry fentry = new ZipEntry("animations.txt");
                zos.putNextEntry(fentry);

                String json = StickmanApp.sGson.toJson(animations, UnitAnimation[].class);
                // getBytes uses the default charset, as does the new String(bytes) that decodes it
                // on load.
                InputStream is = new ByteArrayInputStream(json.getBytes());
                IOUtils.copy(is, zos);
                zos.closeEntry();
            }

            // metadata
            if (scene.mMetadata == null) {
                scene.mMetadata = new SceneMetadata();
                scene.mMetadata.update(scene);
            }
            Log.d("Scene metadata", scene.mMetadata.toString());

            String mjson = scene.mMetadata.toString();
            ZipEntry fentry = new ZipEntry("metadata.txt");
            zos.putNextEntry(fentry);
            InputStream is = new ByteArrayInputStream(mjson.getBytes());
            IOUtils.copy(is, zos);
            zos.closeEntry();

        } finally {
            zos.close();
        }
        return saveArch.getAbsolutePath();
    }

    /**
     * Throws FileNotFoundException when path does not exist. Item and background files are
     * extracted before scene.load reads the model, and audio, faces, animations and metadata
     * follow the model.
     */
    public static void performLoadingFromPath(Scene scene, String path) throws Exception {
        if (!FileUtils.exists(path)) {
            throw new FileNotFoundException("There is no " + path);
        }

        ZipFile zipFile = new ZipFile(path);

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            // Any .ati entry, including pack paths like "a.b/items/tree.ati", goes under the
            // read-only items directory with its relative path kept, and mkdirs creates the
            // folders in between.
            if (e.getName().endsWith(".ati")) {
                File targetFile = new File(StickmanApp.getCustomROItemsDir(), e.getName());
                // Entries whose canonical target lies outside the directory, such as "../x.ati",
                // are skipped without error.
                if (!isInsideDir(new File(StickmanApp.getCustomROItemsDir(), "."), targetFile)) {
                    continue;
                }
                targetFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(targetFile);
                // The bytes are read again by entry name through ZipUtils rather than from
                // zipFile.
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, e.getName());
                IOUtils.copy(new ByteArrayInputStream(bos.toByteArray()), fos);
                IOUtils.closeQuietly(fos);

            } else if (e.getName().endsWith(".zip")
                            && e.getName().startsWith("_bgs/")) {
                // replace removes every "_bgs/" in the name, not only the leading one.
                File targetFile = new File(StickmanApp.CUSTOM_BG_DIR_RO, e.getName().replace("_bgs/", ""));
                if (!isInsideDir(new File(StickmanApp.CUSTOM_BG_DIR_RO, "."), targetFile)) {
                    continue;
                }
                // The old file is deleted and recreated so the archive's copy replaces it.
                targetFile.delete();
                targetFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(targetFile);
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, e.getName());
                IOUtils.copy(new ByteArrayInputStream(bos.toByteArray()), fos);
                IOUtils.closeQuietly(fos);
            }
        }


        // model
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, "model.xml");
        scene.load(new ByteArrayInputStream(bos.toByteArray()));

        // bg
        Bitmap bg = ZipUtils.getBitmap(path, "bg.png");
        if (bg != null) {
            String name = System.currentTimeMillis() + "";
            BackgroundUtils.wrapBitmapIntoArchive(bg, null, name, true, Bitmap.CompressFormat.PNG);
            BackgroundBitmapsHeap.getInstance().put(name, bg);

            String bgString = "usermade:" + name;
            for (Frame frame : scene.getFrames()) {
                frame.setBg(bgString);
            }
        }


        AudioManager am = AudioManager.getInstance();

        // A voice track takes priority. Otherwise the names of entries with supported extensions
        // are gathered, and if there are none the scene is set to no audio.
        if (ZipUtils.hasFile(path, "voice.wav")) {
            Log.i(TAG, "loading voice");
            am.loadRecordedVoice(path, "voice.wav", scene.mAudioData);

        } else {

            // checking for external music, it could be several even, only first one is taken
            Set<String> audio = new HashSet();
            for (String ext : AudioUtils.SUPPORTED_FORMATS) {
                audio.addAll(ZipUtils.findWithExtension(path, ext));
            }

            if (audio.isEmpty()) {
                am.setModeNoAudio(scene.mAudioData);
            } else {
                // The set has no fixed order, so with several music entries the one loaded is
                // whichever the iterator returns first.
                String firstOcc = audio.iterator().next();
                Log.i(TAG, "loading music " + firstOcc);
                am.loadMusicFromArchive(path, audio.iterator().next(), scene.mAudioData);
            }
        }

        // This runs after either branch so the audio state built into scene.mAudioData is handed
        // to the manager.
        am.setData(scene.mAudioData);

        // faces
        if (ZipUtils.hasFile(path, "faces/faces.json")) {
            ByteArrayOutputStream mbos = ZipUtils.fetchFileAsByteArray(path, "faces/faces.json");
            Face[] faces = StickmanApp.sGson.fromJson(new String(mbos.toByteArray(), Charset.defaultCharset()), Face[].class);

            for (Face face : faces) {
                // Each face's bitmap is read from the "faces/<id>.png" entry written during save.
                face.mBitmap = ZipUtils.getBitmap(path, "faces/" + face.mId+".png");
                scene.faces().registerFace(face);
            }
        }

        // animations
        if (ZipUtils.hasFile(path, "animations.txt")) {
            ByteArrayOutputStream mbos = ZipUtils.fetchFileAsByteArray(path, "animations.txt");
            UnitAnimation[] animations = StickmanApp.sGson.fromJson(new String(mbos.toByteArray()), UnitAnimation[].class);

            // Gson gives null for empty text, so an empty animations file adds nothing.
            if (animations != null) {
                SceneHelper.setSceneAnimations(scene, animations);
            }
        }

        // metadata
        if (ZipUtils.hasFile(path, "metadata.txt")) {
            ByteArrayOutputStream mbos = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
            scene.mMetadata = SceneMetadata.create(new String(mbos.toByteArray()));
        }

        // Units are sorted by arrange and edges by layer once everything is loaded.
        for (Frame frame : scene.getFrames()) {
            frame.sortUsingArrange();
        }
        scene.sortEdgesByLayer();
    }

    // true if the target lies inside the given directory
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Reads model.xml from the item's archive, builds the unit for hostFrame without adding it,
     * and loads custom or external assets by type. A name with no ':' gets "@:", so "tree" becomes
     * "@:tree", which performSaveToPath then treats as a personal item.
     */
    public static Unit instantiateItem(Frame hostFrame, Manifest.Item item) throws Exception {
        Scene scene = hostFrame.getScene();

        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(item.getFullPath(), "model.xml");
        InputStream is = new ByteArrayInputStream(bos.toByteArray());
        Unit unit = SceneHelper.parseItemModel(is, hostFrame);

        if (item.mType == Manifest.Item.TYPE.CUSTOM) {
            scene.mUnitsAssets.loadCustomItemAssets(item.getFullName());
        } else if (item.mType == Manifest.Item.TYPE.EXTERNAL) {
            scene.mUnitsAssets.loadExternalPackAssets(item.getFullName());
        }

        if (!unit.getName().contains(":")) {
            unit.setName("@:" + unit.getName());
        }

        return unit;
    }

    public static String performSave(String fname, Bitmap thumb, Bitmap thumbBig, Scene scene, boolean skipAudio) throws Exception {
        // Turns the save name into an archive path with getSaveArchiveName.
        return SceneHelper.performSaveToPath(StickmanApp.getSaveArchiveName(fname), thumb, thumbBig, scene, skipAudio);
    }

    /**
     * Empties the internal audio directory, then loads only scenes/<name>/model.xml from the
     * assets. Any failure is rethrown as a RuntimeException.
     */
    public static void performLoadingFromAssets(AssetManager assets, Scene scene, String name) {
        try {
            FileUtils.cleanDirectory(StickmanApp.INTERNAL_AUDIO_DIR);
            InputStream is = assets.open("scenes" + '/' + name + "/model.xml");
            scene.load(is);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot load a model");
        }
    }

    public static Bitmap makeDefaultThumb() {
        // Returns a new blank 70×70 bitmap for use when no thumbnail exists.
        return Bitmap.createBitmap(70, 70, Bitmap.Config.RGB_565);
    }

    private static UnitAnimation[] getSceneAnimations(Scene scene) {
        // The array follows the iteration order of the map's values.
        ArrayList<UnitAnimation> list = new ArrayList<UnitAnimation>(scene.mUnitAnimations.size());
        list.addAll(scene.mUnitAnimations.values());
        return list.toArray(new UnitAnimation[0]);
    }

    private static void setSceneAnimations(Scene scene, @NonNull UnitAnimation[] anims) {
        for (UnitAnimation an : anims) {
            // Animations are keyed by unitname; an existing entry with the same name is replaced,
            // and the map is not cleared first.
            scene.mUnitAnimations.put(an.unitname, an);
        }
    }
}
