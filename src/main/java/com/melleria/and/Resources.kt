/*
 * Reads the display metrics once, at construction, and turns the pixel size into dp. It also
 * derives a height-to-width ratio that scales dp and sp values. The size checks compare the dp
 * height with fixed limits.
 */
package com.melleria.and

import android.content.Context
import android.util.DisplayMetrics

class Resources(val context: Context) {

    private val density: Float
    private val scaledDensity: Float
    private val width: Float
    private val height: Float
    private val ratio: Float
    val dpScale: Float
    private val spScale: Float

    init {

        val metrics: DisplayMetrics = context.resources.displayMetrics
        density = metrics.density
        scaledDensity = metrics.scaledDensity

        width = metrics.widthPixels / density
        height = metrics.heightPixels / density

        ratio = metrics.heightPixels.toFloat() / metrics.widthPixels.toFloat()

        // Both scales grow with screen elongation: density 3 and a 2400×1200 screen give ratio 2.0
        // and dpScale 3 × 1.3 = 3.9.
        dpScale = density * (ratio - 0.7f)
        spScale = (ratio - 0.7f)
    }

    fun isSmall(): Boolean {
        return height < 640
    }

    fun isLong(): Boolean {
        return height > 800
    }
}
