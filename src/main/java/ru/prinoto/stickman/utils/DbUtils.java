/*
 * Wraps PurchaseDatabase for purchase lookups and changes. Each method opens its own database,
 * walks the rows of queryAllPurchasedItems and closes both cursor and database in a finally block,
 * so nothing stays open between calls. In getVerifyString and isUnlocked, a row whose id is "all"
 * matches any requested item.
 */
package ru.prinoto.stickman.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import java.util.HashSet;

import ru.prinoto.stickman.bullying.PurchaseDatabase;

public class DbUtils {

    /**
     * Returns the verif column of the first row that is "all" or equals what, or null if no row
     * does. checkState throws IllegalStateException if that value is empty.
     */
    public static String getVerifyString(Context ctx, String what) {
        PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        try {
            while(cursor.moveToNext()) {
                String productId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if ("all".equals(productId)  || what.equals(productId)) {
                    String verif = cursor.getString(cursor.getColumnIndexOrThrow("verif"));
                    Preconditions.checkState(!TextUtils.isEmpty(verif));
                    return verif;
                }
            }
        } finally {
            cursor.close();
            mPurchaseDatabase.close();
        }

        return null;
    }

    public static boolean isUnlocked(Context ctx, String what) {
        // A null or empty what means "any purchase". The first row found returns true, and an
        // empty table gives false.
        boolean anything = TextUtils.isEmpty(what);
        PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        try {
            while(cursor.moveToNext()) {
                if (anything)
                    return true;
                String productId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if ("all".equals(productId) || what.equals(productId)) {
                    return true;
                }
            }
        } finally {
            cursor.close();
            mPurchaseDatabase.close();
        }

        return false;
    }

    /**
     * Returns every stored product id. Duplicates collapse in the set, and an empty table gives an
     * empty set.
     */
    public static HashSet<String> getPurchases(Context ctx) {
        HashSet<String> purshases = new HashSet<String>();
        PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        try {
            while(cursor.moveToNext()) {
                String productId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                purshases.add(productId);
            }
        } finally {
            cursor.close();
            mPurchaseDatabase.close();
        }

        return purshases;
    }

    /**
     * Opens a database just for this single insert and closes it afterwards.
     */
    public static void unlock(Context ctx, String what) {
        PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        mPurchaseDatabase.insertPurchase(what);
        mPurchaseDatabase.close();
    }

    /**
     * Deletes each id the cursor yields. Afterwards isUnlocked returns false until unlock is
     * called again.
     */
    public static void deleteAll(Context ctx) {
        PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        try {
            while(cursor.moveToNext()) {
                String productId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                mPurchaseDatabase.deletePurchase(productId);
            }
        } finally {
            cursor.close();
            mPurchaseDatabase.close();
        }
    }
}
