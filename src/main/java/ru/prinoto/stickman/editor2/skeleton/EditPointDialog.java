/*
 * Shows a dialog for editing one EditPoint: its fixed flag, whether it is the "head", and its
 * attachment role, picked with three radio buttons. The constructor fills the controls from the
 * point and disables options by whether the point is a base point. Nothing is written to the point
 * until OK is pressed; Back or the system cancel closes the dialog without applying. Help opens a
 * popup, and while it shows, Back closes the popup first.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.lansatro.fingerpaint.R;

public class EditPointDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CheckBox mFixed;
    private CheckBox mFaceable;
    private RadioButton mNone;
    private RadioButton mMaster;
    private RadioButton mSlave;
    
    private Button mOk;
    private Button mHelp;
    private EditPoint mEditPoint;
    private PopupWindow mPopup;
    
    public EditPointDialog(Context context, EditPoint editPoint) {
        super(context);
        this.mEditPoint = editPoint;
        setContentView(R.layout.edit_point_dialog_new);

        mNone = (RadioButton) findViewById(R.id.attach_type_none);
        mMaster = (RadioButton) findViewById(R.id.attach_type_master);
        mSlave = (RadioButton) findViewById(R.id.attach_type_slave);

        mFixed = (CheckBox) findViewById(R.id.fixed_type);
        mFaceable = (CheckBox) findViewById(R.id.head_type);
        
        mOk = (Button) findViewById(R.id.edit_point_ok);
        mHelp = (Button) findViewById(R.id.edit_point_help);
        
        mNone.setOnCheckedChangeListener(this);
        mMaster.setOnCheckedChangeListener(this);
        mSlave.setOnCheckedChangeListener(this);
        
        mFixed.setOnCheckedChangeListener(this);
        mFaceable.setOnCheckedChangeListener(this);
        
        // Base points cannot be fixed or marked as head, and only a base point may be a slave.
        mFixed.setEnabled(!editPoint.isBase());
        mFixed.setText(editPoint.isBase() ? R.string.point_fixed_disabled : R.string.point_fixed);
        mFixed.setChecked(editPoint.mFixed);

        mFaceable.setEnabled(!editPoint.isBase());
        // Calling equals on the literal keeps a null semantic name from throwing and leaves the
        // box unchecked.
        mFaceable.setChecked("head".equals(editPoint.mSemanticName));

        mSlave.setEnabled(editPoint.isBase());
        mSlave.setText(editPoint.isBase() ? R.string.att_sett_slave : R.string.att_sett_slave_disabled);
        
        // Any value other than master or slave shows None.
        if (editPoint.mAttachable == EditPoint.ATTACHABLE_MASTER) {
            mMaster.setChecked(true);
        }
        else if (editPoint.mAttachable == EditPoint.ATTACHABLE_SLAVE) {
            mSlave.setChecked(true);
        }
        else {
            mNone.setChecked(true);
        }
        
        mOk.setOnClickListener(this);
        mHelp.setOnClickListener(this);

        setTitle(R.string.point_settings);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        
        // Checkbox states are read only when OK is pressed.
        if (buttonView == mFixed || buttonView == mFaceable) {
            return;
        }
        
        // Keeps exactly one of the three radio buttons on: clear all of them, then check again the
        // one that fired. Events for unchecked buttons are ignored, so clearing the others does
        // not loop.
        if (isChecked) {
            mNone.setChecked(false);
            mMaster.setChecked(false);
            mSlave.setChecked(false);

            if (buttonView.getId() == R.id.attach_type_none) {
                mNone.setChecked(true);
            }
            else if (buttonView.getId() == R.id.attach_type_master) {
                mMaster.setChecked(true);
            }
            else if (buttonView.getId() == R.id.attach_type_slave) {
                mSlave.setChecked(true);
            }
        }       
    }

    private void setNonAttachable(EditPoint point) {
        point.mAttachable = EditPoint.NON_ATTACHABLE;
    }

    private void setMaster(EditPoint point) {
        point.mAttachable = EditPoint.ATTACHABLE_MASTER;
    }
    
    private void setSlave(EditPoint point) {
        // The slave role is written to the owning unit's base point, not to the point passed in.
        point.getOwnUnit().getBasePoint().mAttachable = EditPoint.ATTACHABLE_SLAVE;
    }
    

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_point_ok) {
            // Applies all three settings at once, then closes the dialog.
            mEditPoint.setFixed(mFixed.isChecked());
            // The head choice goes to the owning unit along with the point.
            mEditPoint.getOwnUnit().setFaceable(mEditPoint, mFaceable.isChecked());
            if (mNone.isChecked()) {
                setNonAttachable(mEditPoint);
            }
            else if (mMaster.isChecked()) {
                setMaster(mEditPoint);
            }
            else {
                setSlave(mEditPoint);
            }
            dismiss();
        }
        else if (id == R.id.edit_point_help) {
            showHelp();
        }
    }

    private void showHelp() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.points_help, null);
        
        mPopup = new PopupWindow(contentView);
        // Wraps the content's width, fills the height and is centred in the window of the dialog,
        // with mNone used as the anchor view.
        mPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mPopup.showAtLocation(mNone, Gravity.CENTER, 0, 0);
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the reference lets onBackPressed fall through to closing the dialog.
                mPopup = null;
            }
        });
        mPopup.setOutsideTouchable(false);
    }
    
    @Override
    public void onBackPressed() {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        else {
            super.onBackPressed();
        }
    }
}
