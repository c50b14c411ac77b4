/*
 * Application subclass that sets up process-wide static state: build type, screen properties,
 * private and external directories, settings read from the default shared preferences, the
 * vibrator and analytics. In the main process only, onCreate also copies directory paths into
 * AppStatic, installs the Stuff callback interfaces, registers a local broadcast receiver and
 * starts UnpackService; that receiver's broadcast is what makes assetsAreReady return true. The
 * static path fields and helpers (getSaveArchiveName, getVideoForName, copyDemosIfNeeded, vibrate)
 * only work after initStaticThings has run. Purchases go through a Billing instance and a Checkout
 * built from the static product list.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import checkout.Billing;
import checkout.Checkout;
import checkout.Products;

import com.animation.animator.videocreator.R;
import com.google.gson.Gson;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kddi.RTCounter;

import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.UpdatesData;
import ru.prinoto.stickman.widgets.Tutorials;

public class StickmanApp extends BaseApplication {

    private static final String TAG = "StickmanApp";
    
    // In app purchasing
    public static final String BASE64_PUBLIC_KEY = "zqJDACmd8GSwkRJEJecqsfKo4NGXUeD05GDP2UKzXOfZVy2wX7wZirPCqdapYAnESQe7q3REPdQiBZdIQq5DoPMoyYpNPJETJskl+MNxUJQublJLm9r5yZKxMOijGFXeXoYrf7z3boGPFFNW//wdToBzZCOq9LTYcNZeZ9Kjpb8lyfwwkK7AKHhl0b6aZaGBXvRa+Fg7sTgl5bFyJ+fOTDr4DwsMY1EVsdKWBY4OwtnY3o0wzNAeTzq/LjDmUadEqELNnmw8m8Bz9efTMQIDAQAB";
    /**
     * The configuration overrides only getPublicKey, and the string it returns is not the same as
     * BASE64_PUBLIC_KEY above, so changing one leaves the other as it is.
     */
    private final Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsSJL7GjB1yHULDGfuwBVGbzcbdg9IhkDdOcz6jFHeY6l8bljJ4mGPOAxYnqjgsumuTiKzqJDACmd8GSwkRJEJecqsfKo4NGXUeD05GDP2UKzXOfZVy2wX7wZirPCqdapYAnESQe7q3REPdQiBZdIQq5DoPMoyYpNPJETJskl+MNxUJQublJLm9r5yZKxMOijGFXeXoYrf7z3boGPFFNW//wdToBzZCOq9LTYcNZeZ9Kjpb8lyfwwkK7AKHhl0b6aZaGBXvRa+Fg7sTgl5bFyJ+fOTDr4DwsMY1EVsdKWBY4OwtnY3o0wzNAeTzq/LjDmUadEqELNnmw8m8Bz9efTMQIDAQAB";
        }
    });
    /**
     * Static fields are initialized when the class loads, before any instance exists, so the
     * static products list is already built when this instance field is created.
     */
    public final Checkout checkout_2 = Checkout.forApplication(billing, products);
    
    public static final String DEFAULT_MOVIES_DIR = "3DAnimation";
            
    /**
     * Computed once at class load from the external storage root, so these paths stay fixed for
     * the life of the process.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/AnimatingTouch";
    public static final String EXTERNAL_MOVIES_DIR = Environment.getExternalStorageDirectory() + "/"+ DEFAULT_MOVIES_DIR;
    public static final String EXTERNAL_UTIL = APP_DIR + "/util";
    /**
     * trialSecondsLeft reads this file and expects its first line to be a time in epoch
     * milliseconds.
     */
    public static final String FIRST_LAUNCH_FILE = APP_DIR + "/.fl";
    
    /**
     * These private-storage paths are null until initDirs runs inside onCreate, so any path built
     * from them earlier contains "null".
     */
    public static String CUSTOM_ITEMS_DIR, CUSTOM_ITEMS_DIR_RO;
    public static String CUSTOM_BG_DIR, CUSTOM_BG_DIR_RO, TEMPLATES_DIR, NETWORK_OPS_DIR, INTERNAL_AUDIO_DIR, PACKS_DIR, MARKERS, MUSIC;
    public static String SAVED_DIR;
    public static String INTERNAL_UTIL, INTERNAL_OBB_UTIL, INTERNAL_TEMP_GENERATE;
    /**
     * Set at the start of initStaticThings; AppSettings.ONION_MODES and TipsList.sPrefs read it
     * during their own class initialization, so those classes must not load before onCreate.
     */
    public static StickmanApp sInstance;
    public static String INTERNAL_MOVIES;
    private static AppSettings sSettings;
    public static String sAndroidId;

    public static final String EXT_PACK = ".atp";
    public static final String EXT_ITEM = ".ati";
    public static final String EXT_SAVED = ".ats";
    public static final String EXT_BG   = ".zip";
    public static final String EXT_BG_SHARE   = ".atb";
    public static final String EXT_OBB  = ".obb";
    public static final String EXT_BACKUP  = ".backup";
    
    public static final String ACTION_ASSETS = "stickman.assets";
    
    /**
     * Stored in sAndroidId when Settings.Secure returns null, so sAndroidId is never null once
     * onCreate has run.
     */
    public static final String UNKNOWN_ANDROID_ID = "<unknown>";
    
    public static Gson sGson = new Gson();
            
    private static Typeface sRobotoTypeface;
    private static Typeface sRobotoBoldTypeface;
    
    private static Set<String> sFontLangs = new HashSet<String>();


    private static Vibrator sVibrator;
    
    /**
     * Measured in seconds: 60*60*24*3 = 259200.
     */
    public static final long TRIAL_TIME = 60*60*24*3; // 3 days
    
    /**
     * Products that application sells. See ProductTypes for valid type names
     */
    private static final Products products = Products.create()
            .add("inapp", Arrays.asList("all", "all_discounted"));

    /**
     * Set to true only by mAssetsReceiver, when the unpack broadcast arrives with no error text;
     * otherwise it stays false.
     */
    private boolean mAssetsReady = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here so that classes in secondary dex files can already be loaded when
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This runs first so that sInstance, the static context, the directories and sSettings
        // exist before any of the calls below.
        initStaticThings();
        PrefUtils.recordFirstInstalledVersion();

        // ANDROID_ID may come back null, and the sentinel below replaces it in that case.
        sAndroidId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (sAndroidId == null) {
            sAndroidId = UNKNOWN_ANDROID_ID;
        }

        // starting services must happen only in the main process
        if (isMainProcess()) {

            // These assignments run only in the main process and copy paths that initDirs has just
            // filled in.
            AppStatic.APP_DIR = APP_DIR;
            AppStatic.INTERNAL_UTIL_DIR = INTERNAL_UTIL;
            AppStatic.EXTERNAL_UTIL_DIR = EXTERNAL_UTIL;
            AppStatic.TEMPLATES_DIR = TEMPLATES_DIR;
            AppStatic.CUSTOM_ITEMS_DIR = CUSTOM_ITEMS_DIR;
            AppStatic.CUSTOM_ITEMS_DIR_RO = CUSTOM_ITEMS_DIR_RO;

            Stuff.sPurchasesInterface = new Stuff.IPurchases() {
                @Override
                public boolean isUnlocked(String what) {
                    // Unlock state is looked up through DbUtils, with the application as context.
                    return DbUtils.isUnlocked(StickmanApp.this, what);
                }
            };

            Stuff.sSceneInterface = new Stuff.ISceneConnection() {
                @Override
                public boolean isItemInUse(final String itemName) {
                    // Asks the scene that the SceneManager singleton currently holds whether the
                    // named item is in use.
                    final Scene currScene = SceneManager.getInstance().getCurrentScene();
                    return currScene.isItemUsed(itemName);
                }

                @Override
                public void updateCustomItems() {
                    Manifest.getInstance().updateCustomPack();
                }
            };

            Stuff.sWidgetsInterface = new Stuff.IWidgets() {
                @Override
                public void showTutorials(Activity host) {
                    Tutorials.showDialog(host);
                }
            };


            // embedded assets unpacking
            LocalBroadcastManager.getInstance(this).registerReceiver(mAssetsReceiver,
                    new IntentFilter(ACTION_ASSETS));
            // The receiver is registered before the service starts, so a broadcast the service
            // sends right away is not lost.
            Intent unpackEmbeddedIntent = new Intent(this, UnpackService.class);
            this.startService(unpackEmbeddedIntent);

            UpdatesData.recordUpdate();

            // Both callbacks are empty, so the country result is not used here.
            CountryPolicy.getCountryAsync(new CountryPolicy.ICountry() {
                @Override
                public void onCountryDetermined(String iso) {
                }
                @Override
                public void onCountryFailed() {
                }
            });

            if (BuildType.isKDDI()) {
                // Launch counts are posted only in KDDI builds.
                RTCounter.postLaunchesCount();
            }
        }
    }

    public void handleUncaughtException(Thread thread, Throwable e) {
            e.printStackTrace();
            // Prints the stack trace and then ends the whole process with exit status 1.
            System.exit(1); // kill off the crashed app
    }


    private void doDirsCleanup() {
        try {
            FileUtils.cleanDirectory(CUSTOM_ITEMS_DIR_RO);
            FileUtils.cleanDirectory(CUSTOM_BG_DIR_RO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Determines if our code is running on the main process of the
     * application or on any other process which was defined in
     * AndroidManifest.xml with 'android:process' tag.
     * 
     * @return true if this is execution is in the main process of the
     *         application
     */
    private boolean isMainProcess() {
        int myPid = android.os.Process.myPid();
        ActivityManager actManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = actManager
                .getRunningAppProcesses();
        // Finds the entry whose pid is ours; the main process is named after the package, while
        // processes declared with android:process have other names.
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).pid == myPid) {
                Log.e("Process name", procInfos.get(i).processName);
                return this.getPackageName().equals(procInfos.get(i).processName);
            }
        }
        // If no running-process entry matches our pid, the code is treated as not running in the
        // main process.
        return false;

    }
    
    public void updateSettings() {
        // Copies each preference into the shared sSettings object, using the default given next to
        // each key when the key is absent.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sSettings.mShowBg = prefs.getBoolean("showbgPref", true);
        sSettings.mShowGrid = prefs.getBoolean("showGridPref", false);
        sSettings.mUseDoubleClick = prefs.getBoolean("doubleclickPref", true);
        // The colour is stored as a decimal string; the default, Color.parseColor("#ff7100"), is
        // 0xffff7100, so it reads back as "-36608", and parseInt throws on any non-numeric string.
        sSettings.mSkeletonColor = Integer.parseInt(prefs.getString("skeletonPref", ""+AppSettings.DEFAULT_SKELETON_COLOR));
        sSettings.mVibrate = prefs.getBoolean("vibroPref", true);
        sSettings.mShowCamera = prefs.getBoolean("showCamera", true);
        sSettings.mBb = prefs.getBoolean("bbPref", false);
        sSettings.mUnlimitedFrames = prefs.getBoolean("unlimitedFramesPref", false);
        // This derives mMaxFrames from the flag: Integer.MAX_VALUE when it is true, 100 when it is
        // false.
        sSettings.setUnlimitedFrames(sSettings.mUnlimitedFrames);
        sSettings.mDev = prefs.getBoolean("dev", false);
        // The preference records that notifications are off, so its value is inverted here.
        sSettings.mNotifications = !prefs.getBoolean("noNotif", false);
        sSettings.mKidsMode = prefs.getBoolean("kidsMode", false);
        // Full screen defaults to off in KDDI builds and to on in all other builds.
        sSettings.mFullScreen = prefs.getBoolean("fullScreen", BuildType.isKDDI() ? false : true);
        sSettings.mExperimentalFeatures = prefs.getBoolean("experimental", true);

        if (!prefs.contains("onion")) {
            // On the first run, onion mode is written with commit (synchronous), so the read below
            // and any later read find the stored value.
            prefs.edit().putString("onion", AppSettings.ONION_MODES[1]).commit();
        }
        sSettings.mOnion = prefs.getString("onion", AppSettings.ONION_MODES[1]);
    }

    public static void setKidsMode(boolean on) {
    }


    private void initStaticThings() {
        // Must come first: AppSettings' static ONION_MODES reads sInstance.getResources() as soon
        // as the class initializes.
        sInstance = this;

        // static context for Stuff class and maybe others
        StaticContextHolder.mCtx = sInstance;

        // build type
        String flName;
        // The build flavor name comes from a string resource, and BuildType decides the flavor
        // checks from it.
        flName = getString(R.string.FLAVOR);
        BuildType.init(flName);
        ScrProps.initialize(this);

        initDirs();

        if (BuildType.isKDDI()) {
            // The locale is changed before AppSettings is built, so that the speed names it loads
            // from R.string are in Japanese in KDDI builds.
            setLang("ja");
        }

        sSettings = new AppSettings(this);
        // updateSettings writes into sSettings, so it must run after the constructor above.
        updateSettings();

        sVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Analytics.initTracker();
    }



    /**
     * Holds the editor settings that updateSettings fills in; a single instance is held in
     * sSettings and returned by getSettings.
     */
    public static class AppSettings {

        AppSettings(Context ctx) {
            mCtx = ctx;

            // The interframe count at each index goes with the speed name at the same index in
            // mSpeedNames, e.g. index 0 "slow" uses 36, index 5 "frame by frame" uses 1 and index
            // 6 "slow motion" uses 108.
            INTERFRAMES_NUMBER[0] = 36;
            INTERFRAMES_NUMBER[1] = 24;
            INTERFRAMES_NUMBER[2] = 16;
            INTERFRAMES_NUMBER[3] = 9;
            INTERFRAMES_NUMBER[4] = 3;
            INTERFRAMES_NUMBER[5] = 1;
            INTERFRAMES_NUMBER[6] = 108;

            mSpeedNames[0] = mCtx.getString(R.string.slow);
            mSpeedNames[1] = mCtx.getString(R.string.normal);
            mSpeedNames[2] = mCtx.getString(R.string.fast);
            mSpeedNames[3] = mCtx.getString(R.string.very_fast);
            mSpeedNames[4] = mCtx.getString(R.string.extra_fast);
            mSpeedNames[5] = mCtx.getString(R.string.frame_by_frame);
            mSpeedNames[6] = mCtx.getString(R.string.slow_motion);
        }

        public void setUnlimitedFrames(boolean u) {
            mMaxFrames = u ? Integer.MAX_VALUE : 100;
        }

        /**
         * 24*60*60*1000 = 86,400,000 ms.
         */
        public static long NO_ADS_TIMEOUT = 24*60*60*1000; // 24 hours in ms

        public final int[] INTERFRAMES_NUMBER = new int[7];
        public String[] mSpeedNames = new String[7];
        /**
         * Read from resources when AppSettings first loads, which needs sInstance to be set
         * already; updateSettings uses index 1 as the default onion mode.
         */
        public static final String[] ONION_MODES = sInstance.getResources().getStringArray(R.array.onion_modes);
        public final int FPS = 60;
        public boolean mUseDoubleClick = true;
        public static int DEFAULT_SKELETON_COLOR = Color.parseColor("#ff7100");
        public static int DEFAULT_EDITOR_BG_COLOR = 0xffcccccc;
        public int mSkeletonColor = DEFAULT_SKELETON_COLOR;
        public boolean mShowBg = true;
        public boolean mShowGrid = false;
        public boolean mVibrate = true;
        public boolean mShowCamera = true;
        public boolean mBb = false;
        public boolean mUnlimitedFrames = false;
        public int mMaxFrames = 100;
        /**
         * A boxed Boolean, so updateSettings' primitive getBoolean result is autoboxed when it is
         * stored here.
         */
        public Boolean mDev = false;
        public boolean mNotifications = true;
        /**
         * 180,000 ms is 3 minutes.
         */
        public static long INTERSTITIAL_TIMEOUT = 180_000L;
        public boolean mKidsMode = false;
        public boolean mFullScreen = false;
        /**
         * Stays false until updateSettings stores the preference, whose default is true.
         */
        public boolean mExperimentalFeatures;
        public String mOnion;

        private Context mCtx;
    }

    
    public static AppSettings getSettings() {
        // Returns null if called before initStaticThings has created the settings.
        return sSettings;
    }

    public static String getSaveArchiveName(String name) {
        // Removes every ".ats" in the name and then adds one at the end, so "fight" and
        // "fight.ats" both map to SAVED_DIR + "/fight.ats".
        name = name.replace(".ats", "");
        return SAVED_DIR + "/" + name + ".ats";
    }
    
    public static String getVideoForName(String name) {
        // When external storage is not mounted, the private movies directory is used instead; e.g.
        // "clip" maps to EXTERNAL_MOVIES_DIR + "/clip.mp4" when storage is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return INTERNAL_MOVIES + "/" + name + ".mp4";
        } else {
            return EXTERNAL_MOVIES_DIR + "/" + name + ".mp4";
        }
    }
    
    public static String getGifForName(String name) {
        // Uses the same storage rule as getVideoForName, but with a ".gif" extension.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return INTERNAL_MOVIES + "/" + name + ".gif";
        } else {
            return EXTERNAL_MOVIES_DIR + "/" + name + ".gif";
        }
    }
    
    private void initDirs() {
        // getDir creates each private directory if it is missing and returns it, so these paths
        // already exist once assigned.
        CUSTOM_ITEMS_DIR = this.getDir("customs", Context.MODE_PRIVATE).getAbsolutePath();
        CUSTOM_ITEMS_DIR_RO = this.getDir("customs_ro", Context.MODE_PRIVATE).getAbsolutePath();
        SAVED_DIR = this.getDir("saved", Context.MODE_PRIVATE).getAbsolutePath();
        NETWORK_OPS_DIR = this.getDir("net_ops", Context.MODE_PRIVATE).getAbsolutePath();
        INTERNAL_AUDIO_DIR = this.getDir("audio", Context.MODE_PRIVATE).getAbsolutePath();
        PACKS_DIR = this.getDir("packs", Context.MODE_PRIVATE).getAbsolutePath();
        MARKERS = this.getDir("markers", Context.MODE_PRIVATE).getAbsolutePath();
        MUSIC = this.getDir("music", Context.MODE_PRIVATE).getAbsolutePath();
        CUSTOM_BG_DIR = this.getDir("bgs", Context.MODE_PRIVATE).getAbsolutePath();
        CUSTOM_BG_DIR_RO = this.getDir("bgs_ro", Context.MODE_PRIVATE).getAbsolutePath();
        TEMPLATES_DIR = this.getDir("templates", Context.MODE_PRIVATE).getAbsolutePath();
        INTERNAL_UTIL = this.getDir("util", Context.MODE_PRIVATE).getAbsolutePath();
        INTERNAL_OBB_UTIL = this.getDir("obb_util", Context.MODE_PRIVATE).getAbsolutePath();
        INTERNAL_TEMP_GENERATE = this.getDir("temp_generate", Context.MODE_PRIVATE).getAbsolutePath();
        INTERNAL_MOVIES = this.getDir("movies", Context.MODE_PRIVATE).getAbsolutePath();
        
        // This list adds the external paths (APP_DIR, EXTERNAL_UTIL, EXTERNAL_MOVIES_DIR and the
        // backup dir), which getDir does not create; the result of mkdirs is ignored.
        String[] dirs = new String[] {
            APP_DIR,
            EXTERNAL_UTIL,
            SAVED_DIR,
            Backup.BACKUP_SAVED_DIR,
            EXTERNAL_MOVIES_DIR,
            CUSTOM_ITEMS_DIR,
            CUSTOM_ITEMS_DIR_RO,
            INTERNAL_AUDIO_DIR,
            PACKS_DIR,
            MARKERS,
            MUSIC,
            CUSTOM_BG_DIR,
            CUSTOM_BG_DIR_RO,
            TEMPLATES_DIR,
            INTERNAL_UTIL,
            INTERNAL_TEMP_GENERATE
        };
        
        // create all dirs
        for (String dirName : dirs) {
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }
    
    public static void copyDemosIfNeeded() {
        Log.d(TAG, "Copy demos start time: " + (System.currentTimeMillis()/1000));
        try {
            // The marker file is created only after every demo has been copied; if an IOException
            // occurs first, it is never created and the next call copies all the demos again.
            File demosOkFile = new File(SAVED_DIR, ".demos48");
            if (demosOkFile.exists()) {
                return;
            }

            // dirty hardcode!!!
            List<String> forbidden = new LinkedList<String>();
            // KDDI builds leave out these two demo files.
            if (BuildType.isKDDI()) {
                forbidden.add("demo_fight.ats");
                forbidden.add("demo_cliff_fight.ats");
            }

            AssetManager assets = sInstance.getAssets();
            // Lists the plain file names inside the "demos" asset folder; each one is copied under
            // the same name into SAVED_DIR.
            String[] demos = assets.list("demos");
            for (String demo : demos) {
                if (forbidden.contains(demo)) {
                    continue;
                }

                IOUtils.copyFromAssets(assets, "demos/"+demo, SAVED_DIR + "/" + demo);
                Log.d(TAG, "Copied demo " + demo);
            }
            demosOkFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Copy demos finish time: " + (System.currentTimeMillis()/1000));
    }
    

    public static boolean isTrial() {
        // Always returns false.
        return false;
    }    
    
    public static long trialSecondsLeft() {
        try {
            BufferedReader br = new BufferedReader(new FileReader(FIRST_LAUNCH_FILE));
            String l = br.readLine();
            // An empty first line or a zero value means no trial time is left; a missing file or
            // an unparsable number also lands in the catch below and returns 0.
            if (TextUtils.isEmpty(l) || Long.valueOf(l) == 0) {
                return 0;
            } else {
                long firstLaunch = Long.valueOf(l);
                long timePassed = (System.currentTimeMillis() - firstLaunch)/1000;
                // Example: if the first launch was one day ago, this gives 259200 - 86400 = 172800
                // seconds; a result below zero is clamped to 0.
                long trialLeft = TRIAL_TIME - timePassed;
                return trialLeft < 0 ? 0 : trialLeft;
            }                      
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void vibrate(long ms) {
        // Uses the vibrator that initStaticThings obtained, so this must not be called before
        // onCreate.
        sVibrator.vibrate(ms);
    }

    public static File getCustomItemsDir() {
        return new File(CUSTOM_ITEMS_DIR);
    }

    public static File getCustomROItemsDir() {
        return new File(CUSTOM_ITEMS_DIR_RO);
    }

    private BroadcastReceiver mAssetsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String err = intent.getStringExtra("error");
            // A missing or empty "error" extra counts as success; after an error the flag stays
            // false.
            if (TextUtils.isEmpty(err)) {
                mAssetsReady = true;
            }
        }
    };

    public boolean assetsAreReady() {
        return mAssetsReady;
    }

    /** the display turned (a screen that declares its orientation): the scene layout reads the new size */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScrProps.initialize(this);
    }

    private void setLang(String l) {
        // Sets the JVM default locale and updates the base context's resources with a new
        // Configuration that holds only that locale.
        android.content.res.Resources res = getBaseContext().getResources();
        // Change locale settings in the app.
        android.util.DisplayMetrics dm = res.getDisplayMetrics();
        Locale nl = new Locale(l);
        Locale.setDefault(nl);
        Configuration conf = new Configuration();
        conf.locale = nl;
        res.updateConfiguration(conf, dm);
    }
}
