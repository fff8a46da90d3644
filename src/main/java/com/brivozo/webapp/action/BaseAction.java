/*
 * Holds an Activity and its content view, and gives subclasses helpers for resources, views, a
 * reusable progress dialog and a single live toast. The lifecycle and title methods do nothing
 * here, so a subclass overrides only the hooks it needs. onTitleBack returns false unless it is
 * overridden.
 */
package com.brivozo.webapp.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.brivozo.webapp.BrivozoApp;

import java.util.List;

/**
 * 逻辑处理基类
 */
public class BaseAction {
    /**
     * Activity that the helpers below delegate to; findViewById, getString and getDrawable all
     * resolve through it.
     */
    protected Activity mActivity;
    /**
     * Stays null until the first getAppApplication call caches it, so subclasses should read it
     * through that getter.
     */
    protected BrivozoApp mAppApplication;
    protected View mBaseView;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    protected Toast mToast = null;
    /**
     * Created on the first showProgress(true) and reused after that.
     */
    protected DialogCustomProgress mProgressDialog;

    public BaseAction(Activity activity, View contentView) {
        mActivity = activity;
        mBaseView = contentView;
    }

    /**
     * True for both a null list and an empty list, so callers need only one check.
     */
    public static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Searches the whole Activity window, not just mBaseView.
     */
    protected View findViewById(int id) {
        return mActivity.findViewById(id);
    }

    public BrivozoApp getAppApplication() {
        // The cast assumes the Activity's Application is a BrivozoApp; any other Application type
        // throws ClassCastException here.
        if (mAppApplication == null)
            mAppApplication = (BrivozoApp) mActivity.getApplication();
        return mAppApplication;
    }

    protected Drawable getDrawable(int resId) {
        return mActivity.getResources().getDrawable(resId);
    }

    protected String getString(int resId) {
        return mActivity.getString(resId);
    }

    protected String getString(int resId, Object... formatArgs) {
        return mActivity.getString(resId, formatArgs);
    }

    protected void onPageHintViewRefresh() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing
    }

    public void onCreate() {
        // do nothing
    }

    public void onPause() {
        // do nothing
    }

    public void onResume() {
        // do nothing
    }

    public void onStop() {
        // do nothing
    }

    public void onDestroy() {
        // do nothing
    }

    public boolean onTitleBack(View view) {
        return false;
    }

    public void setTitle(int resId) {
    }

    public void setTitle(String title) {
    }

    /**
     * true creates the dialog once and shows it. false cancels it only if it exists and is
     * showing, so hiding before any show does nothing.
     */
    protected void showProgress(boolean isShow) {
        if (isShow) {
            if (mProgressDialog == null) {
                mProgressDialog = new DialogCustomProgress(mActivity);
            }
            mProgressDialog.show();
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
        }
    }


    protected void showToast(String msg) {
        // Each new message replaces the previous one instead of queueing behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        // Built on the application context rather than the Activity.
        mToast = Toast.makeText(getAppApplication(), msg, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
