/*
 * Keeps a face-feature gallery in native code and, when more than one sample per person is allowed
 * (mMaxSize > 1), mirrors each id in a Java list of 512-byte features. In that list the
 * registration sample is always the last element, and the dynamic samples come before it. Dynamic
 * samples are stored natively under id + ID_MASK_HIGH, which sets the sign bit, so a search hit
 * shows which gallery answered. search runs nativeSearch and checks only the top hit. It accepts
 * the hit by threshold or by voteFeatures, may add the query as a new dynamic sample through
 * inputDB, and returns null on rejection. The thresholds, the two maps and bdFaceInstance are
 * shared state across all of these calls.
 */
package com.baidu.idl.main.facesdk;

import android.text.format.DateUtils;

import com.baidu.idl.main.facesdk.model.BDFaceInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon.FeatureType;
import com.baidu.idl.main.facesdk.model.Feature;
import com.baidu.idl.main.facesdk.utils.FileUitls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the thresholds and per-id sample lists that the pushes, deletes and searches below read
 * and update.
 */
public class FaceSearch {

    private native int nativePushPoint(int id, byte[] data);

    private native int nativePushPointArry(List<? extends Feature> data);

    private native int nativeDelPoint(int id);

    private native List<? extends Feature> nativeSearch(long index, int type, float threshold, int top_k,
                                                        byte[] search_feature, boolean needFeature);

    private native float nativeCompare(long index, int type, byte[] feature1, byte[] feature2, boolean crossLevelComparison);

    private native int nativeGetSize();

    /**
     * Adding this to an id sets bit 31, so the sum is negative as an int; search tests this with
     * (id & ID_MASK_HIGH) < 0.
     */
    public static final int ID_MASK_HIGH = 0x80000000;
    /**
     * Keeps the low 16 bits, e.g. 0x80000005 & 0x0000FFFF = 5, so a masked id is recovered only
     * when it fits in 16 bits.
     */
    public static final int ID_MASK_LOW = 0x0000FFFF;
    public static final int ID_MASK = 0x0000001F;

    private BDFaceInstance bdFaceInstance;

    public FaceSearch() {
        // 初始化人脸检索接口实例
        bdFaceInstance = new BDFaceInstance();
        bdFaceInstance.getDefautlInstance();
    }

    /**
     * On null, the constructor returns early and bdFaceInstance stays unset.
     */
    public FaceSearch(BDFaceInstance bdFaceInstance) {
        if (bdFaceInstance == null) {
            return;
        }
        this.bdFaceInstance = bdFaceInstance;
    }

    /**
     * Total list length per id, counting the registration sample; the default 10 means 9 dynamic
     * samples plus 1 registration sample, and any value of 1 or less switches to single-sample
     * mode.
     */
    private int mMaxSize = 10; // 单个Person的最大存放库大小
    /**
     * inputDB adds nothing for an id whose last addition is within this many milliseconds; the
     * default is one day.
     */
    private long mInputDBIntervalTime = DateUtils.DAY_IN_MILLIS;
    /**
     * An accepted search whose score is above this also passes the query to inputDB.
     */
    private float mInputDBThreshold = 0.92f;
    /**
     * A top score above this is accepted directly; in voting, each sample above it counts as one
     * vote.
     */
    private float mRegisterCompareThreshold = 0.8f;
    /**
     * In voting, any single sample scoring above this accepts at once.
     */
    private float mUpdateCompareThreshold = 0.9f;
    /**
     * While false, inputDB returns immediately, so searches never grow the dynamic lists.
     */
    private boolean mNeedJoinDB = false;
    private InputDBListener mInputDBListener;
    // 动态Person的Feature列表
    private final Map<Integer, List<Feature>> dynamicFaceFeaturesMap = new HashMap<>();
    /**
     * Time of the last dynamic addition per id, in System.currentTimeMillis terms.
     */
    private final Map<Integer, Long> dynamicTimeMap = new HashMap<>();

    public void setNeedJoinDB(boolean needJoinDB) {
        this.mNeedJoinDB = needJoinDB;
    }

    /**
     * @param registerCompareThreshold 设置注册拍照比对阈值
     */
    public void setRegisterCompareThreshold(float registerCompareThreshold) {
        if (registerCompareThreshold < 0) {
            throw new IllegalArgumentException("the value range of registerCompareThreshold 0 to 1");
        }
        this.mRegisterCompareThreshold = registerCompareThreshold;
    }

    /**
     * @param updateCompareThreshold 设置更新照比对阈值
     */
    public void setUpdateCompareThreshold(float updateCompareThreshold) {
        if (updateCompareThreshold < 0) {
            throw new IllegalArgumentException("the value range of updateCompareThreshold 0 to 1");
        }
        this.mUpdateCompareThreshold = updateCompareThreshold;
    }

