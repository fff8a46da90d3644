/*
 * Callback that DialogHint runs when its OK or cancel button is tapped.
 */
package com.brivozo.webapp.action;

/**
 * dialog按钮事件接口
 */
public interface DialogButtonListener {
    void onClick();
}
