/*
 * Dialog that unlocks all content when the user types a code derived from an identifier shown on
 * screen. The constructor picks the identifier, and onViewCreated shows it, wires a copy button
 * and wires an OK button driven by the input. The OK handler compares the trimmed input with
 * getMd5Hash of the shown id and of the device id. On a match it stores an "all" purchase through
 * DbUtils.unlock, calls Manifest's prepareAll, and shows a confirmation whose OK closes the
 * fragment.
 */
package ru.prinoto.stickman.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import com.animation.animator.videocreator.R;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.commons.utils.EnvUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

public class GiftCodeFragment extends DialogFragment {

    private Button mOk;
    private EditText mInput;
    private String mId;

    public GiftCodeFragment() {
        // getSingleAccountName returns null, so mId always ends up as the shortened device id.
        mId = getSingleAccountName();
        if (TextUtils.isEmpty(mId)) {
            mId = getDeviceId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied.
        return inflater.inflate(R.layout.gift_code, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mInput = ((EditText) view.findViewById(com.animation.animator.videocreator.R.id.gift_input));
        // mOk is assigned further down in this method, but the watcher runs only on text changes,
        // by which time mOk is set. Until then, OK keeps the enabled state given by the layout.
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mOk.setEnabled(!TextUtils.isEmpty(editable));
            }
        });
        TextView idTv = (TextView) view.findViewById(com.animation.animator.videocreator.R.id.gift_id);
        idTv.setText(mId);

        mOk = (Button) view.findViewById(com.animation.animator.videocreator.R.id.gift_ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two codes are accepted: one from the shown id and one from the device id. With
                // the current constructor both come from the same value.
                String secretCode = getMd5Hash(mId);
                String id2 = getMd5Hash(getDeviceId());

                // getMd5Hash returns null only when MD5 is unavailable, and then the click does
                // nothing.
                if (secretCode == null)
                    return;

                // The comparison is case-sensitive. getMd5Hash yields lowercase hex because
                // BigInteger.toString(16) uses lowercase digits.
                String code = mInput.getText().toString().trim();

                boolean right = secretCode.equals(code) ||
                        id2.equals(code);

                if (!right) {
                    Toast.makeText(getActivity(), "WRONG CODE", Toast.LENGTH_SHORT).show();
                } else {
                    DbUtils.unlock(getActivity(), "all");
                    Manifest.getInstance().prepareAll();

                    android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(GiftCodeFragment.this.getActivity());
                    b.setMessage(com.animation.animator.videocreator.R.string.success);
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GiftCodeFragment.this.dismiss();
                        }
                    });
                    b.create().show();
                }
            }
        });
        view.findViewById(com.animation.animator.videocreator.R.id.gift_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyId();
                Toast.makeText(GiftCodeFragment.this.getActivity(), com.animation.animator.videocreator.R.string.copied, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Phones get no title bar; tablets show the gift_code_enter string as the title.
        if (!EnvUtils.isTablet()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(getString(com.animation.animator.videocreator.R.string.gift_code_enter));
        }
        return dialog;
    }

    /**
     * Hashes the platform-default bytes of input with MD5 and keeps the first 8 of the 16 digest
     * bytes. Each kept byte is shifted left one bit within the byte, so 0x81 becomes 0x02. The
     * bytes are printed as an unsigned hex number of up to 16 characters. BigInteger drops leading
     * zero bytes, so the string is zero-padded until it has at least eight characters. Returns
     * null only if MD5 is missing.
     */
    public static String getMd5Hash(String input) {
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(input.getBytes());
            byte[] messageDigestShort = new byte[8];
            for (int i=0; i<messageDigestShort.length; i++) {
                messageDigestShort[i] = (byte) (messageDigest[i] << 1);
            }
            BigInteger number = new BigInteger(1, messageDigestShort);
            md5 = number.toString(16);
            while (md5.length() < messageDigestShort.length)
                md5 = "0" + md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
        }
        return md5;
    }

    private void copyId() {
        // Needs an attached activity, because getActivity() supplies the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("id", mId);
        clipboard.setPrimaryClip(clip);
    }

    private String getSingleAccountName() {
        return null;
    }

    /**
     * Uses the application instance instead of the activity, so it works in the constructor before
     * attachment. ANDROID_ID must be at least 12 characters or substring throws.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(StickmanApp.sInstance.getContentResolver(),
                Settings.Secure.ANDROID_ID).substring(0, 12);
    }

}
