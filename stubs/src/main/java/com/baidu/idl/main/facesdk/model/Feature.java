/* Stand-in for the Baidu face SDK's search-index entry: an id, its feature bytes and a score. */
package com.baidu.idl.main.facesdk.model;

public class Feature {
    private int id;
    private byte[] feature;
    private float score;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte[] getFeature() {
        return feature;
    }

    public void setFeature(byte[] feature) {
        this.feature = feature;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
