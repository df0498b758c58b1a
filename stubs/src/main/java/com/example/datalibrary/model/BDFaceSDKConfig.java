/* Stand-in for the face data library's engine settings. */
package com.example.datalibrary.model;

public class BDFaceSDKConfig {
    /** Faces narrower than this (image pixels) are not detected. */
    public int minFaceSize;
}
