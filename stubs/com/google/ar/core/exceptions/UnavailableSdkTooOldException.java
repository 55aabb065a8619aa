// Stand-in for ARCore's UnavailableSdkTooOldException: a simulated device, see README.
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends UnavailableException {
}
