/*
 * Stands in for the camera: one YUV_420_888 analysis frame, as CameraX hands an ImageProxy to an
 * ImageAnalysis.Analyzer on a device. Its Y (luminance) plane holds a barcode that ZXing drew,
 * black on white with a white quiet zone around it; the U and V planes are flat grey. Tests feed
 * it to the analyzer directly, so the decoding path runs without a camera, and can check that the
 * analyzer closed it.
 */
package com.belvirio.stubs.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class FakeCameraFrame implements ImageProxy {
    private static final byte BLACK = 0;
    private static final byte WHITE = (byte) 255;
    private static final byte GREY = (byte) 128;

    private final int mWidth;
    private final int mHeight;
    private final PlaneProxy[] mPlanes;
    private final long mTimestamp = System.nanoTime();
    private Rect mCropRect;
    private int mCloseCount = 0;

    private FakeCameraFrame(int width, int height, byte[] yPlane, int rowStride) {
        mWidth = width;
        mHeight = height;
        mCropRect = new Rect(0, 0, width, height);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] chroma = new byte[chromaWidth * chromaHeight];
        Arrays.fill(chroma, GREY);
        mPlanes = new PlaneProxy[]{
                new FakePlane(yPlane, rowStride, 1),
                new FakePlane(chroma.clone(), chromaWidth, 1),
                new FakePlane(chroma.clone(), chromaWidth, 1),
        };
    }

    /** A frame showing {@code text} as a Code 128 barcode, centred, rows packed (stride = width). */
    public static FakeCameraFrame withBarcode(String text, int width, int height) {
        return withBarcode(text, BarcodeFormat.CODE_128, width, height, width);
    }

    /**
     * A frame showing {@code text} in {@code format} (any format ZXing can write, e.g. CODE_128,
     * EAN_13, QR_CODE), centred; {@code rowStride >= width} pads each Y row as some devices do.
     */
    public static FakeCameraFrame withBarcode(String text, BarcodeFormat format, int width, int height,
                                              int rowStride) {
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.AZTEC
                || format == BarcodeFormat.DATA_MATRIX;
        int codeWidth = square ? Math.min(width, height) * 3 / 4 : width * 3 / 4;
        int codeHeight = square ? codeWidth : height / 2;
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(text, format, codeWidth, codeHeight);
        } catch (WriterException e) {
            throw new IllegalArgumentException("cannot encode " + text + " as " + format, e);
        }
        if (matrix.getWidth() > width || matrix.getHeight() > height) {
            throw new IllegalArgumentException("barcode does not fit a " + width + "x" + height + " frame");
        }
        byte[] y = whitePlane(width, height, rowStride);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int col = 0; col < matrix.getWidth(); col++) {
                if (matrix.get(col, row)) {
                    y[(top + row) * rowStride + left + col] = BLACK;
                }
            }
        }
        return new FakeCameraFrame(width, height, y, rowStride);
    }

    /** A plain white frame that holds no code. */
    public static FakeCameraFrame blank(int width, int height) {
        return new FakeCameraFrame(width, height, whitePlane(width, height, width), width);
    }

    private static byte[] whitePlane(int width, int height, int rowStride) {
        if (rowStride < width) {
            throw new IllegalArgumentException("rowStride " + rowStride + " < width " + width);
        }
        // Padding bytes are left at 0 (black), so a reader that ignores the stride sees garbage.
        byte[] y = new byte[rowStride * height];
        for (int row = 0; row < height; row++) {
            Arrays.fill(y, row * rowStride, row * rowStride + width, WHITE);
        }
        return y;
    }

    public boolean isClosed() {
        return mCloseCount > 0;
    }

    public int getCloseCount() {
        return mCloseCount;
    }

    @Override
    public void close() {
        mCloseCount++;
    }

    @NonNull
    @Override
    public Rect getCropRect() {
        return mCropRect;
    }

    @Override
    public void setCropRect(Rect rect) {
        mCropRect = rect != null ? rect : new Rect(0, 0, mWidth, mHeight);
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @NonNull
    @Override
    public PlaneProxy[] getPlanes() {
        return mPlanes;
    }

    @NonNull
    @Override
    public ImageInfo getImageInfo() {
        return new ImageInfo() {
            @NonNull
            @Override
            public TagBundle getTagBundle() {
                return TagBundle.emptyBundle();
            }

            @Override
            public long getTimestamp() {
                return mTimestamp;
            }

            @Override
            public int getRotationDegrees() {
                return 0;
            }

            @Override
            public void populateExifData(@NonNull ExifData.Builder exifBuilder) {
                // No EXIF for an analysis frame.
            }
        };
    }

    /** There is no media Image behind this frame. */
    @Override
    public Image getImage() {
        return null;
    }

    private static final class FakePlane implements PlaneProxy {
        private final byte[] mData;
        private final int mRowStride;
        private final int mPixelStride;

        FakePlane(byte[] data, int rowStride, int pixelStride) {
            mData = data;
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        /** A fresh read-only view each call, positioned at 0 like a camera plane's buffer. */
        @NonNull
        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(mData).asReadOnlyBuffer();
        }
    }
}
