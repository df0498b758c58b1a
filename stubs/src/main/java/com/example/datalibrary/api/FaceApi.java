/*
 * Stand-in for the face data library's face store: members kept in SQLite (face.db, table user;
 * parameterised SQL only) plus the in-memory library that FaceSDKManager searches (setUsers).
 * Without a context given first it opens the database through the application (utilcode Utils).
 */
package com.example.datalibrary.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.blankj.utilcode.util.Utils;
import com.example.datalibrary.listener.DBLoadListener;
import com.example.datalibrary.model.User;

import java.util.ArrayList;
import java.util.List;

public class FaceApi {
    private static final FaceApi INSTANCE = new FaceApi();
    private static final String SELECT =
            "SELECT id, user_id, user_name, image_name, user_info, phone, group_id, feature FROM user";

    private SQLiteOpenHelper helper;
    private Context helperContext;
    private volatile List<User> users = new ArrayList<>();

    public static FaceApi getInstance() {
        return INSTANCE;
    }

    /** Opens face.db with the given context (its application). */
    public synchronized SQLiteDatabase initDatabases(Context context) {
        Context app = (context != null ? context : Utils.getApp()).getApplicationContext();
        if (helper == null || helperContext != app) {
            helperContext = app;
            helper = new SQLiteOpenHelper(app, "face.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT,"
                            + " user_name TEXT, image_name TEXT, user_info TEXT, phone TEXT,"
                            + " group_id TEXT, feature BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private SQLiteDatabase db() {
        synchronized (this) {
            return helper != null ? helper.getWritableDatabase() : initDatabases(null);
        }
    }

    /** Loads the members whose feature is usable (a multiple of 512 bytes), reporting progress. */
    public void init(DBLoadListener listener, Context context) {
        List<User> loaded = new ArrayList<>();
        int finished = 0;
        try {
            initDatabases(context);
            List<User> all = getAllUserList();
            listener.onStart(all.size());
            for (User user : all) {
                finished++;
                byte[] f = user.getFeature();
                if (f != null && f.length > 0 && f.length % 512 == 0) {
                    loaded.add(user);
                }
                listener.onLoad(finished, loaded.size(), (float) finished / all.size());
            }
        } catch (RuntimeException e) {
            listener.onFail(finished, loaded.size(), loaded);
            return;
        }
        listener.onComplete(loaded, loaded.size());
    }

    /** Replaces the in-memory library. */
    public void setUsers(List<User> users) {
        this.users = users == null ? new ArrayList<>() : new ArrayList<>(users);
    }

    /** The in-memory library's member with this search-index id, or null. */
    public User getUserById(int id) {
        for (User user : users) {
            if (user.getId() == id) {
                return user;
            }
        }
        return null;
    }

    private static ContentValues values(String userName, String imageName, byte[] feature, String phone) {
        ContentValues v = new ContentValues();
        v.put("user_name", userName);
        v.put("image_name", imageName);
        v.put("feature", feature);
        v.put("phone", phone);
        return v;
    }

    /** Adds each member, or updates the one with the same userId. */
    public boolean userBatchAdd(List<User> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (User u : list) {
                if (!updateUserInfo(u.getUserId(), u.getUserName(), u.getImageName(), u.getFeature(), u.getPhone())
                        && !registerUserIntoDBmanager(u.getGroupId(), u.getUserId(), u.getUserName(),
                        u.getImageName(), u.getUserInfo(), u.getFeature(), u.getPhone())) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public boolean registerUserIntoDBmanager(String groupName, String userId, String userName, String imageName,
                                             String userInfo, byte[] feature, String phone) {
        if (userId == null || feature == null) {
            return false;
        }
        ContentValues v = values(userName, imageName, feature, phone);
        v.put("user_id", userId);
        v.put("user_info", userInfo);
        v.put("group_id", groupName == null ? "0" : groupName);
        return db().insert("user", null, v) != -1;
    }

    public boolean updateUserInfo(String userId, String userName, String imageName, byte[] feature, String phone) {
        return db().update("user", values(userName, imageName, feature, phone), "user_id = ?",
                new String[]{userId}) > 0;
    }

    public List<User> getUserListByUserId(String userId) {
        return query(" WHERE user_id = ?", userId);
    }

    /** Members whose phone number ends with the given digits (e.g. its last 4). */
    public List<User> getUserListByPhone(String phoneTail) {
        return query(" WHERE substr(phone, -length(?)) = ?", phoneTail, phoneTail);
    }

    public List<User> getAllUserList() {
        return query("");
    }

    /** Deletes every member, and empties the in-memory library. */
    public boolean userClean() {
        db().delete("user", null, null);
        users = new ArrayList<>();
        return true;
    }

    private List<User> query(String where, String... args) {
        List<User> list = new ArrayList<>();
        try (Cursor c = db().rawQuery(SELECT + where + " ORDER BY id", args)) {
            while (c.moveToNext()) {
                User u = new User();
                u.setId(c.getInt(0));
                u.setUserId(c.getString(1));
                u.setUserName(c.getString(2));
                u.setImageName(c.getString(3));
                u.setUserInfo(c.getString(4));
                u.setPhone(c.getString(5));
                u.setGroupId(c.getString(6));
                u.setFeature(c.getBlob(7));
                list.add(u);
            }
        }
        return list;
    }
}
