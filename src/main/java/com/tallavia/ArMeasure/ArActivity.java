/*
 * Runs an AR measuring screen in which taps on the camera view are queued on the UI thread and
 * consumed on the GL render thread. On that thread each ARCore frame turns a hit on a tracked
 * plane or oriented feature point into an anchor. Anchors pair up in the order they are placed.
 * Every frame their current positions are re-read, the distances between pairs are recomputed in
 * meters, and pins, red lines and distance labels are drawn. When a pair completes, its distance
 * is converted to the chosen unit, shown, and prepended to a JSON history kept in preferences.
 * Buttons only set flags or open other screens, and the lifecycle callbacks create, resume and
 * pause the session around the GL view.
 */
package com.tallavia.ArMeasure;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import json.JsonConverter;
import helpers.DisplayRotationHelper;
import helpers.PermissionHelper;
import rendering.BackgroundRenderer;
import rendering.GridRenderer;
import rendering.LineRenderer;
import rendering.ObjectRenderer;
import rendering.PlaneRenderer;
import rendering.PointCloudRenderer;

/**
 * AR measuring screen with the following features:
 * <p>
 * - Allow taking screenshots of the scene. This requires permission.
 * - Make shadows below anchors to improve recognizability of the anchor positions in space.
 * - Show guide messages while detecting horizontal and vertical planes and placing points.
 * - Allow measuring the distance between two anchors.
 * - Allow choosing the unit of measurement (mm, cm, m, inch, ft, yd).
 * <p>
 * Navigation:
 * ArActivity ---------> SettingsActivity, HistoryActivity, RulerActivity
 */
public class ArActivity extends Activity implements GLSurfaceView.Renderer {

    private static final String TAG = "ArActivity";

    private GLSurfaceView surfaceView;
    /**
     * Stays null until onResume has dealt with ARCore installation, obtained camera permission and
     * created the session; while it is null, onDrawFrame only clears the screen.
     */
    private Session session;
    private DisplayRotationHelper displayRotationHelper;
    private GestureDetector gestureDetector;
    /**
     * Makes only the first requestInstall call in onResume the user-initiated one; once an install
     * has been requested, later calls pass false.
     */
    private boolean installRequested;
    /**
     * Camera of the latest frame, set in onDrawFrame and read by updateCamera on the same GL
     * thread.
     */
    Camera camera;

    Preferences prefs;
    ImageSaver screenshotSaver;
    NativeAdLoader nativeAdLoader;
    App app;

    TextView messageText;
    TextView resultText;
    TextView newLabelSettings;
    ImageButton settingsButton;

    private final BackgroundRenderer backgroundRenderer = new BackgroundRenderer();
    private final ObjectRenderer objectRenderer = new ObjectRenderer();
    private final ObjectRenderer shadowRenderer = new ObjectRenderer();
    private final GridRenderer gridRenderer = new GridRenderer();
    private final PointCloudRenderer pointCloudRenderer = new PointCloudRenderer();
    private final LineRenderer lineRenderer = new LineRenderer();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();

    /**
     * Both flags are set by buttons on the UI thread and cleared by onDrawFrame on the GL thread
     * once it acts on them.
     */
    boolean refreshRequested = false;
    Boolean captureRequested = false;
    /**
     * Hands taps from the UI thread to the GL thread. onDrawFrame takes at most one per frame, so
     * a burst is spread over several frames, and offer drops any tap beyond the 16 already
     * waiting.
     */
    private final ArrayBlockingQueue<MotionEvent> tapQueue = new ArrayBlockingQueue<>(16);
    /**
     * Scratch pose matrix that drawShadows fills for each anchor; cameraDistance reads it, so it
     * must be called after the pose is written.
     */
    private final float[] modelMatrix = new float[16];
    /**
     * Anchors in tap order: entries 0 and 1 form the first measurement, 2 and 3 the second, and so
     * on, up to 20 anchors.
     */
    private final ArrayList<Anchor> anchors = new ArrayList<>();
    Frame frame; // Stores the latest frame.
    /**
     * Runs parallel to anchors, holding the plane type of each hit or null for a feature point; a
     * label uses the type of the first anchor in its pair.
     */
    ArrayList<Plane.Type> planeTypes = new ArrayList<>();

