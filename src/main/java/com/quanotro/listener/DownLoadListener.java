package com.quanotro.listener;

import com.quanotro.bean.DownInfo;

/**
 * Every callback has an empty default, so implementers override only the events they need.
 * DownLoadManager passes its shared DownInfo to each one.
 */
public interface DownLoadListener {

    default void onDownComplete(DownInfo downInfo) {}


    default void onDownWaiting(DownInfo downInfo) {}


    default void onDownStart(DownInfo downInfo) {}


    default void onDownError(DownInfo downInfo) {}


    /**
     * MD5校验
     */
    default void onMd5Verify( DownInfo downInfo) {
    }

    /**
     * 下载速度
     *
     * @param file
     * @param speedBytes
     */
    default void onDownSpeed(DownInfo file, long speedBytes) {};


    /**
     * 下载回调
     *
     * @param current    已下载字节数
     * @param total      总共字节数
     * @param isComplete 是否下载完成
     */
    default void onDownProgress(DownInfo file, long current, long total, boolean isComplete) {}

}
