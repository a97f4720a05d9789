package com.daltavia.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DaltaviaLogTest {
    @Test
    public void logLineReachesTheFileLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File log = new File(context.getFilesDir(), "test.log");
        // Robolectric's pid has no /proc entry: give FileLog the main process name a device gives
        Field processName = FileLog.class.getDeclaredField("processName");
        processName.setAccessible(true);
        processName.set(null, "com.here.chat");
        DaltaviaLog.setTag("Here");
        DaltaviaLog.writeLog(context, log.getPath());
        DaltaviaLog.info("DaltaviaLogTest", "hello file log");
        String text = "";
        for (int i = 0; i < 50 && !text.contains("hello file log"); i++) {
            Thread.sleep(20);
            text = FileUtils.readFile(log);
        }
        assertTrue(text, text.contains("[info] [Here] DaltaviaLogTest::hello file log"));
    }
}
