/*
 * Two-button hint dialog with a title and a message, set up through chained setters that each
 * return the dialog. Both buttons go through one onClick, which runs the matching
 * DialogButtonListener if one is set and then dismisses. Clicks from any other view return without
 * dismissing. The views are looked up once in the constructor, so the setters work before or after
 * show.
 */
package com.brivozo.webapp.action;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivozo.util.ViewUtil;
import com.brivozo.webapp.R;

/**
 * 自定义对话框
 */
public class DialogHint extends Dialog implements View.OnClickListener {
    private View contentView;
    private TextView cancelView, okView, hintView, titleView;
    private DialogButtonListener okListener, cancelListener;

    public DialogHint(Activity activity) {
        super(activity, R.style.style_custom_dialog);
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_hint, null);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
        // Sizes the dialog with setDialogWidth2 and 0.8f, 0, whereas the progress dialog calls
        // setDialogWidth.
        ViewUtil.setDialogWidth2(activity, this, 0.8f, 0);
        titleView = contentView.findViewById(R.id.tv_title);
        hintView = contentView.findViewById(R.id.tv_hint);
        cancelView = contentView.findViewById(R.id.tv_cancel);
        okView = contentView.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (cancelListener != null)
                    cancelListener.onClick();
                break;
            case R.id.tv_ok:
                if (okListener != null)
                    okListener.onClick();
                break;
            default:
                return;
        }
        // Reached from either button, with or without a listener, so every button tap closes the
        // dialog after its callback runs.
        dismiss();
    }

    public DialogHint setCancelColor(int resId) {
        // Takes a color resource id, not a color value, and resolves it through the dialog's
        // context.
        cancelView.setTextColor(getContext().getResources().getColor(resId));
        return this;
    }

    public DialogHint setCancelListener(DialogButtonListener listener) {
        cancelListener = listener;
        return this;
    }

    public DialogHint setCancelListener(String btnText, DialogButtonListener listener) {
        // An empty or null label keeps the layout's default text but still replaces the listener.
        // A null listener makes the button only dismiss the dialog.
        if (!TextUtils.isEmpty(btnText))
            cancelView.setText(btnText);
        cancelListener = listener;
        return this;
    }

    public DialogHint setHint(String hint) {
        hintView.setText(hint);
        // Makes the hint view visible whenever a hint is set, even an empty one.
        hintView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Replaces any earlier OK listener; null leaves the OK button only dismissing the dialog.
     */
    public DialogHint setOKListener(DialogButtonListener listener) {
        okListener = listener;
        return this;
    }

    public DialogHint setOKListener(String btnText, DialogButtonListener listener) {
        if (!TextUtils.isEmpty(btnText))
            okView.setText(btnText);
        okListener = listener;
        return this;
    }

    public DialogHint setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public DialogHint setTitleColor(int resId) {
        titleView.setTextColor(getContext().getResources().getColor(resId));
        return this;
    }
}
