/*
 * Stand-in for the update service SDK (com.lenovo.lps.sus.SUS): it answers from the versions
 * published on this machine and downloads them for real. A version is published by putting its
 * APK under <java.io.tmpdir>/sus-published/ as "<package>-<versionCode>-<versionName>.apk"; a
 * text file beside it with the same name plus ".txt" gives its description.
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/** Answers reach the listener on the main thread, as the callers show toasts from them. */
public class SUS {

    private static volatile SUSListener listener;
    private static volatile File downloadDir;
    private static volatile long downloadFreeBytes;

    public static void setSUSListener(SUSListener susListener) {
        listener = susListener;
    }

    /** The stand-in shows no prompts or notifications of its own: the prompt flags change nothing. */
    public static void setSDKPromptDisableFlag(boolean disable) {
    }

    public static void setAllPromptDisableFlag(boolean disable) {
    }

    public static void setNotificationProgressDisableFlag(boolean disable) {
    }

    public static void setNotificationActivityDisableFlag(boolean disable) {
    }

    /** Where downloads go and how many bytes are free there. */
    public static void setDownloadPath(String dir, long freeBytes, int flag) {
        downloadDir = new File(dir);
        downloadFreeBytes = freeBytes;
    }

    /** Answers NOTFOUND, LATESTVERSION or SUCCESS with the newest published version's fields. */
    public static void AsyncQueryLatestVersionByPackageName(Context context, String packageName, int versionCode,
            String channel) {
        File newest = null;
        int newestCode = -1;
        String newestName = null;
        File[] published = new File(System.getProperty("java.io.tmpdir"), "sus-published").listFiles();
        for (File file : published == null ? new File[0] : published) {
            String[] parts = file.getName().split("-", 3);
            if (parts.length == 3 && parts[0].equals(packageName) && parts[2].endsWith(".apk")
                    && parts[1].matches("\\d+") && Integer.parseInt(parts[1]) > newestCode) {
                newest = file;
                newestCode = Integer.parseInt(parts[1]);
                newestName = parts[2].substring(0, parts[2].length() - ".apk".length());
            }
        }
        JSONObject answer = new JSONObject();
        try {
            if (newest == null) {
                answer.put("RES", "NOTFOUND");
            } else if (newestCode <= versionCode) {
                answer.put("RES", "LATESTVERSION");
            } else {
                String name = newest.getName();
                File desc = new File(newest.getPath() + ".txt");
                answer.put("RES", "SUCCESS");
                answer.put("VerCode", String.valueOf(newestCode));
                answer.put("VerName", encode(newestName));
                answer.put("DownloadURL", encode(newest.toURI().toString()));
                answer.put("Size", String.valueOf(newest.length()));
                answer.put("FileName", encode(name));
                answer.put("UpdateDesc", encode(desc.isFile() ? new String(Files.readAllBytes(desc.toPath()),
                        StandardCharsets.UTF_8) : ""));
                answer.put("PackageId", encode(packageName + "-" + newestCode));
                answer.put("ChannelKey", encode(channel == null ? "" : channel));
            }
        } catch (Exception e) {
            notifyListener(EventType.SUS_QUERY_RESP, "{\"RES\":\"EXCEPTION\"}");
            return;
        }
        notifyListener(EventType.SUS_QUERY_RESP, answer.toString());
    }

    /**
     * Copies the file that url names into the download folder (the app's files folder when none
     * was set) under fileName; the listener hears the start, then the saved file's path.
     */
    public static void downloadApp(Context context, final String url, final String fileName, long size,
            String packageName, String channelKey, String packageId) {
        final File dir = downloadDir != null ? downloadDir : context.getFilesDir();
        long free = downloadDir != null ? downloadFreeBytes : dir.getUsableSpace();
        if (free < size) {
            notifyListener(EventType.SUS_FAIL_INSUFFICIENTSTORAGESPACE, null);
            return;
        }
        notifyListener(EventType.SUS_DOWNLOADSTART, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = new File(dir, fileName);
                try (InputStream in = new URL(url).openStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    notifyListener(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, null);
                    return;
                }
                notifyListener(EventType.SUS_DOWNLOADCOMPLETE, target.getPath());
            }
        }).start();
    }

    public static void finish() {
        listener = null;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static void notifyListener(final EventType eventType, final String param) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SUSListener current = listener;
                if (current != null) {
                    current.onUpdateNotification(eventType, param, null);
                }
            }
        });
    }
}
