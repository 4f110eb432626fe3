/*
 * Draws a circular magnifier lens in a top corner of a canvas. Callers set the source bitmap,
 * touch point, offset, rotation, scale, transform and alignment through setters. Each draw renders
 * a disc of the source, centred on the touch point, into one reused square buffer, then copies
 * that buffer onto the canvas. After releaseBuffer, draw does nothing. scale starts at 0, which
 * shrinks the source image to nothing, so setScale is needed before a draw shows any content.
 */
package magnifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import logging.Logger;
import platform.ScreenMetrics;

public class MagnifyGlassDrawable extends Drawable {
    private Bitmap buffer;
    private Bitmap sourceBitmap;
    private Paint basePaint;
    private Matrix transform;

    private final Paint borderFillPaint;
    private final Paint borderPaint;
    private final Paint maskPaint;
    private final Canvas bufferCanvas;
    private int size;
    private float radius;

    private float touchX, touchY;
    private int rotation;
    private float offsetX, offsetY;
    private float scale;
    private int offset;
    private boolean showCrosshair;
    private boolean alignRight;

    public MagnifyGlassDrawable() {
        // Integer division throughout. A screen size of 1080 gives size 216, radius 108.0 and
        // offset 21; a size of 215 gives radius 107.0.
        size = ScreenMetrics.getScreenSize() / 5;
        radius = (float)(size / 2);
        // The lens keeps a tenth of its size from the corner.
        offset = size / 10;
        basePaint = new Paint();
        basePaint.setAntiAlias(true);

        borderFillPaint = new Paint();
        borderFillPaint.setAntiAlias(true);
        borderFillPaint.setStrokeWidth(1);
        borderFillPaint.setColor(Color.WHITE);
        borderFillPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(false);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // A square ARGB buffer, so the corners outside the disc can stay transparent.
        buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
    }

    private Bitmap renderLens(Bitmap source) {
        // Returns null once releaseBuffer has run, and draw then skips the frame.
        if (this.buffer == null) return null;

        this.buffer.eraseColor(Color.TRANSPARENT);

        // The white disc also acts as the mask: maskPaint uses SRC_IN, so the source is kept only
        // where this disc has already set alpha.
        this.bufferCanvas.drawCircle(this.radius, this.radius, this.radius, borderFillPaint);

        final Matrix matrix = new Matrix();
        // Rotation and scale both pivot on the buffer centre, and the rotation is applied before
        // the scale.
        matrix.setRotate(rotation, radius, radius);
        matrix.postScale(scale, scale, radius, radius);

        // The touch point in source coordinates after removing the offset. Drawing the source at
        // -(dx - radius) puts that point at the buffer centre. Example: touch 300, offset 100 and
        // radius 108 give dx 200, so the source is drawn at x -92 and source x 200 lands at 108.
        final float dx = touchX - offsetX;
        final float dy = touchY - offsetY;

        // save and restore limit the rotation and scale to the source image, so the border circle
        // drawn next stays unrotated and unscaled.
        this.bufferCanvas.save();
        this.bufferCanvas.concat(matrix);
        this.bufferCanvas.drawBitmap(source, -(dx - this.radius), -(dy - this.radius), this.maskPaint);
        this.bufferCanvas.restore();
        this.bufferCanvas.drawCircle(this.radius, this.radius, this.radius, this.borderPaint);

        return this.buffer;
    }

    private void drawMagnifier(Canvas canvas, float x, float y, Bitmap renderedLensBitmap) {
        canvas.save();
        // transform applies to both the lens bitmap and the crosshair.
        canvas.concat(this.transform);
        canvas.drawBitmap(renderedLensBitmap, x, y, null);
        if (showCrosshair) {
            x = x + renderedLensBitmap.getWidth()/2.0f;
            y = y + renderedLensBitmap.getHeight()/2.0f;
            // The crosshair arms are a tenth of size on each side of the lens centre. They are
            // drawn with borderPaint, so setBorderWidth changes their width too.
            final float arm = (float) size / 10;
            canvas.drawLine(x, y - arm, x, y+arm, borderPaint );
            canvas.drawLine(x - arm, y, x+arm, y, borderPaint );
        }
        canvas.restore();
    }

    public void setTouchPoint(float x, float y) {
        this.touchX = x;
        this.touchY = y;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // The corners outside the disc are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void releaseBuffer() {
        if (buffer != null) {
            // Recycling frees the bitmap's pixels, and clearing the field makes later draws return
            // early.
            buffer.recycle();
            buffer = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap lens = this.renderLens(sourceBitmap);
        if (lens == null) return;
        // The lens sits offset pixels from the top, and from the left unless alignRight is set.
        // Example: canvas width 1080, lens width 216 and offset 21 give x 843 when aligned right.
        int x;
        x = offset;
        if (alignRight) {
            x = canvas.getWidth() - offset - lens.getWidth();
        }
        drawMagnifier(canvas, x, offset, lens);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setRotation(int degrees) {
        rotation = degrees;
    }

    public void setAlignRight(boolean align) {
        alignRight = align;
    }

    public void setScale(float scale) {
        // Logs every call before storing the new value.
        Logger.log("MagnifyGlassDrawable", "setScale: scale=%f", scale);
        this.scale = scale;
    }

    public void setCrosshairEnabled(boolean enabled) {
        showCrosshair = enabled;
    }

    public void setBorderWidth(int width) {
        // The same paint strokes both the lens outline and the crosshair lines.
        borderPaint.setStrokeWidth((float)width);
    }

    public void setTransform(Matrix matrix) {
        // The matrix is stored as given, not copied, and is applied with canvas.concat on every
        // draw.
        transform = matrix;
    }
}
