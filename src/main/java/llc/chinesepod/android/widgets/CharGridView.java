package llc.chinesepod.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Renders a word centred on a rounded practice card with dashed guide lines
 * (a vertical, a horizontal and two diagonal lines). An empty word renders a
 * blank card; the text size is scaled by the number of code points.
 */
public class CharGridView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private String word = "";

    public CharGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        fillPaint.setColor(Color.WHITE);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.5f * density);
        borderPaint.setColor(0xFFE2E0DC);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f * density);
        gridPaint.setColor(0x55E1001E);
        gridPaint.setPathEffect(new DashPathEffect(
                new float[] {5f * density, 4f * density}, 0));

        textPaint.setColor(0xFF111111);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    /** The current word displayed in the character grid. */
    public String getWord() {
        return word;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        float corner = 18f * density;

        // Inset the card by the border stroke width so the stroke, which is centred on the path,
        // is not cut off at the view edges. At density 2 the stroke is 3px, giving a 3px inset on
        // every side.
        rect.set(borderPaint.getStrokeWidth(), borderPaint.getStrokeWidth(),
                w - borderPaint.getStrokeWidth(), h - borderPaint.getStrokeWidth());
        canvas.drawRoundRect(rect, corner, corner, fillPaint);
        canvas.drawRoundRect(rect, corner, corner, borderPaint);

        // dashed cross + diagonals
        float pad = 10f * density;
        float cx = w / 2f;
        float cy = h / 2f;
        canvas.drawLine(cx, pad, cx, h - pad, gridPaint);
        canvas.drawLine(pad, cy, w - pad, cy, gridPaint);
        canvas.drawLine(pad, pad, w - pad, h - pad, gridPaint);
        canvas.drawLine(w - pad, pad, pad, h - pad, gridPaint);

        if (word.isEmpty()) {
            return;
        }

        // Scale the glyph to the number of CODEPOINTS: a supplementary extension
        // character counts as one logical character but two UTF-16 units.
        int glyphs = Math.max(1, word.codePointCount(0, word.length()));
        // The glyph size is capped by 62% of the height and by 84% of the width shared between the
        // code points. At 300x200px with two code points this is min(124, 126), which is 124px.
        float target = Math.min(h * 0.62f, (w * 0.84f) / glyphs);
        textPaint.setTextSize(target);

        // Ascent is negative and descent positive, so subtracting half their sum centres the glyph
        // box on cy rather than on the baseline.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(word, cx, baseline, textPaint);
    }

    /** Sets the word displayed in the character grid; null shows an empty card. */
    public void setWord(String word) {
        // Null becomes "" so that onDraw can call isEmpty and codePointCount without a null check.
        this.word = word == null ? "" : word;
        invalidate();
    }
}
