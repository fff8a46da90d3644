/*
 * Deletes cached files. clearAllCache empties the internal cache directory, and also the external
 * one when storage is mounted, by passing each child to the recursive deleteDir. The two cache
 * directories themselves are kept.
 */
package com.brivozo.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DataCleanManager {
    /**
     * 清空内部缓存目录，以及已挂载外部存储上的缓存目录
     */
    public static void clearAllCache(Context context) {
        File[] dirs = {
                context.getCacheDir(),
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : null
        };
        for (File dir : dirs) {
            // A null directory, or one whose listing fails, is skipped.
            File[] children = dir == null ? null : dir.listFiles();
            if (children == null)
                continue;
            for (File child : children) {
                deleteDir(child);
            }
        }
    }

    /**
     * 递归删除文件或目录，全部删除成功返回 true
     */
    public static boolean deleteDir(File dir) {
        boolean success = true;
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // &= always calls deleteDir, so one failed child does not stop its siblings
                    // from being deleted.
                    success &= deleteDir(child);
                }
            }
        }
        // Children are deleted first because only an empty directory can be deleted. delete() is
        // still attempted when a child failed.
        return dir.delete() && success;
    }
}
