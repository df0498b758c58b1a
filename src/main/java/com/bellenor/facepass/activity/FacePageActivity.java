/*
 * Camera front end for the face pages. onCreate opens the RGB camera, and the NIR camera only when
 * the configured type is 2. For each camera it reads back the real preview size into the
 * subclass's init hook, then registers a preview callback that passes every NV21 frame to
 * onCameraData or onNirCameraData. The subclass sends its results back through upLoad, which
 * forwards them to the PaymentFragment, and through showFrame, which redraws face boxes into one
 * reused overlay bitmap; both move to the UI thread before touching views. The two Camera fields
 * are the only hardware state, and onDestroy releases both, skipping any that failed to open.
 */
package com.bellenor.facepass.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.FaceInfo;
import com.bellenor.facepass.R;
import com.bellenor.facepass.face.model.BaseConfig;
import com.bellenor.facepass.face.model.SingleBaseConfig;
import com.bellenor.facepass.fragment.PaymentFragment;
import com.bellenor.facepass.log.MyLog;
import com.example.datalibrary.activity.BaseActivity;
import com.example.datalibrary.gl.view.GlMantleSurfacView;
import com.example.datalibrary.model.LivenessModel;

import java.util.List;

/**
 * The face page base of FaceActivity and FaceOneToNActivity: shows activity_face, hosts the
 * PaymentFragment, runs the RGB camera (and the NIR camera when the liveness type is RGB+NIR)
 * and hands each NV21 preview frame to the subclass, which runs the face pipeline on it.
 */
public abstract class FacePageActivity extends BaseActivity {
    /**
     * Tag for every MyLog entry written by this class.
     */
    private static final String TAG = "FacePageActivity";
    /** Liveness type that needs the NIR camera (0 none, 1 RGB, 2 RGB+NIR). */
    private static final int LIVE_TYPE_RGB_NIR = 2;

    /**
     * Null when the RGB camera failed to open; released and cleared in onDestroy.
     */
    private Camera rgbCamera;
    /**
     * Stays null unless the type is RGB+NIR and the NIR camera opened.
     */
    private Camera nirCamera;
    /**
     * Either the PaymentFragment already in fl_face or a new one added in onCreate; upLoad
     * forwards results to it.
     */
    private PaymentFragment paymentFragment;
    private GlMantleSurfacView glMantleSurfacView;
    private ImageView faceDetectImageView;
    /**
     * Overlay bitmap reused across showFrame calls and rebuilt only when the overlay view changes
     * size; it is read and written only inside runOnUiThread blocks.
     */
    private Bitmap faceBoxes;
    /**
     * Set up once in onCreate as a 4-pixel green outline, so boxes are drawn unfilled.
     */
    private final Paint boxPaint = new Paint();

    /**
     * Receives the preview size the RGB camera actually accepted, before the RGB preview callback
     * is registered, so setup is done before the first frame.
     */
    protected abstract void initFaceConfig(int width, int height);

    /**
     * NIR counterpart of initFaceConfig, called only when the NIR camera is opened.
     */
    abstract void initNirFaceConfig(int width, int height);

    /**
     * Gets each RGB preview frame as NV21 bytes, on the thread that opened the camera, which is
     * the main thread since that happens in onCreate.
     */
    abstract void onCameraData(byte[] nv21);

