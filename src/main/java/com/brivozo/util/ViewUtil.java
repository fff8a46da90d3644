/*
 * Sizes a dialog's window: the width is a fraction of the screen width, and the height is fixed or
 * wraps its content. setDialogWidth2 also centres the dialog.
 */
package com.brivozo.util;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class ViewUtil {
    /**
     * 对话框宽度 = 屏幕宽度 * ratio，height > 0 时使用该高度，否则自适应
     */
    public static void setDialogWidth(Activity activity, Dialog dialog, float ratio, int height) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The cast truncates toward zero; for example, ratio 0.8 on a 1080-pixel-wide screen gives
        // 864.
        lp.width = (int) (dm.widthPixels * ratio);
        lp.height = height > 0 ? height : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * 同 setDialogWidth，并居中显示
     */
    public static void setDialogWidth2(Activity activity, Dialog dialog, float ratio, int height) {
        setDialogWidth(activity, dialog, ratio, height);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }
}
