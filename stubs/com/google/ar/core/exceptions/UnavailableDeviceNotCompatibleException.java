// Stand-in for ARCore's UnavailableDeviceNotCompatibleException: a simulated device, see README.
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends UnavailableException {
}