    // Configurable parameters
    Boolean guideMode = true; // Enable or disable text message for guide
    /**
     * Unit key; refreshSettings reloads it from preferences and picks the matching format.
     */
    String unit = "m"; // m, mm, cm, in, ft, yd
    String format = "%.1f"; // number format depends on the unit: like %.3f for m or %.0f for mm.

    // Temporary matrix allocated here to reduce number of allocations for each frame.
    float[] projectionMatrix = new float[16];
    float[] viewMatrix = new float[16];
    /**
     * Both lists are rebuilt every frame by updateAnchorPositions. distances stays in meters and
     * is converted only for display and history.
     */
    ArrayList<float[]> anchorPositions = new ArrayList<>();
    ArrayList<Float> distances = new ArrayList<>();

    // Set when a new pair of anchors is placed; handled on the GL thread
    boolean measurementReady = false;

    // Size of the GL surface
    int viewportWidth;
    /**
     * Set by onSurfaceChanged; readPixels uses these values to size the screenshot readback.
     */
    int viewportHeight;

    // Set on resume; the ad and the settings label are refreshed on the next focus change
    boolean needsInit = true;

    // Text shown before a distance is measured
    String emptyText = "- - - -  ";

    /**
     * Wires the views, gestures and GL surface; the AR session itself is created later in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        prefs = app.preferences;

        screenshotSaver = new ImageSaver(this);

        setContentView(R.layout.activity_ar);
        surfaceView = findViewById(R.id.surfaceview);
        displayRotationHelper = new DisplayRotationHelper(this);

        // Set up gesture detector for tap handling
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector receiving the gesture; without it,
            // onSingleTapUp would not fire.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps are only queued here, because hit testing needs the current frame, which
                // exists only on the GL thread.
                queueTap(e);
                return true;
            }
        });
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Set up renderer.
        surfaceView.setPreserveEGLContextOnPause(true);
        // Requests an OpenGL ES 2.0 context, matching the GLES20 calls made by the renderers.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0); // Alpha used for plane blending.
        surfaceView.setRenderer(this);
        // Renders continuously; with blocking updates, session.update paces these frames at the
        // camera rate.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        installRequested = false;

        // Must run before onResume, because this is where messageText and resultText are looked
        // up, and onResume writes to them.
        setupButtons();
        handleNotificationIntent();
    }

    private void queueTap(MotionEvent e) {
        // offer returns false instead of blocking when the queue is full, so the UI thread never
        // waits on the GL thread.
        tapQueue.offer(e);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad is released and the session closed, so the session's native resources are freed
        // along with the activity.
        if (nativeAdLoader != null) nativeAdLoader.destroyAd();
        if (session != null) session.close();
    }

    /**
     * Runs on the GL thread for every frame. It first handles at most one tap, then draws the
     * background, then draws the pins, lines and labels. A screenshot can be taken next, before
     * the point cloud and plane grid are drawn. Any Throwable is logged, and the rest of that
     * frame is skipped.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Without a session there is no frame to draw, so only the cleared screen is shown.
        if (session == null) return;

        // Notify ARCore session that the view size changed so that
        // the perspective matrix and the video background can be properly adjusted.
        displayRotationHelper.updateSessionIfNeeded(session);

        try {
            // Obtain the current frame from ARSession. When the configuration is set to
            // UpdateMode.BLOCKING (it is by default), this will throttle the rendering
            // to the camera framerate.
            session.setCameraTextureName(backgroundRenderer.getTextureId());
            // The camera texture name must be set before update, so that update writes the camera
            // image into the texture the background renderer draws.
            frame = session.update();
            camera = frame.getCamera();

            // Check for tap & add anchor
            MotionEvent tap = tapQueue.poll();
            // poll has already removed the tap, so a tap that arrives while the camera is not
            // tracking is discarded rather than retried.
            if (tap != null && camera.getTrackingState() == TrackingState.TRACKING) {
                List<HitResult> hitResults = frame.hitTest(tap);
                for (HitResult hit : hitResults) {
                    Trackable trackable = hit.getTrackable();
                    // Accepts the first hit in the list that lies inside a detected plane's
                    // polygon, or that is a feature point with an estimated surface normal; the
                    // break stops the search at that hit.
                    if ((trackable instanceof Plane && ((Plane) trackable).isPoseInPolygon(hit.getHitPose()))
                            || (trackable instanceof Point && ((Point) trackable).getOrientationMode() == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL)) {
                        // Caps the count at 20 anchors, which is 10 measurements. A qualifying tap
                        // past the cap still ends the loop but adds nothing.
                        if (anchors.size() < 20) {
                            anchors.add(hit.createAnchor());
                            // A point has no plane type, and its label lies flat.
                            planeTypes.add(trackable instanceof Plane ? ((Plane) trackable).getType() : null);
                            // If we have multiples of 2 anchors (a pair of anchors to measure distance),
                            // set a flag that we can process in the right thread
                            if (anchors.size() % 2 == 0) {
                                // Only a flag is set here, because the pair's distance is not
                                // known until updateAnchorPositions runs later in this frame.
                                measurementReady = true;
                            }
                        }
                        break;
                    }
                }
            }

            if (guideMode) {
                updateGuideMessage();
            }

            // Draw background.
            backgroundRenderer.draw(frame);

            // If not tracking, don't draw 3D objects.
            if (camera.getTrackingState() == TrackingState.PAUSED) {
                // While tracking is paused, only the camera background is drawn, so a pending
                // screenshot is taken now, without pins or lines, rather than held until tracking
                // resumes.
                if (captureRequested) {
                    captureRequested = false;
                    playShutterEffect();
                    saveScreenshot();
                }
                return;
            }

            // The projection and view matrices must be refreshed before any of the 3D drawing
            // below.
            updateCamera();
            // The reset runs here, so anchors are cleared on the same thread that adds and draws
            // them, and the cleared state shows in this same frame.
            if (refreshRequested) {
                refreshRequested = false;
                resetMeasurement();
            }

            // Visualize anchors.
            drawShadows();
            // Must run before recordMeasurement, which reads the last entry of distances as the
            // newly completed pair.
            updateAnchorPositions();

            if (anchors.size() >= 2) {
                // Record the newly completed measurement
                if (measurementReady) {
                    measurementReady = false;
                    recordMeasurement();
                }
                drawLines();
                drawLabels();
            }

            // Capturing at this point puts pins, lines and labels in the saved image but leaves
            // out the point cloud and plane grid, which are drawn afterwards.
            if (captureRequested) {
                captureRequested = false;
                playShutterEffect();
                saveScreenshot();
            }

            // Visualize tracked points.
            drawPointCloud();

            // Visualize planes if visible.
            gridRenderer.drawPlanes(
                    session.getAllTrackables(Plane.class),
                    camera.getDisplayOrientedPose(),
                    projectionMatrix);

        } catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(TAG, "Exception on the OpenGL thread", t);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (session != null) {
            // Note that the order matters - GLSurfaceView is paused first so that it does not try
            // to query the session.
            displayRotationHelper.onPause();
            surfaceView.onPause();
            session.pause();
        }
        // Measurements are discarded on every pause, including when the settings, history or ruler
        // screen opens; the anchors are detached first.
        resetMeasurement();
    }

    /**
     * The camera request code handles camera permission: if it was denied, a toast shows, the
     * settings page opens when the system will not ask again, and the activity finishes. Any other
     * code is treated as the storage request from the camera button; if that was denied, a toast
     * shows and captureRequested stays false.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] results) {
        if (requestCode == PermissionHelper.CAMERA_REQUEST_CODE) {
            if (!PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "Camera permission is needed to run this application", Toast.LENGTH_LONG)
                        .show();
                if (!PermissionHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // Permission denied with checking "Do not ask again".
                    PermissionHelper.launchPermissionSettings(this);
                }
                finish();
            }
        } else {
            if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Storage permission is needed to save the image", Toast.LENGTH_LONG)
                        .show();
                if (!PermissionHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission denied with checking "Do not ask again".
                    PermissionHelper.launchPermissionSettings(this);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session == null) {
            Exception exception = null;
            String message = null;
            try {
                // A first call with true may start the install flow and return INSTALL_REQUESTED;
                // the method then returns, and the next resume calls again with false.
                switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        return;
                    case INSTALLED:
                        break;
                }

                // ARCore requires camera permission to operate.
                if (!PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
                    // Returns without a session. After the permission dialog, either
                    // onRequestPermissionsResult finishes the activity or the activity resumes and
                    // this method runs again.
                    PermissionHelper.requestPermission(this, Manifest.permission.CAMERA);
                    return;
                }

                session = new Session(/* context= */ this);
            } catch (UnavailableArcoreNotInstalledException
                     | UnavailableUserDeclinedInstallationException e) {
                message = getString(R.string.install_ar_core);
                exception = e;
            } catch (UnavailableApkTooOldException e) {
                message = getString(R.string.update_ar_core);
                exception = e;
            } catch (UnavailableSdkTooOldException e) {
                message = getString(R.string.update_this_app);
                exception = e;
            } catch (Exception e) {
                message = getString(R.string.not_support_ar);
                exception = e;
            }

            // A message means session creation failed. session stays null, so onDrawFrame only
            // clears the screen, and the next resume tries again.
            if (message != null) {
                messageText.setText(message);
                Log.e(TAG, "Exception creating session", exception);
                return;
            }

            // Create default config and check if supported.
            Config config = new Config(session);
            if (!session.isSupported(config)) {
                messageText.setText(getString(R.string.not_support_ar));
            }
            session.configure(config);
        }

        // Note that order matters - see the note in onPause(), the reverse applies here.
        try {
            // On a failure to resume, e.g. the camera is unavailable, the message shows and the
            // view is not resumed; the next resume tries again.
            session.resume();
        } catch (Throwable e) {
            messageText.setText(getString(R.string.camera_not_available));
            return;
        }
        // The view resumes after the session, the reverse of onPause, so the GL thread never
        // updates a session that has not resumed.
        surfaceView.onResume();
        displayRotationHelper.onResume();

        // Picks up any unit or guide-mode change made on the settings screen.
        refreshSettings();
        needsInit = true;
    }

    /**
     * Called on the GL thread with the new surface size. The rotation helper passes the size to
     * the session through updateSessionIfNeeded on the next frame.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        displayRotationHelper.onSurfaceChanged(width, height);
        GLES20.glViewport(0, 0, width, height);

        // Store dimensions for later use
        viewportWidth = width;
        viewportHeight = height;
    }


    /**
     * Renderers need a live GL context, so they are initialised here on the GL thread. A failure
     * to read a model or texture is logged, and setup carries on with the remaining renderers.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        // Prepare the rendering objects.
        // This involves reading shaders and 3D model files, so may throw an IOException.
        backgroundRenderer.init(this);
        try {
            objectRenderer.init(this, "pin.obj", "pin.jpg");
            objectRenderer.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
            shadowRenderer.init(this, "shadow.obj", "shadow.png");
            shadowRenderer.setBlendMode(ObjectRenderer.BlendMode.Shadow);
            shadowRenderer.setMaterialProperties(1.0f, 0.0f, 0.0f, 1.0f);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read obj file");
        }
        try {
            gridRenderer.init(this, "trigrid.png");
        } catch (IOException e) {
            Log.e(TAG, "Failed to read plane texture");
        }
        pointCloudRenderer.init(this);
        lineRenderer.init();
        planeRenderer.init();
    }

    /**
     * needsInit is set in onResume, so this block runs once, on the first focus change after each
     * resume; the ad loads only when camera permission has been granted.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (needsInit) {
            if (nativeAdLoader != null && PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
                nativeAdLoader.loadAd();
            }
            updateSettingsLabel();
            needsInit = false;
        }
    }

    /**
     * Pairs consecutive tracked anchors and skips untracked ones. For example, with five anchors
     * where anchor 2 is not tracking, the positions are those of anchors 0, 1, 3 and 4, and the
     * distances are d(0,1) and d(3,4). i counts only tracked anchors, so add(i, pos) always
     * appends.
     */
    void updateAnchorPositions() {
        anchorPositions.clear();
        distances.clear();

        int i = 0;
        for (Anchor anchor : anchors) {
            if (anchor.getTrackingState() != TrackingState.TRACKING) {
                continue;
            }
            float[] pos = {0, 0, 0};
            anchor.getPose().getTranslation(pos, 0);
            anchorPositions.add(i, pos);
            if (i % 2 == 1) {
                float distance = distance3d(anchorPositions.get(i - 1), anchorPositions.get(i));
                distances.add(distance);
            }
            i++;
        }
    }

    /**
     * A new label bitmap is rasterised and uploaded for every label on every frame; the renderer
     * places it between p1 and p2, oriented from the plane type and the view matrix.
     */
    void drawMeasurementLabel(float[] p1, float[] p2, float dist, Plane.Type planeType) {
        Bitmap bitmap = createLabelBitmap(dist);
        planeRenderer.setTexture(bitmap);
        planeRenderer.updateModelMatrix(p1, p2, planeType, viewMatrix);
        planeRenderer.draw(viewMatrix, projectionMatrix);
    }

    /**
     * One line is drawn per complete pair; a trailing unpaired position gets none. For example, 5
     * positions give n = 2 lines.
     */
    void drawLines() {
        int n = anchorPositions.size() / 2;
        for (int i = 0; i < n; i++) {
            drawLine(anchorPositions.get(i * 2), anchorPositions.get(i * 2 + 1));
        }
    }

    void drawLine(float[] p1, float[] p2) {
        lineRenderer.setPoints(p1[0], p1[1], p1[2], p2[0], p2[1], p2[2]);
        // Measurement lines are opaque red.
        float r = 1, g = 0, b = 0, a = 1;
        lineRenderer.setColor(r, g, b, a);
        lineRenderer.draw(viewMatrix, projectionMatrix);
    }

    /**
     * Distances are converted at draw time, so a unit change shows on the next frame. Pair i uses
     * the plane type at index i * 2.
     */
    void drawLabels() {
        int n = anchorPositions.size() / 2;
        for (int i = 0; i < n; i++) {
            float distance = convertUnit(distances.get(i));
            drawMeasurementLabel(anchorPositions.get(i * 2), anchorPositions.get(i * 2 + 1), distance, planeTypes.get(i * 2));
        }
    }

    /**
     * Draws a pin and its shadow for each tracked anchor, both lit by the frame's light estimate.
     * The scale is 0.075 times the depth, capped at 0.1125: an anchor 0.5 m away gives 0.0375, 1 m
     * gives 0.075, and 1.5 m or more gives 0.1125.
     */
    void drawShadows() {
        float lightIntensity = frame.getLightEstimate().getPixelIntensity();
        for (Anchor anchor : anchors) {
            if (anchor.getTrackingState() != TrackingState.TRACKING) {
                continue;
            }
            // Get the current pose of an Anchor in world space. The Anchor pose is updated
            // during calls to session.update() as ARCore refines its estimate of the world.
            anchor.getPose().toMatrix(modelMatrix, 0);

            // Scale the pin with its distance from the camera, up to a limit
            float scaleFactor = 0.075f * cameraDistance();
            if (scaleFactor > 0.1125) scaleFactor = 0.1125f;
            objectRenderer.updateModelMatrix(modelMatrix, scaleFactor);
            shadowRenderer.updateModelMatrix(modelMatrix, scaleFactor);

            objectRenderer.draw(viewMatrix, projectionMatrix, lightIntensity);
            shadowRenderer.draw(viewMatrix, projectionMatrix, lightIntensity);
        }
    }

    /**
     * The acquired point cloud is released after it is uploaded, so it is not held past this
     * frame.
     */
    void drawPointCloud() {
        PointCloud pointCloud = frame.acquirePointCloud();
        pointCloudRenderer.update(pointCloud);
        pointCloudRenderer.draw(viewMatrix, projectionMatrix);
        pointCloud.release();
    }

    /**
     * Draws white text centred at x = 64 on a transparent 128 x 32 bitmap, with its baseline at y
     * = 24. Locale.US keeps a dot as the decimal separator, so 1.23456 m with "%.3f" renders as
     * "1.235 m". Text wider than 128 pixels is clipped.
     */
    Bitmap createLabelBitmap(float distance) {
        Bitmap bitmap = Bitmap.createBitmap(128, 32, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setTextSize(16);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format(Locale.US, format, distance) + " " + unit, 64, 24, paint);
        return bitmap;
    }


    /**
     * Only upward-facing horizontal planes and vertical planes that are currently tracking count;
     * downward-facing planes do not.
     */
    boolean hasDetectedPlane() {
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING
                    || plane.getType() == Plane.Type.VERTICAL) {
                if (plane.getTrackingState() == TrackingState.TRACKING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses a near plane of 0.1 m and a far plane of 100 m, so geometry outside that depth range is
     * clipped.
     */
    void updateCamera() {
        camera.getProjectionMatrix(projectionMatrix, 0, 0.1f, 100.0f);
        camera.getViewMatrix(viewMatrix, 0);
    }

    /**
     * Depth of the model matrix origin in front of the camera.
     */
    float cameraDistance() {
        // Takes the third row of the column-major view matrix (indices 2, 6, 10 and 14) times the
        // model translation column, which gives the anchor's camera-space z. The camera looks down
        // -z, so the negation makes the depth positive. For example, with an identity view and an
        // anchor at (0, 0, -2), the result is 2.
        return -(viewMatrix[2] * modelMatrix[12] + viewMatrix[6] * modelMatrix[13]
                + viewMatrix[10] * modelMatrix[14] + viewMatrix[14] * modelMatrix[15]);
    }

    /**
     * Posted on every frame in guide mode, and the first matching case wins: no tracked plane asks
     * the user to find a surface, 0 anchors asks for a start point, an odd count asks for an end
     * point, and a nonzero even count reports a complete measurement.
     */
    void updateGuideMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!hasDetectedPlane()) {
                    messageText.setText(getString(R.string.guide_detect_surface));
                    return;
                }
                if (anchors.size() == 0) {
                    messageText.setText(getString(R.string.guide_tap_start_point));
                    return;
                }
                if (anchors.size() % 2 == 1) {
                    messageText.setText(getString(R.string.guide_tap_end_point));
                    return;
                }
                if (anchors.size() % 2 == 0) {
                    messageText.setText(getString(R.string.guide_measure_complete));
                    return;
                }
            }
        });
    }

    /**
     * Called from the GL thread, so the text update is posted to the UI thread.
     */
    void showDistance(final float distance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultText.setText(String.format(Locale.US, format, distance) + " " + unit);
            }
        });
    }

    /**
     * Must run on the GL thread after this frame's drawing; it reads the whole viewport from the
     * current color buffer.
     */
    Bitmap readPixels() {
        IntBuffer pixelBuffer = IntBuffer.wrap(new int[viewportWidth * viewportHeight]);
        pixelBuffer.position(0);
        GLES20.glReadPixels(0, 0, viewportWidth, viewportHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        return createBitmapFromPixels(pixelBuffer.array(), viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * glReadPixels writes R, G, B, A bytes, which on little-endian devices read as 0xAABBGGRR
     * ints, while Bitmap expects 0xAARRGGBB. The color matrix swaps the first and third channels
     * to fix that. GL rows also start at the bottom, so the scale by -1 and the translate by
     * height map y to height - y; with a height of 1080, the first GL row lands at the bottom of
     * the bitmap.
     */
    Bitmap createBitmapFromPixels(int pixels[], int width, int height, Bitmap.Config config) {
        ColorMatrix rnb = new ColorMatrix(new float[]{
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0});
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(rnb));
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        Matrix m = new Matrix();
        m.postScale(1, -1);
        m.postTranslate(0, height);
        canvas.concat(m);
        canvas.drawBitmap(pixels, 0, width, 0, 0, width, height, false, paint);
        return bitmap;
    }

    /**
     * Returns quietly when the saver reports success. A false result or any Throwable leads to a
     * failure toast posted to the UI thread.
     */
    void saveScreenshot() {
        try {
            Bitmap bitmap = readPixels();
            if (screenshotSaver.save(bitmap)) return;
        } catch (Throwable e) {
            // No screenshot is saved
        }
        // The user is told after the shutter effect.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ArActivity.this, "Failed to save the image", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs on the UI thread because it touches views, while its caller runs on the GL thread.
     */
    void playShutterEffect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imageViewShutterEffect = findViewById(R.id.imageViewShutterEffect);
                imageViewShutterEffect.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(500);
                imageViewShutterEffect.startAnimation(fadeInAnimation);
                Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(500);
                imageViewShutterEffect.startAnimation(fadeOutAnimation);
                imageViewShutterEffect.setVisibility(View.INVISIBLE);
            }
        });
    }

    float distance3d(float[] p1, float[] p2) {
        // Straight-line distance in meters; for example, (0, 0, 0) to (0.3, 0.4, 0) gives 0.5.
        return (float) Math.sqrt(Math.pow(p1[0] - p2[0], 2) + Math.pow(p1[1] - p2[1], 2) + Math.pow(p1[2] - p2[2], 2));
    }

    /**
     * Multiplies by the number of target units per meter, so 0.5 m becomes 19.685 in. An unknown
     * unit key returns meters unchanged.
     */
    float convertUnit(float m) {
        if (unit.equals("m")) return m;
        if (unit.equals("mm")) return m * 1000;
        if (unit.equals("cm")) return m * 100;
        if (unit.equals("in")) return m * 39.37008f;
        if (unit.equals("ft")) return m * 3.28084f;
        if (unit.equals("yd")) return m * 1.09361330f;
        return m;
    }

    /**
     * Called on the GL thread from the refresh path and on the UI thread from onPause. Detached
     * anchors stop being tracked by the session, and the flag is cleared so a reset pair is not
     * recorded.
     */
    void resetMeasurement() {
        // Detached anchors are no longer tracked by the session.
        for (Anchor anchor : anchors) anchor.detach();
        anchors.clear();
        planeTypes.clear();
        anchorPositions.clear();
        distances.clear();
        measurementReady = false; // Reset the measurement ready flag
        // Update UI on main thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultText.setText(emptyText + unit);
            }
        });
    }

    /**
     * Takes the newest pair distance in meters and converts it once. That same converted value is
     * both shown and saved, and it is stored alongside the current unit label.
     */
    void recordMeasurement() {
        float rawMeters = distances.get(distances.size() - 1);
        final float convertedDistance = convertUnit(rawMeters);

        // Update UI on main thread
        showDistance(convertedDistance);

        // Save to the history in preferences
        saveMeasurement(convertedDistance);

        // Increment measurement counter
        incrementMeasureCounts();
    }

    /**
     * Keeps history newest first in four lists that grow together: distance, unit, timestamp, and
     * a note that starts out null. A missing or unparsable history starts empty. When a new entry
     * makes 101, truncate(100) is called.
     */
    void saveMeasurement(float convertedDistance) {
        JsonConverter jsonConverter = new JsonConverter();
        String json = prefs.getString("resultJson", Preferences.defaultValue);
        MeasureHistory lastResult = jsonConverter.fromJson(json, MeasureHistory.class);
        if (lastResult == null) {
            lastResult = new MeasureHistory();
        }
        lastResult.distances.add(0, convertedDistance);
        lastResult.labels.add(0, unit);
        lastResult.timestamps.add(0, System.currentTimeMillis());
        lastResult.notes.add(0, null);
        if (lastResult.distances.size() > 100) lastResult.truncate(100);
        prefs.putString("resultJson", jsonConverter.toJson(lastResult));
    }

    /**
     * Subscribes to the messaging topic on each create. The extras are removed so the action is
     * handled only for this launch. Only the "update" action opens the store page, and any failure
     * is ignored.
     */
    void handleNotificationIntent() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(app.messagingTopic);
            Intent intent = getIntent();
            String action = intent.getStringExtra("action");
            intent.removeExtra("action");
            intent.removeExtra("from");
            if (action != null) {
                if (action.equals("update")) {
                    app.logEvent("notification", "action", "open");
                    openMarketPage();
                }
            }
        } catch (Throwable e) {
            // Ignored
        }
    }

    /**
     * Decimal places per unit: m 3, mm 0, cm 1, in 1, ft 2, yd 3. An unknown unit keeps the
     * previous format. The result text is rebuilt from the last distance in meters, so it reflects
     * the new unit straight away.
     */
    void refreshSettings() {
        unit = prefs.getString("measureUnit", prefs.currentUnit);
        if (unit.equals("m")) {
            format = "%.3f";
        } else if (unit.equals("mm")) {
            format = "%.0f";
        } else if (unit.equals("cm")) {
            format = "%.1f";
        } else if (unit.equals("in")) {
            format = "%.1f";
        } else if (unit.equals("ft")) {
            format = "%.2f";
        } else if (unit.equals("yd")) {
            format = "%.3f";
        }
        if (distances.size() == 0) {
            resultText.setText(emptyText + unit);
        } else {
            resultText.setText(String.format(Locale.US, format, convertUnit(distances.get(distances.size() - 1))) + " " + unit);
        }

        guideMode = prefs.getBoolean("guideMode", true);
        if (guideMode) {
            messageText.setVisibility(View.VISIBLE);
        } else {
            messageText.setVisibility(View.GONE);
        }
    }

    /**
     * Buttons only set flags or start screens. The camera button asks for storage permission first
     * and sets captureRequested only when permission is already granted, so the tap that triggers
     * the request does not capture.
     */
    void setupButtons() {
        ImageButton imageButtonRefresh = findViewById(R.id.imageButtonRefresh);
        imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshRequested = true;
            }
        });

        newLabelSettings = findViewById(R.id.textViewNewLabelSettings);
        settingsButton = findViewById(R.id.imageButtonSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ArActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        ImageButton imageButtonHistory = findViewById(R.id.imageButtonHistory);
        imageButtonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ArActivity.this, HistoryActivity.class);
                startActivity(intent);
            }
        });

        ImageButton imageButtonScale = findViewById(R.id.imageButtonScale);
        imageButtonScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ArActivity.this, RulerActivity.class);
                startActivity(intent);
            }
        });

        ImageButton imageButtonCamera = findViewById(R.id.imageButtonCamera);
        imageButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PermissionHelper.hasPermission(ArActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionHelper.requestPermission(ArActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    captureRequested = true;
                }
            }
        });
        resultText = findViewById(R.id.textViewResult);
        messageText = findViewById(R.id.textViewMessage);
        nativeAdLoader = new NativeAdLoader(this, R.id.frameLayoutNativeAd);
    }

    /**
     * Checks four packages in turn. The label is visible when any of them is not installed,
     * meaning it has no launch intent, and also has a stored value below 36.
     */
    void updateSettingsLabel() {
        boolean isNewVersionReleased = prefs.getInt("versionCodeOfOpenSilentCamera", 0) < 36;
        boolean isInstalled = getPackageManager().getLaunchIntentForPackage("com.tallavia.SilentCamera") != null;

        boolean newAppToInstall = false;
        if (isNewVersionReleased && !isInstalled) {
            newAppToInstall = true;
        }

        isNewVersionReleased = prefs.getInt("versionCodeOfOpenQrCodeReader", 0) < 36;
        isInstalled = getPackageManager().getLaunchIntentForPackage("com.tallavia.QRcodeReader") != null;

        if (isNewVersionReleased && !isInstalled) {
            newAppToInstall = true;
        }

        isNewVersionReleased = prefs.getInt("versionCodeOfOpenArtFilter", 0) < 36;
        isInstalled = getPackageManager().getLaunchIntentForPackage("com.tallavia.ArtFilter") != null;

        if (isNewVersionReleased && !isInstalled) {
            newAppToInstall = true;
        }

        isNewVersionReleased = prefs.getInt("versionCodeOfOpenSilentVideo", 0) < 36;
        isInstalled = getPackageManager().getLaunchIntentForPackage("com.tallavia.SilentVideo") != null;

        if (isNewVersionReleased && !isInstalled) {
            newAppToInstall = true;
        }

        if (newAppToInstall) {
            newLabelSettings.setVisibility(View.VISIBLE);
        } else {
            newLabelSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the store page with ACTION_VIEW; if no app handles the intent, the exception is
     * swallowed.
     */
    void openMarketPage() {
        try {
            String packageName = "com.tallavia.ArMeasure";
            Uri marketUri = Uri.parse("market://details?id=" + packageName);
            Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(i);
        } catch (Throwable e) {

        }
    }

    /**
     * Both counters stop at Integer.MAX_VALUE instead of wrapping to a negative value.
     */
    void incrementMeasureCounts() {
        // Increment a measurement counter for showing rate dialog
        int measureCount = prefs.getInt("measureCountForRateDialog", 0);
        if(measureCount<Integer.MAX_VALUE) {
            measureCount++;
            prefs.putInt("measureCountForRateDialog", measureCount);
        }

        // Increment a permanent measurement counter
        measureCount = prefs.getInt("measureCount", 0);
        if(measureCount<Integer.MAX_VALUE) {
            measureCount++;
            prefs.putInt("measureCount", measureCount);
        }
    }
}
