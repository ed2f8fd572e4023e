/*
 * Draws a circular progress dial: a dotted background ring, a solid arc from the top whose colour
 * is picked from a gradient array by progress, and up to two centred text lines. The init block
 * reads XML attributes into paints and sizes once. onMeasure sets dialSize, and onDraw rebuilds
 * the arc bounds, paths and text positions from it on every pass. progress and max are checked
 * against each other by their setters, while updateProgress and the XML values write the backing
 * fields directly.
 */
package llc.chinesepod.android.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.collection.LruCache
import androidx.core.content.ContextCompat
import llc.chinesepod.android.R

class DeckProgressView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {

    companion object {
        /**
         * Fallback size in raw pixels that resolveSize uses when the parent spec does not fix a
         * size.
         */
        private const val defaultDialSize = 96
    }

    private val gradientColors : IntArray

    /**
     * Maps progress in 0..max onto an index into gradientColors. With 11 colours, progress 30 and
     * max 100, interpolate gives 3.0 and colour 3 is used.
     */
    val progressColor: Int get() =
        gradientColors[Math.round(interpolate(progress.toFloat(), 0f, max.toFloat(), 0f, gradientColors.lastIndex.toFloat()))]

    /**
     * Returns the indices, not the colours, on either side of the current gradient index, clamped
     * to the array. A centre of 3 gives [2, 4] and a centre of 0 gives [0, 1].
     */
    val progressColorGradientArray: IntArray get() {
        val center = Math.round(interpolate(progress.toFloat(), 0f, max.toFloat(), 0f, gradientColors.lastIndex.toFloat()))
        return intArrayOf(Math.max(0, center-1), Math.min(gradientColors.lastIndex, center+1))
    }

    private val progressPaint: Paint

    private val backgroundColor: Int
    private val backgroundPaint: Paint

    private val primaryTextPaint: Paint
    private val secondaryTextPaint: Paint

    private val displayMetrics = context.resources.displayMetrics
    /**
     * Set by onMeasure to the shorter of the measured width and height, and used by onDraw for the
     * square the rings fit in.
     */
    private var dialSize = 0
    /**
     * Length of the gap between the one-pixel dashes of the background ring; with round caps the
     * dashes draw as dots.
     */
    private val dashGap: Float

    private val progressPath = Path()
    private val backgroundPath = Path()

    /**
     * These defaults are in dp or sp and are converted to pixels at the start of init, before any
     * XML value replaces them.
     */
    private var strokeWidth = 1.5f
    private var primaryTextSize = 14f
    private var secondaryTextSize = 14f
    private var textGap = 2f

    private var autoCounter = false
    private var showLabels = true
    private var showBackground = true

    /**
     * Keyed by font asset name, so each font file is loaded from assets only once while it stays
     * among the 8 most recent.
     */
    private val typefaceCache = LruCache<String, Typeface>(8)
    private val arcBounds = RectF()

    private val primaryFont: String?
    private var primaryText: String
    private val secondaryFont: String?
    private var secondaryText: String

    // Backing values, written directly by the constructor and updateProgress without validation
    private var maxValue = 100
    private var progressValue = 0

    var max: Int
        get() = maxValue
        set(value) {
            // A new max may not fall below the current progress, so to lower both, set progress
            // first; to raise both, set max first.
            if(value<0 || value < progress) {
                throw IllegalArgumentException("Max '$value' must > 0 and >= $progress")
            }
            maxValue = value

            invalidate()
            requestLayout()
        }
    var progress: Int
        get() = progressValue
        set(value) {
            // Progress must lie in 0..max inclusive.
            if(value > max || value < 0) {
                throw IllegalArgumentException("Progress '$value' must be between 0 and $max")
            }
            progressValue = value

            invalidate()
            requestLayout()
        }

