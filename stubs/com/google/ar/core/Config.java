// Stand-in for ARCore's Config: a simulated device, see README.
package com.google.ar.core;

public class Config {
    public Config(Session session) {
    }
}
