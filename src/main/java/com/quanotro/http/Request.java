/*
 * Holds one HTTP call (URL, verb, parameters, callback, upload listener, config and retry handler)
 * and runs it either blocking or as an RxJava Single. Every path first calls preConfigHttpService.
 * It builds a per-call HttpConfig, lets an AbsBaseHelper turn the parameters into a field map or
 * multipart body, and stores the resulting Retrofit HttpService in mHttpService; the verb then
 * picks which service method to call. BasicResponseMapFunction turns response text into
 * BaseResponse through ResponseParser. The callback and upload paths store their Disposable so
 * cancel can stop them, while the blocking paths turn exceptions into a BaseResponse with an error
 * code.
 */
package com.quanotro.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.quanotro.Interceptor.SunmiUploadProgressInterceptor;
import com.quanotro.listener.HttpCallback;
import com.quanotro.listener.OriginResponseCallback;
import com.quanotro.listener.ProgressChangedCallback;
import com.quanotro.listener.ResponseCallback;
import com.quanotro.listener.UploadListener;
import com.quanotro.observer.ResponseSingleObserver;
import com.quanotro.observer.UpLoadSingleObserver;
import com.quanotro.retrofit.RetrofitFactory;
import com.quanotro.service.AbsBaseHelper;
import com.quanotro.service.HttpConfig;
import com.quanotro.service.HttpService;
import com.quanotro.service.HttpServiceHelperFactory;
import com.quanotro.util.LogSunmi;
import com.quanotro.util.ParseErrorCodeUtil;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.reactivestreams.Publisher;

import retrofit2.Call;

/**
 * desc:network request bean. build by {@link Request.Build} or {@link SunmiHttp#request(String, Object)}.
 * <p>
 * Call {@link Request#asyncHttpByCallback()} to do async request;
 * Call {@link Request#uploadFile(Class, String...)} to do upload
 */
public final class Request {
    private static final String TAG = "Request";

    private String mUrl;
    /**
     * A GsonBean parameter is sent on POST as a JSON body; any other value reaches the service as
     * the helper's field map.
     */
    private Object mParam;
    private Method method;
    /**
     * The callback's generic argument, resolved once in the constructor; it stays null when no
     * callback is set, and ResponseParser then keeps the data as a StringResponse.
     */
    private Type responseType;
    /**
     * 上传下载通知监听
     */
    private UploadListener mUploadListener;
    /**
     * 局部网络请求配置
     */
    private HttpConfig mConfig;
    /**
     * Replaced by every preConfigHttpService call and read straight after it, so it always
     * reflects the most recent setup.
     */
    private HttpService mHttpService;

    /**
     * 各种rxjava task的统一管理。用来取消删除等操作
     */
    private Disposable mDisposable;
    /**
     * 使用异步请求 来获取回调的地方
     */
    private HttpCallback<? extends ResponseCallback.RESPONSE> mHttpCallback;
    /**
     * 重试设置
     */
    private Function<? super Flowable<Throwable>, ? extends Publisher<?>> mRetryHandler;

    /**
     * Only Build calls this constructor, after it has checked that the URL is not empty.
     */
    private Request(String url, Method method, Object param,
                    HttpCallback<? extends ResponseCallback.RESPONSE> callback,
                    UploadListener uploadListener, HttpConfig config,
                    Function<? super Flowable<Throwable>, ? extends Publisher<?>> retryHandler) {
        mUrl = url;
        mParam = param;
        this.method = method;
        this.mUploadListener = uploadListener;

        // A null config falls back to the shared HttpConfig instance before being passed through
        // its builder.
        config = null == config ? HttpConfig.getInstance() : config;
        mConfig = config.newBuilder().build();
        this.mHttpCallback = callback;
        this.mRetryHandler = retryHandler;
        //预先解析返回数据的类型
        parseCallbackResponseType();
    }


