/*
 * Stores a unit as a zip archive and rebuilds it from one. Saving writes model.xml with points
 * relative to the base point, a PNG per picture frame state plus optional SVG, assets.xml linking
 * edges to those entries, thumb.png, an empty name marker and meta.txt JSON. Loading resets the
 * scene, parses model.xml into the unit, then assets.xml into pictures bound to edges, then meta,
 * in that order because asset records find edges by the point ids the model restored. Other
 * helpers move one bone picture through a Bundle using fixed files under BitmapUtils.sUtilDir, and
 * answer questions by parsing only model.xml from an assets folder or an archive.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.gson.Gson;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.fingerpaint.SVGHelper;
import ru.prinoto.stickman.editor2.fingerpaint.SVGSerializer;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;

public class CustomUnitIO {

    /**
     * Written into the meta of every saved archive; originalLength multiplies archive edge lengths
     * by meta.scale, so a 200 pixel edge is reported as 100.
     */
    private static final float DEFAULT_SCALE = 0.5f;

    /**
     * Mirrors makeBmFilename; group 1 is the picture id and group 2 the state, so
     * "bm_7_state_2.png" yields picture 7, state 2. Changing either the format or the pattern
     * alone breaks loading of versioned archives.
     */
    private static final Pattern sBmNamePattern = Pattern.compile("bm_(\\d+)_state_(\\d+).png");
    private static final Pattern sSvgNamePattern = Pattern.compile("svg/v_(\\d+)_state_(\\d+).svg");

    /**
     * Side of the blank RGB_565 thumbnail that save substitutes when the caller passes no bitmap.
     */
    public static final int THUMB_SIZE = 90;

    /**
     * Pack assigned by loadModel when the stored unit name carries no pack prefix.
     */
    public static final String PACK_CUSTOM_ITEMS = "@";
    public static final String NAME_UNDO = "~undo";
    public static final String NAME_PREVIEW = "~preview";

    /**
     * write compresses the thumbnail without a null check, so a missing bitmap is replaced here by
     * a blank 90x90 one; the archive path write returns is discarded.
     */
    public static void save(UnitDrawingScene scene, String dstpath, String name, String pack, Bitmap bm, boolean withSVG) throws Exception {
        if (bm == null) {
            bm = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565);
        }
        write(scene, dstpath, name, pack, bm, withSVG);
    }

    /**
     * Hydrate the scene's {@link EditUnit} from saved state
     * @return the scene's EditUnit instance
     */
    public static EditUnit loadItemFromPath(String fname, UnitDrawingScene scene) throws Exception {
        // Checked up front so a missing archive fails before the scene is touched.
        if (!FileUtils.exists(fname)) {
            throw new FileNotFoundException("There is no " + fname);
        }

        // The scene is cleared before anything is read; loadAssets later creates pictures in this
        // same scene and binds them to the unit's edges.
        scene.reset();

        // The whole model.xml entry is buffered in memory and parsed from the byte copy.
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(fname, "model.xml");
        loadModel(new ByteArrayInputStream(bos.toByteArray()), scene.unit());

        loadAssets(fname, scene);
        // loadMeta never returns null, so mMeta is always set even for archives without meta.txt.
        scene.unit().mMeta = loadMeta(fname);
        return scene.unit();
    }

    /**
     * Returns the parsed meta.txt JSON, or a fresh UnitMeta when the file does not exist, has no
     * meta.txt entry, or any exception escapes; if reading the entry fails the creator yields an
     * empty string, which is still handed to fromJson.
     */
    public static UnitMeta loadMeta(String fname) {
        try {
            File file = new File(fname);
            if (file.exists()) {
                if (ZipUtils.hasFile(file.getAbsolutePath(), "meta.txt")) {
                    String stringMeta = (String) ZipUtils.fromZip(file, "meta.txt", new ZipUtils.ICreator() {
                        @Override
                        public Object create(InputStream is) {
                            try {
                                return IOUtils.toString(is);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                IOUtils.closeQuietly(is);
                            }
                            return "";
                        }
                    });
                    return UnitMeta.fromJson(stringMeta);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new UnitMeta();
    }
    
    /**
     * Empties the unit, then walks the XML once: the "unit" tag sets pack and name, each "point"
     * tag appends one point, and every other event is ignored. Derived state is refreshed only
     * after all points are in place, so it sees the full point list.
     */
    private static void loadModel(InputStream is, EditUnit unit) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);

        unit.reset();
        unit.clear();
        
        int eventType = parser.getEventType(); 
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType){
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                String name = parser.getName();
                if (name.equalsIgnoreCase("unit")) {
                    // "custom:chair" gives pack "custom" and name "chair"; plain "chair" gives an
                    // empty pack, replaced by "@". A missing name attribute makes extractPackName
                    // return "<null>" and extractOwnName throw NullPointerException.
                    String fullname = parser.getAttributeValue("", "name");
                    String pname = extractPackName(fullname);
                    if (TextUtils.isEmpty(pname)) {
                        pname = CustomUnitIO.PACK_CUSTOM_ITEMS;
                    }
                    unit.mPack = pname;
                    unit.mName = extractOwnName(fullname);
                    Log.e("Unpacking ", unit.mPack + ":" + unit.mName);
                } else if (name.equalsIgnoreCase("point")) {
                    EditPoint point = parsePointData(parser, unit);
                    unit.mPoints.add(point);
                }
                break;
            default:
                break;
            }
            eventType = parser.next();
        }
        
        unit.updateInternalState();
    }    

    private static EditPoint parsePointData(XmlPullParser parser, EditUnit ownUnit) {
        // x, y and id are mandatory; a missing or non-numeric value makes Integer.parseInt throw
        // NumberFormatException, aborting the whole load.
        int x = Integer.parseInt(parser.getAttributeValue("", "x"));
        int y = Integer.parseInt(parser.getAttributeValue("", "y"));
        int id = Integer.parseInt(parser.getAttributeValue("", "id"));
        
        EditPoint point = new EditPoint(x, y);
        point.setId(id);
        point.setOwnUnit(ownUnit);  
        // parseBoolean of an absent attribute is false, so only an explicit "true" marks the point
        // fixed; the semantic name stays null when absent.
        point.mFixed = Boolean.parseBoolean(parser.getAttributeValue("", "fixed"));
        point.mSemanticName = parser.getAttributeValue("", "name");
        String attachable = parser.getAttributeValue("", "attachable");
        if (!TextUtils.isEmpty(attachable)) {
            // 1 = master, 2 = slave
            if ("master".equals(attachable)) {
                point.mAttachable = 1;
            } else {
                point.mAttachable = 2;
            }
        }

        // Base points are written without "par"; every other point must carry it or parseInt
        // throws.
        if (Boolean.parseBoolean(parser.getAttributeValue("", "base"))) {
            point.setBase(true);
        } else {
            point.mParentId = Integer.parseInt(parser.getAttributeValue("", "par"));
        }
        
        return point;
    }

    /**
     * Each edgeAsset tag describes one frame state of the picture drawn on the edge between points
     * start and end. The version attribute on the unit tag selects the decoding: a positive
     * version takes picture id and state from the bm entry name, so tags sharing an id merge into
     * one picture, while version 0 gives each distinct bm name its own new picture at state 0.
     * Weights are sorted and filled in only after every tag is read.
     */
    private static void loadAssets(String filename, UnitDrawingScene scene) throws Exception {
        EditUnit unit = scene.unit();
        Map<String, BonePicture> bmNamesToPics = new HashMap<>();

        int appVersion = 0;
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(filename, "assets.xml");
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(bos.toByteArray()), null);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType){
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:                        
                String name = parser.getName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                } else if ("unit".equalsIgnoreCase(name)) {
                    if (!TextUtils.isEmpty(parser.getAttributeValue("", "version"))) {
                        appVersion = Integer.parseInt(parser.getAttributeValue("", "version"));
                    }
                } else if ("edgeAsset".equalsIgnoreCase(name)) {
                    int start = Integer.parseInt(parser.getAttributeValue("", "start"));
                    int end = Integer.parseInt(parser.getAttributeValue("", "end"));
                    // The start and end ids must name an edge of the model loaded earlier; the
                    // returned edge is dereferenced below without a null check.
                    EditEdge edge = unit.findEdgeByPointsId(start, end);

                    int x_offset = Integer.parseInt(parser.getAttributeValue("", "x_offset"));
                    int y_offset = Integer.parseInt(parser.getAttributeValue("", "y_offset"));
                    
                    // Weight is optional; without it the edge keeps the weight it already had.
                    String sweight = parser.getAttributeValue("", "weight");
                    if (!TextUtils.isEmpty(sweight)) {
                        edge.mWeight = Integer.parseInt(parser.getAttributeValue("", "weight"));
                    }
                    
                    String bmName = parser.getAttributeValue("", "bm");
                    String svgName = parser.getAttributeValue("", "svg");

                    BonePicture.PictureFrame frame = new BonePicture.PictureFrame();
                    // The bitmap entry is always read; the SVG source is loaded only when the tag
                    // names one and the archive holds it, otherwise the frame keeps only its
                    // bitmap.
                    frame.mBitmap = ZipUtils.getBitmap(filename, bmName);
                    if (!TextUtils.isEmpty(svgName)) {
                        if (ZipUtils.hasFile(filename, svgName)) {
                            ByteArrayOutputStream abos = ZipUtils.fetchFileAsByteArray(filename, svgName);
                            frame.mCommands = SVGHelper.readCommandsFromString(abos.toString("UTF-8"));
                        } else {
                            Log.w("Unit IO", "no svg source");
                        }
                    }

                    // Offsets are stored negated, so x_offset 12 becomes mXPad -12; writeAssets
                    // writes -mXPad, making the pair round-trip.
                    frame.mXPad = -x_offset;
                    frame.mYPad = -y_offset;
                    frame.ensureThumb();
                    
                    BonePicture pic = null;
                    
                    // Example: "bm_3_state_1.png" looks up picture 3, creates it if the scene
                    // lacks it, and stores this frame as its state 1. A name not matching the
                    // pattern leaves pic null and the edge's picture id unchanged.
                    if (appVersion > 0) {
                        Matcher m = sBmNamePattern.matcher(bmName);
                        if (m.matches()) {
                            int picId = Integer.parseInt(m.group(1));
                            int state = Integer.parseInt(m.group(2));
                            pic = scene.getPictureById(picId, false);
                            if (pic == null) {
                                pic = scene.createEmptyPicture(picId, true);
                            }
                            pic.setState(state, frame);
                        }
                    } else {
                        // Legacy archives: edges naming the same bm entry share one picture under
                        // a freshly generated id.
                        if (!bmNamesToPics.containsKey(bmName)) {
                            BonePicture newPic = scene.createEmptyPicture(BonePicture.genNextPictureId(), true);
                            newPic.setState(0, frame);
                            
                            bmNamesToPics.put(bmName, newPic);
                        }
                        pic = bmNamesToPics.get(bmName);
                    }
                    
                    if (pic != null) {
                        edge.setPictureId(pic.mId);
                    }
                }
                break;
            default:
                break;
            }
            eventType = parser.next();
        }
        // Run once after the loop, when every weight read from the tags is already on its edge.
        unit.sortEdgesByWeights();
        unit.autoAssignWeights();
    }
    
    /**
     * Replaces any existing file and streams the entries into a new archive, returning its
     * absolute path. Picture entries come from the scene's used pictures, while assets.xml walks
     * the unit's edges; both build entry names with makeBmFilename and makeSvgFilename, which is
     * how the references line up.
     */
    private static String write(UnitDrawingScene scene, String dstPath, String systemName,
                                String packName, Bitmap thumb, boolean withSVG) throws Exception {

        // Stored as "pack:name", the form extractPackName and extractOwnName split when loading.
        String fullname = packName + ":" + systemName;
        EditUnit unit = scene.unit();

        File archive = new File(dstPath);
        if (archive.exists()) {
            Log.i("Items editor", "Warning: overriding");
            archive.delete();
        }
        archive.createNewFile();

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
        try {
            
            // model
            ZipEntry entry = new ZipEntry("model.xml");
            zos.putNextEntry(entry);
            OutputStreamWriter oswriter = new OutputStreamWriter(zos);
            oswriter.write(makeModel(fullname, unit));
            // without this flush, the file would be corrupted
            oswriter.flush();
            zos.closeEntry();

            // pictures
            Set<BonePicture> used = scene.getUsedPictures();
            for (BonePicture pic : used) {
                for (Map.Entry<Integer, BonePicture.PictureFrame> e : pic.mFrames.entrySet()) {
                    BonePicture.PictureFrame frame = e.getValue();
                    int state = e.getKey();
                    // A frame without a bitmap gets no PNG entry, though writeAssets still emits
                    // its bm name.
                    if (frame.mBitmap != null) {

                        String bmname = makeBmFilename(pic, state);

                        ZipEntry bmEntry = new ZipEntry(bmname);
                        zos.putNextEntry(bmEntry);
                        frame.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                        zos.closeEntry();
                    }
                    
                    // Same condition as in writeAssets, so an svg attribute is written exactly
                    // when its entry is.
                    if (withSVG && frame.mCommands != null && frame.mCommands.size() > 0) {

                        String svgname = makeSvgFilename(pic, state);

                        ZipEntry svgEntry = new ZipEntry(svgname);
                        zos.putNextEntry(svgEntry);
                        SVGSerializer.save(frame.mCommands, zos);
                        zos.closeEntry();
                    }
                }
            }
            
            // assets desciption
            ZipEntry assetsEntry = new ZipEntry("assets.xml");
            zos.putNextEntry(assetsEntry);

            OutputStreamWriter assetsWriter = new OutputStreamWriter(zos);
            assetsWriter.write(writeAssets(scene, fullname, withSVG));
            // without this flush, the file would be corrupted
            assetsWriter.flush();
            zos.closeEntry();
            
            // thumb
            ZipEntry entry2 = new ZipEntry("thumb.png");
            zos.putNextEntry(entry2);
            thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            /* just an empty file with item's name */
            ZipEntry entry3 = new ZipEntry(systemName + ".name");
            zos.putNextEntry(entry3);
            zos.closeEntry();

            // meta
            ZipEntry entry4 = new ZipEntry("meta.txt");
            zos.putNextEntry(entry4);
            PrintStream ps = new PrintStream(zos);
            // These fields are set on the unit's own meta before serializing, so the in-memory
            // meta also changes on every save.
            unit.mMeta.scale = DEFAULT_SCALE;
            unit.mMeta.appVersion = EnvUtils.getVersionCode();
            unit.mMeta.pack = packName;
            unit.mMeta.multiframed = scene.isMultiframed();
            ps.print(unit.mMeta.toJson());
            zos.closeEntry();
        } finally {
            // The stream is closed whether or not writing succeeded; after a failure a partial
            // archive stays at dstPath.
            IOUtils.closeQuietly(zos);
        }
                    
        return archive.getAbsolutePath();
    }

    /**
     * Emits one edgeAsset per frame state of each edge's picture; edges whose picture id resolves
     * to no picture are skipped. Example: edge 1 to 4 with picture 7 holding states 0 and 1 yields
     * two tags naming bm_7_state_0.png and bm_7_state_1.png. The version written here is what
     * makes loadAssets take the id-decoding path; the state attribute is not read back, since
     * loading takes the state from the bm name.
     */
    private static String writeAssets(UnitDrawingScene scene, String fullname, boolean withSVG) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "unit");
        serializer.attribute("", "name", fullname);
        serializer.attribute("", "version", EnvUtils.getVersionCode() + "");

        for (EditEdge edge : scene.unit().mEdges) {
            BonePicture pic = scene.getPictureById(edge.getPictureId(), false);
            if (pic == null) {
                continue;
            }

            for (Map.Entry<Integer, BonePicture.PictureFrame> e : pic.mFrames.entrySet()) {
                BonePicture.PictureFrame frame = e.getValue();
                int state = e.getKey();

                serializer.startTag("", "edgeAsset");
                serializer.attribute("", "start", edge.mStart.mId + "");
                serializer.attribute("", "end", edge.mEnd.mId + "");
                serializer.attribute("", "bm", makeBmFilename(pic, state));
                if (withSVG && frame.mCommands != null && frame.mCommands.size() > 0) {
                    serializer.attribute("", "svg", makeSvgFilename(pic, state));
                }
                serializer.attribute("", "x_offset", -frame.mXPad + "");
                serializer.attribute("", "y_offset", -frame.mYPad + "");
                serializer.attribute("", "weight", edge.mWeight + "");
                serializer.attribute("", "state", state + "");
                serializer.endTag("", "edgeAsset");
            }
        }

        serializer.endTag("", "unit");
        serializer.endDocument();

        return writer.toString();
    }

    /**
     * The format must stay in step with sBmNamePattern, which parses these names back into picture
     * id and state.
     */
    private static String makeBmFilename(BonePicture pic, int state) {
        return String.format("bm_%d_state_%d.png", pic.mId, state);
    }

    private static String makeSvgFilename(BonePicture pic, int state) {
        return String.format("svg/v_%d_state_%d.svg", pic.mId, state);
    }

    /**
     * Writes all points with coordinates relative to the base point, so the base itself is stored
     * at 0,0; the unit must have a base point or getBasePoint's result is dereferenced as null.
     */
    private static String makeModel(String fullname, EditUnit unit) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
           serializer.startTag("", "unit");
           serializer.attribute("", "name", fullname);
           EditPoint base = unit.getBasePoint();
           for (EditPoint point : unit.mPoints) {
               // Example: base at (200,300) and a point at (250.7,280) give x=50 and y=-20,
               // because the int cast truncates toward zero.
               serializePoint(serializer, point, base.x, base.y);
           }
        serializer.endTag("", "unit");
        serializer.endDocument();
           
           return writer.toString();
    }
    
    private static void serializePoint(XmlSerializer serializer, EditPoint point, float dx, float dy) throws Exception {
        serializer.startTag("", "point");
        serializer.attribute("", "id", point.getId() + "");
        serializer.attribute("", "x", (int)(point.x - dx) + "");
        serializer.attribute("", "y", (int)(point.y - dy) + "");
        if (point.isBase()) {
            serializer.attribute("", "base", "true");
        } else {
            serializer.attribute("", "par", point.mParentId + "");
        }
        if (point.mFixed) {
            serializer.attribute("", "fixed", "true");
        }
        // Only the "head" semantic name is persisted; any other name is dropped on save, and
        // isFaceable depends on this one surviving.
        if ("head".equals(point.mSemanticName)) {
            serializer.attribute("", "name", point.mSemanticName);
        }
        // Uses the same 1 = master, 2 = slave mapping that parsePointData reads back; other values
        // write no attribute.
        if (point.mAttachable == 2) {
            serializer.attribute("", "attachable", "slave");
        } else if (point.mAttachable == 1) {
            serializer.attribute("", "attachable", "master");
        }
        serializer.endTag("", "point");
    }
    
    /**
     * Returns the second colon-separated segment, so "a:b:c" gives "b"; "pack:" throws
     * ArrayIndexOutOfBoundsException because split drops the trailing empty part.
     */
    public static String extractOwnName(String fullname) {
        return (fullname.contains(":") ? fullname.split(":")[1] : fullname);
    }
    
    /**
     * Null gives "<null>", a name without a colon gives "", otherwise the first segment; ":chair"
     * gives "", which loadModel replaces with "@".
     */
    public static String extractPackName(String fullname) {
        if (fullname == null) {
            return "<null>";
        }
        return (fullname.contains(":") ? fullname.split(":")[0] : "");
    }

    /**
     * The bitmap is saved under the fixed name edge_data.png, so each call overwrites the previous
     * one before delegating.
     */
    public static Bundle packBonePictureData(Bitmap bitmap, CommandsQueue queue, int xpad, int ypad, int id, int length) {
        String bmpath = BitmapUtils.saveTo(bitmap, BitmapUtils.sUtilDir, "edge_data.png");
        return packBonePictureData(bmpath, queue, xpad, ypad, id, length);
    }
    
    /**
     * Bundle keys are path, edge_length, xpad, ypad and edge_id; svg_path is present only when the
     * queue holds commands, and that SVG also goes to one fixed file that each call overwrites.
     */
    public static Bundle packBonePictureData(String bmpath, CommandsQueue queue, int xpad, int ypad, int id, int length) {
        Bundle xtrs = new Bundle();

        xtrs.putString("path", bmpath);
        if (queue != null && queue.size() > 0) {
            String svgpath = new File(BitmapUtils.sUtilDir, "azaza.svg").getAbsolutePath();
            SVGSerializer.save(queue, svgpath);
            xtrs.putString("svg_path", svgpath);
        }
        xtrs.putInt("edge_length", length);
        xtrs.putInt("xpad", xpad);
        xtrs.putInt("ypad", ypad);
        xtrs.putInt("edge_id", id);
        
        return xtrs;
    }

    /**
     * Packs whole picture without affecting it
     */
    public static Bundle packBonePictureData(BonePicture picture, int length, int id) throws Exception {
        Bundle xtrs = new Bundle();
        ArrayList<FrameDescr> desrArray = new ArrayList<>();

        // One fixed picture.zip in the util directory, deleted and recreated on each call.
        File archive = new File(BitmapUtils.sUtilDir, "picture.zip");
        if (archive.exists()) {
            archive.delete();
        }
        archive.createNewFile();

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(archive));

            // Keys are shifted so the lowest state becomes 0: states {3,4,6} are written as 0, 1
            // and 3. Collections.min throws NoSuchElementException when the picture has no frames.
            int indexoffset = Collections.min(picture.mFrames.keySet());
            for (Map.Entry<Integer, BonePicture.PictureFrame> e : picture.mFrames.entrySet()) {
                BonePicture.PictureFrame frame = e.getValue();
                int key = e.getKey() - indexoffset;

                FrameDescr descr = new FrameDescr();
                descr.id = key;

                // frame bm
                if (frame.mBitmap != null) {
                    // Entry names are built from the shifted key and recorded in the descriptor,
                    // which is how unpackBonePictureData finds them again.
                    String name = "frame" + key + ".png";
                    ZipEntry entry = new ZipEntry(name);
                    zos.putNextEntry(entry);
                    frame.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                    zos.closeEntry();
                    descr.bm = name;
                }

                if (frame.mCommands != null && !frame.mCommands.mList.isEmpty()) {
                    String name = "frame" + key + ".svg";
                    ZipEntry entry = new ZipEntry(name);
                    zos.putNextEntry(entry);
                    SVGSerializer.save(frame.mCommands, zos);
                    zos.closeEntry();
                    descr.svg = name;
                }

                descr.xpad = frame.mXPad;
                descr.ypad = frame.mYPad;
                descr.front = picture.mActiveState == key;
                desrArray.add(descr);
                
                zos.flush();
            }

            // thumb
            if (picture.first().mThumb != null) {
                ZipEntry entry = new ZipEntry("thumb.png");
                zos.putNextEntry(entry);
                picture.first().mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }
        } finally  {
            IOUtils.closeQuietly(zos);
        }

        // The manifest is a JSON array of FrameDescr travelling in the Bundle beside the archive
        // path, edge id and length.
        Gson gson = new Gson();
        String json = gson.toJson(desrArray.toArray(), FrameDescr[].class);

        xtrs.putString("pic_archive", archive.getAbsolutePath());
        xtrs.putString("pic_archive_manifest", json);
        xtrs.putInt("edge_id", id);
        xtrs.putInt("edge_length", length);

        return xtrs;
    }

    /**
     * Clears the target and rebuilds one frame per manifest entry under its id, loading bitmap and
     * SVG only when the entry names them. An empty manifest throws IllegalStateException.
     */
    public static void unpackBonePictureData(BonePicture targetPic, String jsonDescr, String path) throws Exception {
        targetPic.reset();

        Gson gson = new Gson();
        FrameDescr[] framesDescrs = gson.fromJson(jsonDescr, FrameDescr[].class);

        if (framesDescrs.length == 0) {
            throw new IllegalStateException();
        }

        for (FrameDescr fd : framesDescrs) {
            BonePicture.PictureFrame frame = new BonePicture.PictureFrame();
            targetPic.mFrames.put(fd.id, frame);

            if (!TextUtils.isEmpty(fd.bm)) {
                frame.mBitmap = ZipUtils.getBitmap(path, fd.bm);
            }

            if (!TextUtils.isEmpty(fd.svg)) {
                frame.mCommands
                        = SVGHelper.readCommandsFromString(ZipUtils.fetchFileAsByteArray(path, fd.svg).toString("UTF-8"));
            }

            // Every frame receives the same archive-wide thumbnail.
            frame.mThumb = ZipUtils.getBitmap(path, "thumb.png");
            frame.mXPad = fd.xpad;
            frame.mYPad = fd.ypad;
        }

        // The active state becomes the first key the frames map yields; the manifest's front flag
        // is not consulted.
        targetPic.mActiveState = targetPic.mFrames.entrySet().iterator().next().getKey();
    }

    /**
     * Parses only model.xml and returns the length of the edge between the two point ids. Asset
     * folders give the raw length; archives scale it by meta.scale, so an edge of 180 in a saved
     * item yields 90. Any failure, including a missing edge, is caught and yields the default 100.
     */
    public static int originalLength(String path, int point1, int point2, boolean fromAssets) {
        int length = 100;

        try {
            EditUnit unit = EditUnit.makeEmpty();

            if (fromAssets) {
                AssetManager assets = StaticContextHolder.mCtx.getAssets();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copy(assets.open(path + "/" + "model.xml"), bos);
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
                length = unit.findEdgeByPointsId(point1, point2).getLength();
            } else {
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, "model.xml");
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
                UnitMeta meta = loadMeta(path);

                length = (int) (unit.findEdgeByPointsId(point1, point2).getLength() * meta.scale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return length;
    }

    /**
     * @param path path to original item (can be a path to zip)
     * @param fromAssets do we need to fetch from assets ?
     * @return id of a head or 0 if no head found
     */
    public static int isFaceable(String path, boolean fromAssets) {
        try {
            EditUnit unit = EditUnit.makeEmpty();
            if (fromAssets) {
                AssetManager assets = StaticContextHolder.mCtx.getAssets();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copy(assets.open(path + "/" + "model.xml"), bos);
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
            } else {
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, "model.xml");
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
            }
            
            // Returns the first point named "head"; makeModel writes only that name, so archives
            // saved here carry at most that one.
            for (EditPoint point : unit.mPoints) {
                if ("head".equals(point.mSemanticName)) {
                    return point.getId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Loads only model.xml and reports the point's fixed flag; a missing point or any load failure
     * is caught and yields false.
     */
    public static boolean originalPointFixedState(String path, int pointId, boolean fromAssets) {
        try {
            EditUnit unit = EditUnit.makeEmpty();
            if (fromAssets) {
                AssetManager assets = StaticContextHolder.mCtx.getAssets();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copy(assets.open(path + "/" + "model.xml"), bos);
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
            } else {
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, "model.xml");
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
            }

            return unit.findPointById(pointId).mFixed;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * One manifest entry: id is the shifted state key, bm and svg are entry names inside
     * picture.zip and stay null when the frame had none, xpad and ypad copy the frame pads, and
     * front marks the entry whose key equals the picture's active state.
     */
    public static class FrameDescr {
        public String bm;
        public String svg;
        public int id;
        public int xpad;
        public int ypad;
        public boolean front = false;
    }
}
