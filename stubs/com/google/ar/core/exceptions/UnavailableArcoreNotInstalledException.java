// Stand-in for ARCore's UnavailableArcoreNotInstalledException: a simulated device, see README.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends UnavailableException {
}
