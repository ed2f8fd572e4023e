/*
 * Lets Glide show SVG images as drawables by rendering the already parsed SVG to a Picture and
 * wrapping it in a PictureDrawable resource.
 */
package llc.chinesepod.android.utils;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.caverock.androidsvg.SVG;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

// Transcodes a parsed SVG into a PictureDrawable resource.
public class SvgPictureTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

    @Override
    public Resource<PictureDrawable> transcode(@NonNull Resource<SVG> resource, @NonNull Options options) {
        // The picture records the SVG's drawing commands once, at the document's own size.
        Picture picture = resource.get().renderToPicture();
        PictureDrawable drawable = new PictureDrawable(picture);
        // SimpleResource only wraps the drawable to fit Glide's Resource type.
        return new SimpleResource<>(drawable);
    }
}
