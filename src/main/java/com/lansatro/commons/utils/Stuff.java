/*
 * Static slots for a shared Gson and three callback interfaces, for scene, purchases and widgets,
 * that other code assigns and calls. Each interface slot is null until it is set.
 */
package com.lansatro.commons.utils;

import android.app.Activity;

import com.google.gson.Gson;

public class Stuff {

    public static Gson sGson = new Gson();
    public static ISceneConnection sSceneInterface;
    public static IWidgets sWidgetsInterface;
    public static IPurchases sPurchasesInterface;

    public interface ISceneConnection {
        boolean isItemInUse(String id);
        void updateCustomItems();
    }

    public interface IPurchases {
        boolean isUnlocked(String id);
    }

    public interface IWidgets {
        void showTutorials(Activity act);
    }
}
