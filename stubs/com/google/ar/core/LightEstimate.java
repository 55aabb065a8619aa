// Stand-in for ARCore's LightEstimate: a simulated device, see README.
package com.google.ar.core;

public class LightEstimate {
    LightEstimate() {
    }

    /**
     * Always 1.0 here; ARCore estimates it from the camera image.
     */
    public float getPixelIntensity() {
        return 1.0f;
    }
}