    init {
        // The defaults are scaled here because XML dimensions arrive already in pixels and simply
        // replace them below.
        strokeWidth *= displayMetrics.density
        primaryTextSize *= displayMetrics.scaledDensity
        secondaryTextSize *= displayMetrics.scaledDensity
        textGap *= displayMetrics.density

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.DeckProgressView)
        try {
            strokeWidth = attributes.getDimension(R.styleable.DeckProgressView_strokeWidth, strokeWidth)

            // These write the backing fields, so XML values skip the range checks in the progress
            // and max setters.
            progressValue = attributes.getInteger(R.styleable.DeckProgressView_progress, progressValue)
            maxValue = attributes.getInteger(R.styleable.DeckProgressView_maximum, maxValue)

            primaryFont = attributes.getString(R.styleable.DeckProgressView_primaryTextTypeface)
            primaryTextSize = attributes.getDimension(R.styleable.DeckProgressView_primaryTextSize, primaryTextSize)
            // A missing text attribute becomes an empty string, which onDraw treats as no label.
            primaryText = if(attributes.hasValue(R.styleable.DeckProgressView_primaryText))
                attributes.getString(R.styleable.DeckProgressView_primaryText).toString() else ""

            secondaryFont = attributes.getString(R.styleable.DeckProgressView_secondaryTextTypeface)
            secondaryTextSize = attributes.getDimension(R.styleable.DeckProgressView_secondaryTextSize, secondaryTextSize)
            secondaryText = if(attributes.hasValue(R.styleable.DeckProgressView_secondaryText))
                attributes.getString(R.styleable.DeckProgressView_secondaryText).toString() else ""

            // The progressColor attribute has to name an integer array resource; gradientColors
            // must be filled before progressPaint below, because progressColor indexes into it.
            val colorArrayId:Int = attributes.getResourceId(R.styleable.DeckProgressView_progressColor, 0)
            gradientColors = attributes.resources.getIntArray(colorArrayId)

            progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = progressColor
                style = Paint.Style.STROKE
                strokeWidth = this@DeckProgressView.strokeWidth
                strokeCap = Paint.Cap.ROUND
            }

