/*
 * Resolves a per-feature cache directory and creates files in it. External storage is preferred
 * when it is mounted and writable; otherwise the app's internal cache is used.
 */
package com.brivozo.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AppUtil {
    /**
     * Covers both the calling process and the app itself, so a permission held by either counts.
     */
    private static boolean hasWritePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any existing file of that name is deleted first so the result starts empty. IOException is
     * only printed, so the returned File may not exist on disk.
     */
    public static File createTempFile(Context context, String dirName,
                                      String tempFileName) {
        File tempDir = getDirFile(context, dirName);
        File tempFile = new File(tempDir.getAbsolutePath(), tempFileName);
        try {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    public static File getDirFile(Context context, String dirName) {
        return getOwnCacheDirectory(context, dirName);
    }

    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File appCacheDir = null;
        // All three tests must pass before external storage is tried; otherwise appCacheDir stays
        // null and the internal fallback below applies.
        if (Environment.getExternalStorageDirectory()
            != null
            && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            && hasWritePermission(context)) {
            File externalCacheDir = context.getExternalCacheDir();
            String appCacheDirPath = null;
            // With no external cache dir, the path is built by hand, e.g. dirName "img" gives
            // "<external root>/Android/data/<package>/cache/img".
            if (externalCacheDir == null) {
                appCacheDirPath = new StringBuilder().append(
                        Environment.getExternalStorageDirectory().getPath())
                    .append("/Android/data/")
                    .append(context.getPackageName())
                    .append("/cache/")
                    .append(cacheDir).toString();
                appCacheDir = new File(appCacheDirPath);
            } else {
                appCacheDir = new File(externalCacheDir, cacheDir);
            }
            if (!appCacheDir.exists()) {
                // If the chosen directory cannot be created, both branches switch to the same
                // shared path "<external root>/waixinren/Cache/<dirName>".
                if (!appCacheDir.mkdirs()) {
                    // A null path here means the directory came from getExternalCacheDir rather
                    // than the hand-built path.
                    if (appCacheDirPath == null) {
                        appCacheDirPath = new StringBuilder().append(
                                Environment.getExternalStorageDirectory().getPath())
                            .append("/waixinren/Cache/")
                            .append(cacheDir).toString();
                        appCacheDir = new File(appCacheDirPath);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.delete(0, sb.length());
                        appCacheDirPath = sb.append(Environment.getExternalStorageDirectory()
                                .getPath())
                            .append("/waixinren/Cache/")
                            .append(cacheDir).toString();
                        appCacheDir = new File(appCacheDirPath);
                    }
                }
            }
        }
        // Fall back to the internal cache when no external directory is usable
        if (appCacheDir == null || !appCacheDir.exists() && !appCacheDir.mkdirs()) {
            // Reached when external storage was skipped or the last external candidate still could
            // not be created.
            appCacheDir = new File(context.getCacheDir(), cacheDir);
        }
        // The result of mkdirs is ignored, so callers get the File even if creation failed.
        if (!appCacheDir.exists()) {
            appCacheDir.mkdirs();
        }
        return appCacheDir;
    }
}
