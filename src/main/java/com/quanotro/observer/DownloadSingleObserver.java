/*
 * Turns the result of a download Single into calls on a DownLoadListener. Both a success and an
 * IOException416 error go through onComplete. When the DownInfo holds an md5 that is neither null
 * nor "-1", onComplete hashes the file at the DownInfo's local path and reports either
 * onDownComplete or an MD5 error through onDownError. Other errors get a code from
 * ParseErrorCodeUtil and go straight to onDownError. The DownInfo is shared state: the error code
 * and message are written into it before it is handed to the listener.
 */
package com.quanotro.observer;

import com.quanotro.bean.DownInfo;
import com.quanotro.exception.IOException416;
import com.quanotro.http.ErrorCode;
import com.quanotro.listener.DownLoadListener;
import com.quanotro.util.FileUtils;
import com.quanotro.util.LogSunmi;
import com.quanotro.util.ParseErrorCodeUtil;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class DownloadSingleObserver implements SingleObserver<String> {
    private final String TAG = "DownloadSingleObserver";
    private DownLoadListener mDownLoadListener;
    /**
     * Only read by the onSubscribe log line.
     */
    private long start;
    private String url;
    private DownInfo mDownInfo;   //用于md5验证

    public DownloadSingleObserver(DownLoadListener downLoadListener, String url, long start) {
        this.mDownLoadListener = downLoadListener;
        this.url = url;
        this.start = start;
        // Without a DownInfo there is no md5 to check; the callbacks carry the url only.
        this.mDownInfo = new DownInfo();
        this.mDownInfo.setUrl(url);
    }

    public DownloadSingleObserver(DownLoadListener downLoadListener, String url, long start, DownInfo downInfo) {
        this.mDownLoadListener = downLoadListener;
        this.url = url;
        this.start = start;
        this.mDownInfo = downInfo;
    }

    @Override
    public void onSubscribe(Disposable d) {
        LogSunmi.d(TAG, "onSubscribe: ----------->" + start);
    }


    @Override
    public void onError(Throwable e) {
        LogSunmi.d(TAG, "onError: --------------->");
        e.printStackTrace();

        // Because this path goes through onComplete, a file that is already complete on disk still
        // has to pass the md5 check before it counts as done.
        if (e instanceof IOException416) {
            LogSunmi.d(TAG, "onFinished: --------------->" + e.getMessage());
            //文件已完整下载到本地时会抛出该异常，按下载完成处理
            onComplete();
            return;
        }

        // With no listener the error is dropped, and the DownInfo is left without an error code or
        // message.
        if (null != mDownLoadListener) {
            mDownInfo.setErrorCode(ParseErrorCodeUtil.parseErrorCode(e));
            mDownInfo.setErrorMsg(e.getMessage());
            mDownLoadListener.onDownError(mDownInfo);
        }
    }

    @Override
    public void onSuccess(String t) {
        LogSunmi.d(TAG, "onSuccess: --------------->" + t);
        onComplete();
    }

    /**
     * 下载完成回调，需要时校验md5
     */
    public void onComplete() {
        String md5 = mDownInfo.getMd5();
        String localPath = mDownInfo.getLocalPath();
        // Only null or the exact string "-1" skips the check. Any other stored value is compared
        // with the hash of the local file.
        if (md5 != null && !"-1".equals(md5)) {  //需要校验md5
            String localMd5 = FileUtils.md5sum(localPath);
            // String.equals is case-sensitive, so the stored md5 must use the same letter case as
            // the output of FileUtils.md5sum. Otherwise a correct file is reported as
            // ERROR_CODE_MD5_FAIL.
            if (md5.equals(localMd5)) {
                if (mDownLoadListener != null) {
                    mDownLoadListener.onDownComplete(mDownInfo);
                }
            } else {
                // 代表下载的文件有问题
                if (null != mDownLoadListener) {
                    mDownInfo.setErrorCode(ErrorCode.ERROR_CODE_MD5_FAIL);
                    mDownInfo.setErrorMsg("MD5错误");
                    mDownLoadListener.onDownError(mDownInfo);
                }
            }
        } else {
            // 代表不需要校验md5
            if (mDownLoadListener != null) {
                mDownLoadListener.onDownComplete(mDownInfo);
            }
        }
    }
}
