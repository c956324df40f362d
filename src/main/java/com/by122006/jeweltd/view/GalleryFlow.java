package com.by122006.jeweltd.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 3D画廊效果类
 */
public class GalleryFlow extends Gallery {
    /**
     * Graphics Camera used for transforming the matrix of ImageViews
     */
    private Camera mCamera = new Camera();
    /**
     * The maximum angle the Child ImageView will be rotated by
     */
    private int mMaxRotationAngle = 40;

    public int getMaxRotationAngle() {
        return mMaxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        mMaxRotationAngle = maxRotationAngle;
    }

    public int getMaxZoom() {
        return mMaxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        mMaxZoom = maxZoom;
    }

    /**
     * The maximum zoom on the centre Child
     */
    private int mMaxZoom = 120;
    /**
     * The Centre of the Coverflow
     */
    private int mCoveflowCenter = 0;


    public GalleryFlow(Context context) {
        this(context, null);
    }

    public GalleryFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Static transformations must be enabled, or Gallery never calls
        // getChildStaticTransformation and the children are drawn flat.
        this.setStaticTransformationsEnabled(true);
        // Lets getChildDrawingOrder decide the order, so the selected child can be drawn last and
        // overlap its rotated neighbours.
        this.setChildrenDrawingOrderEnabled(true);

    }

    /**
     * Returns The centre of this Coverflow.
     */
    private int getCenterOfCoverflow() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                + getPaddingLeft();
    }

    /**
     * Returns The centre of the given view.
     */
    private static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;

    }

    /**
     * Children before the selection draw in index order and the rest in reverse, so the selected
     * one comes last. With 5 children and selectedIndex 2 the order is 0, 1, 4, 3, 2. If the
     * selection is off screen (negative index), natural order is kept.
     */
    protected int getChildDrawingOrder(int childCount, int i) {

        int selectedIndex = getSelectedItemPosition() - getFirstVisiblePosition();
        if (selectedIndex < 0 || i < selectedIndex) {
            return i;
        } else {
            return childCount + selectedIndex - i - 1;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached here because getChildStaticTransformation reads it for every child on every
        // frame.
        this.mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    protected boolean getChildStaticTransformation(View child, Transformation t) {

        super.getChildStaticTransformation(child, t);

        final int childCenter = getCenterOfView(child);
        final int childWidth = child.getWidth();

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        if (childCenter == mCoveflowCenter) {
            applyTransformation(child, t, 0);
        } else {
            // One child width from the centre maps to the full angle. Half a width with a maximum
            // of 40 gives 20 degrees. Children left of the centre get positive angles. A
            // zero-width child gives an infinite quotient, which the clamp below turns into ±max.
            int rotationAngle = (int) (((float) (mCoveflowCenter - childCenter)/ childWidth) * mMaxRotationAngle);
            if (Math.abs(rotationAngle) > mMaxRotationAngle) {
                rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle
                        : mMaxRotationAngle;
            }
            applyTransformation(child, t, rotationAngle);
        }
        if (Build.VERSION.SDK_INT > 15) child.invalidate();
        // Returning true makes Gallery apply t when drawing the child.
        return true;
    }

    /**
     * Transform the Image Bitmap by the Angle passed
     *
     * @param imageView ImageView the ImageView whose bitmap we want to rotate
     * @param t         transformation
     * @param rotationAngle the Angle by which to rotate the Bitmap
     */
    private void applyTransformation(View imageView, Transformation t,
                                     int rotationAngle) {
        // Save and restore keep one child's translate and rotate from carrying over to the next
        // child.
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = imageView.getHeight();
        final int imageWidth = imageView.getWidth();
        final int rotation = Math.abs(rotationAngle);

        mCamera.translate(0.0f, 0.0f, mMaxZoom);
        // As the angle of the view gets less, zoom in
        if (rotation < mMaxRotationAngle) {
            // With mMaxZoom 120, an unrotated child is pushed back 120 + 120 = 240 and a 20 degree
            // one 120 + 150 = 270. At the full angle only the first 120 applies.
            float zoomAmount = rotation * 1.5f + mMaxZoom;
            mCamera.translate(0.0f, 0.0f, zoomAmount);
        }

        mCamera.rotateY(rotationAngle);
        mCamera.getMatrix(imageMatrix);
        imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
        // Pre- and post-translating by half the size makes the camera rotate about the view's
        // centre, not its top-left corner.
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        mCamera.restore();
    }

}
