package com.instabug.chat.annotation.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * An utility class that holds a lot of bitmap usefull features
 * used within the annotate screen.
 */
public abstract class BitmapUtility {

    /**
     * Allows us to blur a bitmap with the ability to choose whatever
     * degree of blurness we want.
     *
     * @param sampleBitmap The target bitmap to blur.
     * @param blurRadius the radius target used to blur a byte.
     * @param context incase we required the context.
     * @return the blurred bitmap.
     *
     * @throws NullPointerException if the target bitmap is null.
     */
    public static Bitmap blur(Bitmap sampleBitmap, int blurRadius, Context context){
        Bitmap bitmap         = sampleBitmap.copy(sampleBitmap.getConfig(), true);
        RenderScript  rs      = null;
        Allocation    input   = null;
        Allocation    output  = null;
        ScriptIntrinsicBlur                        script    = null;
        try {
            rs    = RenderScript.create(context);
            input = Allocation.createFromBitmap(rs, sampleBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            output = Allocation.createTyped(rs, input.getType());
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(blurRadius /* e.g. 3.f */);
            script.setInput(input);
            script.forEach(output);
            output.copyTo(bitmap);
        }finally {
            if (input != null) {
                input.destroy();
            }
            if (output != null) {
                output.destroy();
            }
            if (script != null) {
                script.destroy();
            }
            if (rs != null) {
                rs.destroy();
            }
        }

        return bitmap;
    }

    /**
     * Gets a circle cropped bitmap with a vignette of the parameter
     * bitmap passed.
     *
     * @param bitmap the target bitmap reference.
     * @return the circle cropped bitmap.
     *
     * @throws NullPointerException if the target bitmap is null.
     */
    public static Bitmap getCroppedCircleBitmap(Bitmap bitmap) {
        //Bounding
        Rect  rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        rect.inset(-6, -6);

        //Creating bitmap with circle cropping
        Bitmap circleBitmap = Bitmap.createBitmap(rect.width(), rect.height(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas       = new Canvas(circleBitmap);
        Paint paint         = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int color     = 0xff424242;
        final float centerX = rect.centerX();
        final float centerY = rect.centerY();
        final float radius  = Math.min(centerX, centerY);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        //To draw an oultine vignette
        Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        pStroke.setColor(Color.BLACK);
        pStroke.setStyle(Paint.Style.STROKE);
        pStroke.setStrokeWidth(2);
        canvas.drawCircle(centerX, centerY, radius - 2, pStroke);

        return circleBitmap;

    }

    /**
     * To generate a zoom version with increased/decreased size of the
     * target zoom bitmap.
     *
     * @param bitmap the target bitmap reference.
     * @param zoom the zoom amount the be increased or decreased.
     * @return the new bitmap with the zoom amount compaired with the source bitmap
     *
     * @throws NullPointerException if the target bitmap is null.
     */
    public static Bitmap zoom(Bitmap bitmap, int zoom) {
        // source bitmap
        Bitmap sourceBitmap = bitmap;
        // get source bitmap size
        int sourceBitmapWidth = sourceBitmap.getWidth();
        int sourceBitmapHeight = sourceBitmap.getHeight();

        // calculate new bitmap size
        int newBitmapWidth = (sourceBitmapWidth*zoom/100);
        int newBitmapHeight = (sourceBitmapHeight*zoom/100);

        // calculate x,y position to crop bitmap
        int cropX = Math.abs(newBitmapWidth-sourceBitmapWidth)/2; // middle of width
        int cropY = Math.abs(newBitmapHeight-sourceBitmapHeight)/2; // middle of height

        // resize bitmap by newBitmapWidth and newBitmapHeight
        Bitmap resizedBitmapBitmap = Bitmap.createScaledBitmap(sourceBitmap, newBitmapWidth, newBitmapHeight, true);

        // crop bitmap by original size and created x,y position
        Bitmap croppedBitmap = Bitmap.createBitmap(resizedBitmapBitmap, cropX, cropY, sourceBitmapWidth,sourceBitmapHeight);

        return croppedBitmap;
    }
}
