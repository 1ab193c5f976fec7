/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry here serves.
 * The real class loads the native libraries (SDL3 and the game engine) and hands them the
 * surface, touches and command line. This one loads no native library and runs no game: it
 * builds the surface and layout the way SDL does, applies the orientation hint once, and logs
 * the library it would start with its command line.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    static final String TAG = "SDL";

    /** Stays false: the stand-in has no native library that could fail to load. */
    public static boolean mBrokenLibraries = false;
    protected static ViewGroup mLayout;
    protected static SDLSurface mSurface;

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /** Applies the engine's orientation hint; both landscape names give sensor landscape. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        if (hint != null && hint.contains("LandscapeLeft") && hint.contains("LandscapeRight")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = createSDLSurface(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(mSurface);
        mLayout = layout;
        setContentView(mLayout);

        // What the engine's start asks of the activity.
        setOrientationBis(0, 0, false, "");
        String[] libraries = getLibraries();
        Log.i(TAG, "Would start lib" + libraries[libraries.length - 1] + ".so with: "
                + String.join(" ", getArguments()));
    }
}