            // Without an XML colour the background falls back to the theme's
            // deckProgressUncompletedColor.
            backgroundColor = attributes.getColor(R.styleable.DeckProgressView_backgroundColor, resolveColorAttr("deck_color_uncompleted"))
            backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = backgroundColor
                style = Paint.Style.STROKE
                strokeWidth = this@DeckProgressView.strokeWidth
                strokeCap = Paint.Cap.ROUND
            }

            val primaryColor = attributes.getColor(R.styleable.DeckProgressView_primaryTextColor, ContextCompat.getColor(context, android.R.color.primary_text_light))
            primaryTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = primaryColor
                textSize = primaryTextSize
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }

            val secondaryColor = attributes.getColor(R.styleable.DeckProgressView_secondaryTextColor, ContextCompat.getColor(context, android.R.color.secondary_text_light))
            secondaryTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = secondaryColor
                textSize = secondaryTextSize
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT
            }

            autoCounter = attributes.getBoolean(R.styleable.DeckProgressView_autoCounter, autoCounter)
            // Derived from the final strokeWidth, so an XML stroke width also widens the dot
            // spacing: 1.5dp at density 2 is 3px, giving a 4.5px gap.
            dashGap = strokeWidth * 1.5f
            backgroundPaint.pathEffect = DashPathEffect(floatArrayOf(1f, dashGap), 0f)
            showLabels = attributes.getBoolean(R.styleable.DeckProgressView_showLabels, showLabels)
            showBackground = attributes.getBoolean(R.styleable.DeckProgressView_showBackgroundProgress, showBackground)
        } finally {
            attributes.recycle()
        }

    }

    // look up a color in the current theme and return it as a color int
    private fun resolveColorAttr(color:String) : Int {
        val typedValue = TypedValue()
        // colorPrimary is the fallback for any name not matched below.
        var theme = R.attr.colorPrimary
        if(color=="deck_color_uncompleted"){
            theme = R.attr.deckProgressUncompletedColor
        }
        else if(color=="color_accent"){
            theme = R.attr.colorAccent
        }
        else if(color=="color_hint"){
            theme = android.R.attr.textColorHint
        }
        val a = context.obtainStyledAttributes(typedValue.data, intArrayOf(theme))

        // A colour that cannot be resolved comes back as 0.
        val resolved = a.getColor(0, 0)
        a.recycle()
        return resolved
    }

    fun loadTypeface(fontName: String?, string: String?): Typeface? {
        // Nothing is loaded when there is no font name or no text to draw with it; the caller then
        // keeps the paint's current typeface.
        if (fontName.isNullOrEmpty() || string.isNullOrEmpty()) { return null }
        var typeface = typefaceCache.get(fontName)
        if (typeface == null && resources != null) {
            if (resources?.assets != null) {
                typeface = Typeface.createFromAsset(resources.assets, fontName)
                typefaceCache.put(fontName, typeface)
            }
        }
        return typeface
    }

    fun updateProgress(progress: Int, max: Int) {
        // Both fields are set together without checks, so the pair can change in one call
        // regardless of the order the setters require.
        this.maxValue = max
        this.progressValue = progress
        invalidate()
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        //All are equals, start to paint with the padding
        arcBounds.set(0f, 0f, dialSize.toFloat(), dialSize.toFloat())
        // Centres the square in the view. With a 200 by 96 view and dialSize 96 the offset is (52,
        // 0).
        arcBounds.offset(((width - dialSize) / 2).toFloat(), ((height - dialSize) / 2).toFloat())

        //Add stroke width + margin
        val width = (progressPaint.strokeWidth / 2) + 0.5f
        // Insetting by half the stroke plus half a pixel keeps the stroke inside the square
        // instead of clipped at its edge.
        arcBounds.inset(width, width)

        //Info text
        val centerX = arcBounds.centerX()
        val centerY = arcBounds.centerY()

        // The colour is reapplied on each draw because progress may have changed since the last
        // one.
        progressPaint.color = progressColor
        // The sweep is the fraction of a full turn, so progress 25 of 100 gives 90 degrees; the
        // divisor of at least 1 prevents division by zero when max is 0.
        val angle = 360 * (progress.toFloat() / Math.max(max,1))
        if (showBackground) {
            backgroundPath.reset()
            backgroundPath.addArc(arcBounds, 270f, 360f) //-90 to 270 rotate for start in top position and 360 to complete the circle.
            canvas.drawPath(backgroundPath, backgroundPaint)
        }
        progressPath.reset()
        // The arc starts at 270 degrees, the top of the circle, and sweeps clockwise.
        progressPath.addArc(arcBounds, 270f, angle) //-90 to 270 rotate for start in top position.
        canvas.drawPath(progressPath, progressPaint)

        // Check auto counter and set the progress/max label
        if (autoCounter) { primaryText = "$progress/$max" }

        // Typefaces are applied on each draw, so a cached font is reused rather than reloaded.
        loadTypeface(primaryFont, primaryText)?.let {
            primaryTextPaint.typeface = it
        }
        loadTypeface(secondaryFont, secondaryText)?.let {
            secondaryTextPaint.typeface = it
        }
        when {
            primaryText.isNotEmpty() && secondaryText.isNotEmpty() && showLabels -> {
                // With two lines the primary baseline sits textGap above the centre.
                val primaryTextY: Float = centerY - textGap
                canvas.drawText(primaryText, centerX, primaryTextY, primaryTextPaint)

                // ascent is negative, so subtracting descent plus ascent moves the secondary
                // baseline down by about one line height, leaving its top near textGap below the
                // centre.
                val secondaryTextY: Float = centerY -
                        (secondaryTextPaint.descent() + secondaryTextPaint.ascent()) + textGap
                canvas.drawText(secondaryText, centerX, secondaryTextY, secondaryTextPaint)
            }
            primaryText.isNotEmpty() && showLabels -> {
                // A single line is centred vertically by moving the baseline half the text height
                // below the centre; ascent -14 and descent 4 give centreY + 5.
                val primaryTextY: Float = centerY - (primaryTextPaint.descent() + primaryTextPaint.ascent()) /2
                canvas.drawText(primaryText, centerX, primaryTextY, primaryTextPaint)
            }
            secondaryText.isNotEmpty() && showLabels -> {
                val secondaryTextY: Float = centerY - (secondaryTextPaint.descent() + secondaryTextPaint.ascent()) /2
                canvas.drawText(secondaryText, centerX, secondaryTextY, secondaryTextPaint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // resolveSize returns 96 when unspecified, at most the limit under AT_MOST, and the exact
        // size under EXACTLY.
        val requestedWidth = View.resolveSize(defaultDialSize, widthMeasureSpec)
        val requestedHeight = View.resolveSize(defaultDialSize, heightMeasureSpec)

        //Get the smallest value, width or height
        dialSize = Math.min(requestedWidth, requestedHeight)
        // The view may be non-square; only the dial itself uses the smaller side.
        setMeasuredDimension(requestedWidth, requestedHeight)
    }

    /**
     * Clamps lvl to minVal..maxVal and maps it linearly onto min..max; lvl 50 on 0..100 mapped to
     * 0..10 gives 5. When minVal equals maxVal the division gives NaN.
     */
    fun interpolate(lvl: Float, minVal: Float, maxVal: Float, min: Float, max: Float): Float {
        val result: Float
        if (lvl < minVal) {
            result = min
        } else if (lvl > maxVal) {
            result = max
        } else {
            val multiplier = (lvl - minVal) / (maxVal - minVal)
            result = min * (1 - multiplier) + max * multiplier
        }
        return result
    }
}
