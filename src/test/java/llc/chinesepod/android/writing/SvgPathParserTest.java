package llc.chinesepod.android.writing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class SvgPathParserTest {

    static RectF bounds(String data) {
        RectF r = new RectF();
        SvgPathParser.parsePath(data).computeBounds(r, true);
        return r;
    }

    @Test
    public void commasSpacesAndGluedCommandsParseAlike() {
        assertEquals(new RectF(10, 20, 110, 220), bounds("M10,20 L110,220 Z"));
        assertEquals(new RectF(10, 20, 110, 220), bounds("M 10 20 L 110 220 Z"));
        // pairs after a move are lines
        assertEquals(new RectF(0, 0, 50, 80), bounds("M0 0 50 80"));
    }

    @Test
    public void curvesReachTheirEndPoints() {
        RectF r = bounds("M0 0 Q 50 100 100 0 C 120 10 130 20 140 200");
        assertEquals(0, r.left, 0.01);
        assertEquals(140, r.right, 0.01);
        assertEquals(200, r.bottom, 0.01);
    }

    @Test
    public void parsingStopsAtAMalformedSegment() {
        assertEquals(new RectF(0, 0, 10, 10), bounds("M0 0 L10 10 L 20 x L 300 300"));
        Path empty = SvgPathParser.parsePath("   ");
        assertTrue(empty.isEmpty());
    }
}
