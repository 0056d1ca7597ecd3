/*
 * Shows one image that the user can pan by dragging, pinch-zoom around the pinch point, and toggle
 * with a double tap between a fit-to-screen scale and three times that scale. Drawing is a
 * translate by posX/posY followed by a uniform scale, so every gesture reduces to changing those
 * three values and calling invalidate. Zoom and pan both go through moveTo, which clamps the
 * position and re-clamps the scale into [defaultScale, 5 × defaultScale]. Each draw copies the
 * current geometry into the attached ImagePreviewInfo, so a later setImage with the same info can
 * restore the view.
 */
package com.selrotix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.selrotix.helpers.ImagePreviewInfo;
import com.selrotix.tr.ImagePreviewActivity;
import com.selrotix.tr.R;

public class ImagePreviewView extends View implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {

    private Context mContext = null;

    // Zoom related
    private ScaleGestureDetector mScaleDetector = null;
    /**
     * Fit scale for the current view and image size, produced by getDefaultScale; it is the lowest
     * scale allowed and the target of adjustToScreen.
     */
    private float defaultScale;
    private static final float NATURAL_SCALE = 1f;
    private static final float ZOOM_DOUBLE_TAP = 3f;

    // Dragging related
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Screen position of the tracked pointer at the previous event; a move pans by the difference
     * from it.
     */
    private float lastTouchX;
    private float lastTouchY;

    private Drawable mImage = null;
    /**
     * Screen offset of the image's top-left corner, applied before scaling in onDraw.
     */
    private float posX;
    private float posY;
    private int imgWidth;
    private int imgHeight;
    private float scaleFactor;
    private ImagePreviewInfo imageInfo = null;

    /**
     * Id of the pointer that drives panning, or INVALID_POINTER_ID when no finger is down.
     */
    private int actualPointerId = INVALID_POINTER_ID;

    GestureDetector gd;

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // At fit scale, zoom to three times fit around the tap point; at any other scale, return
        // to fit and centre the image.
        if(scaleFactor == defaultScale)
        {
            final float X = e.getX();
            final float Y = e.getY();
            zoomIn(X, Y, defaultScale * ZOOM_DOUBLE_TAP);
        }
        else
        {
            adjustToScreen();
        }

        invalidate();
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    // Simple scaler
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Zooms only when the pinch focus lies over the drawn image, so a pinch beside a small
         * centred image does nothing. Returning true lets the detector measure the next factor
         * from this event.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float X = detector.getFocusX();
            float Y = detector.getFocusY();

