// Stand-in for the ads SDK's request configuration: carries nothing, see README.
package com.google.android.gms.ads;

public final class RequestConfiguration {
    private RequestConfiguration() {}

    public static final class Builder {
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
