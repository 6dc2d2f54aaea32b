/*
 * Downloads one file over HTTP into a local path, resuming from the bytes already on disk through
 * a Range header. downloadFile works out the start offset, builds an HttpService with progress and
 * 416 interceptors, then writes the body on an io thread through FileCallback. When per-slice MD5s
 * are given, FileCallback hashes each fixed-length slice as it arrives. Results come back on the
 * main thread: a finished or 416 response leads to onCompleteFile and its whole-file MD5 check, a
 * slice mismatch re-runs downloadFile up to three times, and network errors are retried every five
 * seconds through MyHandler. pause and cancel drop the pending retry and dispose the request.
 */
package com.quanotro.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.quanotro.Interceptor.SunmiProgressDownloadInterceptor;
import com.quanotro.bean.DownInfo;
import com.quanotro.exception.IOException416;
import com.quanotro.http.ErrorCode;
import com.quanotro.listener.DownLoadListener;
import com.quanotro.listener.FileListener;
import com.quanotro.listener.ProgressChangedCallback;
import com.quanotro.retrofit.RetrofitFactory;
import com.quanotro.service.AbsBaseHelper;
import com.quanotro.service.HttpConfig;
import com.quanotro.service.HttpService;
import com.quanotro.service.HttpServiceHelperFactory;
import com.quanotro.util.FileUtils;
import com.quanotro.util.LogSunmi;
import com.quanotro.util.ParseErrorCodeUtil;

import io.reactivex.Observable;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载（支持断点续传）
 */
public class DownLoadManager {
    private final String TAG = "DownLoadManagerNew";
    /**
     * Used both as the download address and as the base URL given to RetrofitFactory.
     */
    private String url;
    private long sectionLength;//分片长度
    /**
     * Whole-file MD5; the value "-1" skips the final check in onCompleteFile.
     */
    private String md5;
    /**
     * Expected MD5 of each slice, indexed by slice number; a non-empty list together with a
     * sectionLength other than 0 or -1 turns slicing on.
     */
    private List<String> md5s;
    private DownLoadListener mDownLoadListener;
    /**
     * Index of the slice now being hashed; set by downloadFile from the file on disk and advanced
     * by FileCallback.fileWhile on each verified slice.
     */
    private int position;
    private String localPath;//下载的文件本地地址
    private DownInfo mDownInfo;
    /**
     * Running MD5 over the current slice, fed chunk by chunk in fileWhile; digest() resets it at
     * each slice boundary. Stays null when slicing is off.
     */
    private MessageDigest messageDigest;
    private MyHandler myHandler;
    /**
     * Request parameters handed to the helper's initParam.
     */
    private Object mParam;
    private boolean isSection;//是否分片下载
    /**
     * Byte offset sent in the Range header, worked out again from the file on each call.
     */
    private long start = 0;
    /**
     * Bytes of the current slice already counted toward messageDigest, kept below sectionLength
     * between chunks.
     */
    private long update_bytes;
    private HttpService mHttpService;
    private HttpConfig mHttpConfig;
    /**
     * Consecutive slice-MD5 retries; the fourth mismatch reports an MD5 error instead.
     */
    private int md5retryCount = 0;
    /**
     * Network retries since the last response body arrived; reset in the map step and compared
     * with HttpConfig.getRetryCount().
     */
    private int retryCount = 0;
    /**
     * Subscription of the running request, disposed by pause().
     */
    private Disposable mDisposable;
    /**
     * Highest percent passed to onDownProgress, so each percent is reported at most once.
     */
    int reportedPercent = 0;

