/*
 * Lets the user choose a face image for the selected unit of a scene, shown as a dialog. After
 * init supplies the scene and unit, the album or camera button starts a crop activity sized to the
 * unit's face segment. The cropped result comes back as a local broadcast, which this fragment
 * turns into a Face, registers with the scene and assigns to the unit's instances on the active
 * frames. The reset button instead restores the unit's assets and closes the dialog. The receiver
 * is registered from onCreate to onDestroy, so results are only handled while the fragment exists.
 */
package ru.prinoto.stickman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import com.animation.animator.videocreator.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.units.Face;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

public class SelectFaceFragment extends DialogFragment implements
View.OnClickListener {

	/**
	 * Request codes are consecutive: PICK_IMG is 20001, CROP_FACE 20002 and CAMERA_PIC_REQUEST
	 * 20003.
	 */
	public static int PICK_IMG = 20001;		
	public static int CROP_FACE = PICK_IMG + 1;	
	public static int CAMERA_PIC_REQUEST = CROP_FACE + 1;
	
	private static final String TAG = "SelectFaceFrag"; 

	private String mUnitname;
	private Unit mActiveUnit;
	private Scene mScene;
	private Button mReset;
	private Button mCam;
	private Button mPredFaces;
	private Button mOpenAlbums;

    private RadioButton mPutOnAllFrames;
    private RadioButton mPutOnNextFrames;
    private RadioButton mPutOnThisFrame;

    /**
     * Handles the crop result. The intent must carry an edge_bundle with a file path and the xpad
     * and ypad paddings. Each padding is negated into an offset, so an xpad of 12 gives an xofs of
     * -12. A missing bundle, or a file that BitmapFactory cannot decode and returns null for,
     * makes this method throw.
     */
    private BroadcastReceiver mFaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle xtrs = intent.getBundleExtra("edge_bundle");
            String path = xtrs.getString("path");
            Bitmap bm = BitmapFactory.decodeFile(path);
            int xofs = -xtrs.getInt("xpad");
            int yofs = -xtrs.getInt("ypad");
            Log.d(TAG, "Got face bm " + bm.getWidth() + "x" + bm.getHeight());
            applyFace(bm, xofs, yofs);
        }
    };

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered with the application context rather than the activity and removed in
        // onDestroy, so these two calls must stay paired.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance)
                .registerReceiver(mFaceReceiver, new IntentFilter("action_make_face"));
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance)
                .unregisterReceiver(mFaceReceiver);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
 		View v = inflater.inflate(R.layout.select_face, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		mOpenAlbums = (Button) view.findViewById(com.animation.animator.videocreator.R.id.face_method_albums);
		mReset = (Button) view.findViewById(com.animation.animator.videocreator.R.id.reset_face);
		mCam = (Button) view.findViewById(com.animation.animator.videocreator.R.id.cam_face);
		mPredFaces = (Button) view.findViewById(com.animation.animator.videocreator.R.id.use_chuck);
        mPutOnAllFrames = (RadioButton) view.findViewById(com.animation.animator.videocreator.R.id.put_on_all);
        mPutOnNextFrames = (RadioButton) view.findViewById(com.animation.animator.videocreator.R.id.put_on_next);
        mPutOnThisFrame = (RadioButton) view.findViewById(com.animation.animator.videocreator.R.id.put_on_this);
		
		mOpenAlbums.setOnClickListener(this);
		mCam.setOnClickListener(this);
		mReset.setOnClickListener(this);
		mPredFaces.setOnClickListener(this);
		getDialog().setTitle(com.animation.animator.videocreator.R.string.choose_face);

        // Predefined faces and the camera are hidden, so only albums and reset can be reached from
        // the dialog, even though all four buttons have listeners.
        mPredFaces.setVisibility(View.GONE);
        mCam.setVisibility(View.GONE);
	}

	/**
	 * Must be called before any button is used, because onClick, applyFace and makeFace read
	 * mScene and mActiveUnit. When activeUnit is null, mUnitname keeps its previous value, which
	 * is null on a new fragment.
	 */
	public void init(Scene scene, Unit activeUnit) {
		mScene = scene;
        mActiveUnit = activeUnit;

		if (mActiveUnit != null) {
			mUnitname = mActiveUnit.getName();
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		
		case com.animation.animator.videocreator.R.id.use_chuck:
			PredefinedFaces dialog = new PredefinedFaces(getActivity(), 
					Scene.extractSceneName(mUnitname));
			dialog.mHost = this;
			dialog.show();
		break;
		
		case com.animation.animator.videocreator.R.id.cam_face:
		case com.animation.animator.videocreator.R.id.face_method_albums:
            // Nothing happens when there is no active unit, when the manifest has no item for the
            // unit's full name, or when isFaceable returns -1.
            if (mActiveUnit == null)
                break;

            Manifest.Item item = Manifest.getInstance().findItemByFullName(mActiveUnit.getName());
            if (item == null)
                break;

            int facePtId = mActiveUnit.isFaceable();
            if (facePtId != -1) {
                // The crop size is the manifest's original length between the face point and its
                // parent point, converted by ScrProps.scale. The boolean passed next selects the
                // camera when the clicked id is cam_face and the album otherwise.
                int len = Manifest.getInstance().originalLength(mUnitname, mActiveUnit.findPointById(facePtId).getParent().getId(), facePtId);
                Intent i1 = IntentConnections.vectorCrop(ScrProps.scale(len),
                        arg0.getId() == com.animation.animator.videocreator.R.id.cam_face,
                        StickmanApp.INTERNAL_UTIL, 0);
                i1.putExtra("extra_make_face", true);
                // The face itself is applied later by mFaceReceiver when the broadcast arrives.
                startActivityForResult(i1, CROP_FACE);
            }
		break;
			
		case com.animation.animator.videocreator.R.id.reset_face:
			// Resets the unit's assets in the scene, refreshes the host's widgets, then closes the
			// dialog.
			mScene.resetAssetsForUnit(mUnitname);
			updateActivity();
			dismiss();
		
		default:
		break;
		}
	}

	@Deprecated
	protected void makeFaceOnCurrentFrame(int id) {
        // Sets the face id only on the unit in the current frame.
        doSetFace(id, mUnitname, mScene.currentFrame());
	}
	
	@Deprecated
	private void doSetFace(int id, String unitname, Frame frame) {
		// Checks the field mUnitname but searches for the unitname argument. Frames without a unit
		// of exactly that name are skipped.
		if (mUnitname != null) {
			Unit unit = frame.findUnitByExactName(unitname);
			if (unit != null) {
				unit.mFaceId = id;
			}
		}
	}

	@Deprecated
	protected void makeFaceOnAllFrames(int id) {
		for (Frame frame: mScene.getFrames()) {
			doSetFace(id, mUnitname, frame);
		}
	}
	
	@Deprecated
	public void makeFaceOnNextFrames(int id) {
		// Covers the current frame through the last one. With 10 frames and a current index of 7,
		// frames 7, 8 and 9 change.
		for (int i = mScene.getCurrentIndex(); i < mScene.getFramesNumber(); i++) {
			Frame frame = mScene.getFrameByIndex(i);
			doSetFace(id, mUnitname, frame);
		}
	}

	private void updateActivity() {
		if (getActivity() != null) {
			// Casts the host to MainActivity2, so the dialog must be attached to that activity.
			MainActivity2 hostAct = (MainActivity2) getActivity();
			hostAct.updateWidgets();
		}
	}

    // applies face to the unit's instances on the active frames
    public void applyFace(Face face) {
        if (face != null) {
            makeFace(face.mId);
            updateActivity();
            Analytics.event("face", "custom_set", "");
        }
    }

    // registers the face made of this bitmap (a cropped one, or a predefined one picked in PredefinedFaces) and applies it
    void applyFace(Bitmap bm, int xofs, int yofs) {
        // The face is registered with the scene before its id is assigned. The current frame's
        // bounding boxes are recomputed only after the new face is set.
        Face f = Face.makeFace(bm, mScene, xofs, yofs);
        mScene.faces().registerFace(f);
        applyFace(f);
        mScene.currentFrame().updateBoundingBoxes();
    }

    protected void makeFace(int id) {
        // Sets the id on every instance returned for the active unit's name across the scene's
        // active frames.
        for(Unit u : mScene.getInstancesFromActiveFrames(mActiveUnit.getName())) {
            u.mFaceId = id;
        }
    }
}
