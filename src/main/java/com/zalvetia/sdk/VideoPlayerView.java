/*
 * A video view whose measured size comes from the parent's measure specs, not the video's aspect
 * ratio, so the picture stretches to the offered area; the other overrides only delegate.
 */
package com.zalvetia.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView
{

    public VideoPlayerView(Context context)
    {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The super call runs first, then its result is replaced; an unspecified spec yields 0.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 测量到的控件宽高强制使用测量规格给出的尺寸
        setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
    {
        super.setOnPreparedListener(l);
    }

}