    /**
     * Copies the task from downInfo and uses the shared HttpConfig instance; the second
     * constructor does the same with a config passed in.
     */
    public DownLoadManager(DownInfo downInfo, Object param, DownLoadListener downLoadListener) {
        this.mDownInfo = downInfo;
        this.url = downInfo.getUrl();
        this.localPath = downInfo.getLocalPath();
        this.mParam = param;
        this.md5 = downInfo.getMd5();
        if (downInfo.getMd5s() != null) {
            this.md5s = Arrays.asList(downInfo.getMd5s());
        }
        this.sectionLength = downInfo.getSectionLength();
        this.mDownLoadListener = downLoadListener;
        this.mHttpConfig = HttpConfig.getInstance();
        this.isSection = sectionLength != -1 && sectionLength != 0 && (md5s != null && md5s.size() != 0);
        if (isSection) {
            try {
                // If MD5 is unavailable, messageDigest stays null and a later resume of an
                // existing file reports ERROR_MESSAGEDIGEST_EXCEPTION.
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        myHandler = new MyHandler(this);
    }

    public DownLoadManager(DownInfo downInfo, Object param, DownLoadListener downLoadListener, HttpConfig httpConfig) {
        this.mDownInfo = downInfo;
        this.url = downInfo.getUrl();
        this.localPath = downInfo.getLocalPath();
        this.mParam = param;
        this.md5 = downInfo.getMd5();
        if (downInfo.getMd5s() != null) {
            this.md5s = Arrays.asList(downInfo.getMd5s());
        }
        this.sectionLength = downInfo.getSectionLength();
        this.mDownLoadListener = downLoadListener;
        this.mHttpConfig = httpConfig;
        this.isSection = sectionLength != -1 && sectionLength != 0 && (md5s != null && md5s.size() != 0);
        if (isSection) {
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        myHandler = new MyHandler(this);
    }

    public DownLoadListener getDownLoadListener() {
        return mDownLoadListener;
    }

    public void setDownLoadListener(DownLoadListener downLoadListener) {
        this.mDownLoadListener = downLoadListener;
    }

    /**
     * Works out the resume offset and then starts one asynchronous request; it returns at once and
     * is called again for every retry.
     */
    public void downloadFile() {
        File file = new File(localPath);
        //新建文件目录
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // No file, e.g. deleted after an MD5 mismatch: start from its first byte and slice.
            start = 0;
            position = 0;
            update_bytes = 0;
        } else {
            if (isSection) {//分片下载校验md5
                if (messageDigest == null) {
                    if (null != mDownLoadListener) {
                        mDownInfo.setErrorCode(ErrorCode.ERROR_MESSAGEDIGEST_EXCEPTION);
                        mDownInfo.setErrorMsg("messageDigest初始化错误");
                        mDownLoadListener.onDownError(mDownInfo);
                    }
                    return;
                }
                // Slices before position are kept and not fetched again, since start is never
                // below position * sectionLength.
                position = FileUtils.checkSliceMD5(messageDigest, file, (int) sectionLength, md5s);
                LogSunmi.e(TAG, "position: --------------->" + position);
                // Fewer than a full slice lies beyond position. Example with sectionLength 1000
                // and five slices: a 2500-byte file at position 2 leaves 500 bytes, so the request
                // resumes at 2500 with update_bytes 500; a 3500-byte file at position 2 leaves
                // 1500, so that slice is fetched again from 2000.
                if (file.length() - position * sectionLength < sectionLength) {
                    // On the last slice the leftover bytes are not counted and the slice is
                    // fetched again from its start, e.g. from 4000 for position 4.
                    if (position == md5s.size() - 1) {//最后一片md5校验失败
                        start = position * sectionLength;
                        update_bytes = 0;
                    }  else {//当前分片未下载完，从文件末尾续传
                        start = file.length();
                        // Those partial bytes count toward the current slice; for its hash to
                        // cover the whole slice, messageDigest must already hold them.
                        update_bytes = file.length() - position * sectionLength;
                    }
                } else {
                    start = position * sectionLength;
                    update_bytes = 0;
                }
            } else {
                // Without slicing, the request simply continues after the last byte on disk.
                start = file.length();
            }
        }
        LogSunmi.d(TAG, "start: --------------->" + start);
        //增加下载监听
        List<Interceptor> interceptorList = new ArrayList<>(2);
        if (null != mDownLoadListener) {
            interceptorList.add(downloadInterceptor(start));
        }
        // Lets a file that is already complete on disk end in onCompleteFile instead of an error.
        interceptorList.add(responseCode416());
        Interceptor[] interceptors = new Interceptor[interceptorList.size()];
        interceptors = interceptorList.toArray(interceptors);
        try {
            // Logging is forced off for the download request.
            preConfigHttpService(true, interceptors);
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mDownLoadListener) {
                mDownInfo.setErrorCode(ErrorCode.ERROR_INIT_HELPER_EXCEPTION);
                mDownInfo.setErrorMsg(e.getMessage());
                mDownLoadListener.onDownError(mDownInfo);
            }
            return;
        }
        // The Range header asks for every byte from start on; a 416 answer means nothing is left
        // to send.
        mHttpService.downLoadFile(url, "bytes=" + start + "-")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<ResponseBody, String>() {//下载文件
                    @Override
                    public String apply(ResponseBody responseBody) throws Exception {
                        // A body arrived, so earlier network failures no longer count against the
                        // retry limit.
                        retryCount = 0;
                        //apply是运行在异步线程
                        return FileUtils.writeToFile(responseBody, file, start, new FileCallback(isSection));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())//在主线程可回调到主线程
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so pause() can cancel the request and onError can tell whether it
                        // was cancelled.
                        mDisposable = d;
                        if (null != mDownLoadListener) {
                            mDownLoadListener.onDownStart(mDownInfo);
                        }
                    }

                    @Override
                    public void onSuccess(String s) {
                        //运行在主线程，可以更新UI
                        //执行完成
                        if (mDownLoadListener != null) {
                            // Speed is reset to 0 once writing ends, whatever the result.
                            mDownLoadListener.onDownSpeed(mDownInfo, 0);
                        }
                        // Any result other than "complete" is handled as a slice MD5 mismatch.
                        if(s.equals("complete")){
                            onCompleteFile();
                        }
                        else {
                            // Counts 0, 1 and 2 re-run downloadFile; the fourth mismatch reports
                            // ERROR_CODE_MD5_FAIL with the slice index and resets the count.
                            if (md5retryCount>=3){
                                md5retryCount=0;
                                if (null != mDownLoadListener) {
                                    mDownInfo.setErrorCode(ErrorCode.ERROR_CODE_MD5_FAIL);
                                    mDownInfo.setErrorMsg("  md5失败 "+position);
                                    mDownLoadListener.onDownError(mDownInfo);
                                }
                            }else {
                                LogSunmi.e(TAG, "md5重试" + md5retryCount);
                                md5retryCount++;
                                // Re-running downloadFile rescans the file, so the resume offset
                                // is recomputed from what is on disk.
                                downloadFile();
                            }
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        LogSunmi.d(TAG, "onError: --------------->");
                        e.printStackTrace();
                        if (mDownLoadListener != null) {
                            mDownLoadListener.onDownSpeed(mDownInfo, 0);
                        }
                        // The 416 from responseCode416 means the range starts at or past the end
                        // of the file, so the file is treated as finished.
                        if (e instanceof IOException416) { //下载进度为100，服务器抛出异常，手动判断进度返回
                            LogSunmi.d(TAG, "onFinished: --------------->" + e.getMessage());
                            onCompleteFile();
                        } else { //重试下载
                            // A disposed subscription gets neither a retry nor an error callback.
                            if (mDisposable != null && !mDisposable.isDisposed()) {
                                // With a configured retry count of 3, the request runs four times
                                // before onDownError; the count is cleared so a later downloadFile
                                // starts fresh.
                                if (retryCount >= mHttpConfig.getRetryCount()) {
                                    retryCount = 0;
                                    if (null != mDownLoadListener) {
                                        mDownInfo.setErrorCode(ParseErrorCodeUtil.parseErrorCode(e));
                                        mDownInfo.setErrorMsg(e.getMessage());
                                        mDownLoadListener.onDownError(mDownInfo);
                                    }
                                } else {
                                    LogSunmi.e(TAG, "网络失败重试" + retryCount);
                                    retryCount++;
                                    // The retry runs on the main looper after 5 seconds through
                                    // MyHandler, and pause() can remove it before then.
                                    myHandler.sendEmptyMessageDelayed(0, 5000);

                                }
                            }
                        }
                    }
                });
    }


