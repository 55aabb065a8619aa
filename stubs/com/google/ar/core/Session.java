// Stand-in for ARCore's Session: a simulated device, see README. The floor is found on the
// second update().
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    private int rotation, width, height;
    private boolean geometryChanged;
    private long updates;
    private Plane floor;

    public Session(Context context) throws UnavailableArcoreNotInstalledException,
            UnavailableApkTooOldException, UnavailableSdkTooOldException,
            UnavailableDeviceNotCompatibleException {
        if (!ArCoreApk.compatible) throw new UnavailableDeviceNotCompatibleException();
        if (!ArCoreApk.installed) throw new UnavailableArcoreNotInstalledException();
        int sdk = ArCoreApk.sdkVersion;
        if (ArCoreApk.apkVersion < sdk) throw new UnavailableApkTooOldException();
        if (sdk < ArCoreApk.apkMinSdkVersion) throw new UnavailableSdkTooOldException();
    }

    /**
     * Accepts every config, whereas ARCore checks it against the device.
     */
    public boolean isSupported(Config config) {
        return true;
    }

    public void configure(Config config) {
    }

    /**
     * Never throws and starts no camera here.
     */
    public void resume() throws CameraNotAvailableException {
    }

    public void pause() {
    }

    public void close() {
    }

    public void setCameraTextureName(int textureId) {
    }

    /** The rotation does not move the view: the camera pose is already display-oriented. */
    public void setDisplayGeometry(int rotation, int width, int height) {
        geometryChanged |= rotation != this.rotation || width != this.width
                || height != this.height;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    /**
     * Works here without resume() or a camera texture, whereas ARCore's update throws
     * SessionPausedException while the session is not resumed.
     */
    public Frame update() throws CameraNotAvailableException {
        if (++updates >= 2 && floor == null) floor = new Plane();
        Frame frame = new Frame(width, height, floor, geometryChanged, updates * 33_333_333L);
        geometryChanged = false;
        return frame;
    }

    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> list = new ArrayList<>();
        if (floor != null && filterType.isInstance(floor)) list.add(filterType.cast(floor));
        return list;
    }
}
