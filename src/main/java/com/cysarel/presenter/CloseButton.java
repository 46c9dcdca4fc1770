/*
 * Draws a close control as an image with a countdown number stacked on top. showIcon shows the X
 * and accepts clicks at once. showWithBackground shows the background image and counts down one
 * step per second from the value given to setCount, with clicks disabled; at zero it hides the
 * number, switches to the X and enables clicks. Accepted clicks pass through a 300 ms debounce in
 * onClick before reaching the listener set with setCloseClickedListener. The layout methods move
 * the button within its parent FrameLayout and rotate the digits to match the screen orientation.
 */
package com.cysarel.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysarel.util.AssetBitmapLoader;

import java.util.Locale;

/**
 * AdActivity关闭按钮控件。
 */
public class CloseButton extends FrameLayout implements View.OnClickListener {
    private Bitmap closeBitmap;
    private Bitmap closeBgBitmap;
    private ImageView imageView;
    private TextView countView;
    private long lastClickTime = 0;
    private OnClickListener closeClickListener;
    private int countdown;

    public CloseButton(Context context) {
        super(context);
        // Either asset may load as null; setCloseButtonImage then falls back to a system icon.
        closeBgBitmap = AssetBitmapLoader.load(context, "zp_force_close_button_bg.png");
        closeBitmap = AssetBitmapLoader.load(context, "zp_force_close_button.png");

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        countView = new TextView(context);
        countView.setTextSize(16);
        countView.setTextColor(Color.WHITE);
        countView.setGravity(Gravity.CENTER);

        addView(imageView);
        addView(countView);
    }

    /**
     * 倒计时循环延时回调。
     */
    private void updateCountdown(final int remaining) {
        // With a count of 3 this shows 3, 2 and 1 at one-second steps, then enables the X; a count
        // of 0 or less enables it immediately.
        if (remaining <= 0) {
            countView.setVisibility(View.GONE);
            // Clicks are routed through this view's onClick, so the debounce applies to them.
            setOnClickListener(this);
            setCloseButtonImage(closeBitmap);
        } else {
            countView.setVisibility(View.VISIBLE);
            setOnClickListener(null);
            countView.setText(String.format(Locale.CHINA, "%d", remaining));
            // Each step is posted on countView and schedules the next one with the remaining count
            // lowered by one.
            countView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown(remaining - 1);
                }
            }, 1000);
        }
    }

    /**
     * 显示背景框并开始倒计时。
     */
    public void showWithBackground() {
        setCloseButtonImage(closeBgBitmap);
        setVisibility(View.VISIBLE);
        updateCountdown(countdown);
    }

    /**
     * 只显示X。
     */
    public void showIcon() {
        setCloseButtonImage(closeBitmap);
        setVisibility(View.VISIBLE);
        setOnClickListener(this);
    }

    /**
     * 布局右下角。
     */
    void layoutBottomRight() {
        // Does nothing until layout params are set, as addCloseButton does. The params must be
        // FrameLayout params, and the digits turn 90 degrees for landscape.
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            countView.setRotation(90);
            setLayoutParams(layoutParams);
        }
    }

    /**
     * 布局左上角。
     */
    void layoutTopLeft() {
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            countView.setRotation(-90);
            setLayoutParams(layoutParams);
        }
    }

    /**
     * 布局右上角。
     */
    void layoutTopRight() {
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            countView.setRotation(0);
            setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        //点击时间间隔判断，300ms以内的可以忽略
        long clickTime = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so wall-clock changes cannot block clicks. For example, a
        // second tap 200 ms after the first is dropped, while one at 350 ms is accepted.
        if (clickTime - lastClickTime < 300) {
            return ;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        if (closeClickListener != null) {
            closeClickListener.onClick(v);
        }
    }

    /**
     * 设置X图标。
     */
    void setCloseButtonImage(Bitmap bitmap) {
        // A null bitmap, for example an asset that failed to load, falls back to the platform
        // close icon.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // fallback to system
            imageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
    }

    /**
     * 点击回调。
     */
    void setCloseClickedListener(OnClickListener closeClickListener) {
        this.closeClickListener = closeClickListener;
    }

    /**
     * 设置读秒数。
     */
    void setCount(int count) {
        this.countdown = count;
    }
}
