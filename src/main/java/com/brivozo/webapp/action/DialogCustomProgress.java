/*
 * Loading dialog that inflates dialog_loading and lets the back key or an outside tap cancel it.
 * It passes 0.8f and 0 to ViewUtil.setDialogWidth. BaseAction.showProgress creates it once and
 * reuses it.
 */
package com.brivozo.webapp.action;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.brivozo.util.ViewUtil;
import com.brivozo.webapp.R;

/**
 * 自定义loading
 */
public class DialogCustomProgress extends Dialog {
    private View contentView;

    public DialogCustomProgress(Activity activity) {
        super(activity, R.style.style_custom_dialog);
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
        ViewUtil.setDialogWidth(activity, this, 0.8f, 0);
    }
}
