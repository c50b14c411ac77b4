/*
 * Shows one thumbnail per registered bone picture of the shared UnitDrawingScene and passes
 * picture actions on to the painter activity or to the editor. update() rebuilds the thumbnails.
 * Each thumbnail is tagged with its picture id and opens the activity's context menu when tapped.
 * highlight() colours the thumbnail whose tag matches the remembered id, and update() reapplies it
 * after every rebuild. attach, edit and copy take a picture id and change either the editor's unit
 * or the scene's pictures, and they set mTweaked. onCreateView must run before init, because
 * update() fills the container found there; attach and edit also need the editor passed to init.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.Map;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

/**
 * The drawer's gallery of the item's bone pictures: draw a new one, attach, edit or copy one
 */
public class BonesGalleryFragment extends Fragment {

    /**
     * Length of a new bone: that of the free edge it is attached with (EditView.addFreeEdge)
     */
    private static final int NEW_BONE_LENGTH = 100;

    /**
     * Set to true by attach, copy and every painter start, and never reset here, so it records
     * that the gallery changed something while it existed.
     */
    public boolean mTweaked = false;

    private EditView mEditor;
    private LinearLayout mContainer;
    private Button mNew;
    /**
     * Picture id stored by highlight() and applied again by update() after the thumbnails are
     * recreated.
     */
    private int mHighlighted = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bones_gallery, container, false);
        mContainer = (LinearLayout) view.findViewById(R.id.bones_container);
        mNew = (Button) view.findViewById(R.id.bones_new);
        mNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                // A fresh id is reserved before the painter opens; the picture itself is not added
                // to the scene here.
                data.putInt(FingerPaint.EXTRA_BONEPIC_ID, BonePicture.genNextPictureId());
                data.putInt(FingerPaint.EXTRA_BONEPIC_LENGTH, NEW_BONE_LENGTH);
                startPainter(FingerPaint.ACTION_NEW_PICTURE, data);
            }
        });
        return view;
    }

    public void init(EditView editor) {
        mEditor = editor;
        update();
    }

    /**
     * Needs onCreateView to have run, since mNew is found there.
     */
    public void setBitmapsOnlyMode() {
        mNew.setVisibility(View.GONE);
    }

    public void update() {
        mContainer.removeAllViews();
        // Turns THUMB_SIZE from dp into pixels, so a screen density of 2 makes each row twice
        // THUMB_SIZE pixels tall.
        int size = (int) (CustomUnitIO.THUMB_SIZE * getResources().getDisplayMetrics().density);
        for (BonePicture pic : UnitDrawingScene.getInstance().getPictures()) {
            ImageView thumb = new ImageView(getActivity());
            thumb.setImageBitmap(pic.first().mThumb);
            // The boxed picture id is what highlight() compares against.
            thumb.setTag(pic.mId);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A plain tap opens the same menu as a long press, which works only because
                    // the thumbnail is registered for context menus just below.
                    getActivity().openContextMenu(view);
                }
            });
            getActivity().registerForContextMenu(thumb);
            mContainer.addView(thumb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        }
        // Rebuilt views start without a background, so the stored highlight is applied again.
        highlight(mHighlighted);
    }

    public void highlight(int pictureId) {
        mHighlighted = pictureId;
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View v = mContainer.getChildAt(i);
            // Integer.equals compares values, so every thumbnail whose id differs is reset to
            // transparent.
            v.setBackgroundColor(Integer.valueOf(pictureId).equals(v.getTag())
                    ? getResources().getColor(R.color.skeleton_highlight) : Color.TRANSPARENT);
        }
    }

    /**
     * Puts the picture on a free edge beside the base point, to be dragged onto a point
     */
    public void attach(int id) {
        EditPoint base = mEditor.unit().getBasePoint();
        // The new edge is placed 80 units right of and 80 below the base point, so it does not sit
        // on top of it.
        FreeEdge edge = mEditor.addFreeEdge((int) base.x + 80, (int) base.y + 80);
        edge.setPictureId(id);
        mTweaked = true;
        closeDrawer();
    }

    public void edit(int id) {
        BonePicture pic = UnitDrawingScene.getInstance().getPictureById(id, false);
        if (pic == null) {
            return;
        }
        // The length defaults to NEW_BONE_LENGTH unless an edge of the unit already uses this
        // picture. For example, the first such edge with length 150 sends 150 to the painter.
        int length = NEW_BONE_LENGTH;
        for (EditEdge e : mEditor.unit().mEdges) {
            if (e.getPictureId() == id) {
                length = e.getLength();
                break;
            }
        }
        // Any failure while packing shows the error toast, and the painter is not started.
        try {
            ensureUtilDir();
            startPainter(FingerPaint.ACTION_EDIT_PICTURE, CustomUnitIO.packBonePictureData(pic, length, id));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    public void copy(int id) {
        UnitDrawingScene scene = UnitDrawingScene.getInstance();
        BonePicture src = scene.getPictureById(id, false);
        if (src == null) {
            return;
        }
        // The copy gets a new id and is registered right away, then receives a copy of each of the
        // source's frames under the same frame key.
        BonePicture copy = scene.createEmptyPicture(BonePicture.genNextPictureId(), true);
        for (Map.Entry<Integer, BonePicture.PictureFrame> e : src.mFrames.entrySet()) {
            copy.setState(e.getKey(), e.getValue().copy());
        }
        mTweaked = true;
        update();
    }

    /**
     * Sends the packed picture together with the temp directory path. It is started with
     * startActivity, so no result comes back to this fragment.
     */
    private void startPainter(String action, Bundle pictureData) {
        ensureUtilDir();
        Intent i = new Intent(getActivity(), FingerPaint.class);
        i.setAction(action);
        i.putExtra(FingerPaint.EXTRA_PICTURE_ARCHIVE, pictureData);
        i.putExtra(FingerPaint.EXTRA_TEMP_DIR, BitmapUtils.sUtilDir.getAbsolutePath());
        startActivity(i);
        mTweaked = true;
    }

    /**
     * Sets the shared BitmapUtils.sUtilDir lazily, so startPainter never reads it as null.
     */
    private void ensureUtilDir() {
        if (BitmapUtils.sUtilDir == null) {
            BitmapUtils.sUtilDir = new File(AppStatic.INTERNAL_UTIL_DIR);
        }
    }

    private void closeDrawer() {
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.editor_drawer_layout);
        // The lookup returns null when the activity's layout has no drawer with this id; nothing
        // is closed then.
        if (drawer != null) {
            drawer.closeDrawers();
        }
    }
}
