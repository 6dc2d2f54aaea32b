/*
 * Coordinates file downloads keyed by url, keeping at most maxDownloadNum tasks running and
 * queuing the rest in arrival order. Every addTask overload ends in the synchronized nine-argument
 * addTask. It reads the task's stored record through DaoUtils and, by the stored state, reports
 * completion, queues the task, starts a DownLoadManager, or resets the record and retries. Each
 * DownLoadManager reports back through the one inner MasterDownLoadListener. That listener updates
 * the record, forwards events to the caller's listener held per url in mListeners, and frees the
 * slot so the oldest waiting task starts. Pausing or cancelling a running task frees and hands on
 * its slot the same way.
 */
package com.quanotro.manager;

import com.quanotro.bean.DownInfo;
import com.quanotro.bean.DownloadState;
import com.quanotro.http.ErrorCode;
import com.quanotro.listener.DownLoadListener;
import com.quanotro.service.HttpConfig;
import com.quanotro.util.DaoUtils;
import com.quanotro.util.LogSunmi;
import com.quanotro.util.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 总下载管理器
 */
public class DownLoadManagerMaster {

    private final String TAG="DownLoadManagerMaster";
    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly built
     * instance to another thread.
     */
    private static volatile DownLoadManagerMaster managerMaster = null;
    /**
     * Keyed by url and sized to the slot limit; every start path checks size() against
     * maxDownloadNum first, so it holds at most that many managers as long as all additions go
     * through those checks.
     */
    private Map<String, DownLoadManager> mRunnings;  //记录下载的任务
    /**
     * First in, first out: each freeing path (onComplete, onError, pause, cancel) takes index 0,
     * so the oldest queued task starts first.
     */
    private List<DownInfo> mWaitings; //等待下载的任务
    /**
     * Caller listeners keyed by url; running managers only ever see mMasterDownLoadListener, which
     * looks the caller's listener up here on each event, so replacing an entry redirects later
     * events of a download already in progress.
     */
    private Map<String, DownLoadListener> mListeners; //记录所有的监听器
    //最多允许同时下载的任务数
    private int maxDownloadNum = 3;

    private DownLoadManagerMaster() {
        mRunnings = new ConcurrentHashMap<>(maxDownloadNum);
        mWaitings = new ArrayList<>();
        mListeners = new ConcurrentHashMap<>();
    }
    /**
     * Checks once without the lock for the cheap common case and again inside it, so two threads
     * racing on first use still build only one instance.
     */
    public static DownLoadManagerMaster getInstance() {
        if (null == managerMaster) {
            synchronized (DownLoadManagerMaster.class) {
                if (null == managerMaster) {
                    managerMaster = new DownLoadManagerMaster();
                }
            }
        }
        return managerMaster;
    }

    /**
     * Same as the four-argument form with no listener, so any listener already registered for this
     * url is dropped by the final addTask.
     */
    public void addTask(String url,String localpath,Object param){

        addTask(url,localpath,param,null);
    }

    /**
     * 添加一个下载任务
     * @param url 文件地址
     * @param localpath 本地保存地址
     * @param param
     * @param loadListener 状态回调
     */
    public void addTask(String url,String localpath,Object param,DownLoadListener loadListener)
    {

        // Passes "-1" as the whole-file md5 and goes through the throttled md5 overload, which
        // supplies no section checksums.
        addTask(url,localpath,"-1",param,loadListener);

    }

    public void addTask(String url,String localpath,Object param,DownLoadListener loadListener,HttpConfig config)
    {
        // Skips the 300 ms duplicate check and uses the given config instead of the shared
        // HttpConfig instance.
        addTask(url,localpath,"-1",null,-1,-1,param,loadListener,config);
    }

    /**
     * 添加一个下载任务
     * @param url 文件地址
     * @param localpath 本地保存地址
     * @param param
     * @param md5
     * @param loadListener 状态回调
     */
    public void addTask(String url,String localpath,String md5, Object param,DownLoadListener loadListener)
    {
        // A second call for the same url within 300 ms is dropped silently: no listener callback,
        // no record change.
        if (oneSecondAction(url)){
            LogSunmi.e(TAG,"wo 卡住了");
            return;
        }
        LogSunmi.e(TAG,"wo 进来了");

        addTask(url,localpath,md5,null,-1,-1,param,loadListener,HttpConfig.getInstance());

    }

