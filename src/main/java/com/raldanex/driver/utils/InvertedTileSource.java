/*
 * Serves the current city's map tiles with the colours flipped: both getDrawable overloads let
 * XYTileSource decode the tile, and invert then redraws its bitmap through a colour-matrix filter
 * into a new bitmap. A decoded tile that came from osmdroid's bitmap pool is handed back to the
 * pool, and the inverted copy is wrapped as a ReusableBitmapDrawable.
 */
package com.raldanex.driver.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.raldanex.driver.server.ServerData;

import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

import java.io.InputStream;

/**
 * Harta de noapte: sursa de harti a orasului curent, cu culorile inversate.
 */
public class InvertedTileSource extends XYTileSource {

    /**
     * Each colour channel becomes 255 minus itself and alpha is kept, so a pixel (200, 230, 180,
     * 255) comes out as (55, 25, 75, 255).
     */
    private static final ColorMatrixColorFilter INVERT = new ColorMatrixColorFilter(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0});

    /**
     * Zoom levels 0 to 18 with 256-pixel tiles; the current city must already be known here, since
     * its mapSource is read at construction.
     */
    public InvertedTileSource() {
        // Same name as the day source: the cached tiles are shared and inverted when decoded.
        super("Mapnik", 0, 18, 256, ".png", ServerData.getInstance().getCurrentCity().mapSource);
    }

    @Override
    public Drawable getDrawable(String aFilePath) throws LowMemoryException {
        return invert(super.getDrawable(aFilePath));
    }

    @Override
    public Drawable getDrawable(InputStream aFileInputStream) throws LowMemoryException {
        return invert(super.getDrawable(aFileInputStream));
    }

    private Drawable invert(Drawable tile) {
        // Other drawable types pass through unchanged, and so does a null tile, because instanceof
        // is false for null.
        if (!(tile instanceof BitmapDrawable)) {
            return tile;
        }
        Bitmap source = ((BitmapDrawable) tile).getBitmap();
        // The copy has the source's size but is always ARGB_8888, whatever the source's config.
        Bitmap inverted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(INVERT);
        new Canvas(inverted).drawBitmap(source, 0, 0, paint);
        // The pooled original goes back only after drawBitmap has copied its pixels.
        if (tile instanceof ReusableBitmapDrawable) {
            BitmapPool.getInstance().returnDrawableToPool((ReusableBitmapDrawable) tile);
        }
        return new ReusableBitmapDrawable(inverted);
    }
}