    /**
     * Reads the type argument of the first interface the callback's class declares; for example, a
     * class implementing HttpCallback<Foo> gives Foo. The cast and the index are unchecked, so the
     * callback's own class must list a parameterized interface first, or construction fails.
     */
    private void parseCallbackResponseType() {
        if (mHttpCallback == null) {
            return;
        }
        Type[] genericInterfaces = mHttpCallback.getClass().getGenericInterfaces();
        Type[] types = ((ParameterizedType) genericInterfaces[0]).getActualTypeArguments();
        //callback中泛型的类型，也就是接口返回数据type
        responseType = types[0];
    }

    /**
     * Builds and sends the request on an io thread, maps the text to BaseResponse using
     * responseType, and delivers the result to mHttpCallback on the main thread. onSubscribe is
     * overridden only to keep the Disposable, so cancel can stop the call.
     */
    public void asyncHttpByCallback() {
        asyncSingle().subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new BasicResponseMapFunction<>(responseType))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseSingleObserver(mHttpCallback) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Request.this.mDisposable = d;
                    }
                });
    }

    /**
     * Delivers the raw response text to the caller on the main thread, with no envelope parsing. A
     * null callback is logged, and no request is sent.
     */
    public void asyncHttpByCallback(final OriginResponseCallback callback) {
        if (null == callback) {
            LogSunmi.e("SunmiHttp", "callback is null");
            return;
        }

        asyncSingle().subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onSuccess(String s) {
                        callback.onSuccess(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFail(e);
                    }
                });
    }

    /**
     * 接口返回数据格式为 javaBean
     *
     * @param clz javaBean class type
     * @return baseResponse
     */
    public <T> Single<BaseResponse<T>> asynHttpToSingle(Class<?> clz) {
        // Returns a cold Single with no schedulers set, so the caller picks the threads and owns
        // the Disposable; nothing is sent until it is subscribed.
        return asyncSingle()
                .map(new BasicResponseMapFunction<>(clz));
    }

    /**
     * Blocks the calling thread for the whole call. Failures come back as values rather than
     * exceptions: an empty body gives ERROR_RESPONSE_BODY_NULL, and any exception, including a
     * null body or a parse failure, gives a BaseResponse with a code from ParseErrorCodeUtil, the
     * exception message and null data.
     */
    public <T> BaseResponse<T> synExecute(Class clz) throws Exception {
        try {
            ResponseBody body = synSingle().execute().body();
            String response = body.string();

            if (TextUtils.isEmpty(response)) {
                return new BaseResponse<>(ErrorCode.ERROR_RESPONSE_BODY_NULL, "respone body is null!", null);
            }

            return new BasicResponseMapFunction<T>(true, clz).apply(response);

        } catch (Exception e) {
            return new BaseResponse<>(ParseErrorCodeUtil.parseErrorCode(e), e.getMessage(), null);

        }
    }

    /**
     * Same as the Class overload, but takes any Type, so a parameterized
     * ResponseCallback.ArrayResponse<Foo> can be passed to get a typed array.
     */
    public <T> BaseResponse<T> synExecute(final Type type) throws Exception {
        try {
            ResponseBody body = synSingle().execute().body();
            String response = body.string();
            if (TextUtils.isEmpty(response)) {
                return new BaseResponse<>(ErrorCode.ERROR_RESPONSE_BODY_NULL, "respone body is null!", null);
            }
            return new BasicResponseMapFunction<T>(true, type).apply(response);
        } catch (Exception e) {
            return new BaseResponse<>(ParseErrorCodeUtil.parseErrorCode(e), e.getMessage(), null);
        }
    }

    /**
     * 按本次请求的配置和拦截器创建HttpService，返回参数辅助类
     */
    private synchronized AbsBaseHelper preConfigHttpService(boolean isClearHttpLog, Interceptor... interceptors) throws Exception {
        // Extra interceptors are added in the order given; the upload paths pass true so logging
        // is switched off for their calls.
        HttpConfig.Builder builder = mConfig.newBuilder();
        if (interceptors.length > 0) {
            for (int i = 0; i < interceptors.length; i++) {
                builder.interceptor(interceptors[i]);
            }
        }
        if (isClearHttpLog) builder.log(false);

        // A null helper becomes an exception, so each caller reports it through its usual error
        // path.
        AbsBaseHelper helper = HttpServiceHelperFactory.get(builder);
        if (null == helper) throw new Exception("init absBaseHelper fail");

        // The helper receives the parameters before its header interceptor is read and added, so
        // that interceptor is part of the config the service is built from.
        helper.initParam(mParam, builder);
        if (null != helper.headInterceptor()) builder.interceptor(helper.headInterceptor());

        HttpConfig httpConfig = builder.build();
        // The service is stored rather than returned; callers read mHttpService right after this
        // call returns.
        mHttpService = RetrofitFactory.getInstance().create(HttpService.class, mUrl, httpConfig);

        // Logs the parameters and field map only when this call keeps logging and the built config
        // has log output turned on.
        if (!isClearHttpLog && httpConfig.isShowLogInterceptor()) {
            LogSunmi.d("SunmiHttp", "request param " + (null == mParam ? null : JSON.toJSONString(mParam)));
            LogSunmi.d("SunmiHttp", " request map " + helper.getFieldMap().toString());
        }
        return helper;

    }


    /**
     * 异步网络请求相关
     */
    private Single<String> asyncSingle() {
        // Setup runs inside Single.create, so it happens once per subscription on the subscribing
        // thread, and any setup exception reaches the observer as onError.
        return Single.create((SingleOnSubscribe<AbsBaseHelper>) e -> {
            AbsBaseHelper baseHelper = preConfigHttpService(false);
            e.onSuccess(baseHelper);
        }).flatMap((helper) -> {

            // GET, PUT and DELETE send the helper's field map; every other verb falls through to
            // POST.
            if (method == Method.GET) {
                return mHttpService.getRequest(mUrl, helper.getFieldMap());
            }
            if (method == Method.PUT) {
                return mHttpService.putRequest(mUrl, helper.getFieldMap());
            }
            if (method == Method.DELETE) {
                return mHttpService.deleteRequest(mUrl, helper.getFieldMap());
            }

            // A GsonBean parameter is sent as a JSON body built from the helper's "params" entry.
            if (mParam instanceof GsonBean) {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), helper.getFieldMap().get("params"));
                return mHttpService.postRequest(mUrl, body);

            } else {
                return mHttpService.postRequest(mUrl, helper.getFieldMap());
            }
        });

    }

    /**
     * Blocking version of asyncSingle. It runs setup at once and returns a Call that has not been
     * executed, chosen by the same verb and GsonBean rules.
     */
    private Call<ResponseBody> synSingle() throws Exception {
        AbsBaseHelper baseHelper = preConfigHttpService(false);
        if (method == Method.GET) {
            return mHttpService.synGetHttp(mUrl, baseHelper.getFieldMap());
        }
        if (method == Method.PUT) {
            return mHttpService.synPutHttp(mUrl, baseHelper.getFieldMap());
        }
        if (method == Method.DELETE) {
            return mHttpService.synDeleteHttp(mUrl, baseHelper.getFieldMap());
        }
        if (mParam instanceof GsonBean) {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), baseHelper.getFieldMap().get("params"));
            return mHttpService.synPostHttp(mUrl, body);

        } else {
            return mHttpService.synPostHttp(mUrl, baseHelper.getFieldMap());
        }

    }


    /**
     * 上传接口相关
     */
    public void uploadFile(Class<?> clz, String... files) {
        // Results are delivered on the main thread.
        uploadFile(AndroidSchedulers.mainThread(), clz, files);
    }

    /**
     * Blocking multipart upload of the listed files. A progress interceptor is added only when an
     * upload listener is set, and logging is off. Setup failure returns
     * ERROR_INIT_HELPER_EXCEPTION, an empty body returns ERROR_RESPONSE_BODY_NULL, and any other
     * exception returns a code from ParseErrorCodeUtil.
     */
    public <T> BaseResponse<T> synuploadFile(Class<?> clz, String... files) {
        ArrayList<String> list = new ArrayList<>();
        for (String f : files) {
            list.add(f);
        }
        List<Interceptor> interceptorList = new ArrayList<>(1);
        if (null != mUploadListener) {
            interceptorList.add(uploadInterceptor());
        }
        Interceptor[] interceptors = new Interceptor[interceptorList.size()];

        // With no listener, the list is empty, so a zero-length array reaches preConfigHttpService
        // and no interceptor is added.
        interceptors = interceptorList.toArray(interceptors);

        AbsBaseHelper helper = null;
        try {
            helper = preConfigHttpService(true, interceptors);
        } catch (Exception e) {
            e.printStackTrace();
            return new BaseResponse<>(ErrorCode.ERROR_INIT_HELPER_EXCEPTION, e.getMessage(), null);

        }
        try {
            ResponseBody body = mHttpService.synuploadFile(mUrl, helper.getRequestBody(list, "")).execute().body();
            String response = body.string();

            if (TextUtils.isEmpty(response)) {
                return new BaseResponse<>(ErrorCode.ERROR_RESPONSE_BODY_NULL, "respone body is null!", null);
            }
            return new BasicResponseMapFunction<T>(false, clz).apply(response);

        } catch (Exception e) {
            return new BaseResponse<>(ParseErrorCodeUtil.parseErrorCode(e), e.getMessage(), null);
        }
    }

    /**
     * Asynchronous multipart upload of the listed files, delivered on observeScheduler. If setup
     * fails, the listener gets ERROR_INIT_HELPER_EXCEPTION and nothing is subscribed. onSubscribe
     * stores the Disposable and reports start with files[0], so at least one path must be given.
     */
    public void uploadFile(Scheduler observeScheduler, Class<?> clz, String... files) {
        ArrayList<String> list = new ArrayList<>();
        for (String f : files) {
            list.add(f);
        }
        List<Interceptor> interceptorList = new ArrayList<>(1);
        if (null != mUploadListener) {
            interceptorList.add(uploadInterceptor());
        }
        Interceptor[] interceptors = new Interceptor[interceptorList.size()];

        interceptors = interceptorList.toArray(interceptors);

        AbsBaseHelper helper = null;
        try {
            helper = preConfigHttpService(true, interceptors);
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mUploadListener)
                mUploadListener.onError(mUrl, ErrorCode.ERROR_INIT_HELPER_EXCEPTION, e.getMessage());
            return;
        }
        Single single = mHttpService.uploadFile(mUrl, helper.getRequestBody(list,""))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new BasicResponseMapFunction<>(clz))
                .observeOn(observeScheduler);
        // retryWhen resubscribes to the upload Single on each retry, so the request is sent again;
        // the retry runs after the switch to observeScheduler.
        if (null != mRetryHandler) single = single.retryWhen(mRetryHandler);
        single.subscribe(new UpLoadSingleObserver(mUrl, mUploadListener) {

            @Override
            public void onSubscribe(Disposable d) {
                Request.this.mDisposable = d;
                if (null != Request.this.mUploadListener) Request.this.mUploadListener.start(files[0]);
            }

        });
    }

    /**
     * Uploads part of one file, passing the start and end offsets to the helper to build the body.
     * This overload applies no retry handler, and it reports start with that single path.
     */
    public void uploadFile(Scheduler observeScheduler, Class<?> clz, String file, long startUploadByte, long endUploadByte) {

        List<Interceptor> interceptorList = new ArrayList<>(1);
        if (null != mUploadListener) {

            interceptorList.add(uploadInterceptor());
        }
        Interceptor[] interceptors = new Interceptor[interceptorList.size()];

        interceptors = interceptorList.toArray(interceptors);

        AbsBaseHelper helper = null;
        MultipartBody body;
        try {
            helper = preConfigHttpService(true, interceptors);
            // A file that does not exist throws here, and is reported like any other setup failure.
            body = helper.getRequestBody(file, startUploadByte, endUploadByte);
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mUploadListener)
                mUploadListener.onError(mUrl, ErrorCode.ERROR_INIT_HELPER_EXCEPTION, e.getMessage());
            return;
        }
        mHttpService.uploadFile(mUrl, body)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new BasicResponseMapFunction<>(clz))
                .observeOn(observeScheduler)
                .subscribe(new UpLoadSingleObserver(mUrl, mUploadListener) {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Request.this.mDisposable = d;
                        if (null != Request.this.mUploadListener) Request.this.mUploadListener.start(file);
                    }

                });
    }

    /**
     * Each progress update is posted again through a one-item Observable onto the main thread. The
     * listener field is read at delivery time, so a listener cleared in between is skipped.
     */
    private Interceptor uploadInterceptor() {

        return new SunmiUploadProgressInterceptor(new ProgressChangedCallback() {

            @Override
            public void onProgressChanged(long bytesWritten, long contentLength, boolean done) {

                Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {
                    if (Request.this.mUploadListener != null) {
                        mUploadListener.onProgressChanged(bytesWritten, contentLength, done);
                    }
                });

            }

        });
    }


    /**
     * 取消请求或者下载
     */
    public void cancel() {
        // Acts only on the most recently stored Disposable, and only while it is still live, so
        // the listener's cancel fires at most once per call. Calls whose Disposable is not kept
        // here, such as asynHttpToSingle or the blocking methods, are unaffected.
        if (null != mDisposable && !mDisposable.isDisposed()) {
            LogSunmi.d(TAG, "pause: ------------->");
            mDisposable.dispose();
            if (null != mUploadListener) mUploadListener.cancel(mUrl);
        }
    }


    public Disposable getDisposable() {
        return mDisposable;
    }

    /**
     * RxJava mapping step that passes the raw text and the target type to ResponseParser; the
     * one-argument constructor leaves isSync false.
     */
    private static final class BasicResponseMapFunction<T> implements Function<String, BaseResponse<T>> {
        private Type responseType;

        /**
         * 是否同步请求的标记， 默认异步
         */
        private boolean isSync = false;

        BasicResponseMapFunction(Type responseType) {
            this.responseType = responseType;
        }

        BasicResponseMapFunction(boolean isSync, Type responseType) {
            this.responseType = responseType;
            this.isSync = isSync;
        }

        @Override
        public BaseResponse<T> apply(String respString) throws Exception {
            return ResponseParser.parseToBaseResponse(isSync, respString, responseType);
        }
    }

    /**
     * Collects request settings and starts with no parameters, an empty URL and POST. There is no
     * POST setter: a request uses POST when none of get, put or delete is called.
     */
    public static final class Build {
        private UploadListener mUploadListener;
        private HttpCallback<? extends ResponseCallback.RESPONSE> mHttpCallback;
        private Object mParam;
        private String mUrl;
        private HttpConfig mHttpConfig;
        private Method method;
        private Function<? super Flowable<Throwable>, ? extends Publisher<?>> mRetryHandler;

        /**
         * Package-private, so code outside this package starts from SunmiHttp.request.
         */
        Build() {
            mParam = null;
            mUrl = "";
            method = Method.POST;
        }

        public Build httpConfig(HttpConfig config) {
            mHttpConfig = config;
            return this;
        }

        public Build uploadListener(UploadListener uploadListener) {
            this.mUploadListener = uploadListener;
            return this;
        }


        public Build httpCallback(HttpCallback<? extends ResponseCallback.RESPONSE> httpCallback) {
            this.mHttpCallback = httpCallback;
            return this;
        }

        public Build params(Object param) {
            mParam = param;
            return this;
        }

        public Build url(String url) {
            mUrl = url;
            return this;
        }

        public Build get() {
            method = Method.GET;
            return this;
        }

        public Build put() {
            method = Method.PUT;
            return this;
        }

        public Build delete() {
            method = Method.DELETE;
            return this;
        }

        public Build retryHandler(Function<? super Flowable<Throwable>, ? extends Publisher<?>> handler) {
            mRetryHandler = handler;
            return this;
        }

        public Request build() {
            // A null or empty URL fails here, before any setup or network work.
            if (TextUtils.isEmpty(mUrl)) {
                throw new IllegalStateException("url required.");
            }
            return new Request(mUrl, method, mParam, mHttpCallback, mUploadListener, mHttpConfig, mRetryHandler);
        }

    }

}
