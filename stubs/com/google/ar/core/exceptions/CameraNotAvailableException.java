// Stand-in for ARCore's CameraNotAvailableException: a simulated device, see README.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
