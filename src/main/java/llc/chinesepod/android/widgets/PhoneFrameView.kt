/*
 * Stacks a screen image over a phone frame image drawn from the theme, both centred. onMeasure
 * measures once, sizes the screen from the measured height, then measures again so the children
 * pick up that size. setScreen swaps the screen image after construction; the screenDrawable
 * attribute sets the first one.
 */
package llc.chinesepod.android.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import llc.chinesepod.android.R
import llc.chinesepod.android.utils.resolveThemeResourceId

class PhoneFrameView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Share of this view's measured height that the screen image gets.
         */
        private const val frameScale = 0.7918032f
    }

    val frame: AppCompatImageView
    val screen: AppCompatImageView

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var screenRes = 0
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PhoneFrameView, 0, 0)
        // screenRes stays 0 when the attribute is absent, and 0 below means no screen image.
        if (a.hasValue(R.styleable.PhoneFrameView_screenDrawable)) {
            screenRes = a.getResourceId(R.styleable.PhoneFrameView_screenDrawable, 0)
        }
        a.recycle()

        foregroundGravity = Gravity.CENTER

        frame = AppCompatImageView(context).apply {
            (layoutParams as FrameLayout.LayoutParams?)?.gravity = Gravity.CENTER
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The frame image is the resource the current theme gives for phoneFrame.
            setImageResource(context.resolveThemeResourceId(R.attr.phoneFrame))
        }
        addView(frame)

        screen = AppCompatImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
            // CENTER_CROP fills the computed screen box, trimming whatever does not fit.
            scaleType = ImageView.ScaleType.CENTER_CROP
            if (screenRes != 0) {
                setImageResource(screenRes)
            }
        }
        addView(screen)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With a measured height of 1000 the screen becomes 791 high and 445 wide.
        val newHeight = measuredHeight * frameScale
        // These fields are set after super.onMeasure, so the children are measured again below.
        screen.layoutParams?.height = newHeight.toInt()
        screen.layoutParams?.width = (newHeight * 0.5625).toInt()
        // The second pass measures the screen with its new layout size; this view's own measured
        // size is unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setScreen(resId: Int) {
        screen.setImageResource(resId)
    }

}
