/*
 * Asks the user to confirm closing an ad, warning that the reward will be lost, using a layout
 * built in code on top of AlertDialog. The constructor sizes the card from the shorter screen
 * side, and onCreate builds the views and sets them as the content. Each button first dismisses
 * the dialog and then calls the matching CloseListener method. All text switches between Chinese
 * and English according to the locale's language. setOrientation rotates the whole card, but it
 * only takes effect after onCreate has built the layout.
 */
package com.cysarel.presenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * 关闭确认对话框，当用户尝试关闭广告的时候，弹出对话框询问用户。
 */
class CloseDialog extends AlertDialog {

    private CloseListener listener;
    private FrameLayout rootLayout;

    /**
     * This initializer runs after super(context), so getContext() already works here; the value
     * starts as the screen width.
     */
    private int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    private int dialogWidth;
    private int dialogHeight;
    private int padding;
    private int smallPadding;

    CloseDialog(Context context) {
        super(context);
        // Using the shorter side makes the card fit in either orientation. For a 1080x1920 screen:
        // width 907, height 512, padding 51 and smallPadding 25.
        if (screenWidth > getContext().getResources().getDisplayMetrics().heightPixels) {
            screenWidth = getContext().getResources().getDisplayMetrics().heightPixels;
        }
        dialogWidth = (int) (screenWidth * 0.84f);
        dialogHeight = (int) (dialogWidth * 0.565);
        padding = (int) (dialogHeight * 0.1);
        smallPadding = (int) (padding * 0.5);
        // Taps outside the card no longer dismiss it; the back key is not disabled here.
        setCanceledOnTouchOutside(false);
    }


    @SuppressLint("ResourceType")
    private void buildLayout() {
        Context context = getContext();

        // A transparent root wraps the card, so setOrientation can rotate the whole card as one
        // piece.
        rootLayout = new FrameLayout(context);
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.gravity = Gravity.CENTER;
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);

        //创建对话框布局
        RelativeLayout dialogLayout = new RelativeLayout(getContext());
        dialogLayout.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams dialogLayoutParams = new FrameLayout.LayoutParams(dialogWidth, dialogHeight);
        dialogLayoutParams.gravity = Gravity.CENTER;
        dialogLayout.setLayoutParams(dialogLayoutParams);


        //创建上半部分
        TextView viewTitle = new TextView(getContext());
        viewTitle.setText(getTitleText());
        viewTitle.setTextColor(0xFF333333);
        viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        viewTitle.setBackgroundColor(0xFFEBEBEB);
        viewTitle.setPadding(padding, 0, 0, 0);
        // The title band takes a quarter of the card height, for example 128 px of 512.
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (dialogHeight * 0.25));
        viewTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        viewTitle.setLayoutParams(titleLayoutParams);

        //中部问题文本
        TextView viewCenterText = new TextView(getContext());
        viewCenterText.setText(getCloseMessage());
        viewCenterText.setTextColor(0xFF585858);
        viewCenterText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        viewCenterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 0.05f);
        viewCenterText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams centerTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        viewCenterText.setLayoutParams(centerTextLayoutParams);

        //下半部分继续播放按钮
        TextView continueButton = new TextView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // An id is needed for the close label's RelativeLayout rules; below API 17 a fixed 1
            // is used, and this is the only view in the layout that gets an id.
            continueButton.setId(View.generateViewId());
        } else {
            continueButton.setId(1);
        }
        continueButton.setText(getContinueLabel());
        continueButton.setTextColor(Color.WHITE);
        continueButton.setGravity(Gravity.CENTER);
        continueButton.setBackgroundColor(0xFF0D86EA);
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        continueButton.setIncludeFontPadding(false);
        // Integer division comes first: with a padding of 51 this gives 17*2 = 34 px horizontally
        // and 25 px vertically.
        continueButton.setPadding(padding / 3 * 2, smallPadding, padding / 3 * 2, smallPadding);
        RelativeLayout.LayoutParams continueButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        continueButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        continueButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // With a smallPadding of 25 this is 12*3 = 36 px.
        continueButtonLayoutParams.rightMargin = smallPadding / 2 * 3;
        continueButtonLayoutParams.bottomMargin = smallPadding;
        continueButton.setLayoutParams(continueButtonLayoutParams);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, in both buttons.
                dismiss();
                if (null != listener) {
                    listener.onContinue();
                }
            }
        });

        //下半部分关闭按钮
        TextView closeButton = new TextView(getContext());
        closeButton.setText(getCloseLabel());
        closeButton.setTextColor(0xFF8E8E8E);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The close label sits left of the continue button with its bottom edge aligned to it,
        // separated by a gap of twice smallPadding.
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, continueButton.getId());
        closeButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, continueButton.getId());
        closeButtonLayoutParams.rightMargin = smallPadding * 2;
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (null != listener) {
                    listener.onClose();
                }
            }
        });

        //添加view
        dialogLayout.addView(viewTitle);
        dialogLayout.addView(viewCenterText);
        dialogLayout.addView(continueButton);
        dialogLayout.addView(closeButton);
        rootLayout.addView(dialogLayout);
    }

    private String getCloseMessage() {
        if (isChinese()) {
            return "跳过广告将失去奖励，是否跳过？";
        }
        return "Closing ad will lose reward, still close?";
    }

    private String getCloseLabel() {
        if (isChinese()) {
            return "跳过广告";
        }
        return "Close";
    }

    private String getContinueLabel() {
        if (isChinese()) {
            return "继续播放";
        }
        return "Continue";
    }

    private String getTitleText() {
        if (isChinese()) {
            return "关闭广告？";
        }
        return "Closing Ad?";
    }

    private boolean isChinese() {
        Resources resources = getContext().getResources();
        Configuration config = resources.getConfiguration();
        Locale locale = config.locale;
        // Matches any language code containing "zh"; a null locale or an empty language falls back
        // to English.
        return locale != null && !TextUtils.isEmpty(locale.getLanguage()) && locale.getLanguage().contains("zh");
    }

    void setOrientation(int orientation) {
        // A call made before onCreate, while rootLayout is still null, is ignored.
        if (rootLayout == null) {
            return;
        }
        // Maps 1 to 90°, 2 to 270° and 3 to 180°; any other value resets the rotation to 0°.
        if (orientation == 3) {
            rootLayout.setRotation(180f);
        } else if (orientation == 1) {
            rootLayout.setRotation(90f);
        } else if (orientation == 2) {
            rootLayout.setRotation(270f);
        } else {
            rootLayout.setRotation(0f);
        }
    }


    void setCloseListener(CloseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // The current window attributes are copied before the size is changed, so the other
            // attributes are kept.
            layoutParams.copyFrom(getWindow().getAttributes());
            layoutParams.width = dialogWidth;
            layoutParams.height = dialogWidth;
            getWindow().setAttributes(layoutParams);
        }
        // buildLayout must run before setContentView, because it creates rootLayout.
        buildLayout();
        setContentView(rootLayout);
    }


    /**
     * Implemented in BaseWebActivity: onContinue does nothing there, and onClose forwards to
     * onCloseConfirmed.
     */
    interface CloseListener {
        void onContinue();

        void onClose();
    }

}
