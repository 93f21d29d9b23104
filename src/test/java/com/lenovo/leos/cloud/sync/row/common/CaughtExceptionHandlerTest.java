package com.lenovo.leos.cloud.sync.row.common;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CaughtExceptionHandlerTest {

    private static void crash(String message) throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        worker.start();
        worker.join();
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashLogWhichStartsOverPastTwoMegabytes() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(),
                "LesyncDownload/data/com.lenovo.leos.cloud.sync.row/Crash.log");
        crash("first");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Thread name:worker"));
        assertTrue(text.contains("trace message:first"));

        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            file.setLength(2 * 1024 * 1024 + 1);
        }
        crash("second");
        assertTrue(log.length() < 10_000);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("trace message:second"));
    }
}
