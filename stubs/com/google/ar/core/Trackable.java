// Stand-in for ARCore's Trackable: a simulated device, see README.
package com.google.ar.core;

/**
 * Unlike ARCore's Trackable, has no createAnchor or getAnchors.
 */
public interface Trackable {
    TrackingState getTrackingState();
}
