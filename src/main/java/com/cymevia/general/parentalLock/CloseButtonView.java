/*
 * A RelativeLayout holding one ImageView that shows an XViewDrawable in the chosen color,
 * stretched with FIT_XY to an explicit size or to a square sized from the screen.
 */
package com.cymevia.general.parentalLock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cymevia.general.utils.SdkDeviceUtils;

public class CloseButtonView extends RelativeLayout {

    /**
     * Default used by the XML-inflation constructors, which never set a color.
     */
    private int mColor = Color.parseColor("#ffffff");

    public CloseButtonView(Context context, int color) {
        super(context);
        mColor = color;
        // -1 is the sentinel meaning no size was given.
        initView(context, -1, -1);
    }

    public CloseButtonView(Context context, int widthSize, int heightSize,int color) {
        super(context);
        mColor = color;
        initView(context, widthSize, heightSize);
    }

    public CloseButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, -1, -1);
    }

    public CloseButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, -1, -1);
    }

    private void initView(Context context, int widthSize, int heightSize) {
        int width = widthSize;
        int height = heightSize;

        // Without an explicit size, use a fraction of the shorter screen side
        if (width == -1 || height == -1) {
            Point size = SdkDeviceUtils.getScreenSize(context);
            int length = Math.min(size.x, size.y);
            width = (int) (length * 0.058);
            height = (int) (length * 0.058);
        }

        // Reads mColor, so every constructor assigns it before calling initView.
        XViewDrawable drawable = new XViewDrawable(getContext(), mColor);
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageDrawable(drawable);

        // RelativeLayout.LayoutParams with the sizes taken as pixels.
        LayoutParams layoutParams = new LayoutParams(width, height);

        addView(imageView, layoutParams);
    }
}
