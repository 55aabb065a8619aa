// Stand-in for ARCore's ArCoreApk: a simulated device, see README. Tests set the static fields.
package com.google.ar.core;

import android.app.Activity;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public static boolean compatible = true; // the device supports ARCore at all
    public static boolean installed = true;
    public static int sdkVersion = 100; // the SDK this app was built with
    public static int apkVersion = 100; // installed ARCore; below sdkVersion it is too old
    // Oldest SDK the installed ARCore accepts; above sdkVersion this app is too old.
    public static int apkMinSdkVersion = 100;

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    private ArCoreApk() {
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /**
     * The activity is ignored and no install screen appears. An INSTALL_REQUESTED result leaves
     * installed false, so later calls return it again, whereas ARCore would show its install
     * prompt.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException,
            UnavailableUserDeclinedInstallationException {
        if (!compatible) throw new UnavailableDeviceNotCompatibleException();
        if (installed) return InstallStatus.INSTALLED;
        if (userRequestedInstall) return InstallStatus.INSTALL_REQUESTED;
        throw new UnavailableUserDeclinedInstallationException();
    }
}
