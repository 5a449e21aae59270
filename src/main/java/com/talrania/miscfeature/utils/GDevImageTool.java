package com.talrania.miscfeature.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Resize settings live in instance fields and persist across resizeImageAtPath calls on the same
 * instance.
 */
public class GDevImageTool {
    private static String TAG = "GDevImageTool";

    public enum ResizeAspectType {
        Custom,
        KeepAspect_WidthOnly,
        KeepAspect_HeightOnly,
        KeepAspect_WidthOrHeight_Smallest,
        KeepAspect_WidthOrHeight_Largest
    };

    public enum ResizeDirection {
        EnlargeOrReduce,
        EnlargeOnly,
        ReduceOnly
    };

    /**
     * If the setters are never called, these stay null. A null aspect type takes the Custom
     * branch, and a null direction applies no clamp.
     */
    public ResizeAspectType _resizeAspectType;
    public ResizeDirection _resizeDirection;

    private int _desiredWidth;
    private int _desiredHeight;

    public GDevImageTool() {
    }

    /**
     * A width of 0 or below is stored as 0, which the resize code treats as "not given".
     */
    public void setDesiredWidth(int width) {
        if (width <= 0) {
            _desiredWidth = 0;
        } else {
            _desiredWidth = width;
        }
    }

    public void setDesiredHeight(int height) {
        if (height <= 0) {
            _desiredHeight = 0;
        } else {
            _desiredHeight = height;
        }
    }

    /**
     * 1 means EnlargeOnly and 2 means ReduceOnly. Every other value means EnlargeOrReduce.
     */
    public void setResizeDirection(int value) {
        switch (value) {
            case 1:
                _resizeDirection = ResizeDirection.EnlargeOnly;
                break;
            case 2:
                _resizeDirection = ResizeDirection.ReduceOnly;
                break;
            default:
                _resizeDirection = ResizeDirection.EnlargeOrReduce;
                break;
        }
    }

    /**
     * Codes 1 to 4 map in declaration order. Any other code means Custom.
     */
    public void setResizeAspectType(int value) {
        switch (value) {
            case 1:
                _resizeAspectType = ResizeAspectType.KeepAspect_WidthOnly;
                break;
            case 2:
                _resizeAspectType = ResizeAspectType.KeepAspect_HeightOnly;
                break;
            case 3:
                _resizeAspectType = ResizeAspectType.KeepAspect_WidthOrHeight_Smallest;
                break;
            case 4:
                _resizeAspectType = ResizeAspectType.KeepAspect_WidthOrHeight_Largest;
                break;
            default:
                _resizeAspectType = ResizeAspectType.Custom;
                break;
        }
    }

    public void resizeImageAtPath(String originalPath, String destPath) throws FileNotFoundException {
        // load the original bitmap
        Bitmap bitmapOrg = BitmapFactory.decodeFile(originalPath);
        Log.i(TAG, "found image: " + bitmapOrg);
        // If decoding fails, the file is copied unchanged instead. A failed copy is reported as
        // FileNotFoundException.
        if (bitmapOrg == null) { // for some reason this can return null
            File sourceFile = new File(originalPath);
            File destFile = new File(destPath);
            try {
                GDevFileSystem.copyFile(sourceFile, destFile);
            } catch (IOException e) {
                Log.e(TAG, "failed to perform fallback copy of file: " + e.getMessage());
                throw new FileNotFoundException();
            }
            return;
        }

        Log.i(TAG, "resizing image at path: " + originalPath);

        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();

        int desiredWidth = _desiredWidth;
        int desiredHeight = _desiredHeight;
        //if width and height not given, then keep the images dimension unchanged
        if (desiredWidth == 0 && desiredHeight == 0) {
            desiredWidth = width;
            desiredHeight = height;
        }

        // A side that is not given yields scale 0. For example, a desired width of 400 on an
        // 800-wide image gives 0.5.
        float scaleWidth = ((float) desiredWidth) / width;
        float scaleHeight = ((float) desiredHeight) / height;

        if (_resizeAspectType == ResizeAspectType.KeepAspect_WidthOnly) {
            //-------- keep aspect ratio, using width only ---------
            if (_desiredWidth == 0) scaleWidth = 1; //no width given, keep the original size
            scaleHeight = scaleWidth;
            //------------------------------------------------
        } else if (_resizeAspectType == ResizeAspectType.KeepAspect_HeightOnly) {
            //-------- keep aspect ratio, using height only ---------
            if (_desiredHeight == 0) scaleHeight = 1; //no height given, keep the original size
            scaleWidth = scaleHeight;
            //------------------------------------------------
        } else if (_resizeAspectType == ResizeAspectType.KeepAspect_WidthOrHeight_Smallest) {
            //-------- keep aspect ratio, radio is calculated by the min/smallest value of width and height  ---------
            if (scaleWidth < scaleHeight) {
                if (_desiredWidth != 0) {
                    scaleHeight = scaleWidth;
                } else {
                    scaleWidth = scaleHeight;
                }
            } else {
                if (_desiredHeight != 0) {
                    scaleWidth = scaleHeight;
                } else {
                    scaleHeight = scaleWidth;
                }
            }
            //------------------------------------------------
        } else if (_resizeAspectType == ResizeAspectType.KeepAspect_WidthOrHeight_Largest) {
            //-------- keep aspect ratio, radio is calculated by the max/largest value of width and height  ---------
            if (scaleWidth > scaleHeight) {
                scaleHeight = scaleWidth;
            } else {
                scaleWidth = scaleHeight;
            }
            //------------------------------------------------
        } else {
            //Custom

            if (_desiredWidth == 0) {
                scaleWidth = 1; //no width given, keep the original width
            }
            if (_desiredHeight == 0) {
                scaleHeight = 1; //no height given, keep the original height
            }
        }

        // Test the direction of the Resize
        if (_resizeDirection == ResizeDirection.EnlargeOnly) {
            // Resize only if enlarging
            // disregard the scale args in case of reduction
            if (scaleWidth < 1 || scaleHeight < 1) {
                scaleWidth = 1;
                scaleHeight = 1;
            }
        } else if (_resizeDirection == ResizeDirection.ReduceOnly) {
            // Resize only if reducing
            // disregard the scale args in case of enlarging
            if (scaleWidth > 1 || scaleHeight > 1) {
                scaleWidth = 1;
                scaleHeight = 1;
            }
        }

        // Example: 800x600 at scale 0.5 logs "to 400x300".
        Log.i(TAG, "Resizing from " + width + "x" + height + " to " + Math.round(width * scaleWidth) + "x" + Math.round(height * scaleHeight));

// RESIZE THE BIT MAP
        Log.i(TAG, "Resizing begin...");

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

        // Any existing file at destPath is overwritten. The output is always JPEG at quality 70,
        // whatever the source format.
        FileOutputStream out = new FileOutputStream(destPath);
        // Compress into jpeg format image at quality 70
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        try {
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "failed to close resized image: " + e.getMessage());
            throw new FileNotFoundException();
        }
        Log.i(TAG, "Resizing end...");
    }

}
