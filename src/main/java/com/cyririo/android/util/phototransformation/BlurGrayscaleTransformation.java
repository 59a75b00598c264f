package com.cyririo.android.util.phototransformation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.cyririo.android.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;

/**
 * Picasso transformation: grayscale, then multiply with a tiled background, then blur.
 */
public class BlurGrayscaleTransformation implements Transformation {

    private final Picasso picasso;

    private Context context;

    public BlurGrayscaleTransformation(Picasso picasso, Context context) {
        this.picasso = picasso;
        this.context = context;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap background;

        // create the new bitmap
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

        // load the background bitmap
        try {
            // get() loads synchronously, which is allowed because Picasso calls transform off the
            // main thread.
            background = picasso.load(R.drawable.background).get();
        } catch (IOException e) {
            throw new RuntimeException("Failed to apply transformation! Missing resource.");
        }

        // create the shader
        BitmapShader shader = new BitmapShader(background, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // create the matrix for color filter
        ColorMatrix colorMatrix = new ColorMatrix();
        // A saturation of 0 removes all color.
        colorMatrix.setSaturation(0);

        // create the color matrix color filter
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);

        // create the paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // set the color filter
        paint.setColorFilter(colorMatrixColorFilter);

        // create canvas
        Canvas canvas = new Canvas(result);

        // draw the bitmap with the color filter only
        canvas.drawBitmap(source, 0, 0, paint);

        // remove the color filter
        paint.setColorFilter(null);

        // set the shader
        paint.setShader(shader);

        // set the Xfermode to apply over the previous pixels
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        // draw the canvas with the new setup applied over the previous pixels
        canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(), paint);

        // recycle bitmap not needed
        source.recycle();
        // Picasso expects transform to recycle source when it returns a different bitmap.
        background.recycle();

        // blur
        Bitmap blurredBitmap = result.copy(Bitmap.Config.ARGB_8888, true);

        RenderScript rs = RenderScript.create(context);

        // The U8_4 blur needs 4 bytes per pixel, which is why result was copied as ARGB_8888
        // above.
        final Allocation input = Allocation.createFromBitmap(rs, blurredBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());

        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);
        // ScriptIntrinsicBlur accepts a radius above 0 and up to 25.
        script.setRadius(12f);
        script.forEach(output);

        // The blur is written back into the copy, so result is no longer needed.
        output.copyTo(blurredBitmap);
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();
        result.recycle();

        return blurredBitmap;
    }

    /**
     * The key is the same for every instance, so Picasso's cache treats all of them as one
     * transformation.
     */
    @Override public String key() {
        return BlurGrayscaleTransformation.class.getName();
    }
}