    /**
     * 添加一个下载任务
     * @param url 文件地址
     * @param localpath 本地保存地址
     * @param md5 md5校验
     * @param md5s 分块md5校验
     * @param sectionLength 分块长度
     * @param fileLength 文件大小
     * @param param
     * @param loadListener 状态回调
     */
    public void addTask(String url,String localpath,String md5,String[] md5s,long sectionLength,long fileLength,Object param,DownLoadListener loadListener){

        // Throttled before validation, so a rejected call inside the 300 ms window never reaches
        // the parameter check either.
        if (oneSecondAction(url)){
            LogSunmi.e(TAG,"wo 卡住了");
            return;
        }
        LogSunmi.e(TAG,"wo 进来了");

        //分块md5下载，分块长度为-1或0，分块md5为空或长度为0，分块总长度超过文件长度，均直接回调错误，不进行下载
        if (sectionLength==-1||sectionLength==0||md5s==null||md5s.length==0||(sectionLength*(md5s.length-1)>fileLength)){
            // The error goes straight to the caller's listener; no record is written and
            // mListeners is left unchanged.
            if (loadListener!=null){
                DownInfo downInfo=new DownInfo();
                downInfo.setUrl(url);
                downInfo.setErrorCode(ErrorCode.ERROR_CODE_PARAMETER_EXCEPTION);
                downInfo.setErrorMsg("参数异常");
                downInfo.setState(DownloadState.ERROR);
                loadListener.onDownError(downInfo);
            }

            return;
        }

        // Always uses the shared HttpConfig instance; callers needing another config use the
        // nine-argument form directly.
        addTask(url,localpath,md5,md5s,sectionLength,fileLength,param,loadListener,HttpConfig.getInstance());

    }

