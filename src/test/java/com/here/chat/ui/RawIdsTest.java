package com.here.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** VideoGuideActivity plays "/2131492919" and IMSDKManager sounds "/2131492920": both numbers name raw/ files. */
@RunWith(RobolectricTestRunner.class)
public class RawIdsTest {
    @Test
    public void theTwoNumberedRawIdsNameTheGuideVideoAndTheMessageSound() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("com.here.chat:raw/guide_video", res.getResourceName(2131492919));
        assertEquals("com.here.chat:raw/msg_note", res.getResourceName(2131492920));
        try (InputStream video = res.openRawResource(2131492919)) {
            assertTrue(video.read() >= 0);
        }
    }
}
