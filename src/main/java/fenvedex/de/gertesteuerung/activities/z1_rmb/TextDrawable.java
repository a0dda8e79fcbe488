/*
 * A Drawable that paints one fixed string in black, anti-aliased and right-aligned at x = 0, so
 * the text extends left of the origin. The baseline sits at the text size divided by 2.5. Alpha
 * and colour filter are passed to the paint.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint;
    /**
     * Kept so draw can derive the baseline from the size.
     */
    private float textSize = 0;
    private String versionRelease = Build.VERSION.RELEASE;
    /**
     * The leading digits of the release string, so "10" yields 10 and "6.0.1" yields 6; a release
     * that starts with a letter yields 0.
     */
    private int majorRelease = Integer.parseInt(versionRelease.replaceFirst("^(\\d*).*", "0$1"));

    /**
     * The text size also places the baseline.
     */
    public TextDrawable(String text, float textSize) {

        this.text = text;
        this.paint = new Paint();
        this.textSize = textSize;
        paint.setColor(Color.BLACK);

        if(majorRelease > 5){
            paint.setTextSize(textSize);
        } else {
            paint.setTextSize(textSize);
        }

        paint.setAntiAlias(true);
        // With RIGHT alignment the x given to drawText marks where the text ends.
        paint.setTextAlign(Paint.Align.RIGHT);
    }

    @Override
    public void draw(Canvas canvas) {
        if(majorRelease > 5){
            // Example: text size 25 gives 25 / 2.5 = 10, so the baseline is at y = 10.
            canvas.drawText(text, 0, Math.round(textSize/2.5), paint);
        } else {
            canvas.drawText(text, 0, Math.round(textSize/2.5), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reports TRANSLUCENT, so whatever lies behind stays visible around the glyphs.
        return PixelFormat.TRANSLUCENT;
    }
}
