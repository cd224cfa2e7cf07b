/*
 * Base for binders that create one image view per item of a group, with a centre-inside default
 * view, and then fill it with the item's data.
 */
package com.talravio.school.view.groupimageview;

import android.content.Context;
import android.widget.ImageView;

/**
 * 一组图片展示的binder
 */
public abstract class GroupImageBinder<T> {

    protected ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return imageView;
    }

    protected abstract void bindImage(Context context, final ImageView imageView, T data);

}
