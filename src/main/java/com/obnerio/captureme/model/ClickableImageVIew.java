/*
 * Builds square thumbnail views for the foreground chooser. The one-argument constructor makes the
 * entry with no file: it shows the platform's clear icon and keeps a null image path. The other
 * constructors record the path, name the view after the file, and have Glide load it, as a GIF
 * when it is an animation. getImagePath gives back the tapped entry's file. release asks Glide,
 * through the application context, to clear what it loaded into the view.
 */
package com.obnerio.captureme.model;

import android.content.Context;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * A tappable thumbnail of a foreground picture, animation or sticker file. Without a file it is
 * the entry that clears the choice.
 */
public class ClickableImageVIew extends AppCompatImageView {
    private static final int DEFAULT_SIZE = 200;

    private String imagePath = null;

    public ClickableImageVIew(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(DEFAULT_SIZE, DEFAULT_SIZE));
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        setContentDescription("clear");
    }

    public ClickableImageVIew(Context context, String path, boolean isAnimation) {
        this(context, path, DEFAULT_SIZE, isAnimation);
    }

    public ClickableImageVIew(Context context, String path, int size, boolean isAnimation) {
        super(context);
        imagePath = path;
        setLayoutParams(new ViewGroup.LayoutParams(size, size));
        setScaleType(ScaleType.FIT_CENTER);
        setContentDescription(new File(path).getName());
        if (isAnimation) {
            Glide.with(context).asGif().load(new File(path)).into(this);
        } else {
            Glide.with(context).load(new File(path)).into(this);
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Stops and frees the picture or animation shown.
     */
    public void release() {
        Glide.with(getContext().getApplicationContext()).clear(this);
    }
}
