/*
 * Glide decoder that parses an input stream into an AndroidSVG document. It resizes the document
 * to the requested target when Glide gives a real size, and wraps the result as a Glide resource.
 */
package llc.chinesepod.android.utils;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;

public class SvgDecoder implements ResourceDecoder<InputStream, SVG> {
    @Override
    public boolean handles(InputStream source, Options options) {
        // Accepts every stream; non-SVG data fails later in decode with an IOException.
        return true;
    }

    @Override
    public Resource<SVG> decode(InputStream source, int width, int height,
                                 Options options
    ) throws IOException {
        try {
            // Reads and parses the whole stream here; malformed input raises SVGParseException,
            // which is handled below.
            SVG svg = SVG.getFromInputStream(source);
            // Integer.MIN_VALUE leaves the document's own size unchanged
            if (width != Integer.MIN_VALUE) {
                svg.setDocumentWidth(width);
            }
            if (height != Integer.MIN_VALUE) {
                svg.setDocumentHeight(height);
            }
            return new SimpleResource<>(svg);
        } catch (SVGParseException ex) {
            // Wrapped because decode may only declare IOException, which Glide handles as a failed
            // decode.
            throw new IOException("Cannot load SVG from stream", ex);
        }
    }
}
