/*
 * Draws one stroked arc per colour, clockwise from twelve o'clock (-90 degrees), forming a ring
 * that is thicker when selected.
 */
package com.obnetor.xfanmanga.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal class RingPainter(
    private val isSelected: Boolean,
    private val ringColors: List<Color>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // Stroke is 15 dp when selected, else 12 dp, converted to pixels.
            val strokePx = (if (isSelected) 15 else 12).dp.toPx()
            val arcSweep = 118.8f
            // The space left over after all arcs is split evenly into gaps between them.
            val arcGap = (360f - ringColors.size * arcSweep) / ringColors.size
            var startAngle = -90f
            ringColors.forEach { color ->
                drawArc(
                    color = color,
                    startAngle = startAngle,
                    sweepAngle = arcSweep,
                    useCenter = false,
                    style = Stroke(width = strokePx),
                )
                // With three colours the gap is (360 - 356.4) / 3 = 1.2, so arcs start at -90, 30
                // and 150 degrees.
                startAngle += arcSweep + arcGap
            }
        }
    }
}
