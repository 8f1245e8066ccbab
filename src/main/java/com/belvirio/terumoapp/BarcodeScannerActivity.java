package com.belvirio.terumoapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera screen started by MainActivity for a result. It previews the back camera and decodes
 * analysis frames with ZXing; the first frame that decodes ends the activity with RESULT_OK and
 * the codes in {@link #EXTRA_BARCODE}. A refused permission or a camera that cannot be bound ends
 * it with RESULT_CANCELED.
 */
public class BarcodeScannerActivity extends AppCompatActivity {
    /** String list extra of the result; MainActivity reads this exact key. */
    public static final String EXTRA_BARCODE = "com.belvirio.terumoap.barcode";

    private static final String TAG = "BarcodeScanner";
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 10;

    private PreviewView mPreviewView;
    private ExecutorService mAnalysisExecutor;
    private BarcodeAnalyzer mAnalyzer;
    private ImageAnalysis mImageAnalysis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        mPreviewView = findViewById(R.id.preview_view);
        mAnalysisExecutor = Executors.newSingleThreadExecutor();
        // The analyzer runs on the background executor; the result is delivered on the main thread.
        mAnalyzer = new BarcodeAnalyzer(barcodes -> runOnUiThread(() -> deliver(barcodes)));
        mImageAnalysis = buildImageAnalysis();
        mImageAnalysis.setAnalyzer(mAnalysisExecutor, mAnalyzer);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Log.d(TAG, "camera permission refused");
                cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageAnalysis.clearAnalyzer();
        mAnalysisExecutor.shutdown();
    }

    /** 1280x720 frames, keeping only the latest while the analyzer is busy. */
    @SuppressWarnings("deprecation") // setTargetResolution
    private static ImageAnalysis buildImageAnalysis() {
        return new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> providerFuture;
        try {
            providerFuture = ProcessCameraProvider.getInstance(this);
        } catch (RuntimeException e) {
            // CameraX could not be initialised at all, e.g. no camera configuration.
            Log.e(TAG, "no camera provider", e);
            cancel();
            return;
        }
        providerFuture.addListener(() -> {
            try {
                bindUseCases(providerFuture.get());
            } catch (Exception e) {
                // Covers a provider that failed to initialise, no back camera and a refused bind.
                Log.e(TAG, "cannot start camera", e);
                cancel();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindUseCases(ProcessCameraProvider cameraProvider) throws Exception {
        if (isFinishing() || isDestroyed()) return;
        if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
            Log.d(TAG, "no back camera");
            cancel();
            return;
        }

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, mImageAnalysis);
    }

    private void deliver(ArrayList<String> barcodes) {
        if (isFinishing()) return;
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_BARCODE, barcodes);
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancel() {
        if (isFinishing()) return;
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Decodes the luminance (Y) plane of each frame with ZXing, trying every format the
     * MultiFormatReader knows. The listener is called once, on the analysing thread, for the first
     * frame that decodes; later frames are only closed. Every frame is closed.
     */
    public static class BarcodeAnalyzer implements ImageAnalysis.Analyzer {

        public interface Listener {
            void onBarcodesFound(ArrayList<String> barcodes);
        }

        private final Listener mListener;
        private final MultiFormatReader mReader = new MultiFormatReader();
        private volatile boolean mFound = false;

        public BarcodeAnalyzer(@NonNull Listener listener) {
            mListener = listener;
            // No hints: all supported 1D and 2D formats.
            mReader.setHints(null);
        }

        @Override
        public void analyze(@NonNull ImageProxy image) {
            try {
                if (mFound) return;
                ArrayList<String> barcodes = decode(image);
                if (barcodes != null) {
                    mFound = true;
                    mListener.onBarcodesFound(barcodes);
                }
            } finally {
                image.close();
            }
        }

        /** Returns the decoded text(s) of the frame, or null when it holds no readable code. */
        ArrayList<String> decode(ImageProxy image) {
            int width = image.getWidth();
            int height = image.getHeight();
            byte[] luminance = readLuminance(image.getPlanes()[0], width, height);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    luminance, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                Result result = mReader.decodeWithState(bitmap);
                ArrayList<String> barcodes = new ArrayList<>();
                barcodes.add(result.getText());
                return barcodes;
            } catch (NotFoundException e) {
                return null;
            } finally {
                mReader.reset();
            }
        }

        /** Copies the Y plane into a tightly packed width x height array, skipping row padding. */
        private static byte[] readLuminance(ImageProxy.PlaneProxy plane, int width, int height) {
            ByteBuffer buffer = plane.getBuffer().duplicate();
            buffer.rewind();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            byte[] luminance = new byte[width * height];
            if (pixelStride == 1 && rowStride == width) {
                buffer.get(luminance, 0, luminance.length);
            } else if (pixelStride == 1) {
                for (int y = 0; y < height; y++) {
                    buffer.position(y * rowStride);
                    buffer.get(luminance, y * width, width);
                }
            } else {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        luminance[y * width + x] = buffer.get(y * rowStride + x * pixelStride);
                    }
                }
            }
            return luminance;
        }
    }
}
