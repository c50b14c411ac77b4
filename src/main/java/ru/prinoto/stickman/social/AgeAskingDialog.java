/*
 * Asks the user to prove their age through a VK login. The dialog's button starts VK
 * authorization, and the SDK listener registered in onCreate receives the new token. checkAge then
 * fetches the birth date, and showAgeResultDialog closes this dialog and shows one of three
 * outcomes. An accepted age is stored in shared preferences, where ageIsAccepted reads it. The
 * Callback learns the outcome when the user presses OK.
 */
package ru.prinoto.stickman.social;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.social.vk.VKAccessToken;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.social.vk.VKSdkListener;
import ru.prinoto.stickman.social.vk.VKUIHelper;
import ru.prinoto.stickman.social.vk.api.VKApi;
import ru.prinoto.stickman.social.vk.api.VKError;
import ru.prinoto.stickman.social.vk.api.VKParameters;
import ru.prinoto.stickman.social.vk.api.VKRequest;
import ru.prinoto.stickman.social.vk.api.VKResponse;
import ru.prinoto.stickman.social.vk.api.model.VKApiUserFull;
import ru.prinoto.stickman.social.vk.dialogs.VKCaptchaDialog;

@SuppressLint("ValidFragment")
public class AgeAskingDialog extends DialogFragment {

	/**
	 * This is the VK permission scope passed to both authorize calls in this class.
	 */
	private static final String[] sMyScope = new String[]{"friends", "wall" };

	/**
	 * These are the preference file and key holding the accepted flag; acceptAge writes true, and
	 * ageIsAccepted reads it with false as the default.
	 */
	private static final String AGE_PREF = "age";
	private static final String AGE_PREF_OK = "age_ok";
	
	private Fragment mParentFrag;

	/**
	 * Receives true or false when the user presses OK on a result dialog; it may be null, so each
	 * call checks it first.
	 */
	private Callback mCb;
	
	public interface Callback {
		void onResult(boolean accepted);
	}
	
	@SuppressLint("ValidFragment")
	public AgeAskingDialog(Callback cb, Fragment optParentFrag) {
		mCb = cb;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		
		String title = getString(R.string.age_confirm_explain_title);
		
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.age_asking_dialog, null);
		
		b.setView(v);
		b.setTitle(title);
		
		Button btn = (Button)v.findViewById(R.id.post_prod_vk);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				auth();
			}
		});
		
		return b.create();
	}
	
    /**
     * Only two events act here: an expired token re-runs authorization, and a new token starts the
     * age check; denied access and accepted user tokens do nothing.
     */
    private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope, true, false, mParentFrag == null ? AgeAskingDialog.this : mParentFrag);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) { 

        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
        	checkAge(new AgeCheck() {
        		@Override
				public void onCheck(int age) {
					// checkAge reports -1 for any failure, and ages below 14 are refused; 14 or
					// more is saved before the thanks dialog appears.
					if (age == -1) {
						showAgeResultDialog(-1);
					} else if (age < 14) {
						showAgeResultDialog(0);
					} else {
						acceptAge();
						showAgeResultDialog(1);						
					}
				}
			});
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {

        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VKUIHelper.onCreate(getActivity());
        // Registers sdkListener here, before onCreateDialog builds the button that calls auth(),
        // so a token from authorization reaches onReceiveNewToken.
        VKSdk.initialize(sdkListener, VKSdk.ID);
	}
	
	private void acceptAge() {
		// commit() writes synchronously, so ageIsAccepted sees true as soon as this returns.
		StickmanApp.sInstance.getSharedPreferences(AGE_PREF, 0).edit().putBoolean(AGE_PREF_OK, true).commit();
	}
	
	public static boolean ageIsAccepted() {
		return StickmanApp.sInstance.getSharedPreferences(AGE_PREF, 0).getBoolean(AGE_PREF_OK, false);
	}
	
    void auth() {
        VKSdk.authorize(sMyScope, true, false, mParentFrag != null ? mParentFrag : this);
    }
	
    
    private interface AgeCheck {
    	void onCheck(int age);
    }
    
    void checkAge(final AgeCheck ageCheck) {
        // Asks users.get for the current user's id and bdate, and the first element of the
        // response array is read as that user.
        VKRequest request = VKApi.users().get(VKParameters.from("fields", "id,bdate"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            	VKApiUserFull userFull;
				try {
					userFull = new VKApiUserFull(response.json.getJSONArray("response").getJSONObject(0));
					SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
					// The format expects day.month.year, such as 05.03.2001; a null or unparseable
					// bdate throws, and the catch below reports it as -1.
					Date birth = df.parse(userFull.bdate);
					// milliseconds in a day
					int diffInDays = (int) ((System.currentTimeMillis() - birth.getTime()) / 86400000L);
					
					// Whole days are divided by 365 with leap days ignored, so 5110 days gives 14
					// and 5109 gives 13.
					int age = diffInDays / 365;
					Analytics.event("users", "age", "" + age);
					ageCheck.onCheck(age);
				} catch (Exception e) {
					e.printStackTrace();
					ageCheck.onCheck(-1);
				}
            }

            @Override
            public void onError(VKError error) {
            	ageCheck.onCheck(-1);
            }

        });
    }

    private void showAgeResultDialog(int ageResult) {
    	Context context = getActivity();
    	AlertDialog.Builder b = new AlertDialog.Builder(context);
    	if (ageResult == -1) {
    		b.setTitle(com.lansatro.newvp.R.string.error);
    		b.setMessage(R.string.age_cannot_get);
    		// With no readable birth date, the user may instead confirm their age by ticking this
    		// box.
    		final CheckBox box = new CheckBox(getActivity());
    		box.setText(R.string.age_at_least);
    		b.setView(box);
    		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// An unchecked box leaves both the stored flag and the callback untouched.
					if (box.isChecked()) {
						acceptAge();
						if (mCb != null) {
							mCb.onResult(true);
						}
						dialogInterface.dismiss();	
					}
				}
			});
    		// Each branch dismisses this fragment before showing the new dialog, whose builder
    		// already holds the activity context taken at the start.
    		this.dismiss();
    	} else if (ageResult == 0) {
    		b.setTitle(com.lansatro.newvp.R.string.error);
    		b.setMessage(R.string.age_confirm_younger);
    		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (mCb != null) {
						mCb.onResult(false);
					}
					dialogInterface.dismiss();					
				}
			});
    		this.dismiss();
    	} else {
    		b.setTitle(R.string.thanks);
    		b.setMessage(R.string.age_confirmed);
    		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (mCb != null) {
						mCb.onResult(true);
					}
					dialogInterface.dismiss();
				}
			});
    		this.dismiss();
    	}
    	b.create().show();
    	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// onResume, onDestroy and onActivityResult forward to VKUIHelper with the host activity,
    	// so the SDK follows the fragment lifecycle and gets the activity results.
    	VKUIHelper.onResume(getActivity());
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	VKUIHelper.onDestroy(getActivity());
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 VKUIHelper.onActivityResult(getActivity(),requestCode, resultCode, data);
	}
	
	/**
	 * Stores nothing and skips super, so no fragment or dialog state is written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}
}
