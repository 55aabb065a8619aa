// Stand-in for ARCore's UnavailableApkTooOldException: a simulated device, see README.
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends UnavailableException {
}
