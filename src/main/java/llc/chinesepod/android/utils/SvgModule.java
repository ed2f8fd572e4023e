package llc.chinesepod.android.utils;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

// Lets Glide decode SVG streams and turn them into PictureDrawables.
public class SvgModule extends t1.a_2 {
    @Override
    public void a(Context context, Glide glide, Registry registry) {
        // Both steps are needed: the decoder turns streams into SVG, and the transcoder turns SVG
        // into a drawable Glide can show.
        registry.q(SVG.class, PictureDrawable.class, new SvgPictureTranscoder())
                .c(InputStream.class, SVG.class, new SvgDecoder());
    }
}
