/*
 * Reads an attribution id, Android id and limit-tracking flag from the first row of a content
 * provider query and wraps them in an AttributionId. A failed query or an empty result gives null
 * ids with tracking not limited, and the cursor is closed on every exit.
 */
package com.facebook.ads.internal.c;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class AttributionIdReader {

    public static class AttributionId {

        public String attributionId;
        public String androidId;
        public boolean limitTracking;

        public AttributionId(String attributionId, String androidId, boolean limitTracking) {
            this.attributionId = attributionId;
            this.androidId = androidId;
            this.limitTracking = limitTracking;
        }

    }

    public static AttributionId getAttributionId(ContentResolver contentResolver) {
        Cursor c = null;
        try {
            try {
                c = contentResolver.query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                    new String[]{"aid", "androidid", "limit_tracking"}, null, null, null);
            } catch (Exception e) {
                // a failed query falls back to an empty id below
            }
            // A null cursor, whether the query threw or returned null, and a cursor with no rows
            // both give the empty result.
            if (c == null || !c.moveToFirst()) {
                AttributionId empty = new AttributionId(null, null, false);
                if (c != null) {
                    c.close();
                }
                return empty;
            }
            // Boolean.valueOf returns true only for the text "true" in any letter case, so null or
            // "1" gives false.
            AttributionId attributionId = new AttributionId(
                c.getString(c.getColumnIndex("aid")),
                c.getString(c.getColumnIndex("androidid")),
                Boolean.valueOf(c.getString(c.getColumnIndex("limit_tracking"))));
            if (c != null) {
                c.close();
            }
            return attributionId;
        } catch (Exception e) {
            AttributionId fallback = new AttributionId(null, null, false);
            if (c != null) {
                c.close();
            }
            return fallback;
        } catch (Throwable throwable) {
            if (c != null) {
                c.close();
            }
            throw throwable;
        }
    }
}
