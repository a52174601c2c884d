/*
 * Builds a state-list background from bitmaps, wrapping each one as a BitmapDrawable that repeats
 * in both directions to fill its bounds. Each constructor adds its specific state first and the
 * empty state last. A StateListDrawable picks the first entry whose states match, and the empty
 * set matches any state.
 */
package com.landeto.app.widget;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ZaldatiaStateListDrawable extends StateListDrawable {

    public ZaldatiaStateListDrawable(final Bitmap normal){
        this.addState(new int[0], prepareNormalState(normal));
    }

    /**
     * The selected drawable is used as given, without tiling, and shows while the view is
     * selected.
     */
    public ZaldatiaStateListDrawable(final Bitmap normal, final Drawable selected){
        this.addState(new int[] { android.R.attr.state_selected }, selected);
        this.addState(new int[0], prepareNormalState(normal));
    }

    /**
     * Despite the parameter name, the second bitmap shows while the view is pressed, not selected.
     */
    public ZaldatiaStateListDrawable(final Bitmap normal, final Bitmap selected){
        this.addState(new int[] { android.R.attr.state_pressed }, prepareSelectedState(selected));
        this.addState(new int[0], prepareNormalState(normal));
    }

    private BitmapDrawable prepareNormalState(final Bitmap normal){
        return prepareState(normal);
    }

    private BitmapDrawable prepareSelectedState(final Bitmap selected){
        return prepareState(selected);
    }

    private BitmapDrawable prepareState(final Bitmap state){
        BitmapDrawable tileDrawable = new BitmapDrawable(state);
        // mutate gives this drawable its own state, so the tile mode set next does not reach
        // drawables sharing its constant state.
        tileDrawable.mutate();
        tileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return tileDrawable;
    }
}