    /**
     * Ends a download: checks the whole-file MD5 unless md5 is "-1", then reports completion or an
     * error.
     */
    public  void onCompleteFile() {
        LogSunmi.e(TAG, "结束");
        if (!md5.equals("-1")) {
            if (mDownLoadListener != null) {
                // Lets the UI show the verification step, whose result arrives later through
                // md5sum's callback.
                mDownLoadListener.onMd5Verify(mDownInfo);
            }
            FileUtils.md5sum(localPath, s -> {
                // Compared case-sensitively, unlike the slice hashes, which use equalsIgnoreCase.
                if (md5.equals(s)) {
                    if (mDownLoadListener != null) {
                        mDownLoadListener.onDownComplete(mDownInfo);
                    }
                } else {
                    if (null != mDownLoadListener) {
                        mDownInfo.setErrorCode(ErrorCode.ERROR_CODE_MD5_FAIL);
                        mDownInfo.setErrorMsg("MD5错误");
                        mDownLoadListener.onDownError(mDownInfo);
                    }
                    // Deleting the file makes the next downloadFile start from byte 0.
                    FileUtils.deleteFile(new File(localPath));
                }
            });
        } else {
            if (mDownLoadListener != null) {
                mDownLoadListener.onDownComplete(mDownInfo);
            }
        }
    }

