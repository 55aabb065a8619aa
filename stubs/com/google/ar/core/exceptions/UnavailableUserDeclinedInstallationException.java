// Stand-in for ARCore's UnavailableUserDeclinedInstallationException: a simulated device, see README.
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends UnavailableException {
}
