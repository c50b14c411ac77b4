/*
 * Keeps purchased product ids in a single SQLite table, storing with each a hex digest of the id
 * joined to this install's UUID from UuidUtils. Constructing the object opens the database for
 * writing and creates the table on first use; callers insert, delete and query through it and call
 * close when done.
 */
package ru.prinoto.stickman.bullying;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigInteger;
import java.security.MessageDigest;

import ru.prinoto.stickman.utils.UuidUtils;

/**
 * The products unlocked on this install: _id is the product id, verif its verification key.
 */
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    public static final String PURCHASED_PRODUCT_ID_COL = "_id";
    public static final String PURCHASED_VERIF_COL = "verif";

    private static final String[] PURCHASED_COLUMNS = {
        PURCHASED_PRODUCT_ID_COL, PURCHASED_VERIF_COL
    };

    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Returns every row with both columns; the caller owns the cursor and must close it.
     */
    public Cursor queryAllPurchasedItems() {
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    public void insertPurchase(String productId) {
        ContentValues values = new ContentValues();
        values.put(PURCHASED_PRODUCT_ID_COL, productId);
        values.put(PURCHASED_VERIF_COL, verifyString(productId));
        // replace works on the primary key: inserting an id twice leaves one row, with its digest
        // recomputed.
        mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
    }

    public void deletePurchase(String productId) {
        // Deleting an id that is not stored changes nothing.
        mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId });
    }

    /**
     * Hex of the MD5 of productId + ":" + UUID. %032x left-pads with zeros to 32 digits because
     * the BigInteger drops leading zeros; a hash whose first byte is 0x00 would otherwise print
     * only 30 digits.
     */
    private static String verifyString(String productId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((productId + ":" + UuidUtils.getUUID()).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            // Checked exceptions, such as a missing algorithm or encoding, are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                    + PURCHASED_VERIF_COL + " TEXT NOT NULL)");
        }

        /**
         * Only version 1 exists, so there is nothing to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
