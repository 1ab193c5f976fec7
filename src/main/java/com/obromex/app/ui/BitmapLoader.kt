/*
 * Decodes drawable resources downsampled toward a requested size and keeps the results in a
 * process-wide map. A call builds a key, checks the map on the caller's thread, then switches to
 * the IO dispatcher. There it checks again, reads only the image bounds, picks a power-of-two
 * sample size and decodes. A successful decode is stored with putIfAbsent.
 */
package com.obromex.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Caches decoded bitmaps by resource id and requested size. */
private val decodedBitmapCache = ConcurrentHashMap<Long, ImageBitmap>()

suspend fun loadSampledImageBitmap(
  context: Context,
  resId: Int,
  reqWidth: Int,
  reqHeight: Int,
): ImageBitmap? {
  // The resource id fills the upper 32 bits, the width's low 16 bits go into bits 16 to 31 and the
  // height's low 16 bits into bits 0 to 15; 300 by 200 gives (id shl 32) xor (300 shl 16) xor 200.
  val cacheKey =
    (resId.toLong() shl 32) xor (reqWidth.toLong().and(0xFFFFL) shl 16) xor (reqHeight
      .toLong()
      .and(0xFFFFL))
  decodedBitmapCache[cacheKey]?.let {
    return it
  }
  return withContext(Dispatchers.IO) {
    // Checked again because another coroutine may have stored this key while this one was
    // switching threads.
    decodedBitmapCache[cacheKey]?.let {
      return@withContext it
    }
    val resources = context.resources
    // This bounds-only pass fills outWidth and outHeight without allocating pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeResource(resources, resId, options)
    val sampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
    val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    val bitmap = BitmapFactory.decodeResource(resources, resId, decodeOptions)
    // A failed decode returns null and caches nothing, so a later call retries.
    bitmap?.asImageBitmap()?.also { imageBitmap ->
      decodedBitmapCache.putIfAbsent(cacheKey, imageBitmap)
    }
  }
}

private fun calculateInSampleSize(
  options: BitmapFactory.Options,
  reqWidth: Int,
  reqHeight: Int,
): Int {
  val (height, width) = options.run { outHeight to outWidth }
  var inSampleSize = 1

  if (height > reqHeight || width > reqWidth) {

    val halfHeight = height / 2
    val halfWidth = width / 2

    // For a 4000 by 3000 source and a 1000 by 750 request, the halves are 2000 and 1500, and the
    // size grows 1, 2, 4, then stops, since 500 < 1000.
    while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
      inSampleSize *= 2
    }
  }

  return inSampleSize.coerceAtLeast(1)
}
