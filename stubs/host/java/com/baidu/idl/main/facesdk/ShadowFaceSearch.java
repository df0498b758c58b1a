/*
 * Stand-in for the native search index behind the first commit's FaceSearch (a Robolectric shadow
 * of its native methods, registered for every run in robolectric.properties): 512-byte features
 * kept in memory by id, scored with StandInEngine.compare.
 */
package com.baidu.idl.main.facesdk;

import com.baidu.idl.main.facesdk.engine.StandInEngine;
import com.baidu.idl.main.facesdk.model.Feature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(FaceSearch.class)
public class ShadowFaceSearch {
    private final Map<Integer, byte[]> points = new LinkedHashMap<>();

    @Implementation
    protected synchronized int nativePushPoint(int id, byte[] data) {
        if (data == null || data.length != StandInEngine.FEATURE_SIZE) {
            return -1;
        }
        points.put(id, data.clone());
        return 0;
    }

    /** Replaces the whole index with the given features. */
    @Implementation
    protected synchronized int nativePushPointArry(List<? extends Feature> data) {
        points.clear();
        int result = 0;
        for (Feature f : data) {
            result |= nativePushPoint(f.getId(), f.getFeature());
        }
        return result;
    }

    @Implementation
    protected synchronized int nativeDelPoint(int id) {
        return points.remove(id) == null ? -2 : 0;
    }

    /** The top_k entries (at least 1) scoring at least threshold, best first. */
    @Implementation
    protected synchronized List<? extends Feature> nativeSearch(long index, int type, float threshold, int top_k,
                                                                byte[] search_feature, boolean needFeature) {
        List<Feature> hits = new ArrayList<>();
        for (Map.Entry<Integer, byte[]> e : points.entrySet()) {
            float score = StandInEngine.compare(search_feature, e.getValue());
            if (score >= 0 && score >= threshold) {
                Feature f = new Feature();
                f.setId(e.getKey());
                f.setScore(score);
                f.setFeature(needFeature ? e.getValue().clone() : null);
                hits.add(f);
            }
        }
        hits.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        return new ArrayList<>(hits.subList(0, Math.min(hits.size(), Math.max(1, top_k))));
    }

    @Implementation
    protected float nativeCompare(long index, int type, byte[] feature1, byte[] feature2, boolean crossLevelComparison) {
        return StandInEngine.compare(feature1, feature2);
    }

    @Implementation
    protected synchronized int nativeGetSize() {
        return points.size();
    }
}
