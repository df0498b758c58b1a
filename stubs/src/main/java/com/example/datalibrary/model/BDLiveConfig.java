/* Stand-in for the face data library's liveness settings: type 0 none, 1 RGB, 2 RGB+NIR. */
package com.example.datalibrary.model;

public class BDLiveConfig {
    public int liveType;
    public float rgbLiveScore;
    public float nirLiveScore;
}
