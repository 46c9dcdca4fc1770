/*
 * Decodes a bitmap from the app's assets and closes the stream either way; a missing asset returns
 * null from the catch.
 */
package com.cysarel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AssetBitmapLoader {

    /**
     * @return assets中的图片，读不到时为null
     */
    public static Bitmap load(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