    /**
     * Gets each NIR preview frame as NV21 bytes.
     */
    abstract void onNirCameraData(byte[] nv21);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every id looked up below, including fl_face and both preview
        // TextureViews.
        setContentView(R.layout.activity_face);
        glMantleSurfacView = findViewById(R.id.glMantleSurfacView);
        faceDetectImageView = findViewById(R.id.face_detect_image_view);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4f);
        boxPaint.setColor(Color.GREEN);
        // After recreation the fragment manager can already have restored a PaymentFragment into
        // fl_face; reusing it keeps a second one from being stacked on top.
        Fragment hosted = getSupportFragmentManager().findFragmentById(R.id.fl_face);
        if (hosted instanceof PaymentFragment) {
            paymentFragment = (PaymentFragment) hosted;
        } else {
            paymentFragment = new PaymentFragment();
            // commitNow attaches the new fragment synchronously, so it is in place before the
            // cameras start delivering frames.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_face, paymentFragment).commitNow();
        }
        BaseConfig config = SingleBaseConfig.getBaseConfig();
        rgbCamera = openCamera(config.getRgbCameraId(), R.id.preview_view,
                config.getRgbVideoDirection(), config.getMirrorVideoRGB(), false);
        // Flips the box overlay the same way the RGB preview is flipped (mirror value 1 means a
        // horizontal flip), so boxes stay over the mirrored faces.
        faceDetectImageView.setScaleX(config.getMirrorVideoRGB() == 1 ? -1f : 1f);
        // Any other type leaves nirCamera null and the NIR preview view untouched.
        if (config.getType() == LIVE_TYPE_RGB_NIR) {
            nirCamera = openCamera(config.getNirCameraId(), R.id.ir_camera_preview_view,
                    config.getNirVideoDirection(), config.getMirrorVideoNIR(), true);
        }
    }

    /**
     * Opens one camera at the configured preview size, tells the subclass that size and
     * registers the preview callback that hands each frame on; null when the camera fails.
     */
    private Camera openCamera(int cameraId, int previewId, int direction, int mirror, boolean nir) {
        // Declared outside the try so the catch can release a camera that opened but failed later
        // in setup.
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            BaseConfig config = SingleBaseConfig.getBaseConfig();
            Camera.Parameters params = camera.getParameters();
            // A size the camera does not support makes setParameters throw, which ends in the
            // catch below and a null result.
            params.setPreviewSize(config.getPreviewWidth(), config.getPreviewHeight());
            camera.setParameters(params);
            camera.setDisplayOrientation(direction);
            // Reads back the size in effect rather than trusting the config; at 640x480 each NV21
            // frame is 640*480*3/2 = 460800 bytes.
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (nir) {
                initNirFaceConfig(size.width, size.height);
                // The callback's camera argument is ignored; only the frame bytes go on.
                camera.setPreviewCallback((data, cam) -> onNirCameraData(data));
            } else {
                initFaceConfig(size.width, size.height);
                camera.setPreviewCallback((data, cam) -> onCameraData(data));
            }
            TextureView preview = findViewById(previewId);
            preview.setVisibility(View.VISIBLE);
            // A mirror value of 1 flips the preview horizontally; any other value shows it as
            // captured.
            preview.setScaleX(mirror == 1 ? -1f : 1f);
            attachPreview(preview, camera);
            // Preview starts here even if the surface is not ready yet; the surface listener binds
            // the texture and starts preview again once it appears.
            camera.startPreview();
            return camera;
        } catch (Exception e) {
            // Logs, releases whatever was opened and returns null, so the caller's field stays
            // null and onDestroy skips it.
            MyLog.e(TAG, "camera " + cameraId + " could not be opened", e);
            releaseCamera(camera);
            return null;
        }
    }

    /** Shows the camera's preview on the TextureView once its surface exists. */
    private void attachPreview(TextureView preview, Camera camera) throws java.io.IOException {
        // If the TextureView already has a surface, the camera binds to it right away; otherwise
        // the listener below does it.
        if (preview.isAvailable()) {
            camera.setPreviewTexture(preview.getSurfaceTexture());
        }
        // Set in both cases so a surface created later, or recreated, gets bound to this camera.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int w, int h) {
                try {
                    // Rebinding the texture and then restarting preview makes frames appear on the
                    // new surface.
                    camera.setPreviewTexture(surface);
                    camera.startPreview();
                } catch (Exception e) {
                    // Failures are only logged; the camera stays open and its callback keeps
                    // running without a visible preview.
                    MyLog.e(TAG, "preview could not be shown", e);
                }
            }

            // Size changes need no action because the camera keeps its own preview size.
            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int w, int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            // Nothing to do per displayed frame; frames are handled in the preview callback.
            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    /** Hands the detection results to the PaymentFragment on the main thread. */
    @SuppressWarnings("unchecked")
    public void upLoad(List<? extends LivenessModel> models) {
        // Called from frame processing, so the hand-off is posted to the UI thread before touching
        // the fragment.
        runOnUiThread(() -> {
            // Results that arrive before the fragment's view exists, or after it is gone, are
            // dropped.
            if (paymentFragment != null && paymentFragment.getView() != null) {
                // The unchecked cast only changes the static type; no element is checked at run
                // time.
                paymentFragment.upLoad((List<LivenessModel>) models);
            }
        });
    }

    /** Draws the detected faces' boxes over the preview, scaled from frame to view size. */
    public void showFrame(List<? extends LivenessModel> models) {
        runOnUiThread(() -> {
            // Both sizes are 0 before the view is laid out, in which case nothing is drawn.
            int w = faceDetectImageView.getWidth();
            int h = faceDetectImageView.getHeight();
            if (w == 0 || h == 0) {
                return;
            }
            // A new bitmap is made only on the first call or after the view's size changes.
            if (faceBoxes == null || faceBoxes.getWidth() != w || faceBoxes.getHeight() != h) {
                faceBoxes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            // Clears the previous frame's boxes so only the current faces are shown.
            faceBoxes.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(faceBoxes);
            // A null list is treated as empty, which leaves the overlay cleared.
            for (LivenessModel model : models != null ? models : List.<LivenessModel>of()) {
                FaceInfo face = model.getFaceInfo();
                BDFaceImageInstance image = model.getBdFaceImageInstance();
                // Faces without info, or whose image has no positive size, are skipped so the
                // scale below never divides by zero.
                if (face == null || image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                    continue;
                }
                // Maps frame pixels to view pixels per axis; a 640x480 frame in a 1280x960 view
                // gives sx = sy = 2, so a face at centerX 320 with width 100 spans 540 to 740
                // across.
                float sx = (float) w / image.getWidth();
                float sy = (float) h / image.getHeight();
                canvas.drawRect((face.centerX - face.width / 2) * sx, (face.centerY - face.height / 2) * sy,
                        (face.centerX + face.width / 2) * sx, (face.centerY + face.height / 2) * sy, boxPaint);
            }
            // Hands the redrawn bitmap to the view so the new boxes show.
            faceDetectImageView.setImageBitmap(faceBoxes);
        });
    }

    /**
     * Null until onCreate has run findViewById.
     */
    public GlMantleSurfacView getGlMantleSurfacView() {
        return glMantleSurfacView;
    }

    @Override
    protected void onDestroy() {
        // Each release is null-safe, so a camera that never opened is skipped.
        releaseCamera(rgbCamera);
        releaseCamera(nirCamera);
        // Cleared so no later code uses a released camera.
        rgbCamera = null;
        nirCamera = null;
        super.onDestroy();
    }

    private static void releaseCamera(Camera camera) {
        if (camera == null) {
            return;
        }
        try {
            // Removing the callback first stops frames reaching the subclass after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        } catch (Exception e) {
            // Errors are logged and swallowed so onDestroy still releases the other camera and
            // calls super.
            MyLog.e(TAG, "camera could not be released", e);
        }
    }
}