    /**
     * @param inputDBThreshold 入库更新阈值
     */
    public void setInputDBThreshold(float inputDBThreshold) {
        if (inputDBThreshold < 0) {
            throw new IllegalArgumentException("the value range of inputDBThreshold 0 to 1");
        }
        this.mInputDBThreshold = inputDBThreshold;
    }

    /**
     * @param maxUpdateSize 注册样本以外的样本最大存储数量
     */
    public void setMaxUpdateSize(int maxUpdateSize) {
        if (maxUpdateSize < 0) {
            throw new IllegalArgumentException("the value of maxUpdateSize must >= 0");
        }
        // The stored size counts the registration sample, e.g. maxUpdateSize 4 gives mMaxSize 5,
        // and 0 gives 1, which is single-sample mode.
        this.mMaxSize = maxUpdateSize + 1;
    }

    /**
     * @param inputDBIntervalTime 设置照片入库间隔时间
     */
    public void setInputDBIntervalTime(long inputDBIntervalTime) {
        if (inputDBIntervalTime < 0) {
            throw new IllegalArgumentException("the value of intervalTime must >= 0");
        }
        this.mInputDBIntervalTime = inputDBIntervalTime;
    }

    /**
     * @param listener 照片入库的监听
     */
    public void setInputDBListener(InputDBListener listener) {
        this.mInputDBListener = listener;
    }

    /**
     * Concatenates each id's list into one array of size × 512 bytes in list order, so the
     * registration sample ends up in the last block. Only ids pushed while mMaxSize > 1 appear
     * here.
     */
    public Map<Integer, byte[]> getFeatureMap() {
        Map<Integer, byte[]> featureMap = new HashMap<>();
        for (Map.Entry<Integer, List<Feature>> entry : dynamicFaceFeaturesMap.entrySet()) {
            List<Feature> featureList = entry.getValue();
            byte[] bytes = new byte[featureList.size() * 512];
            for (int i = featureList.size() - 1; i >= 0; i--) {
                // Block i goes to offset i*512, so the backward loop still keeps list order; a
                // feature shorter than 512 bytes would make arraycopy throw.
                System.arraycopy(featureList.get(i).getFeature(), 0, bytes, i * 512, 512);
            }
            featureMap.put(entry.getKey(), bytes);
        }
        return featureMap;
    }

    /**
     * 清空底库
     *
     * @return 0:清空成功 -1:清空失败
     */
    public int featureClear() {
        if (dynamicFaceFeaturesMap.size() > 0) {
            dynamicFaceFeaturesMap.clear();
        }
        if (dynamicTimeMap.size() > 0) {
            dynamicTimeMap.clear();
        }
        // The Java maps are emptied first; the status of the native push of an empty list is
        // returned as-is.
        return nativePushPointArry(new ArrayList<Feature>());
    }

