/*
 * Makes an activity's window lay out edge to edge, extend into display cutouts and hide the system
 * bars, which return briefly on swipe.
 */
package com.obromex.app.ui

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Hides the system bars and lets the window draw into display cutouts so the
 * app owns the full display surface.
 */
fun applyImmersiveFullscreen(activity: Activity): Unit = activity.run {
  // Without a window nothing is changed.
  val window = window ?: return
  WindowCompat.setDecorFitsSystemWindows(window, false)
  val attributes = window.attributes
  // API 30 and later use ALWAYS; older versions use SHORT_EDGES.
  attributes.layoutInDisplayCutoutMode =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    } else {
      WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
  // The attributes are assigned back so the cutout mode takes effect.
  window.attributes = attributes

  val decorView = window.decorView
  // Hiding runs in a later main-thread pass and is skipped if the activity is finishing or
  // destroyed by then.
  decorView.post {
    if (isFinishing || isDestroyed) return@post
    WindowInsetsControllerCompat(window, decorView).apply {
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      hide(WindowInsetsCompat.Type.systemBars())
    }
  }
}
