/* Stand-in for the face data library's load listener (progress of FaceApi.init). */
package com.example.datalibrary.listener;

import com.example.datalibrary.model.User;

import java.util.List;

public interface DBLoadListener {
    void onStart(int successCount);

    void onLoad(int finishCount, int successCount, float progress);

    void onComplete(List<User> users, int successCount);

    void onFail(int finishCount, int successCount, List<User> users);
}
