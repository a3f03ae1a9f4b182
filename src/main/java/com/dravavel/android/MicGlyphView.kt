package com.dravavel.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** The mic glyph drawn on the keyboard's red circle: a plain white capsule, centred. */
class MicGlyphView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()

        // Drawing is skipped before layout gives the view a size.
        if (w <= 0f || h <= 0f) {
            return
        }

        // The capsule is 20% of the view wide and 40% high, centred.
        val halfWidth = w * 0.1f
        val halfHeight = h * 0.2f
        canvas.drawRoundRect(
            w / 2f - halfWidth, h / 2f - halfHeight, w / 2f + halfWidth, h / 2f + halfHeight,
            halfWidth, halfWidth, paint
        )
    }
}
