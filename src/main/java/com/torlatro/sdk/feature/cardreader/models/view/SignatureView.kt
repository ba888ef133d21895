/*
 * Captures a handwritten signature: touch events are stored as whole-pixel points with event
 * times, and at the same time smoothed into cubic Bezier segments that are stamped as dots onto an
 * offscreen bitmap. ACTION_DOWN, MOVE and UP feed both addPointToCurrentStroke and
 * BezierCurveRenderer, and UP moves the finished stroke into strokes, which notifies the listener.
 * The listener's empty flag comes from the drawn length that DrawingCanvas sums, while signature
 * returns the stored points. The bitmap is sized in onSizeChanged or onAttachedToWindow, released
 * on detach and copied to the screen in onDraw. clear, color, signature and both listener setters
 * throw when called off the main thread.
 */
package com.torlatro.sdk.feature.cardreader.models.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.graphics.ColorUtils
import com.torlatro.sdk.feature.cardreader.payment.Signature
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Signature capture view.
 *
 * This view contains a canvas where a signature can be drawn,
 * and can supply the signature as an [Signature] object.
 *
 * ```xml
 * <com.torlatro.sdk.feature.cardreader.models.view.SignatureView
 *     android:id="@+id/sk_signature_view"
 *     android:layout_width="match_parent"
 *     android:layout_height="200dp" />
 * ...
 * val signature = view.findViewById<SignatureView>(R.id.sk_signature_view)?.signature
 * ```
 */
class SignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Finished strokes, each a list of (x, y, event time) in whole pixels; every add or clear that
     * changes the size reports the current emptiness to the listener.
     */
    private val strokes = ObservableMutableList<List<Triple<Int, Int, Long>>> {
        listener?.onChanged(isSignatureEmpty())
    }
    /**
     * Points of the stroke under the finger; copied into strokes on ACTION_UP and dropped on clear
     * or ACTION_CANCEL.
     */
    private val currentStroke: MutableList<Triple<Int, Int, Long>> = mutableListOf()
    private var listener: OnContentChangedListener? = null

    private val drawingCanvas = DrawingCanvas()
    private val renderer = BezierCurveRenderer()

    /**
     * Evaluated once, when paint is built: the theme's colorPrimary is used if its contrast
     * against white exceeds 1.5, else colorAccent under the same test, else the fixed fallback.
     */
    private val defaultColor: Int by lazy {
        val defaultColor = -0xDD9A57

        var colorPrimary = obtainColor(android.R.attr.colorPrimary, defaultColor)
        var colorAccent = obtainColor(android.R.attr.colorAccent, defaultColor)

        when {
            strokeColorHasContrast(colorPrimary) -> colorPrimary
            strokeColorHasContrast(colorAccent) -> colorAccent
            else -> defaultColor
        }
    }
    /**
     * Shared by the renderer and onDraw; DrawingCanvas.drawPoints overwrites strokeWidth for each
     * dot, so the width set here only holds until the first segment is drawn.
     */
    private val paint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3f
    }

    /**
     * Minimum gap between stored points: the platform touch slop in pixels divided by density,
     * compared against pixel distances. E.g. a slop of 24 px at density 3 gives 8, so a point is
     * kept only if it lies more than 8 px from the last kept one.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop /
        context.resources.displayMetrics.density

    /**
     * Clear the canvas.
     */
    fun clear() {
        assertMainThread()
        // The bitmap is erased and its length reset before strokes.clear(), so the listener that
        // clear triggers sees an empty signature. Clearing strokes when it is already empty sends
        // no callback.
        drawingCanvas.clear()
        strokes.clear()
        currentStroke.clear()
        invalidate()
    }

    /**
     * The line color
     */
    var color: Int
        get() {
            assertMainThread()
            return paint.color
        }
        set(value) {
            assertMainThread()
            // Only dots drawn after the change use the new color.
            paint.color = value
        }

    /**
     * Extracts the signature.
     */
    val signature: Signature
        get() {
            assertMainThread()
            // Copies the finished strokes; a stroke still under the finger is not included.
            return Signature(strokes.list.toList())
        }

    /**
     * Register a callback to be invoked when the signature has changed.
     * It won't be invoked until touch ends.
     *
     * @param listener The callback that will run. Parameter [isEmpty] is true if there are not enough data to create signature.
     */
    fun setOnContentChangedListener(listener: OnContentChangedListener?) {
        assertMainThread()
        // Registering the same instance again is ignored; a new one, or null, replaces the old,
        // and a non-null listener is called at once with the current state.
        if (this.listener != listener) {
            this.listener = listener
            listener?.onChanged(isSignatureEmpty())
        }
    }

    /**
     * Register a callback to be invoked when the signature has changed.
     * It won't be invoked until touch ends.
     *
     * @param listener The callback that will run.
     */
    fun setOnContentChangedListener(listener: (isEmpty: Boolean) -> Unit) {
        assertMainThread()
        // Each call wraps the lambda in a new object, so it always replaces the old listener and
        // is called at once.
        this.listener = object : OnContentChangedListener {
            override fun onChanged(isEmpty: Boolean) {
                listener(isEmpty)
            }
        }
        this.listener?.onChanged(isSignatureEmpty())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Recreates the bitmap after a detach released it, when the view already has a size; the
        // new bitmap starts blank while the recorded strokes and length are kept.
        if (width > 0 && height > 0 && !drawingCanvas.isValid()) {
            drawingCanvas.configure(width, height)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        drawingCanvas.release()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skips drawing in layout previews.
        if (isInEditMode) return
        if (drawingCanvas.isValid()) {
            drawingCanvas.drawOn(canvas, 0f, 0f, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // configure makes a new blank bitmap on a size change and erases the existing one on an
        // equal size; neither touches strokes or length.
        if (w > 0 && h > 0) {
            drawingCanvas.configure(w, h)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (isEnabled && event != null) {
            // Compares the raw action, so other actions, such as extra pointers, are consumed
            // without recording or redrawing. A cancel drops the unfinished stroke.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    addPointToCurrentStroke(event.x, event.y, event.eventTime)
                    renderer.onTouchDown(event.x, event.y, event.eventTime)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Historical samples batched into this event are replayed oldest first before
                    // the latest position, so fast moves keep their intermediate points.
                    val hSize = event.historySize
                    for (i in 0 until hSize) {
                        val prevX = event.getHistoricalX(i)
                        val prevY = event.getHistoricalY(i)
                        val prevTime = event.getHistoricalEventTime(i)
                        addPointToCurrentStroke(prevX, prevY, prevTime)
                        renderer.onTouchMove(prevX, prevY, prevTime, drawingCanvas, paint)
                    }
                    addPointToCurrentStroke(event.x, event.y, event.eventTime)
                    renderer.onTouchMove(event.x, event.y, event.eventTime, drawingCanvas, paint)
                }
                MotionEvent.ACTION_UP -> {
                    addPointToCurrentStroke(event.x, event.y, event.eventTime)
                    // Adding the finished stroke notifies the listener; a tap that drew no segment
                    // still adds a stroke, while the empty flag, based on drawn length, stays
                    // unchanged.
                    strokes.add(currentStroke.toList())
                    currentStroke.clear()
                    renderer.onTouchUp()
                }
                MotionEvent.ACTION_CANCEL -> {
                    // renderer.onTouchUp resets the curve state so the next ACTION_DOWN starts a
                    // fresh chain of segments.
                    currentStroke.clear()
                    renderer.onTouchUp()
                }
                else -> return true
            }
            invalidate()
            return true
        }
        // Disabled views and null events fall through to View's handling.
        return super.onTouchEvent(event)
    }

    /**
     * Keeps a point only if it is the stroke's first or lies farther than touchSlop from the last
     * kept point; coordinates are truncated to Int when stored, and the distance is measured from
     * those truncated values.
     */
    private fun addPointToCurrentStroke(x: Float, y: Float, timestamp: Long) {
        val distance = currentStroke.lastOrNull()?.let {
            val xS = (x - it.first) * (x - it.first)
            val yS = (y - it.second) * (y - it.second)
            sqrt((xS + yS).toDouble())
        }

        if (distance == null || distance > touchSlop) {
            currentStroke.add(Triple(x.toInt(), y.toInt(), timestamp))
        }
    }

    private fun assertMainThread() {
        // Throws IllegalStateException on any thread other than the main one.
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            throw IllegalStateException("Must be called from main thread")
        }
    }

    private fun obtainColor(attrRes: Int, defValue: Int) = context
        .obtainStyledAttributes(intArrayOf(attrRes)).run {
            // The TypedArray is recycled even when getColor throws.
            try {
                getColor(0, defValue)
            } finally {
                recycle()
            }
        }

    private fun strokeColorHasContrast(strokeColor: Int) =
        ColorUtils.calculateContrast(strokeColor, Color.WHITE) > 1.5

    private fun isSignatureEmpty(): Boolean {
        // 5 dp in pixels, e.g. 15 px at density 3; a drawn length below that counts as empty.
        val threshold = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics
        )
        return drawingCanvas.length < threshold
    }

    interface OnContentChangedListener {
        fun onChanged(isEmpty: Boolean)
    }

    /**
     * Wraps a list so that only size-changing add and clear calls run onChange; clearing an
     * already empty list stays silent.
     */
    private class ObservableMutableList<T>(val onChange: () -> Unit) {
        val list: MutableList<T> = mutableListOf()

        fun add(o: T) {
            val size = list.size
            list.add(o)
            if (size != list.size) onChange()
        }

        fun clear() {
            val size = list.size
            list.clear()
            if (size != list.size) onChange()
        }

        fun toList(): List<T> = list.toList()
    }

    /**
     * Holds the last two raw points and the last segment end point, so each move draws one cubic
     * segment from the previous end lastS to a new end near the middle point. No segment is drawn
     * until the second move after a touch down, because lastBnMinus2 is still null on the first.
     */
    private class BezierCurveRenderer {
        var lastBnMinus1: Point? = null
        var lastBnMinus2: Point? = null
        var lastS: Point? = null
        var lastVelocity: Float = 3f
        var lastStrokeWidth: Float = 3f

        fun onTouchDown(x: Float, y: Float, timestamp: Long) {
            val point = Point(x, y, timestamp)
            lastBnMinus1 = point
            lastS = point
        }

        fun onTouchMove(x: Float, y: Float, timestamp: Long, canvas: DrawingCanvas, paint: Paint) {
            val currentBn = Point(x, y, timestamp)
            val tmpBnMinus2: Point? = lastBnMinus2
            val tmpBnMinus1: Point? = lastBnMinus1
            val tmpS: Point? = lastS

            if (tmpBnMinus2 != null && tmpBnMinus1 != null && tmpS != null) {
                val bezierCurve = BezierCurve(currentBn, tmpBnMinus1, tmpBnMinus2, System.currentTimeMillis())
                // Velocity in pixels per millisecond between the new point and the one two samples
                // back; a zero time gap yields -1, which falls back to the previous velocity.
                val velocity: Float = currentBn.velocity(tmpBnMinus2).takeIf { it >= 0 } ?: lastVelocity
                // Averages with the previous velocity to damp width jumps, e.g. 1.0 and 3.0 give
                // 2.0.
                val newVelocity = velocity * 0.5 + lastVelocity * 0.5
                val currentStrokeWidth = CanvasSize.from(canvas.width, canvas.height).strokeWidth(newVelocity.toFloat())
                val strokeWidthDelta = currentStrokeWidth - lastStrokeWidth

                // Samples per segment grow with segment speed: max(1, |2v|) * 20, plus one since
                // the range includes its end. E.g. v = 0.25 gives 21 samples (t step 0.05), v =
                // 1.5 gives 61; a -1 velocity from a zero time gap gives 41.
                val drawingCurvePoints = (0..(Math.max(1f, abs(bezierCurve.velocity * 2)) * 20).toInt())
                    .asSequence()
                    .map {
                        var x: Float
                        var y: Float
                        val t = it.toFloat() / (Math.max(1f, abs(bezierCurve.velocity * 2)) * 20)
                        val tt = t * t
                        val ttt = tt * t
                        val u = 1f - t
                        val uu = u * u
                        val uuu = uu * u

                        // Cubic Bezier in Bernstein form from tmpS through control points p1 and
                        // p2 to the end point s.
                        x = uuu * tmpS.x
                        x += 3f * uu * t * bezierCurve.p1.x
                        x += 3f * u * tt * bezierCurve.p2.x
                        x += ttt * bezierCurve.s.x

                        y = uuu * tmpS.y
                        y += 3f * uu * t * bezierCurve.p1.y
                        y += 3f * u * tt * bezierCurve.p2.y
                        y += ttt * bezierCurve.s.y
                        // Width grows from currentStrokeWidth by t cubed times the change since
                        // the last segment; e.g. current 4, last 3, t = 0.5 gives 4.125.
                        DrawingCanvas.DrawPoint(x, y, currentStrokeWidth + (ttt * strokeWidthDelta))
                    }

                canvas.drawPoints(drawingCurvePoints.toList(), paint)

                lastStrokeWidth = currentStrokeWidth
                lastVelocity = newVelocity.toFloat()
                // The next segment starts where this one ended.
                lastS = bezierCurve.s
            }

            // Runs even when nothing is drawn, shifting the two-point window.
            lastBnMinus2 = tmpBnMinus1
            lastBnMinus1 = currentBn
        }

        fun onTouchUp() {
            lastBnMinus1 = null
            lastBnMinus2 = null
            lastS = null
            lastVelocity = 3f
            lastStrokeWidth = 3f
        }
    }

    /**
     * Stroke-width profiles chosen by bitmap area: velocityCompensation scales velocity before the
     * width formula, and the result is clamped between minStrokeWidth and maxStrokeWidth.
     */
    private enum class CanvasSize(
        val velocityCompensation: Float,
        val maxStrokeWidth: Float,
        val minStrokeWidth: Float,
        val threshold: Float,
    ) {
        Small(
            velocityCompensation = 0.1f,
            maxStrokeWidth = 4f,
            minStrokeWidth = 1f,
            threshold = .0f,
        ),
        Medium(
            velocityCompensation = 0.2f,
            maxStrokeWidth = 5f,
            minStrokeWidth = 2f,
            threshold = 95_000f,
        ),
        Large(
            velocityCompensation = 1.3f,
            maxStrokeWidth = 8f,
            minStrokeWidth = 2f,
            threshold = 250_000f,
        ),
        Xlarge(
            velocityCompensation = 2.8f,
            maxStrokeWidth = 11f,
            minStrokeWidth = 3f,
            threshold = 600_000f,
        );

        /**
         * For nonzero velocity, with x = velocity / velocityCompensation, computes 2 * sqrt(8 / x)
         * - (x / 5)^9 and clamps it. E.g. Medium at velocity 0.4: x = 2, giving 4 - 0.4^9, about
         * 4.0, inside 2..5.
         */
        fun strokeWidth(velocity: Float): Float {
            val strokeWidth =
                if (velocity == 0f) {
                    maxStrokeWidth
                } else {
                    val x = (velocity / velocityCompensation).toDouble()
                    (
                        2 * sqrt(8 * x / x.pow(2.0)) - (x / 5f)
                            .pow(9.0)
                        ).toFloat()
                }
            return max(strokeWidth.coerceAtMost(maxStrokeWidth).toDouble(), minStrokeWidth.toDouble()).toFloat()
        }

        /**
         * E.g. 1080 by 600 is 648,000, above every threshold, giving Xlarge; 500 by 400 is
         * 200,000, giving Medium; a 0 by 0 bitmap keeps Small.
         */
        companion object {

            // Picks the last size whose threshold is below the area, falling back to the first one
            fun from(w: Int, h: Int) = values()
                .reduce { acc, size -> if (h.times(w) > size.threshold) size else acc }
        }
    }

    /**
     * Stroke points for static drawing on the bitmap
     */
    private class DrawingCanvas {
        var bitmap: Bitmap? = null
        var canvas: Canvas? = null
        /**
         * Running sum of whole-pixel distances between consecutive dots within each drawPoints
         * batch; gaps between batches are not counted. Reset only by clear.
         */
        var length = 0

        class DrawPoint(val x: Float, val y: Float, val stroke: Float)

        /**
         * Floors both coordinates before measuring and truncates the result, e.g. (1.9, 0) to
         * (2.1, 0) counts as 1 while (2.1, 0) to (2.9, 0) counts as 0.
         */
        fun distance(p1: DrawPoint, p2: DrawPoint): Int {
            return hypot(
                Math.abs(floor(p1.y.toDouble()) - floor(p2.y.toDouble())),
                Math.abs(floor(p1.x.toDouble()) - floor(p2.x.toDouble()))
            ).toInt()
        }

        fun configure(width: Int, height: Int) {
            val bitmap = this.bitmap
            when {
                // A new bitmap is made when there is none or when width or height differ. An
                // equal size just erases the old one.
                bitmap == null || (bitmap.width != width || bitmap.height != height) -> {
                    this.bitmap?.recycle()
                    this.bitmap = null
                    canvas = null
                    // Throws if createBitmap returns null, leaving bitmap and canvas null.
                    this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                        if (it == null) throw IllegalStateException()
                        canvas = Canvas(it)
                    }
                }
                bitmap.width == width && bitmap.height == height -> clear(bitmap)
                else -> Unit
            }
        }

        fun clear(bitmap: Bitmap) {
            bitmap.eraseColor(Color.TRANSPARENT)
        }

        fun clear() {
            length = 0
            bitmap?.run {
                clear(this)
            }
        }

        fun isValid(): Boolean {
            // False before the first configure and after release or an outside recycle.
            return canvas != null && bitmap?.isRecycled == false
        }

        fun drawOn(canvas: Canvas, left: Float, top: Float, paint: Paint) {
            bitmap?.run {
                canvas.drawBitmap(this, left, top, paint)
            }
        }

        fun release() {
            // Recycles before dropping the reference; drawOn and drawPoints then do nothing until
            // configure runs again.
            bitmap?.recycle()
            bitmap = null
            canvas = null
        }

        fun drawPoints(drawPoints: List<DrawPoint>, paint: Paint) {
            canvas?.run {
                fun circlePath(px: Float, py: Float, zpx: Float, zpy: Float, stroke: Float) {
                    paint.strokeWidth = stroke
                    drawPoint(zpx, zpy, paint)
                }
                // Each dot is a single point drawn with the shared paint's width set to its stroke
                // value, which the round cap renders as a round dot. The sequence is lazy, so dots
                // are drawn only as sum() pulls them through zipWithNext.
                length += drawPoints.asSequence().map { circlePath(it.x, it.y, it.x, it.y, it.stroke); it }.zipWithNext { a, b -> distance(a, b) }.sum()
            }
        }

        /**
         * 0 without a bitmap, which makes CanvasSize.from pick Small.
         */
        val width: Int
            get() = bitmap?.width ?: 0

        val height: Int
            get() = bitmap?.height ?: 0
    }

    private data class BezierCurve(
        val bn: Point,
        val bnMinus1: Point,
        val bnMinus2: Point,
        val timestamp: Long,
    ) {
        // "left" bezier curve
        val p0 = bnMinus1
        /**
         * One third of the way from bnMinus1 toward bnMinus2.
         */
        val p1 = bnMinus1.firstThirdPointTo(bnMinus2, timestamp)
        /**
         * Two thirds of the way from bnMinus1 toward bnMinus2.
         */
        val p2 = bnMinus1.secondThirdPointTo(bnMinus2, timestamp)
        val p3 = bnMinus2

        // "right" bezier curve
        val q0 = bnMinus1
        val q1 = bnMinus1.firstThirdPointTo(bn, timestamp)
        val q3 = bn
        /**
         * Midpoint between p2 and q1, used as this segment's end point; e.g. bnMinus2 (0,0),
         * bnMinus1 (3,0), bn (6,3) give p2 (1,0), q1 (4,1), s (2.5,0.5).
         */
        val s = p2.midPointTo(q1, timestamp)

        /**
         * Speed between the two newest raw points, used only to pick the sample count.
         */
        val velocity = bn.velocity(bnMinus1)
    }

    private data class Point(
        val x: Float,
        val y: Float,
        val timestamp: Long,
    ) {
        fun distance(other: Point): Float {
            val x = (this.x - other.x)
            val y = (this.y - other.y)
            return sqrt(x * x + y * y)
        }

        fun firstThirdPointTo(p: Point, timestamp: Long): Point {
            return Point((DEFAULT_BEZIER_1_ANCHOR_WEIGHT * x) + (DEFAULT_BEZIER_2_ANCHOR_WEIGHT * p.x), (DEFAULT_BEZIER_1_ANCHOR_WEIGHT * y) + (DEFAULT_BEZIER_2_ANCHOR_WEIGHT * p.y), timestamp)
        }

        fun secondThirdPointTo(p: Point, timestamp: Long): Point {
            return Point((DEFAULT_BEZIER_2_ANCHOR_WEIGHT * x) + (DEFAULT_BEZIER_1_ANCHOR_WEIGHT * p.x), (DEFAULT_BEZIER_2_ANCHOR_WEIGHT * y) + (DEFAULT_BEZIER_1_ANCHOR_WEIGHT * p.y), timestamp)
        }

        fun midPointTo(p: Point, timestamp: Long): Point {
            return Point((DEFAULT_BEZIER_MID_ANCHOR_WEIGHT * x) + ((1f - DEFAULT_BEZIER_MID_ANCHOR_WEIGHT) * p.x), (DEFAULT_BEZIER_MID_ANCHOR_WEIGHT * y) + ((1f - DEFAULT_BEZIER_MID_ANCHOR_WEIGHT) * p.y), timestamp)
        }

        /**
         * Pixels per millisecond; -1 when both timestamps are equal.
         */
        fun velocity(p: Point) = (timestamp - p.timestamp).let { if (0L != it) distance(p) / it else -1f }

        companion object {
            private const val DEFAULT_BEZIER_1_ANCHOR_WEIGHT = 2f / 3f
            private const val DEFAULT_BEZIER_2_ANCHOR_WEIGHT = 1f / 3f
            private const val DEFAULT_BEZIER_MID_ANCHOR_WEIGHT = 1f / 2f
        }
    }
}