    /**
     * 添加一个下载任务
     *
     * @param url          文件地址
     * @param param
     * @param loadListener 下载回调
     */
    public synchronized void addTask(String url, String localPath, String md5, String[] md5s,long sectionLength, long fileLength, Object param, DownLoadListener loadListener, HttpConfig httpConfig) {
        LogSunmi.d(TAG, "addTask: ---------->"+(null == httpConfig));
        // Registered before anything else, so every branch below, including the recursive one,
        // finds this listener by url. It replaces any listener already held for the url, and
        // without a listener none is held afterwards.
        if (null == loadListener) mListeners.remove(url); else mListeners.put(url,loadListener);

        //取出数据库中的任务
        DownInfo downInfo=DaoUtils.getInstance().getByUrl(url);
        // No record yet: the task is new and starts or queues according to free slots.
        if (null == downInfo) {
            LogSunmi.d(TAG, "task it not exist ------------------>"+url);
            //开启下载任务 将新的任务插入数据中
            downInfo=insertDb(url,localPath,param,httpConfig);
            // These fields are set after insertDb stored the record, so they reach the store only
            // through the update calls in both branches below.
            downInfo.setMd5(md5);
            downInfo.setFileLength(fileLength);
            downInfo.setSectionLength(sectionLength);
            downInfo.setMd5s(md5s);
            //下载队列已满，将任务放入等待队列
            if (mRunnings.size()>=maxDownloadNum) {
                LogSunmi.d(TAG, " task queue is busy ----------->"+url);
                downInfo.setState(DownloadState.WAITING);
                mWaitings.add(downInfo);
                //更新数据库
                DaoUtils.getInstance().update(downInfo);
                //回调通知
                if (loadListener!=null) loadListener.onDownWaiting(downInfo);

            }else {//下载队列未满，启动下载任务
                LogSunmi.d(TAG, "task queue is idle and start task------------>"+url);
                downInfo.setState(DownloadState.START);
                //更新数据库
                DaoUtils.getInstance().update(downInfo);
                //回调通知
                if (null != loadListener) loadListener.onDownStart(downInfo);

                // The manager receives the master listener, not the caller's, so its start, finish
                // and error events pass through onStart, onComplete and onError, which keep the
                // record and the queues in step.
                DownLoadManager downLoadManager = new DownLoadManager(downInfo, param,mMasterDownLoadListener, httpConfig);
                downLoadManager.downloadFile();
                mRunnings.put(url, downLoadManager);
            }

        }else {
            // Checksum and length arguments from this call replace the stored ones, so a retry can
            // change the verification data.
            downInfo.setMd5(md5);
            downInfo.setFileLength(fileLength);
            downInfo.setSectionLength(sectionLength);
            downInfo.setMd5s(md5s);
            //验证本地文件，如果丢失，则在数据库中取消完成状态
            boolean isexists=new File(downInfo.getLocalPath()).exists();
            // A finished task whose file is gone is reset to INIT, so it falls into the INIT
            // branch below and downloads again instead of reporting completion.
            if (!isexists&&downInfo.getState()==DownloadState.FINISH){
                downInfo.setState(DownloadState.INIT);
                DaoUtils.getInstance().update(downInfo);
            }

            //数据库中有任务项，按状态处理
            LogSunmi.d(TAG, "database has the task item ------------>"+url+"    "+downInfo.getState());
            // Already finished with the file present: only the completion callback fires; no slot
            // is taken.
            if (downInfo.getState()==DownloadState.FINISH){
                if (null != loadListener) {
                    loadListener.onDownComplete(downInfo);
                }
            }else if (downInfo.getState()==DownloadState.WAITING){
                LogSunmi.d(TAG, "task state is waiting --------------->"+url);
                downInfo.setmHttpConfig(httpConfig);
                if (mRunnings.size()>=maxDownloadNum){
                    LogSunmi.d(TAG, " task queue is busy ----------->"+url);
                    // contains guards against queuing the same waiting record twice when addTask
                    // is repeated while the queue is full.
                    if (!mWaitings.contains(downInfo)){
                        mWaitings.add(downInfo);
                    }
                    if (loadListener!=null) loadListener.onDownWaiting(downInfo);
                }else {
                    //下载队列未满，启动下载任务
                    LogSunmi.d(TAG, "task queue is idle and start task------------>");
                    downInfo.setState(DownloadState.START);
                    DaoUtils.getInstance().update(downInfo);
                    if (null != loadListener) loadListener.onDownStart(downInfo);

                    DownLoadManager downLoadFile = new DownLoadManager(downInfo, param,  mMasterDownLoadListener, httpConfig);
                    downLoadFile.downloadFile();
                    mRunnings.put(url, downLoadFile);
                }
            }else if (downInfo.getState()==DownloadState.DOWNING){
                LogSunmi.d(TAG, "task state is running --------------->"+url);
                //获取正在运行的任务
                DownLoadManager downLoadManager = mRunnings.get(downInfo.getUrl());
                // Still running: no second download is started; the listener update at the top
                // already routes further events to the new caller.
                if (null != downLoadManager) {
                    //如果任务在下载队列中，更新DownLoadManager的回调为总的下载回调
                    LogSunmi.d(TAG, "task is in running queue ----------->");
                    // Reattaches the master listener only when the manager has none, so its
                    // completion still frees the slot and starts the next waiting task.
                    if (null == downLoadManager.getDownLoadListener()) {
                        downLoadManager.setDownLoadListener(mMasterDownLoadListener);
                    }
                }else {
                    //如果任务不在下载队列中，判断下载队列是否已经满了
                    LogSunmi.d(TAG, "task is  not in running queue ----------->");
                    // Recorded as downloading but no manager runs for it, so it is restarted or
                    // queued like a new task.
                    downInfo.setmHttpConfig(httpConfig);
                    if (mRunnings.size()>=maxDownloadNum){
                        LogSunmi.d(TAG, "task queue is busy----------->");
                        downInfo.setState(DownloadState.WAITING);
                        mWaitings.add(downInfo);
                        //更新数据库
                        DaoUtils.getInstance().update(downInfo);
                        //回调通知
                        if (null != loadListener) loadListener.onDownWaiting(downInfo);
                    }else {
                        //下载队列未满，启动下载任务
                        LogSunmi.d(TAG, "task queue is idle and start task------------>");
                        downInfo.setState(DownloadState.START);
                        DaoUtils.getInstance().update(downInfo);
                        if (null != loadListener) loadListener.onDownStart(downInfo);

                        downLoadManager = new DownLoadManager(downInfo, param,  mMasterDownLoadListener, httpConfig);
                        downLoadManager.downloadFile();
                        mRunnings.put(url, downLoadManager);
                    }
                }
            }else if (downInfo.getState()==DownloadState.INIT){

                downInfo.setmHttpConfig(httpConfig);
                if (mRunnings.size()>=maxDownloadNum){
                    LogSunmi.d(TAG, " task queue is busy ----------->"+url);
                    downInfo.setState(DownloadState.WAITING);
                    mWaitings.add(downInfo);
                    //更新数据库
                    DaoUtils.getInstance().update(downInfo);
                    //回调通知
                    if (loadListener!=null) loadListener.onDownWaiting(downInfo);

                }else {
                    //下载队列未满，启动下载任务
                    LogSunmi.d(TAG, "task queue is idle and start task------------>");
                    downInfo.setState(DownloadState.START);
                    DaoUtils.getInstance().update(downInfo);
                    if (null != loadListener) loadListener.onDownStart(downInfo);

                    DownLoadManager downLoadManager = new DownLoadManager(downInfo, param,mMasterDownLoadListener, httpConfig);
                    downLoadManager.downloadFile();
                    mRunnings.put(url, downLoadManager);
                }
            }else {
                //其余情况转为初始化状态，继续下载
                downInfo.setmHttpConfig(httpConfig);
                downInfo.setState(DownloadState.INIT);
                DaoUtils.getInstance().update(downInfo);
                // The listener is taken from mListeners, where the outer call has just stored it,
                // so the nested call keeps the same listener.
                addTask(downInfo.getUrl(),downInfo.getLocalPath(),downInfo.getMd5(),downInfo.getMd5s(),downInfo.getSectionLength(),downInfo.getFileLength(),downInfo.getmParam(),mListeners.get(downInfo.getUrl()),downInfo.getmHttpConfig());
            }
        }
    }

