package llc.chinesepod.android.utils;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.caverock.androidsvg.SVG;

import f1.g_2;

// Transcodes a parsed SVG into a PictureDrawable resource.
public class SvgPictureTranscoder implements s1.e_2<SVG, PictureDrawable> {

    @Override
    public h1.c_2<PictureDrawable> a(@NonNull h1.c_2<SVG> resource, @NonNull g_2 options) {
        // The options are ignored. Every call wraps the parsed SVG's picture in a new
        // PictureDrawable.
        Picture picture = resource.get().k();
        PictureDrawable drawable = new PictureDrawable(picture);
        return new n1.b_2<>(drawable);
    }
}
