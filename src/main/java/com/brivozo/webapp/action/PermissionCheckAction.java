/*
 * Requests runtime permissions from the list getPermissionManifest returns, which here holds only
 * external-storage writing and is overridable, and reports the outcome through an
 * OnCheckPermissionCallBack. permissionCheck either marks access as granted or asks the system
 * with request code 1. That answer arrives in onRequestPermissionsResult, which clears
 * mHasPermission when a denied permission has a known hint and shows a dialog leading to the app
 * settings. Choosing settings arms mNeedCheckPermission so the next onResume checks again; the
 * other button finishes the activity.
 */
package com.brivozo.webapp.action;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.view.View;

import com.brivozo.webapp.R;

public class PermissionCheckAction extends BaseAction {

    private static final String[] manifestPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    protected DialogHint mToSettingDialog;
    protected OnCheckPermissionCallBack mOnCheckPermissionCallBack;
    /**
     * Becomes true only through permissionCheck or a code-1 result; hasPermission returns it and
     * every callback receives it.
     */
    protected boolean mHasPermission = false;
    /**
     * Set when the user is sent to settings and consumed by the next onResume.
     */
    protected boolean mNeedCheckPermission = false;


    public interface OnCheckPermissionCallBack {
        void onResult(boolean isPermission);
    }


    public PermissionCheckAction(Activity activity, View containView) {
        super(activity, containView);
    }

    protected String[] getPermissionManifest() {
        return manifestPermissions;
    }

    public boolean hasPermission() {
        return mHasPermission;
    }

    public void notifyCheckPermission(boolean isPermission) {
        if (mOnCheckPermissionCallBack != null) {
            mOnCheckPermissionCallBack.onResult(isPermission);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @param permission 被拒绝的权限
     * @return 该权限对应的提示文字，未知权限返回null
     */
    protected String onHasNoPermissionHint(String permission) {
        // Maps the two known permissions to hint strings; a denied READ_PHONE_STATE, for example,
        // shows the read-phone hint in the settings dialog. Any other permission returns null and
        // shows nothing.
        int hintId = 0;
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            hintId = R.string.no_write_permission;
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            hintId = R.string.no_read_phone_permission;
        }
        String hint = null;
        if (hintId != 0) {
            hint = getString(hintId);
            showToSettingDialog(hint);

        }
        return hint;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1, the code permissionCheck uses, updates the flag; any other code
        // just re-reports the current value.
        if (requestCode == 1) {
            boolean isAllGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    String hint = onHasNoPermissionHint(permissions[i]);
                    // A denied permission without hint text does not count against isAllGranted; a
                    // denied WRITE_EXTERNAL_STORAGE has one, so the flag ends false and the
                    // settings dialog opens.
                    if (!TextUtils.isEmpty(hint)) {
                        isAllGranted = false;
                    }
                }
            }
            mHasPermission = isAllGranted;
        }
        notifyCheckPermission(mHasPermission);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNeedCheckPermission) {
            mNeedCheckPermission = false;
            permissionCheck();
        }
    }

    public boolean permissionCheck() {
        // Runtime checks apply above API 22; older versions grant permissions at install, so
        // access is assumed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int aFlag = 0;
            String[] permissions = getPermissionManifest();
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(mActivity, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    aFlag = -1;
                }
            }
            if (aFlag != 0) {
                // The request is asynchronous: the callback below still fires now with the
                // current, possibly false value, and fires again from onRequestPermissionsResult.
                ActivityCompat.requestPermissions(mActivity, getPermissionManifest(), 1);
            } else {
                mHasPermission = true;
            }
        } else {
            mHasPermission = true;
        }
        notifyCheckPermission(mHasPermission);
        return mHasPermission;
    }

    public void setOnCheckPermissionCallBack(OnCheckPermissionCallBack mOnCheckPermissionCallBack) {
        this.mOnCheckPermissionCallBack = mOnCheckPermissionCallBack;
    }

    protected void showToSettingDialog(String message) {
        // Cleared first so that only pressing the settings button arms the recheck on return.
        mNeedCheckPermission = false;
        if (mToSettingDialog == null) {
            // Built once; the hint text is set only here, so later calls reuse the same dialog and
            // the first message.
            mToSettingDialog = new DialogHint(mActivity);
            mToSettingDialog.setHint(message).setOKListener(new DialogButtonListener() {
                @Override
                public void onClick() {
                    mNeedCheckPermission = true;
                    CameraCheckAction.appDetailSetting(mActivity);
                }
            });
            mToSettingDialog.setCancelListener("退出", new DialogButtonListener() {
                @Override
                public void onClick() {
                    mActivity.finish();
                }
            });
        }
        // Keeps the dialog from stacking when several denied permissions each call this.
        if (!mToSettingDialog.isShowing()) {
            mToSettingDialog.show();
        }

    }

}
