package com.privelor.app.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * 封面图：固定 3:4 竖版比例。The height always follows the measured width (height = width × 4 / 3),
 * so a cover laid out as (match_parent, wrap_content) keeps its shape whether or not a bitmap has
 * loaded yet. For example, a width of 300 px gives a height of 400 px.
 */
public class AspectImageView extends ImageView {

    public AspectImageView(Context c) {
        super(c);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        setMeasuredDimension(w, w * 4 / 3);
    }
}
