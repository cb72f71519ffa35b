/*
 * Checks Helper's music queries against MediaStoreProvider, an in-memory SQLite table registered
 * at MediaStore's authority, so getMusicList reads back only the rows addSong inserts. The result
 * is parsed as a JSON array to check title order, the path, artist and duration fields, the
 * IS_MUSIC filter and escaping of quotes and backslashes. It also covers an empty store and the
 * absolute path of the public music folder.
 */
package com.alriren.touchbeat.musiclist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private Activity activity;
    private MediaStoreProvider store;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new provider per test, so each test starts from an empty table.
        store = MediaStoreProvider.install();
    }

    /**
     * Fills only the columns the stub's audio table declares; DISPLAY_NAME is the path's last
     * segment, e.g. "a.mp3".
     */
    private void addSong(String title, String artist, String path, long duration, int isMusic) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void musicListIsSortedByTitle() throws Exception {
        // Inserted out of title order, so the assertions below prove the list is sorted, not just
        // kept in insert order.
        addSong("Bravo", "Beth", "/music/b.mp3", 200000, 1);
        addSong("Charlie", "Carl", "/music/c.mp3", 300000, 1);
        addSong("Alpha", "Ann", "/music/a.mp3", 100000, 1);

        JSONArray list = new JSONArray(Helper.getMusicList(activity));

        assertEquals(3, list.length());
        JSONObject first = list.getJSONObject(0);
        assertEquals("Alpha", first.getString("title"));
        assertEquals("/music/a.mp3", first.getString("path"));
        assertEquals("Ann", first.getString("artist"));
        assertEquals("100000", first.getString("dur"));
        assertEquals("Bravo", list.getJSONObject(1).getString("title"));
        assertEquals("Charlie", list.getJSONObject(2).getString("title"));
    }

    @Test
    public void musicListLeavesOutNonMusicAndEscapesTitles() throws Exception {
        // A quote and a backslash must survive a JSON round trip, which holds only if getMusicList
        // escapes them.
        addSong("Say \"hi\" \\ bye", "Ann", "/music/a.mp3", 100000, 1);
        // IS_MUSIC 0, so it is expected to be left out.
        addSong("Ringtone", "Phone", "/ring/r.ogg", 3000, 0);

        JSONArray list = new JSONArray(Helper.getMusicList(activity));

        assertEquals(1, list.length());
        assertEquals("Say \"hi\" \\ bye", list.getJSONObject(0).getString("title"));
    }

    @Test
    public void emptyStoreGivesEmptyString() {
        // An empty store gives an empty string, not "[]", so callers can't parse the result as
        // JSON without checking.
        assertEquals("", Helper.getMusicList(activity));
    }

    @Test
    public void musicDirectoryIsThePublicMusicFolder() {
        String path = Helper.getSdcardMusicDirectory(activity);

        assertTrue(path, new File(path).isAbsolute());
        // The path must end in the separator plus "Music", e.g. ".../Music".
        assertTrue(path, path.endsWith(File.separator + Environment.DIRECTORY_MUSIC));
    }
}
