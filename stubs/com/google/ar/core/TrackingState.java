// Stand-in for ARCore's TrackingState: a simulated device, see README.
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