    /**
     * Wraps a ProgressChangedCallback in the progress interceptor, passing it the resume offset.
     */
    private Interceptor downloadInterceptor(long start) {
        return new SunmiProgressDownloadInterceptor(new ProgressChangedCallback() {
            @Override
            public void onProgressChanged(long progress, long total, boolean isDone) {
                // A zero or unknown length would divide by zero below.
                if (total <= 0) {
                    // Listener work is moved to the main thread.
                    return;
                }  Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {
                            //接口回调
                            int percent= (int) (100L * progress / total);
                            // Only a rise in percent reaches the listener, so there is at most one
                            // callback per percent; isComplete is true when progress equals total.
                            if (percent>reportedPercent){
                                LogSunmi.e(TAG, "progressf="+progress+"   percent="+percent+"  fileLength="+total);
                                reportedPercent=percent;
                                if (mDownLoadListener != null) {
                                    mDownLoadListener.onDownProgress(mDownInfo, progress, total, progress == total);
                                }
                            }

                        });

            }
        }, start);
    }

    /**
     * 如果下载进度已经达到100度,返回为416,整合这个到成功回调中
     *
     * @return
     */
    private Interceptor responseCode416() {
        // Closing the response before throwing releases it; onError then turns IOException416 into
        // completion.
        return chain -> {
            Response response = chain.proceed(chain.request());
            if (response.code() == 416) { //返回416后，okio读取文件时抛出异常，这里抛出自定义异常
                response.close();
                throw new IOException416("response code is 416");
            }
            return response;
        };
    }

    /**
     * 构建和配置HttpService
     *
     * @param forceCloseLogInterceptor 强制取消loginInterceptor,用来抑制某些需要屏蔽日志的请求(eg: 文件下载,上传)
     * @param interceptors             添加额外的Interceptor
     * @return 当前使用的 {@link AbsBaseHelper}
     */
    private synchronized AbsBaseHelper preConfigHttpService(boolean forceCloseLogInterceptor,
                                                            Interceptor... interceptors) throws Exception {
        // Starts from a builder of the stored config and adds this request's interceptors to it.
        HttpConfig.Builder builder = mHttpConfig.newBuilder();
        if (interceptors.length > 0) {
            for (int i = 0; i < interceptors.length; i++) {
                builder.interceptor(interceptors[i]);
            }
        }
        if (forceCloseLogInterceptor) {
            builder.log(false);
        }
        // The helper is chosen from the builder; a null result aborts with an Exception that
        // downloadFile reports as ERROR_INIT_HELPER_EXCEPTION.
        AbsBaseHelper helper = HttpServiceHelperFactory.get(builder);
        if (helper == null) {
            throw new Exception("init absBaseHelper fail");
        }
        //updateParam
        helper.initParam(mParam, builder);
        if (null != helper.headInterceptor()) {
            builder.interceptor(helper.headInterceptor());
        }
        HttpConfig httpConfig = builder.build();
        // A new HttpService is created on every call, with url as its base.
        this.mHttpService = RetrofitFactory.getInstance().create(HttpService.class, this.url, httpConfig);
        // Logging here needs forceCloseLogInterceptor to be false and logging on in the built
        // config, so downloadFile, which passes true, never logs.
        if (!forceCloseLogInterceptor && httpConfig.isShowLogInterceptor()) {
            LogSunmi.d("SunmiHttp", "request param " + (mParam != null ? JSON.toJSONString(mParam) : null));
            LogSunmi.d("SunmiHttp", " request map " + helper.getFieldMap().toString());

        }
        return helper;
    }

    /**
     * Same as pause: the file on disk is kept, and a later downloadFile resumes from it.
     */
    public void cancel() {
        pause();
    }

    /**
     * 暂停下载
     */
    public void pause() {
        // Clears the listener's speed, removes any queued retry, then disposes the request; the
        // retry counters are left as they are.
        if (mDownLoadListener != null) {
            mDownLoadListener.onDownSpeed(mDownInfo, 0);
        }
        myHandler.removeMessages(0);
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }


    /**
     * Connects writeToFile to the slice check, reading and updating the manager's position,
     * update_bytes and messageDigest.
     */
    public class FileCallback implements FileListener {
        boolean isSection;

        public FileCallback(boolean isSection) {
            this.isSection = isSection;
        }

        @Override
        public long getByte() {
            // Slice length when slicing is on, -1 otherwise.
            if (isSection) {
                return sectionLength;
            }
            return -1L;
        }

        @Override
        public boolean fileWhile(byte[] buff, int nread) {
            if (isSection) {
                update_bytes = update_bytes + nread;
                // Example with sectionLength 1000: update_bytes 900 and nread 300 give 1200, so
                // the first 100 bytes close the slice, and the remaining 200 go into the fresh
                // digest with update_bytes set to 200. Only one boundary is handled per call.
                if (update_bytes >= sectionLength) {
                    messageDigest.update(buff, 0, (int) (nread - (update_bytes - sectionLength)));
                    // digest() also resets messageDigest for the next slice.
                    String md5 = FileUtils.toHexString(messageDigest.digest());
                    // On a mismatch, position stays on the bad slice and the rest of the chunk is
                    // not hashed.
                    if (!md5.equalsIgnoreCase(md5s.get(position))) {
                        return true;
                    } else {
                        position++;
                        LogSunmi.e(TAG, "下载完成分片：" + position);
                        if (update_bytes - sectionLength != 0) {
                            messageDigest.update(buff, (int) (nread - (update_bytes - sectionLength)), (int) (update_bytes - sectionLength));
                            update_bytes = update_bytes - sectionLength;
                        } else {
                            update_bytes = 0;
                        }
                        return false;
                    }
                } else {
                    messageDigest.update(buff, 0, nread);
                }
            }
            return false;
        }

        @Override
        public boolean fileEnd() {
            if (isSection && update_bytes != 0) {
                String md5e = FileUtils.toHexString(messageDigest.digest());
                LogSunmi.e(TAG, "下载完成最后一片：" + position + "  update_bytes=" + update_bytes + "   " + md5e);
                if (!md5e.equalsIgnoreCase(md5s.get(position))) {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public void speed(long speed) {
            LogSunmi.e(TAG, "回调速度：" + speed);
            // Called on the io thread that writes the file; posted to the main thread like progress.
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                if (mDownLoadListener != null) {
                    mDownLoadListener.onDownSpeed(mDownInfo, speed);
                }
            });
        }

    }

    /**
     * Runs a delayed retry on the main thread; any message calls downloadFile, and only what 0 is
     * ever sent and removed.
     */
    private static class MyHandler extends Handler {
        //使用弱引用，避免持有DownLoadManager
        private WeakReference<DownLoadManager> weakReference;

        //使用主线程的Looper
        public MyHandler(DownLoadManager downLoadManager) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(downLoadManager);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownLoadManager downLoadManager = weakReference.get();
            // The manager has been collected, so the retry is dropped.
            if (downLoadManager == null) {
                return;
            }
            LogSunmi.e(downLoadManager.TAG, "网络失败重试Delay" + downLoadManager.retryCount);
            downLoadManager.downloadFile();

        }
    }
}
