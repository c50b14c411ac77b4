/*
 * Packs bone picture data into an Android Bundle, and reads a packed picture back into a
 * VectorBone. The two simple overloads write the bitmap and an optional SVG to fixed files in the
 * utility directory, then store those paths with the pad, id and length values. The VectorBone
 * overload writes each frame's PNG and SVG, plus one thumbnail, into a zip archive and stores a
 * Gson manifest of frame descriptors next to the archive path. unpackBonePictureData reads such a
 * manifest and zip to rebuild the frames.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.fingerpaint.SVGHelper;
import ru.prinoto.stickman.editor2.fingerpaint.SVGSerializer;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;

public class VectorBoneTools {


    public static Bundle packBonePictureData(Bitmap bitmap, CommandStack stack, int xpad, int ypad, int id, int length) throws IOException {
        // Saves the bitmap under the name edge_data in the utility directory, then packs its path
        // exactly as the path overload does.
        String bmpath = BitmapUtils.saveTo(bitmap, BitmapUtils.sUtilDir, "edge_data");
        return packBonePictureData(bmpath, stack, xpad, ypad, id, length);
    }

    public static Bundle packBonePictureData(String bmpath, CommandStack stack, int xpad, int ypad, int id, int length) throws
            IOException {
        Bundle xtrs = new Bundle();

        xtrs.putString("path", bmpath);

        if (stack != null && stack.size() > 0) {
            // The SVG always goes to the same file, so each call overwrites the previous one; with
            // a null or empty stack no svg_path key is set.
            String svgpath = new File(BitmapUtils.sUtilDir, "azaza.svg").getAbsolutePath();
            SVGSerializer.save(stack, svgpath);
            xtrs.putString("svg_path", svgpath);
        }

        xtrs.putInt("edge_length", length);
        xtrs.putInt("xpad", xpad);
        xtrs.putInt("ypad", ypad);
        xtrs.putInt("edge_id", id);
        return xtrs;
    }


    public static Bundle packBonePictureData(VectorBone picture, int length, int id) throws Exception {
        Bundle xtrs = new Bundle();
        ArrayList<CustomUnitIO.FrameDescr> desrArray = new ArrayList<>();
        File archive = new File(BitmapUtils.sUtilDir, "picture.zip");
        // The archive name is fixed as well; any earlier archive is deleted first, so entries from
        // a previous pack do not remain.
        if (archive.exists()) {
            archive.delete();
        }
        archive.createNewFile();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(archive));
            // Keys are shifted so the smallest becomes 0, e.g. states {3, 5} are written as frame0
            // and frame2; an empty frame map makes Collections.min throw NoSuchElementException.
            int indexoffset = Collections.min(picture.mFrames.keySet());
            for (Map.Entry<Integer, VectorBone.PictureFrame> e : picture.mFrames.entrySet()) {
                VectorBone.PictureFrame frame = e.getValue();
                int key = e.getKey() - indexoffset;

                CustomUnitIO.FrameDescr descr = new CustomUnitIO.FrameDescr();
                descr.id = key;

                if (frame.mBitmap != null) {
                    String name = "frame" + key + ".png";
                    ZipEntry entry = new ZipEntry(name);
                    zos.putNextEntry(entry);
                    // compress writes straight into the open zip entry, which closeEntry then ends
                    // before the next one starts.
                    frame.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                    zos.closeEntry();
                    descr.bm = name;
                }


                if (frame.mCommands != null && !frame.mCommands.isEmpty()) {
                    String name = "frame" + key + ".svg";
                    ZipEntry entry = new ZipEntry(name);
                    zos.putNextEntry(entry);
                    SVGSerializer.save(frame.mCommands, zos);
                    zos.closeEntry();
                    descr.svg = name;
                }

                descr.xpad = frame.mXPad;
                descr.ypad = frame.mYPad;
                // compare the original state id, not the shifted one
                descr.front = picture.mActiveState == e.getKey();

                desrArray.add(descr);

                zos.flush();
            }

            // The only thumbnail written is the first frame's in iteration order; the map is
            // non-empty here, so first() adds no frame.
            if (picture.first().mThumb != null) {
                ZipEntry entry = new ZipEntry("thumb.png");
                zos.putNextEntry(entry);
                picture.first().mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }
        } finally {
            // Closing in finally releases the file stream on every path; a normal close also
            // writes the zip's central directory.
            IOUtils.closeQuietly(zos);
        }

        Gson gson = new Gson();
        // The list becomes an Object[] written with FrameDescr[] as the declared type, so the
        // manifest is a JSON array of descriptors.
        String json = gson.toJson(desrArray.toArray(), CustomUnitIO.FrameDescr[].class);

        xtrs.putString("pic_archive", archive.getAbsolutePath());
        xtrs.putString("pic_archive_manifest", json);
        xtrs.putInt("edge_id", id);
        xtrs.putInt("edge_length", length);

        return xtrs;
    }

    public static void unpackBonePictureData(VectorBone targetPic, String jsonDescr, String path) throws Exception {
        // Existing frames are discarded first, so an empty manifest leaves the target with no
        // frames and mActiveState -1 when the exception is thrown.
        targetPic.reset();
        Gson gson = new Gson();
        CustomUnitIO.FrameDescr[] frameDescrs = gson.fromJson(jsonDescr, CustomUnitIO.FrameDescr[].class);
        if (frameDescrs.length == 0) {
            throw new IllegalStateException();
        }

        for (CustomUnitIO.FrameDescr fd : frameDescrs) {
            VectorBone.PictureFrame frame = new VectorBone.PictureFrame();
            // Frames are keyed by the manifest ids, which the pack method writes shifted to start
            // at 0, not by the original states.
            targetPic.mFrames.put(fd.id, frame);

            // Without a bitmap name the frame keeps the default sOnePixel bitmap; likewise its
            // command stack stays the fresh one when there is no svg entry.
            if (!TextUtils.isEmpty(fd.bm)) {
                frame.mBitmap = ZipUtils.getBitmap(path, fd.bm);
            }
            if (!TextUtils.isEmpty(fd.svg)) {
                // The SVG entry is decoded as UTF-8 text and parsed; only the command stack is
                // kept, and the properties in the pair are dropped.
                Pair<CommandStack, SVGHelper.Properties> pair = SVGHelper.readVectorCommandsFromString(
                        ZipUtils.fetchFileAsByteArray(path, fd.svg).toString("UTF-8"));
                frame.mCommands = pair.first;
            }
            // Every frame is given the archive's single thumb.png.
            frame.mThumb = ZipUtils.getBitmap(path, "thumb.png");
            frame.mXPad = fd.xpad;
            frame.mYPad = fd.ypad;
        }
        // The active state is the first key in iteration order; the front flags in the manifest
        // are not read here.
        targetPic.mActiveState = targetPic.mFrames.entrySet().iterator().next().getKey();
    }

}
