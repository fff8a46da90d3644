/*
 * Runs a photo request from page script. onJSAction decodes a Base64 JSON request, stores the
 * size, crop and callback settings, then asks a lazily built PictureCheckAction to take a photo or
 * pick one from the album. When that action reports a chosen file, compressPicture scales and
 * compresses it and passes the resulting string to the callback function in the WebView on the UI
 * thread. Activity results, permission results, resume and destroy are forwarded to the check
 * action once it exists.
 */
package com.brivozo.webapp.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.brivozo.util.BitmapUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureAction extends BaseAction {

    private PictureCheckAction checkAction;
    private int maxWidth;
    private int maxHeight;
    private int maxFileSize;
    private boolean cropEnabled;
    private String callbackFunc;
    private WebView webView;
    public PictureAction(Activity activity, View containView) {
        super(activity, containView);
    }


    private String compressPicture(String filePath) {
        // temp is only derived from the path, so /a/p.jpg becomes /a/p2.jpg; the onChecked caller
        // ignores it.
        String temp = filePath.replace(".jpg", "2.jpg");
        Log.d("PictureAction", "compressBitmap() filePath = " + filePath + ", outPath = ");

        // Scaled to fit maxWidth and maxHeight, then compressed toward maxFileSize; the string
        // from compressAndGenImage becomes the callback's single quoted argument.
        Bitmap bmp = BitmapUtils.getSmallBitmap(filePath, this.maxWidth, this.maxHeight);

        String s = BitmapUtils.compressAndGenImage(bmp, this.maxFileSize);

        String format = "javascript:%s('%s')";
        final String funcStr=  String.format(format, this.callbackFunc, s);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(funcStr);
            }
        });
        return temp;
    }

    private void ensureCheckAction() {
        // Created once and reused, so the callback is registered a single time.
        if (checkAction == null) {
            checkAction = new PictureCheckAction(mActivity);
            checkAction.setPictureCheckedCallBack(new PictureCheckedCallBack() {


                @Override
                public void onChecked(String filePath) {

                    compressPicture(filePath);

                }

                @Override
                public String onCompressionPicture(String fileDir,File tempFile) {

                    // Returns the directory unchanged; this hook does no compression.
                    return fileDir;
                }
            });
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checkAction != null) {
            checkAction.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (checkAction != null) {
            checkAction.onDestroy();
        }
    }

    public void onJSAction(String _jsAction){
        // Expects Base64 of a JSON object with type, fileMaxSize, fileMaxWidth, fileMaxHeight,
        // isCanCut and callBack; missing keys read as 0 or as an empty string.
        byte[] encodedAction = Base64.decode(_jsAction, Base64.DEFAULT);
        String  jsAction = new String(encodedAction);
        Log.d("PictureAction", "OpenCamera() jsAction = " + jsAction);
        int checkType = 0;
        int maxFileSize = 0;
        try {
            JSONObject jsonAction=new JSONObject(jsAction);
            checkType = jsonAction.optInt("type", 0);
            maxFileSize = jsonAction.optInt("fileMaxSize", 0);
            this.maxWidth = jsonAction.optInt("fileMaxWidth", 0);
            this.maxHeight = jsonAction.optInt("fileMaxHeight", 0);
            this.callbackFunc = jsonAction.optString("callBack");
            this.cropEnabled = jsonAction.optInt("isCanCut", 0) == 1;
        }catch(JSONException e){
            // On malformed JSON, checkType stays 0, so no capture starts, while width, height,
            // crop and callback keep the values from an earlier request.
            e.printStackTrace();
        }


        //默认200
        if (maxFileSize > 0) {
            this.maxFileSize = maxFileSize;
        } else {
            this.maxFileSize = 200;
        }

        ensureCheckAction();
        checkAction.setSizeScale(this.maxWidth, this.maxHeight);
        checkAction.setNeedCrop(this.cropEnabled);
        // 1：拍照，2：相册
        switch (checkType) {
            case 1:
                checkAction.getImageFromCamera();
                break;
            case 2:
                checkAction.getImageFromAlbum();
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (checkAction != null) {
            checkAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkAction != null) {
            checkAction.onResume();
        }
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
