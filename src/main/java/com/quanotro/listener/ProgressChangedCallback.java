package com.quanotro.listener;

/**
 * DownLoadManager drops reports whose total is zero or negative, because it divides by total.
 */
public interface ProgressChangedCallback {
    /**
     * 更新
     *
     * @param progress
     * @param total
     * @param done
     */
    default void onProgressChanged(long progress, long total, boolean done){}
}
