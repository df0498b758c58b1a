/*
 * Plain settings bean for the face pipeline: camera ids, preview and detection rotation,
 * mirroring, liveness type and scores, the match threshold, preview size and quality limits. A new
 * instance carries the field initializers as defaults. ConfigUtils writes it to and reads it from
 * JSON with Gson, which uses the field names as keys, and SingleBaseConfig holds the instance in
 * use. FaceUtils reads the liveness, threshold, quality and minimum face values from it each time
 * it builds the face library's configs. Setters store any value unchecked.
 */
package com.bellenor.facepass.face.model;

/** The face settings (saved as JSON by ConfigUtils); field values are the defaults. */
public class BaseConfig {
    /**
     * The JSON key is this field name, RBGCameraId, not the accessors' rgbCameraId; renaming the
     * field makes Gson skip a saved value and leave the default 0.
     */
    private int RBGCameraId = 0; // RGB camera id
    private int nirCameraId = 1; // NIR camera id
    private int activeModel = 1;
    private int rgbVideoDirection = 0; // preview rotation, degrees
    private int nirVideoDirection = 0;
    private int rgbDetectDirection = 0; // detection rotation, degrees
    private int nirDetectDirection = 0;
    private int mirrorVideoRGB = 0; // 1 mirrors
    private int mirrorVideoNIR = 0;
    private int mirrorDetectRGB = 0;
    private int mirrorDetectNIR = 0;
    /**
     * Copied unchanged into BDLiveConfig.liveType by FaceUtils; nothing here limits it to the
     * three listed values.
     */
    private int type = 1; // liveness: 0 none, 1 RGB, 2 RGB+NIR
    /**
     * Both scores go into the live config alongside type; the default of 0.8 applies to RGB and
     * NIR alike.
     */
    private float rgbLiveScore = 0.8f;
    private float nirLiveScore = 0.8f;
    /**
     * Passed as BDFaceCheckConfig.threshold; with the default 0.8, a search score of 0.79 does not
     * reach it.
     */
    private float threshold = 0.8f; // search score (0..1) a member must reach
    private int previewWidth = 640; // camera preview size
    private int previewHeight = 480;
    /**
     * This flag and illumination both go into the check config exactly as stored.
     */
    private boolean qualityControl = true; // quality check on: frames darker than illumination fail
    private int illumination = 20;
    /**
     * Becomes BDFaceSDKConfig.minFaceSize; the default 60 is what the face tests pass to model
     * initialisation.
     */
    private int minimumFace = 60; // smallest face width detected, image pixels

    /**
     * Accessor names say Rgb while the field keeps RBG; both refer to the same value.
     */
    public int getRgbCameraId() {
        return RBGCameraId;
    }

    public void setRgbCameraId(int rgbCameraId) {
        this.RBGCameraId = rgbCameraId;
    }

    public int getNirCameraId() {
        return nirCameraId;
    }

    public void setNirCameraId(int nirCameraId) {
        this.nirCameraId = nirCameraId;
    }

    public int getActiveModel() {
        return activeModel;
    }

    public void setActiveModel(int activeModel) {
        this.activeModel = activeModel;
    }

    public int getRgbVideoDirection() {
        return rgbVideoDirection;
    }

    public void setRgbVideoDirection(int rgbVideoDirection) {
        this.rgbVideoDirection = rgbVideoDirection;
    }

    public int getNirVideoDirection() {
        return nirVideoDirection;
    }

    public void setNirVideoDirection(int nirVideoDirection) {
        this.nirVideoDirection = nirVideoDirection;
    }

    public int getRgbDetectDirection() {
        return rgbDetectDirection;
    }

    public void setRgbDetectDirection(int rgbDetectDirection) {
        this.rgbDetectDirection = rgbDetectDirection;
    }

    public int getNirDetectDirection() {
        return nirDetectDirection;
    }

    public void setNirDetectDirection(int nirDetectDirection) {
        this.nirDetectDirection = nirDetectDirection;
    }

    public int getMirrorVideoRGB() {
        return mirrorVideoRGB;
    }

    public void setMirrorVideoRGB(int mirrorVideoRGB) {
        this.mirrorVideoRGB = mirrorVideoRGB;
    }

    public int getMirrorVideoNIR() {
        return mirrorVideoNIR;
    }

    public void setMirrorVideoNIR(int mirrorVideoNIR) {
        this.mirrorVideoNIR = mirrorVideoNIR;
    }

    public int getMirrorDetectRGB() {
        return mirrorDetectRGB;
    }

    public void setMirrorDetectRGB(int mirrorDetectRGB) {
        this.mirrorDetectRGB = mirrorDetectRGB;
    }

    public int getMirrorDetectNIR() {
        return mirrorDetectNIR;
    }

    public void setMirrorDetectNIR(int mirrorDetectNIR) {
        this.mirrorDetectNIR = mirrorDetectNIR;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getRgbLiveScore() {
        return rgbLiveScore;
    }

    public void setRgbLiveScore(float rgbLiveScore) {
        this.rgbLiveScore = rgbLiveScore;
    }

    public float getNirLiveScore() {
        return nirLiveScore;
    }

    public void setNirLiveScore(float nirLiveScore) {
        this.nirLiveScore = nirLiveScore;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public boolean isQualityControl() {
        return qualityControl;
    }

    public void setQualityControl(boolean qualityControl) {
        this.qualityControl = qualityControl;
    }

    public int getIllumination() {
        return illumination;
    }

    public void setIllumination(int illumination) {
        this.illumination = illumination;
    }

    public int getMinimumFace() {
        return minimumFace;
    }

    public void setMinimumFace(int minimumFace) {
        this.minimumFace = minimumFace;
    }
}
