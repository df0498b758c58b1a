/* Stand-in for the face data library's per-frame check settings (quality, liveness, search). */
package com.example.datalibrary.model;

public class BDFaceCheckConfig {
    /** Whether a frame darker than illumination fails the quality check. */
    public boolean qualityControl;
    public int illumination;
    /** A search hit is the user when its score is at least this (0..1). */
    public float threshold;
    public BDLiveConfig liveConfig = new BDLiveConfig();
}