    /**
     * 往底库中添加一个或多个底片
     *
     * @param id      这个底片对应的userId
     * @param feature 添加底片的byte数据
     * @return 0: 添加底片成功 其他: 添加底片失败
     */
    public int pushPersonById(int id, byte[] feature) {
        // 多特征向量搜索,对于id相同的user对应多个特征
        if (feature == null) {
            throw new IllegalArgumentException("the feature arg must not be null !");
        }
        // Accepts 512, 1024, 1536… bytes. For example, 700 is rejected (under 512 is rejected
        // too), and 1024 is split into two blocks.
        if (feature.length < 512 || (feature.length > 512 && feature.length % 512 != 0)) {
            throw new IllegalArgumentException("the feature length is not an integer multiple of 512 !");
        }
        int result = 0;
        // Single-sample mode keeps no Java list; only the first 512 bytes are pushed natively.
        if (mMaxSize <= 1) {
            // 只处理第一张特征向量
            if (feature.length > 512) {
                byte[] temp = new byte[512];
                System.arraycopy(feature, 0, temp, 0, 512);
                result = nativePushPoint(id, temp);
            } else {
                result = nativePushPoint(id, feature);
            }
        } else {
            // One block becomes the registration sample, and the put replaces any list the id
            // already had.
            if (feature.length == 512) {
                result = nativePushPoint(id, feature);
                if (result == 0) {
                    Feature newFeature = new Feature();
                    newFeature.setId(id);
                    newFeature.setFeature(feature);
                    List<Feature> features = new ArrayList<>();
                    features.add(newFeature);
                    dynamicFaceFeaturesMap.put(id, features);
                }
            } else {
                // In the multi-feature path the first block's native push decides the result; when
                // it fails, no block is kept.
                int blockCount = feature.length / 512;
                // Each block after the first is inserted just before the last element, so the
                // registration block stays last. For example, with 3 blocks the list goes [b0] →
                // [b1,b0] → [b1,b2,b0].
                for (int i = 0; i < blockCount; i++) {
                    byte[] temp = new byte[512];
                    System.arraycopy(feature, i * 512, temp, 0, 512);
                    if (i == 0) {
                        result = nativePushPoint(id, temp);
                        if (result != 0) {
                            return result;
                        }
                        Feature newFeature = new Feature();
                        newFeature.setId(id);
                        newFeature.setFeature(temp);
                        List<Feature> features = new ArrayList<>();
                        features.add(newFeature);
                        dynamicFaceFeaturesMap.put(id, features);
                    } else {
                        List<Feature> features = dynamicFaceFeaturesMap.get(id);
                        // When full, the head sample is dropped first. For example, with mMaxSize
                        // 2, [b1,b0] becomes [b2,b0].
                        if (features.size() < mMaxSize) {
                            Feature newFeature = new Feature();
                            newFeature.setId(id);
                            newFeature.setFeature(temp);
                            Feature last = features.remove(features.size() - 1);
                            features.add(newFeature);
                            features.add(last);
                        } else {
                            // 移除index = 0的图片
                            features.remove(0);
                            Feature newFeature = new Feature();
                            newFeature.setId(id);
                            newFeature.setFeature(temp);
                            Feature last = features.remove(features.size() - 1);
                            features.add(newFeature);
                            features.add(last);
                        }
                        // Only block 1 is pushed natively as a dynamic entry, and its status is
                        // not checked; blocks from 2 on exist only in the Java list.
                        if (i == 1) {
                            // 默认加入第2张图片样本,以后都不动
                            nativePushPoint(ID_MASK_HIGH + id, temp);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 往底库中添加一批底片
     *
     * @return 0: 添加成功 其他: 添加失败
     */
    public int pushPersonFeatureList(List<? extends Feature> faceFeatures) {
        // Every element is tried, and the result is -1 if any push fails. A null or empty list
        // returns 0, and argument exceptions from pushPersonById propagate and stop the loop.
        int result = 0;
        if (faceFeatures != null && faceFeatures.size() > 0) {
            for (Feature faceFeature : faceFeatures) {
                int id = faceFeature.getId();
                byte[] feature = faceFeature.getFeature();
                if (pushPersonById(id, feature) != 0) {
                    result = -1;
                }
            }
        }
        return result;
    }


    /**
     * 从底库中删除一个多个底片
     *
     * @param id 按id删除人脸
     * @return 0:删除成功 -1:删除失败 -2:id不存在
     */
    public int delPersonById(int id) {
        // The person's dynamic samples go too: their native entries and the Java lists.
        dynamicFaceFeaturesMap.remove(id);
        dynamicTimeMap.remove(id);
        // The status of the dynamic delete is ignored, so the returned code reflects only the
        // registration entry.
        nativeDelPoint(ID_MASK_HIGH + id);
        return nativeDelPoint(id);
    }

    /**
     * 对比两个人脸feature
     *
     * @param feature1 第一张人脸图片的feature
     * @param feature2 第二张人脸图片的feature
     * @return 0.0-1.0: 两个feature的对比分值 -1: 两个feature的对比失败
     */
    public float compare(FeatureType featureType, byte[] feature1, byte[] feature2,
                         boolean crossLevelComparison) {
        if (featureType == null || feature1 == null || feature2 == null) {
            return -1;
        }
        // An index of 0 means no native instance is available; -1 lies outside the 0.0–1.0 score
        // range, so callers can tell it apart.
        long index = bdFaceInstance.getIndex();
        if (index == 0) {
            return -1;
        }
        return nativeCompare(index, featureType.ordinal(), feature1, feature2, crossLevelComparison);
    }

    /**
     * 获取底库的个数
     */
    public int getSize() {
        return nativeGetSize();
    }

    /**
     * 动态底库比对投票
     *
     * @param searchFeature 检索特征
     * @return 是否通过投票
     */
    private boolean voteFeatures(int id, byte[] searchFeature) {
        // The id must have a list in dynamicFaceFeaturesMap, or features.size() throws. Every
        // sample, the registration one included, is compared as a live photo with cross-level
        // comparison on.
        long index = bdFaceInstance.getIndex();
        List<Feature> features = dynamicFaceFeaturesMap.get(id);
        int size = features.size();
        float percent = 0f;
        int voteNum = 0;
        for (Feature feature : features) {
            float score = nativeCompare(index, FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO.ordinal(),
                    feature.getFeature(), searchFeature, true);
            if (score > mUpdateCompareThreshold) {
                return true;
            } else if (score > mRegisterCompareThreshold) {
                voteNum++;
            }
        }
        // Ratio of samples above the registration threshold. For example, 3 of 10 gives 0.3 and
        // passes, while 2 of 10 gives 0.2 and fails.
        percent = 1.0f * voteNum / size;
        return percent >= 0.3;
    }

    private void inputDB(int id, byte[] searchFeature) {
        if (!mNeedJoinDB) {
            return;
        }
        Long time = dynamicTimeMap.get(id);
        // With no recorded time, the sample is always added. Otherwise an addition within the
        // interval, e.g. 1000 ms after the last with the one-day default, is skipped.
        if (time != null && System.currentTimeMillis() - time <= mInputDBIntervalTime) {
            return;
        }
        // The timestamp is taken before the list changes, so the interval runs from this attempt.
        dynamicTimeMap.put(id, System.currentTimeMillis());
        List<Feature> features = dynamicFaceFeaturesMap.get(id);
        if (mInputDBListener != null) {
            // The listener runs before the list is modified.
            mInputDBListener.onInputDB(id, features.size() - 1);
        }
        // When full, the oldest head sample is dropped so the list length stays at mMaxSize; the
        // native dynamic entries go with it, and the new sample pushed below is the one left.
        if (features.size() >= mMaxSize) {
            // 移除index = 0和features.size() - 1的图片
            features.remove(0);
            nativeDelPoint(id + ID_MASK_HIGH);
            Feature last = features.remove(features.size() - 1);
            Feature feature = new Feature();
            feature.setFeature(searchFeature);
            feature.setId(id + ID_MASK_HIGH);
            features.add(feature);
            features.add(last);
        } else {
            // 移除index = features.size() - 1的图片
            Feature last = features.remove(features.size() - 1);
            Feature feature = new Feature();
            feature.setFeature(searchFeature);
            feature.setId(id + ID_MASK_HIGH);
            features.add(feature);
            features.add(last);
        }
        // The query is stored natively under the dynamic id in both branches.
        nativePushPoint(id + ID_MASK_HIGH, searchFeature);
    }

    /**
     * 在底库中搜索与输入feature最相似的feature
     *
     * @param threshold     相似度阈值
     * @param top_k         相似度排序，从高到低，取前Top_k个
     * @param searchFeature 检索特征
     * @return 检索结果列表，未通过校验时返回null
     */
    public List<? extends Feature> search(FeatureType featureType, float threshold, int top_k,
                                          byte[] searchFeature, boolean needSrcFeature) {
        // The native search ranks hits, and everything after it only filters or relabels them.
        long index = bdFaceInstance.getIndex();
        List<? extends Feature> faceFeatures = nativeSearch(index, featureType.ordinal(),
                threshold, top_k, searchFeature, needSrcFeature);
        // Single-sample mode returns native hits unchecked.
        if (mMaxSize <= 1) {
            return faceFeatures;
        }
        // Without source features, the verification below is skipped and the raw native result is
        // returned.
        if (!needSrcFeature || faceFeatures == null || faceFeatures.isEmpty()) {
            return faceFeatures;
        }
        // Only the top hit decides whether the whole list is accepted or null is returned.
        int id = faceFeatures.get(0).getId();
        if ((id & ID_MASK_HIGH) < 0) {
            id = faceFeatures.get(0).getId() & ID_MASK_LOW;
            // 动态库返回
            List<Feature> features = dynamicFaceFeaturesMap.get(id);
            // A dynamic hit is rescored against the registration sample, the last element, rather
            // than trusting the native score.
            Feature lastFeature = features.get(features.size() - 1);
            float score = nativeCompare(index, FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO.ordinal(),
                    lastFeature.getFeature(), searchFeature, true);
            if (score > mRegisterCompareThreshold) {
                if (score > mInputDBThreshold) {
                    inputDB(id, searchFeature);
                }
                // On acceptance, every hit's id is masked back to 16 bits, including hits that
                // were not dynamic.
                for (Feature faceFeature : faceFeatures) {
                    faceFeature.setId(faceFeature.getId() & ID_MASK_LOW);
                }
                // Records which path accepted the id, registration-sample match or updated-sample
                // match.
                FileUitls.saveFeatureType(id, "注册照识别", "featureType");
            } else if (voteFeatures(id, searchFeature)) {
                for (Feature faceFeature : faceFeatures) {
                    faceFeature.setId(faceFeature.getId() & ID_MASK_LOW);
                }
                FileUitls.saveFeatureType(id, "更新照识别", "featureType");
            } else {
                // Null means the checks failed, which is distinct from an empty list meaning no
                // native hit.
                return null;
            }
            return faceFeatures;
        } else {
            // 静态库返回
            float score = faceFeatures.get(0).getScore();
            if (score > mRegisterCompareThreshold) {
                if (score > mInputDBThreshold) {
                    inputDB(id, searchFeature);
                }
                FileUitls.saveFeatureType(id, "注册照识别", "featureType");
            } else if (voteFeatures(id, searchFeature)) {
                FileUitls.saveFeatureType(id, "更新照识别", "featureType");
            } else {
                return null;
            }
            return faceFeatures;
        }
    }

    /**
     * 在底库中搜索与输入feature最相似的top_k个人
     *
     * @param threshold     相似度阈值
     * @param top_k         相似度排序，从高到低，取前Top_k个
     * @param searchFeature 检索的特征
     * @return 检索结果列表，未通过校验时返回null
     */
    public List<? extends Feature> search(FeatureType featureType, float threshold, int top_k,
                                          byte[] searchFeature) {
        long index = bdFaceInstance.getIndex();
        // Source features are always requested, so when mMaxSize > 1 the checks below run on every
        // non-empty result.
        List<? extends Feature> faceFeatures = nativeSearch(index, featureType.ordinal(),
                threshold, top_k, searchFeature, true);
        if (mMaxSize <= 1) {
            return faceFeatures;
        }
        if (faceFeatures == null || faceFeatures.isEmpty()) {
            return faceFeatures;
        }
        int id = faceFeatures.get(0).getId();

        if ((id & ID_MASK_HIGH) < 0) {
            id = faceFeatures.get(0).getId() & ID_MASK_LOW;
            // 动态库返回
            List<Feature> features = dynamicFaceFeaturesMap.get(id);
            Feature lastFeature = features.get(features.size() - 1);
            float score = nativeCompare(index, FeatureType.BDFACE_FEATURE_TYPE_LIVE_PHOTO.ordinal(),
                    lastFeature.getFeature(), searchFeature, true);
            if (score > mRegisterCompareThreshold) {
                if (score > mInputDBThreshold) {
                    inputDB(id, searchFeature);
                }
                for (Feature faceFeature : faceFeatures) {
                    faceFeature.setId(faceFeature.getId() & ID_MASK_LOW);
                }
                FileUitls.saveFeatureType(id, "注册照识别", "featureType");
            } else if (voteFeatures(id, searchFeature)) {
                for (Feature faceFeature : faceFeatures) {
                    faceFeature.setId(faceFeature.getId() & ID_MASK_LOW);
                }
                FileUitls.saveFeatureType(id, "更新照识别", "featureType");
            } else {
                return null;
            }
            return faceFeatures;
        } else {
            // 静态库返回
            float score = faceFeatures.get(0).getScore();
            if (score > mRegisterCompareThreshold) {
                if (score > mInputDBThreshold) {
                    inputDB(id, searchFeature);
                }
                FileUitls.saveFeatureType(id, "注册照识别", "featureType");
            } else if (voteFeatures(id, searchFeature)) {
                FileUitls.saveFeatureType(id, "更新照识别", "featureType");
            } else {
                return null;
            }
            return faceFeatures;
        }
    }

    /**
     * 在底库中搜索与输入feature最相似的userId
     *
     * @param threshold     相似度阈值
     * @param searchFeature 检索特征
     * @return 检索结果列表，未通过校验时返回null
     */
    public List<? extends Feature> search(FeatureType featureType, float threshold, byte[] searchFeature,
                                          boolean needSrcFeature) {
        // Delegates with top_k fixed at 0; the result is whatever the five-argument search
        // returns.
        return search(featureType, threshold, 0, searchFeature, needSrcFeature);
    }

    /**
     * 在底库中搜索与输入feature最相似的userId
     *
     * @param top_k         相似度排序，从高到低，取前Top_k个
     * @param searchFeature 检索特征
     * @return 检索结果列表，未通过校验时返回null
     */
    public List<? extends Feature> search(FeatureType featureType, int top_k, byte[] searchFeature,
                                          boolean needSrcFeature) {
        // A threshold of -0.1f lies below the 0.0–1.0 score range that compare documents.
        return search(featureType, -0.1f, top_k, searchFeature, needSrcFeature);
    }


    public interface InputDBListener {
        /**
         * sampleCount receives the count of dynamic samples before the new one was added.
         */
        void onInputDB(int id, int sampleCount);
    }


}