    /**
     * 数据插入数据库
     * @param url
     * @param localPath
     * @param param
     * @param httpConfig
     * @return
     */
    public DownInfo insertDb(String url, String localPath, Object param, HttpConfig httpConfig){
        LogSunmi.d("tag", "insertDb: ------------>"+url);
        // The new record starts in INIT with the url, path, param and config; the caller sets
        // checksum fields afterwards.
        DownInfo downInfo=new DownInfo();
        downInfo.setUrl(url);
        downInfo.setLocalPath(localPath);
        downInfo.setmParam(param);
        downInfo.setmHttpConfig(httpConfig);
        downInfo.setState(DownloadState.INIT);
        DaoUtils.getInstance().insert(downInfo);
        return downInfo;
    }

    /**
     * 下载完成刷新下载等待队列,启动新的下载任务
     *
     * @param downInfo
     */
    public synchronized void onComplete(DownInfo downInfo) {
        LogSunmi.d(TAG, "onComplete: --------->" + downInfo.getUrl()+"    "+mWaitings.size());
        // Removed before anything else, so the slot counts as free when the next waiting task is
        // added below.
        mRunnings.remove(downInfo.getUrl());
        if (null != mListeners.get(downInfo.getUrl()))
            mListeners.get(downInfo.getUrl()).onDownComplete(downInfo);
        //更新数据库
        downInfo.setState(DownloadState.FINISH);
        DaoUtils.getInstance().update(downInfo);
        // At most one waiting task starts per completion, matching the one slot just freed.
        if (mWaitings.size() > 0) {
            DownInfo info = mWaitings.remove(0);
            info.setState(DownloadState.INIT);
            // Uses the listener stored for the waiting url, so a waiting task keeps its callbacks
            // when it is finally started.
            addTask(info.getUrl(), info.getLocalPath(), info.getMd5(),info.getMd5s(), info.getSectionLength(),info.getFileLength(), info.getmParam(), mListeners.get(info.getUrl()), info.getmHttpConfig());
        }
    }


