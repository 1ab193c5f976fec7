/*
 * Stand-in for SDL's surface (org.libsdl.app.SDLSurface): a SurfaceView that records the buffer
 * size the system reports and takes touches as the engine would, normalised to that buffer and
 * logged instead of handed to native code.
 */
package org.libsdl.app;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    /** Buffer size; 1.0 until surfaceChanged reports it. */
    protected float mWidth = 1.0f;
    protected float mHeight = 1.0f;

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int i = event.getActionIndex();
        float x = Math.min(Math.max(event.getX(i) / mWidth, 0f), 1f);
        float y = Math.min(Math.max(event.getY(i) / mHeight, 0f), 1f);
        Log.v(SDLActivity.TAG, "touch " + event.getPointerId(i) + " action=" + event.getActionMasked()
                + " x=" + x + " y=" + y);
        return true;
    }
}
