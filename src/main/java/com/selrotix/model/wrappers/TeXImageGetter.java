/*
 * Turns an image source from Html.fromHtml into a drawable by sending it, URL-encoded, to a
 * formula-rendering service and decoding the returned image. A system property can override the
 * service prefix. The image is scaled by a factor chosen from the screen density. A bad URL or a
 * read failure is logged and gives null.
 */
package com.selrotix.model.wrappers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.selrotix.helpers.ZLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * An image getter that loads TeX sources as images
 */
public class TeXImageGetter implements Html.ImageGetter {
    /* LOG */
    public static final String LOG = "TeXImageGetter";

    /* CONSTS */
    private static final String TEX_SERVICE_URL_PREFIX = System.getProperty("selrotix.tex", "http://formula.example/t.php?f=");
    /* ^ This URL prefix generates a TeX equation image when passed TeX code */

    /* FIELDS */
    private Context context;

    /* METHODS */

    public TeXImageGetter(Context context) {
        super();
        this.context = context;
    }

    public Drawable getDrawable(String source) {
        Drawable drawable = null;
        ZLog.d(LOG, "getDrawable()");

        URL url;
        InputStream src;
        try {
            // UTF-8 encoding keeps TeX characters such as backslashes and braces valid in the
            // query.
            String texAddr = TEX_SERVICE_URL_PREFIX + URLEncoder.encode(source, "UTF-8");
            url = new URL(texAddr);
            ZLog.v(LOG, "accessing url: " + url.toString());
            // Blocks on the network until the service answers.
            src = url.openStream();

            //TeX pic drawing correction
            float factor = 1.1f;
            // Any density other than the four listed keeps the factor 1.1.
            switch (context.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    factor = 0.75f;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    factor = 1f;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    factor = 1.5f;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    factor = 3f;
                    break;
            }

            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), src);
            // The width gets 5 pixels of padding before scaling, and the height gets 6 scaled
            // pixels added. For example, a 100 by 20 image at high density becomes 157 by 39.
            int width 	= 	(int) ((bitmapDrawable.getIntrinsicWidth() + 5)*factor);
            bitmapDrawable.setBounds(0, 0, width,
                    (int) ((int) (bitmapDrawable.getIntrinsicHeight() * factor) + (6 * factor)));
            bitmapDrawable.setGravity(Gravity.CENTER);
            // The target density follows the same factor, for example 160 × 1.5 = 240 at high
            // density.
            bitmapDrawable.setTargetDensity((int) (DisplayMetrics.DENSITY_DEFAULT * factor));
            drawable = bitmapDrawable;
        } catch (MalformedURLException e) {
            ZLog.printStackTrace(e);
        } catch (IOException e) {
            ZLog.printStackTrace(e);
        }

        return drawable;
    }
}