    /**
     * 下载失败执行回调，然后刷新等待队列
     *
     * @param downInfo
     */
    public synchronized void onError(DownInfo downInfo) {
        LogSunmi.d(TAG, "onError: --------->" + downInfo.getErrorMsg()+"    ErrorCode="+downInfo.getErrorCode());
        // Freed before the next waiting task is added, as in onComplete; a failed task is not
        // retried here.
        mRunnings.remove(downInfo.getUrl());
        downInfo.setState(DownloadState.ERROR);
        //更新下载项
        DaoUtils.getInstance().update(downInfo);
        if (null != mListeners.get(downInfo.getUrl()))
            mListeners.get(downInfo.getUrl()).onDownError(downInfo);

        if (mWaitings.size() > 0) {
            DownInfo info = mWaitings.remove(0);
            info.setState(DownloadState.INIT);
            addTask(info.getUrl(), info.getLocalPath(), info.getMd5(),info.getMd5s(),info.getSectionLength(),info.getFileLength(), info.getmParam(), mListeners.get(info.getUrl()), info.getmHttpConfig());
        }
    }
    /**
     * 下载开始
     *
     * @param downInfo
     */
    public synchronized void onStart(DownInfo downInfo) {
        LogSunmi.d(TAG, "onStart: --------->" + downInfo.getUrl());
        // Called back by the running manager when data starts flowing, moving the record from
        // START to DOWNING, which the DOWNING branch of addTask relies on.
        downInfo.setState(DownloadState.DOWNING);
        //更新下载项
        DaoUtils.getInstance().update(downInfo);
    }

    /**
     * 解除监听器
     *
     * @param url
     */
    public synchronized void unregisterListener(String url) {
        // Later events for this url are still handled by the master listener but reach no caller.
        mListeners.remove(url);
    }

    /**
     * 清空监听器列表
     */
    public synchronized void unregisterListeners() {
        mListeners.clear();
    }

    /**
     * 重新注册监听
     *
     * @param url
     */
    public synchronized void registerListener(String url,DownLoadListener listener) {
        // Replaces any listener held for the url and lets a caller attach to a download that is
        // already running or waiting.
        mListeners.put(url,listener);
    }


    /**
     * 暂停下载
     *
     * @param url
     */
    public synchronized void pause(String url) {
        //根据url取出数据库中的数据
        DownInfo downInfo=DaoUtils.getInstance().getByUrl(url);
        if (null == downInfo) {
            LogSunmi.d(TAG, "database has not task item,pause return  -------->");
            return;
        }
        // Stored as PAUSE even if the task is only waiting, so a later addTask resets it to INIT
        // through the fallback branch.
        downInfo.setState(DownloadState.PAUSE);
        //更新数据库
        DaoUtils.getInstance().update(downInfo);
        DownLoadManager downLoadFile = mRunnings.remove(url);
        if (null != downLoadFile) {
            LogSunmi.d(TAG, "task is runnig,excute pause  -------->");
            //如果任务在下载队列中,暂停它，并开始下一个等待任务
            downLoadFile.pause();
            if (mWaitings.size() > 0) {
                DownInfo temp = mWaitings.remove(0);
                temp.setState(DownloadState.INIT);
                addTask(temp.getUrl(), temp.getLocalPath(), temp.getMd5(),temp.getMd5s(),temp.getSectionLength(),temp.getFileLength(), temp.getmParam(), mListeners.get(temp.getUrl()), temp.getmHttpConfig());
            }
        } else {
            //如果任务未开始下载,从等待队列中移除任务
            removeWaiting(url);

        }

        //移除监听器
        mListeners.remove(url);
    }

    /**
     * 取消掉下载项，删除数据库记录，删除本地文件，开始下一个任务
     *
     * @param url
     */
    public synchronized void cancel(String url) {

        //根据url取出数据库中的数据
        DownInfo downInfo=DaoUtils.getInstance().getByUrl(url);

        // Without a record nothing is stopped or deleted, but the listener below is still removed.
        if (null == downInfo) {
            LogSunmi.d(TAG, "database has not task item,cancel return  -------->");
        } else {
            //在数据库中删除该项
            DaoUtils.getInstance().delete(downInfo);
            DownLoadManager downLoadManager = mRunnings.remove(url);
            if (null != downLoadManager) {
                //如果任务在下载队列中 暂停，并开始下个任务
                LogSunmi.d(TAG, "task is runnig,excute cancel  -------->");
                downLoadManager.pause();
                if (mWaitings.size() > 0) {
                    DownInfo temp = mWaitings.remove(0);
                    temp.setState(DownloadState.INIT);
                    addTask(temp.getUrl(), temp.getLocalPath(), temp.getMd5(),temp.getMd5s(),temp.getSectionLength(),temp.getFileLength(), temp.getmParam(), mListeners.get(temp.getUrl()), temp.getmHttpConfig());
                }
            } else {
                //如果任务未开始下载，从等待队列中移除
                removeWaiting(url);
            }
            //删除文件
            File file = new File(downInfo.getLocalPath());
            // The partial or finished file at the stored path is removed in either case.
            if (file.exists()) file.delete();
            // A running task's slot is handed on above; a waiting task frees none.
        }
        // Runs whether or not a record existed.
        mListeners.remove(url);
    }

