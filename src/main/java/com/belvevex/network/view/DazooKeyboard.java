/*
 * Adds no behaviour of its own: both constructors pass straight to KeyboardView, so the view can
 * be inflated from XML with or without a default style attribute.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * @Description : MAC/IP输入键盘。按键布局和输入由KeyboardController设置：它把本View的按键事件
 * 写入当前获得输入的EditText。
 */
public class DazooKeyboard extends KeyboardView {

    public DazooKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DazooKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
