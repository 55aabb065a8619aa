// Stand-in for ARCore's UnavailableException: a simulated device, see README.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
}
