/*
 * Supplies the camera permission list and the prompt for the PermissionCheckAction base class.
 * onHasNoPermissionHint maps a missing permission to a string and opens a hint dialog. The
 * dialog's OK button opens this app's system details screen, where the user can grant the
 * permission.
 */
package com.brivozo.webapp.action;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.brivozo.webapp.R;

/**
 * 照相权限和开启逻辑处理。
 */
public class CameraCheckAction extends PermissionCheckAction {

    /**
     * Only CAMERA is listed, and onHasNoPermissionHint recognises only this entry.
     */
    private static final String[] permissions = {
            Manifest.permission.CAMERA,
    };

    public CameraCheckAction(Activity activity, View contentView) {
        super(activity, contentView);
    }

    /**
     * 进入应用详情
     */
    public static void appDetailSetting(Activity activity) {
        // The package: URI tells the settings screen which app's details page to open.
        Uri packageURI = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        activity.startActivity(intent);
    }

    @Override
    protected String[] getPermissionManifest() {
        return permissions;
    }

    @Override
    protected String onHasNoPermissionHint(String permission) {
        // 0 marks an unrecognised permission: for anything other than CAMERA, no dialog appears
        // and the method returns null.
        int stringId = 0;
        if (Manifest.permission.CAMERA.equals(permission)) {
            stringId = R.string.no_camera_permission;
        }
        if (stringId != 0) {
            String hint = getString(stringId);
            showToSettingDialog(hint);
            return hint;
        } else
            return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void showToSettingDialog(String hint) {
        mNeedCheckPermission = false;
        // The dialog is built only once, so later calls reuse it and keep the hint text from the
        // first call, even if a different hint is passed.
        if (mToSettingDialog == null) {
            mToSettingDialog = new DialogHint(mActivity);
            mToSettingDialog.setHint(hint)
                    .setOKListener( new DialogButtonListener() {
                        @Override
                        public void onClick() {
                            appDetailSetting(mActivity);
                        }
                    });
            // The cancel button gets a label and no listener, so tapping it only dismisses the
            // dialog.
            mToSettingDialog.setCancelListener("取消", null);
        }
        // Skips show when the dialog is already visible.
        if (!mToSettingDialog.isShowing())
            mToSettingDialog.show();
    }
}
