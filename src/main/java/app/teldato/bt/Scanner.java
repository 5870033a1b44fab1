/*
 * Opens the camera in onResume and releases it in onPause. The preview starts only when both the
 * camera and the surface exist: whichever arrives second calls startPreview, with hasSurface
 * tracking the surface. Each preview frame goes to the ZXing QR reader as a luminance image, and
 * the first frame that decodes sets the result and finishes the screen.
 */
package app.teldato.bt;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/** Reads a fob's QR code from the camera preview; returns RESULT_OK with its text in extra "fob". */
public class Scanner extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    SurfaceHolder holder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. onResume checks it because the
     * surface may already exist when the camera is reopened.
     */
    boolean hasSurface = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner);
        holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("Scanner", "camera", e);
        }
        // Camera.open returns null when there is no back-facing camera and throws when the camera
        // is busy; either way the screen closes.
        if (camera == null) {
            Toast.makeText(getApplicationContext(), "Camera not available", Toast.LENGTH_SHORT).show();
            finish();
        } else if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before release, so no frame reaches onPreviewFrame with a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            // Needs the holder's surface to exist, which is why both callers check for it first.
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("Scanner", "preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Preview frames come in the default NV21 layout, whose first width*height bytes are the
        // luminance plane, so the whole frame is used as the crop, without mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String fob = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("fob", fob));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        }
    }
}
