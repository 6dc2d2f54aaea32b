/*
 * Stores and looks up download records through the downInfoDao of AppDatebase, using one lazily
 * created shared instance. Each method fetches the database again with the stored application
 * context. init must run before any data method, because mContext stays null until then. Lookups
 * by url or local path return the first matching row, or null when nothing matches.
 */
package com.quanotro.util;

import android.content.Context;

import com.quanotro.bean.DownInfo;
import com.quanotro.datebase.AppDatebase;

import java.util.List;

public class DaoUtils {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DaoUtils mDaoUtils = null;
    private Context mContext;

    public static DaoUtils getInstance() {
        if (null == mDaoUtils) {
            synchronized (DaoUtils.class) {
                if (null == mDaoUtils) {
                    mDaoUtils = new DaoUtils();
                }
            }
        }
        return mDaoUtils;
    }

    private DaoUtils() {

    }

    public void init(Context context) {
        // Keeps the application context, so the long-lived singleton holds no Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * 添加信息
     */
    public void insert(DownInfo info) {
        LogSunmi.d("tag", "insert--------------->" + info.getUrl());
        AppDatebase.getInstance(mContext).downInfoDao().insert(info);
    }

    public void update(DownInfo info) {
        // Only url and download state are written, so any other changed fields of info are not
        // saved.
        AppDatebase.getInstance(mContext).downInfoDao().update(info.getUrl(), info.getDownloadState());
    }


    /**
     * 通过URL 获取DOWNINFO信息
     */
    public DownInfo getByUrl(String url) {

        List<DownInfo> downInfoList = AppDatebase.getInstance(mContext).downInfoDao().getByUrl(url);

        // When several rows share a url, only the first one in the DAO's list order is returned.
        if (null != downInfoList && downInfoList.size() > 0) {
            return downInfoList.get(0);
        }
        return null;
    }

    /**
     * 通过本地路径 获取DOWNINFO信息
     */
    public DownInfo getByPath(String localPath) {

        List<DownInfo> downInfoList = AppDatebase.getInstance(mContext).downInfoDao().getByLocalpath(localPath);

        if (null != downInfoList && downInfoList.size() > 0) {
            return downInfoList.get(0);
        }
        return null;
    }

    /**
     * 清空表
     */
    public void deleteAll() {
        AppDatebase.getInstance(mContext).downInfoDao().deleteAll();
    }

    /**
     * 通过URL删除数据
     */
    public void delete(DownInfo info) {
        AppDatebase.getInstance(mContext).downInfoDao().deleteByUrl(info.getUrl());
    }

    /**
     * 通过URL删除数据
     */
    public void delete(String url) {
        AppDatebase.getInstance(mContext).downInfoDao().deleteByUrl(url);
    }

    public void deleteByPath(String localPath) {
        AppDatebase.getInstance(mContext).downInfoDao().deleteByLocalpath(localPath);
    }
}
