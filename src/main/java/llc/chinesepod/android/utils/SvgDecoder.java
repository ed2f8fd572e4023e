package llc.chinesepod.android.utils;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import f1.g_2;
import f1.i_2;

import java.io.IOException;
import java.io.InputStream;

public class SvgDecoder implements i_2<InputStream, SVG> {
    @Override
    public boolean b(InputStream source, g_2 options) {
        // Accepts every stream; non-SVG data fails later in a with an IOException.
        return true;
    }

    @Override
    public h1.c_2<SVG> a(InputStream source, int width, int height,
                                 g_2 options
    ) throws IOException {
        try {
            SVG svg = SVG.getFromInputStream(source);
            // Integer.MIN_VALUE leaves the document's own size unchanged
            if (width != Integer.MIN_VALUE) {
                svg.q(width);
            }
            if (height != Integer.MIN_VALUE) {
                svg.p(height);
            }
            return new n1.b_2<>(svg);
        } catch (SVGParseException ex) {
            // Parse errors are rethrown as IOException, the only checked exception the signature
            // allows.
            throw new IOException("Cannot load SVG from stream", ex);
        }
    }
}
