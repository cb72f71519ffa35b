package com.alriren.touchbeat.musiclist;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void musicDirectoryIsThePublicMusicFolder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        String path = Helper.getSdcardMusicDirectory(activity);

        assertTrue(path, new File(path).isAbsolute());
        assertTrue(path, path.endsWith(File.separator + Environment.DIRECTORY_MUSIC));
    }
}
