/*
 * Download lifecycle states, each carrying a fixed integer code from 0 to 7, which getState
 * returns.
 */
package com.quanotro.bean;

public enum DownloadState {
    /**
     * 请求开始
     */
    START(0),
    /**
     * 下载中
     */
    DOWNING(1),
    /**
     * 暂停
     */
    PAUSE(2),
    /**
     * 等待中
     */
    WAITING(3),
    /**
     * 取消
     */
    CANCEL(4),
    /**
     * 下载出错
     */
    ERROR(5),
    /**
     * 下载完成
     */
    FINISH(6),
    /**
     * 初始化
     */
    INIT(7);

    public Integer mState;

    public Integer getState() {
        return mState;
    }

    /**
     * Each constant passes its code here once, when the enum loads.
     */
    DownloadState(Integer state) {
        this.mState = state;
    }
}
