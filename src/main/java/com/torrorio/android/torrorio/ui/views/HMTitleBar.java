/*
 * Builds a title bar from a layout with a title text and left and right image buttons. setUpUI
 * looks up the three views once, and the public setters then act on them. When the bar is created
 * from XML, styled attributes can set the title, hide either button and set each button's image.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class HMTitleBar extends RelativeLayout {
    private TextView titleView;
    private ImageView leftBtn;
    private ImageView rightBtn;

    public HMTitleBar(Context context) {
        super(context);

        setUpUI();
    }

    public HMTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUpUI();
        // Attributes are handled after setUpUI because they write into the views it looked up; the
        // one-argument constructor skips this step and keeps the layout's defaults.
        processAttributs(context, attrs);
    }

    public HMTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setUpUI();
        processAttributs(context, attrs);
    }

    public void setText(String text) {
        titleView.setText(text);
    }

    public void setLeftButtonOnClickListener(OnClickListener clickListener) {
        leftBtn.setOnClickListener(clickListener);
    }

    public void setRightButtonOnClickListener(OnClickListener clickListener) {
        rightBtn.setOnClickListener(clickListener);
    }

    public void setRightButtonImageResource(int resId) {
        rightBtn.setImageResource(resId);
    }

    public void setLeftButtonImageResource(int resId) {
        leftBtn.setImageResource(resId);
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.title_bar, this);

        titleView = (TextView) findViewById(R.id.title_bar_title);
        leftBtn = (ImageView) findViewById(R.id.title_bar_left_button);
        rightBtn = (ImageView) findViewById(R.id.title_bar_right_button);
    }

    private void processAttributs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HMTitleBar);

        // Values are read by index in the HMTitleBar styleable array, so indexes 0 to 4 must
        // follow the declared attribute order. Buttons default to shown (true), and image ids
        // default to 0, which means no override.
        String titleText = ta.getString(0);
        boolean leftBtnUse = ta.getBoolean(1, true);
        boolean rightBtnUse = ta.getBoolean(2, true);
        int leftBtnImgRes = ta.getResourceId(3, 0);
        int rightBtnImgRes = ta.getResourceId(4, 0);
        ta.recycle();

        // INVISIBLE rather than GONE, so a hidden button still takes its layout space.
        if (!leftBtnUse) { leftBtn.setVisibility(View.INVISIBLE); }
        if (!rightBtnUse) { rightBtn.setVisibility(View.INVISIBLE); }
        if (!TextUtils.isEmpty(titleText)) { titleView.setText(titleText); }

        // Only a positive resource id replaces the layout's image; 0 means the attribute was
        // absent.
        if (leftBtnImgRes > 0) { setLeftButtonImageResource(leftBtnImgRes); }
        if (rightBtnImgRes > 0) { setRightButtonImageResource(rightBtnImgRes); }
    }
}
