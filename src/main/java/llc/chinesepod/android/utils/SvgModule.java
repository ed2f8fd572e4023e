/*
 * Registers an app-wide Glide module so images loaded from an InputStream can be decoded into SVG
 * objects and then transcoded to PictureDrawables for display.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

// Lets Glide decode SVG streams and turn them into PictureDrawables.
@GlideModule
public class SvgModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds the SVG decoder after Glide's existing stream decoders, so those are tried
        // first.
        registry.register(SVG.class, PictureDrawable.class, new SvgPictureTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }
}
