/*
 * LinearLayout that derives one dimension from the other using a width:height ratio read from XML
 * attributes. By default the height follows the width it is offered, and with depend_on_width
 * false the width follows the height instead.
 */
package me.corer.permission.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import me.corer.permission.R;

public class AspectRatioLayout extends LinearLayout
{
    private int widthRatio;

    private int heightRatio;

    private boolean dependOnWidth;

    public AspectRatioLayout(Context context)
    {
        this(context, null);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioLayout);

        try
        {
            widthRatio = array.getInteger(R.styleable.AspectRatioLayout_width_ratio, 0);
            heightRatio = array.getInteger(R.styleable.AspectRatioLayout_height_ratio, 0);
            dependOnWidth = array.getBoolean(R.styleable.AspectRatioLayout_depend_on_width, true);
            // A 0 on either side would divide by zero in onMeasure, so an unset or zero pair falls
            // back to 3:2.
            if (widthRatio == 0 || heightRatio == 0)
            {
                widthRatio = 3;
                heightRatio = 2;
            }
        }
        finally
        {
            array.recycle();
        }
    }

    /**
     * The setters only store the value and request no layout, so a new ratio takes effect at the
     * next measure pass.
     */
    public void setWidthRatio(int widthRatio)
    {
        this.widthRatio = widthRatio;
    }

    public void setHeightRatio(int heightRatio)
    {
        this.heightRatio = heightRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width;
        if (dependOnWidth)
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // The offered size is used whatever its mode. With 3:2 and 300 px offered, height =
            // 300 * 2 / 3 = 200, passed on as EXACTLY; integer division truncates any remainder.
            int height = width * heightRatio / widthRatio;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        else
        {
            // Here the variable holds the offered height. With 3:2 and 200 px, the width becomes
            // 200 * 3 / 2 = 300.
            width = MeasureSpec.getSize(heightMeasureSpec);
            int height = width * widthRatio / heightRatio;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
