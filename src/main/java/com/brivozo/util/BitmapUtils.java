/*
 * Static image helpers. getSmallBitmap and isBitmap read only the file header first, through
 * inJustDecodeBounds, so a file that does not decode gives null or false before any pixels are
 * loaded. getSmallBitmap then decodes the file at a power-of-two sample and scales the result to
 * fit a box. Both compressAndGenImage overloads use the private compress loop: one returns Base64
 * text and the other writes bytes to a path. getImageContentUri and getFilePath convert between
 * file paths and media-store uris, and getAbsoluteImagePath calls getFilePath.
 */
package com.brivozo.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * 按 2 的幂采样解码，再按比例缩放到 maxW x maxH 以内
     */
    public static Bitmap getSmallBitmap(String path, int maxW, int maxH) {
        if (path == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        int sample = 1;
        // With maxW or maxH zero or negative, nothing is sampled or scaled, and the image comes
        // back at full size.
        if (maxW > 0 && maxH > 0) {
            // Doubles the sample while one more halving would still leave either side at or above
            // its limit, so the decoded sides end under twice the box. Example: 4000x3000 into
            // 800x600 gives 2, then 4, and stops at 8 because 4000/8=500 and 3000/8=375 are both
            // under the limits. The decode is then 1000x750.
            while (options.outWidth / (sample * 2) >= maxW || options.outHeight / (sample * 2) >= maxH) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Uses the smaller ratio so both sides fit and the aspect ratio is kept. Continuing the
        // example, min(800/1000, 600/750)=0.8 gives 800x600. Math.max(1, ...) keeps a very thin
        // image from rounding a side to zero.
        if (maxW > 0 && maxH > 0 && (w > maxW || h > maxH)) {
            float scale = Math.min((float) maxW / w, (float) maxH / h);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
            // createScaledBitmap can return the source itself when the size does not change, so
            // the source is recycled only when a different bitmap came back.
            if (scaled != bitmap)
                bitmap.recycle();
            return scaled;
        }
        return bitmap;
    }

    // JPEG 压缩，质量从 100 开始每次降 10（最低 10），直到不超过 maxKB
    private static byte[] compress(Bitmap bitmap, int maxKB) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Stops at quality 10 even when the output is still above maxKB, so the result can be
        // larger than the limit. With maxKB zero or less, the loop always runs down to quality 10.
        while (baos.size() > maxKB * 1024 && quality > 10) {
            quality -= 10;
            // reset empties the buffer, so each size check measures one quality's output rather
            // than all the passes appended together.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }

    public static String compressAndGenImage(Bitmap bitmap, int maxKB) {
        if (bitmap == null)
            return "";
        // NO_WRAP produces a single line of Base64 with no newline characters.
        return Base64.encodeToString(compress(bitmap, maxKB), Base64.NO_WRAP);
    }

    public static void compressAndGenImage(Bitmap bitmap, int maxKB, String outPath) {
        if (bitmap == null)
            return;
        byte[] data = compress(bitmap, maxKB);
        // A write failure is only printed and the method returns normally; try-with-resources
        // closes the stream in both cases.
        try (FileOutputStream fos = new FileOutputStream(outPath)) {
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity serves only as the Context for the lookup.
     */
    public static String getAbsoluteImagePath(Uri uri, Activity activity) {
        // MediaStore.Images.Media.DATA 与 MediaColumns.DATA 同为 "_data"
        return getFilePath(activity, uri);
    }

    /**
     * 查找图片文件对应的媒体库 content uri，不存在则插入一条
     */
    public static Uri getImageContentUri(Context context, File file) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        // Finds the image row whose _data column equals the absolute path, then appends that row's
        // _ID to the external images uri.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // When there is no match or the cursor is null, a row holding only the path is inserted
        // and the insert's uri is returned.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * file uri（或无 scheme）直接取路径，content uri 查询 "_data" 列
     */
    public static String getFilePath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
            return uri.getPath();
        // Any scheme other than file or content, such as http, gives null.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme))
            return null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null)
            return null;
        try {
            // An empty result gives null, and finally closes the cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static boolean isBitmap(String path) {
        if (path == null)
            return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or unreadable file leaves the sizes non-positive, so this returns false.
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
