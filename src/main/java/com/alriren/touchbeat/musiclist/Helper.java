/*
 * Queries the device media store for audio entries flagged as music, sorted by title, and builds a
 * JSON array string from them by hand, with title, file path, artist and duration for each entry.
 * Text values are escaped for backslashes and quotes before insertion. A second static method
 * returns the absolute path of the public music directory.
 */
package com.alriren.touchbeat.musiclist;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

public class Helper {
    private static final String TAG = "ContentValues";

    public static String getMusicList(Activity act) {
        Log.d(TAG, "getMusicList Start");

        ContentResolver cr = act.getContentResolver();

        // Cursor columns follow this order, so index 1 is the artist, 2 the title, 3 the file path
        // and 5 the duration; the id and display name are queried but not written out.
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
        };

        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";

        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

        Cursor cur = cr.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder
        );

        String sRes = "";
        // With no cursor or no rows the result stays the empty string, not an empty array.
        if (cur != null && cur.getCount() > 0) {
            boolean bFirst = true;
            sRes = "[";
            while (cur.moveToNext()) {
                // A comma goes before every entry except the first, so three rows give
                // [{...},{...},{...}].
                if (!bFirst) {
                    sRes += ',';
                } else {
                    bFirst = false;
                }
                // The duration is written as a quoted string, not a number; a null column reaches
                // String.format as null and appears as the text null inside the quotes.
                sRes += String.format("{ \"title\":\"%s\",\"path\":\"%s\",\"artist\":\"%s\",\"dur\":\"%s\" }"
                        , escapeJson(cur.getString(2))
                        , escapeJson(cur.getString(3))
                        , escapeJson(cur.getString(1))
                        , escapeJson(cur.getString(5))
                );
            }
            sRes += ']';
        }
        if (cur != null) {
            cur.close();
        }

        Log.d(TAG, "getMusicList End");
        return sRes;
    }

    // Escapes backslashes and quotes so values stay valid inside a JSON string
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static String getSdcardMusicDirectory(Activity act) {
        return Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }
}