            if(isInImage(X, Y)) {
                zoomIn(X, Y, scaleFactor*detector.getScaleFactor());
                invalidate();
            }
            return true;
        }
    }

    public ImagePreviewView(Context context) {
        super(context);
        mContext = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Placeholder drawable with fixed bounds, so onDraw has something to draw before setImage
        // is called.
        mImage = getResources().getDrawable(R.drawable.background_gradient_xml);
        imgWidth = mImage.getIntrinsicWidth();
        imgHeight = mImage.getIntrinsicHeight();
        mImage.setBounds(0, 0, imgWidth, imgHeight);
        posX = 0.0f;
        posY = 0.0f;
        scaleFactor = 1.0f;
        gd = new GestureDetector(mContext, this);
        gd.setOnDoubleTapListener(this);
    }

    public Context getmContext() {
        return mContext;
    }

    @SuppressWarnings("deprecation")
    public void setImage(ImagePreviewInfo imgInfo)
    {
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inPurgeable=true;
        options.inInputShareable=true;

        Bitmap bm = null;
        // A file path takes priority; otherwise the bitmap is looked up by the image's hash.
        if(imgInfo.getFilePath() != null)
            bm = BitmapFactory.decodeFile(imgInfo.getFilePath(), options);
        else
            bm = ImagePreviewActivity.getSavedFile(imgInfo.getImgFileHash());

        mImage = new BitmapDrawable(getResources(), bm);

        imageInfo = imgInfo;

        // Stored geometry is restored only when the decoded size matches the size recorded in
        // imgInfo, since the saved offset and scale only make sense for that size. Otherwise the
        // image is reset to fit scale and centred.
        if(mImage.getIntrinsicHeight() == imgInfo.getImgHeight() && mImage.getIntrinsicWidth() == imgInfo.getImgWidth())
        {
            scaleFactor = imgInfo.getScaleFactor();
            defaultScale = imgInfo.getDefaultScale();
            imgWidth = imgInfo.getImgWidth();
            imgHeight = imgInfo.getImgHeight();
            posX = imgInfo.getPosX();
            posY = imgInfo.getPosY();
            mImage.setBounds(0, 0, imgWidth, imgHeight);
        }
        else
        {
            imgWidth = mImage.getIntrinsicWidth();
            imgHeight = mImage.getIntrinsicHeight();
            mImage.setBounds(0, 0, imgWidth, imgHeight);
            posX = 0.0f;
            posY = 0.0f;
            defaultScale = getDefaultScale();
            adjustToScreen();
        }
        invalidate();
    }

    public void clearImage()
    {
        mImage = null;
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        defaultScale = getDefaultScale();
        adjustToScreen();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(posX, posY);
        canvas.scale(scaleFactor, scaleFactor);
        // After clearImage there is nothing to draw until setImage supplies a bitmap again.
        if(mImage != null)
            mImage.draw(canvas);
        canvas.restore();
        // Writes back the geometry on every frame, so imageInfo always holds the last drawn state.
        if(imageInfo != null)
        {
            imageInfo.setDefaultScale(defaultScale);
            imageInfo.setImgHeight(imgHeight);
            imageInfo.setImgWidth(imgWidth);
            imageInfo.setPosX(posX);
            imageInfo.setPosY(posY);
            imageInfo.setScaleFactor(scaleFactor);

        }
    }

    /**
     * Both detectors see every event before the pan logic. Returning true keeps the later events
     * of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);
        gd.onTouchEvent(ev);
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                 lastTouchX = x;
                lastTouchY = y;
                actualPointerId = ev.getPointerId(0);
                break;
            }

            // The pan uses the tracked pointer rather than index 0, so it follows the same finger
            // after another finger lifts.
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(actualPointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                if (!mScaleDetector.isInProgress()) {
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;

                    moveTo(posX + dx, posY + dy);
                    invalidate();
                }

                // Updated even during a pinch, so the first move after the pinch ends does not
                // jump by the distance moved while scaling.
                lastTouchX = x;
                lastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                actualPointerId = INVALID_POINTER_ID;
                break;
            }

            // When the tracked finger lifts, tracking moves to another pointer still down and
            // resets the last position to it, so the pan carries on without a jump.
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == actualPointerId) {
                    // This was our active pointer going up. Choose a new active
                    // pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    actualPointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        return true;
    }

    // Image moving
    private void moveToCenterVertical() {
        this.posY = (getHeight() / 2 - actualImgHeight() / 2);
    }

    private void moveToCenterHorizontal() {
        this.posX = (getWidth() / 2 - actualImgWidth() / 2);
    }

    /**
     * Keeps the image covering the view along each axis where it is larger than the view: the
     * offset lies between viewSize − scaledSize and 0. Along an axis where the image is smaller,
     * it is centred instead.
     */
    private void moveTo(float posX, float posY) {
        this.posX = Math.min(posX, 0);
        this.posY = Math.min(posY, 0);
        this.posX = Math.max(this.posX, getWidth() - actualImgWidth());
        this.posY = Math.max(this.posY, getHeight() - actualImgHeight());

        if(getHeight() > actualImgHeight())
            moveToCenterVertical();

        if(getWidth() > actualImgWidth())
            moveToCenterHorizontal();

        // Only re-clamps the scale into its allowed range; the position is not recomputed
        // afterwards.
        setScale(scaleFactor);
    }

    private void moveToMiddle() {
        int middleX = (getWidth() / 2);
        int middleY = (getHeight() / 2);

        moveTo(middleX - (actualImgWidth() / 2), middleY - (actualImgHeight() / 2));
    }

    // Getters
    private float actualImgWidth() {
        return imgWidth * scaleFactor;
    }

    private float actualImgHeight() {
        return imgHeight * scaleFactor;
    }

    /**
     * Hit test in screen coordinates against the scaled image rectangle; points on the edge are
     * outside.
     */
    private boolean isInImage(float x, float y) {
        return x > posX && x < posX + (actualImgWidth())
                && y > posY && y < posY + (actualImgHeight());
    }

    /**
     * Largest scale at which the whole image fits, capped at 1 so small images are never enlarged.
     * For a 1080×1920 view and a 2160×1440 image, scaleW is 0.5, scaleH is about 1.33, giving 0.5;
     * for a 500×400 image both ratios exceed 1, giving 1.
     */
    private float getDefaultScale() {
        float scaleW = (float)getWidth() / imgWidth;
        float scaleH = (float)getHeight() / imgHeight;
        float minimal = Math.min(scaleH, scaleW);

        return Math.min(NATURAL_SCALE, minimal);
    }

    // Scale
    private void adjustToScreen() {
        scaleFactor = defaultScale;
        moveToMiddle();
    }

    private void setScale(float factor) {
        scaleFactor = Math.max(defaultScale, Math.min(factor, defaultScale *5.0f));
    }

    /**
     * Keeps the image point under (X, Y) fixed while scaling. With posX 0, scaled width 1000 and X
     * 250, xQuotient is 0.25; doubling the scale makes the width 2000, so newX is 500 and the new
     * posX is 250 − 500 = −250, which moveTo then clamps.
     */
    private void zoomIn(float X, float Y, float factor) {
        float xQuotient = (Math.abs(X - posX)) / actualImgWidth();
        float yQuotient = (Math.abs(Y - posY)) / actualImgHeight();

        setScale(factor);

        float newX = xQuotient * actualImgWidth();
        float newY = yQuotient * actualImgHeight();

        float lastPosX = X-newX;
        float lastPosY = Y-newY;

        moveTo(lastPosX, lastPosY);
    }
}