    private MasterDownLoadListener mMasterDownLoadListener = new MasterDownLoadListener();

    /**
     * Sole listener handed to every DownLoadManager. Start, completion and error update state and
     * the queues; md5 check, speed and progress are only forwarded to the caller's listener for
     * the url.
     */
    class MasterDownLoadListener implements DownLoadListener {


        @Override
        public void onDownComplete(DownInfo downInfo) {
            //清除掉下载等待和正在下载队列中的记录，并启动等待下载的任务
            onComplete(downInfo);
            // Clears the url's throttle time, so the same url can be added again at once after it
            // finishes.
            lastAddTimes.remove(MD5Utils.md5(downInfo.getUrl()));
        }

        /**
         * Waiting is reported to callers directly by addTask, so nothing is forwarded here.
         */
        @Override
        public void onDownWaiting(DownInfo downInfo) {
        }

        @Override
        public void onDownStart(DownInfo downInfo) {
            onStart(downInfo);
        }



        @Override
        public void onDownError(DownInfo downInfo) {
            //清除掉下载等待和正在下载队列中的记录，开始等待的任务
            onError(downInfo);
            // As on completion, clears the throttle time so a retry after an error is not held
            // back by the 300 ms window.
            lastAddTimes.remove(MD5Utils.md5(downInfo.getUrl()));
        }

        @Override
        public void onMd5Verify(DownInfo downInfo) {
            if (null != mListeners.get(downInfo.getUrl())) {
                mListeners.get(downInfo.getUrl()).onMd5Verify(downInfo);
            }
        }

        @Override
        public void onDownSpeed(DownInfo downInfo, long networkSpeed) {
            if (null != mListeners.get(downInfo.getUrl())) {
                mListeners.get(downInfo.getUrl()).onDownSpeed(downInfo, networkSpeed);
            }
        }

        @Override
        public void onDownProgress(DownInfo downInfo,long currentLength, long totalLength,boolean formatProgress) {
            if (null != mListeners.get(downInfo.getUrl())) {
                mListeners.get(downInfo.getUrl()).onDownProgress(downInfo,currentLength, totalLength,formatProgress);
            }
        }

    }

    /**
     * 从等待队列中移除对应的任务项
     * @param downLoadKey
     */
    public void removeWaiting(String downLoadKey){
        int size=mWaitings.size();
        DownInfo downInfo=null;
        for (int i=0;i<size;i++){
            if (mWaitings.get(i).getUrl().equals(downLoadKey)){
                downInfo=mWaitings.get(i);
                break;
            }
        }
        if (null!=downInfo) mWaitings.remove(downInfo);
    }

    //记录每个url(md5后)最近一次添加任务的时间
    private Map<String, Long> lastAddTimes = new ConcurrentHashMap<>();

    //300毫秒内重复添加同一url时返回true
    public synchronized boolean oneSecondAction(String url) {
        String id = MD5Utils.md5(url);
        long now =System.currentTimeMillis();
        // With no stored time the difference from 0 is the current time itself, far above 300, so
        // the first call for a url is always accepted.
        long lastAddTime = lastAddTimes.get(id) == null ? 0 : lastAddTimes.get(id);

        // Compares the absolute difference, so a stored time later than now counts by its distance
        // either way.
        if (Math.abs(now - lastAddTime) >= 300) {
            lastAddTimes.put(id,now);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the live map itself, so changes made through it affect slot counting.
     */
    public Map<String, DownLoadManager> getmRunnings() {
        return mRunnings;
    }

    /**
     * Returns the live queue itself; it is an ArrayList that other callers reach without this
     * class's lock.
     */
    public List<DownInfo> getmWaitings() {
        return mWaitings;
    }
}
