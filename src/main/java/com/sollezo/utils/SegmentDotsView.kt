/*
 * Draws small white circles along the view's horizontal center line at the segment boundaries
 * passed to setSegments, redrawing whenever the segments change.
 */
package com.sollezo.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SegmentDotsView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
  private var dotPositions: List<Float> = emptyList()
  
  // Dots mark the cumulative boundaries between segments, as fractions of the total.
  fun setSegments(segments: List<Int>) {
    // Worked case: segments [2, 3, 5] give a total of 10. dropLast removes the 5, so dots land at
    // 2/10 = 0.2 and 5/10 = 0.5 of the width, and no dot is drawn at the far end.
    val total = segments.sum()
    var current = 0
    dotPositions = segments.dropLast(1).map {
      current += it
      current.toFloat() / total
    }
    invalidate()
  }
  
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val centerY = height / 2f
    for (position in dotPositions) {
      // Positions are fractions, so multiplying by the current width places the dots correctly at
      // any view size. The radius is fixed at 6 pixels.
      canvas.drawCircle(position * width, centerY, 6f, paint)
    }
  }
}
