package com.quanotro.service;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * @Description: 基础Http客户端服务接口
 */
public interface HttpService {


    /**
     * 自定义参数的post请求
     *
     * @param httpPath
     * @param map
     * @return
     */
    @FormUrlEncoded
    @POST
    Single<String> postRequest(@Url String httpPath, @FieldMap Map<String, String> map);

    /**
     * 自定义参数的get请求
     *
     * @param httpPath
     * @param map
     * @return
     */
    @GET
    Single<String> getRequest(@Url String httpPath, @QueryMap Map<String, String> map);

    /**
     * 自定义put参数请求
     * @param httpPath
     * @param map
     * @return
     */
    @FormUrlEncoded
    @PUT
    Single<String> putRequest(@Url String httpPath,@FieldMap Map<String,String> map);

    /**
     * 自定义delete参数请求
     * @param httpPath
     * @param map
     * @return
     */
    @FormUrlEncoded
    @HTTP(method = "DELETE", hasBody = true)
    Single<String> deleteRequest(@Url String httpPath,@FieldMap Map<String,String> map);

    /**
     * post
     * 请求方法
     *
     * @param httpUrl     请求路径
     * @param version     当前版本号
     * @param param       加密后参数
     * @param isEncrypted 是否加密
     * @param timeStamp   当前时间戳
     * @param randomNum   随机生成6位正整数
     * @param timeZone    当前时区
     * @param language    系统语言
     * @param sign        签名串
     * @return
     */
    @FormUrlEncoded
    @POST
    Single<String> postRequest(@Url String httpUrl, @Field("version") String version,
                               @Field("params") String param,
                               @Field("isEncrypted") String isEncrypted,
                               @Field("timeStamp") String timeStamp,
                               @Field("randomNum") String randomNum,
                               @Field("timeZone") String timeZone,
                               @Field("language") String language,
                               @Field("sign") String sign);

    /**
     * get
     * 请求方法
     * @param httpUrl     请求路径
     * @param version     当前版本号
     * @param param       加密后参数
     * @param isEncrypted 是否加密
     * @param timeStamp   当前时间戳
     * @param randomNum   随机生成6位正整数
     * @param timeZone    当前时区
     * @param language    系统语言
     * @param sign        签名串
     * @return
     */
    @GET
    Single<String> getRequest(@Url String httpUrl, @Query("version") String version,
                               @Query("params") String param,
                               @Query("isEncrypted") String isEncrypted,
                               @Query("timeStamp") String timeStamp,
                               @Query("randomNum") String randomNum,
                               @Query("timeZone") String timeZone,
                               @Query("language") String language,
                               @Query("sign") String sign);

    /**
     * 文件上传
     *
     * @param url       上传文件的路径
     * @param multipart 上传的包含文件的多组份body（包含文件参数和普通参数）
     * @return 上传文件结果的单个数据流
     */
    @POST
    Single<String> uploadFile(@Url String url, @Body MultipartBody multipart);


    @Multipart
    @POST
    Single<String> uploadFiles(@Url String url,@PartMap Map<String,RequestBody> requestBodyMap,@Part List<MultipartBody.Part> parts);


    /**
     * 文件下载
     *
     * @param url   下载文件路径
     * @param range 开始下载位置
     * @return singe单数据流，没有分片段下载 ，这里的HttpResponse用Body
     */
    @Streaming
    @GET
    Single<ResponseBody> downLoadFile(@Url String url, @Header("RANGE") String range);



    /************************************* 自定义加密方式API接口****************************************************/

    /**
     * 自定义加密方式 get请求封装
     *
     * @param httpUrl
     * @param version
     * @param param
     * @param isEncrypted
     * @param timeStamp
     * @param randomNum
     * @param timeZone
     * @param language
     * @param sign
     * @return
     */
    @FormUrlEncoded
    @POST
    Observable<String> customGetObservable(@Url String httpUrl, @Field("version") String version,
                                           @Field("params") String param,
                                           @Field("isEncrypted") String isEncrypted,
                                           @Field("timeStamp") String timeStamp,
                                           @Field("randomNum") String randomNum,
                                           @Field("timeZone") String timeZone,
                                           @Field("language") String language,
                                           @Field("sign") String sign);

    /**
     * 自定义加密方式 get请求封装
     *
     * @param httpUrl
     * @param version
     * @param param
     * @param isEncrypted
     * @param timeStamp
     * @param randomNum
     * @param timeZone
     * @param language
     * @param sign
     * @return
     */
    @FormUrlEncoded
    @POST
    Flowable<String> customGetFlowable(@Url String httpUrl, @Field("version") String version,
                                       @Field("params") String param,
                                       @Field("isEncrypted") String isEncrypted,
                                       @Field("timeStamp") String timeStamp,
                                       @Field("randomNum") String randomNum,
                                       @Field("timeZone") String timeZone,
                                       @Field("language") String language,
                                       @Field("sign") String sign);

    /**
     * 自定义加密方式 post请求封装
     *
     * @param httpUrl
     * @param version
     * @param param
     * @param isEncrypted
     * @param timeStamp
     * @param randomNum
     * @param timeZone
     * @param language
     * @param sign
     * @return
     */
    @FormUrlEncoded
    @POST
    Observable<String> customPostObservable(@Url String httpUrl, @Field("version") String version,
                                            @Field("params") String param,
                                            @Field("isEncrypted") String isEncrypted,
                                            @Field("timeStamp") String timeStamp,
                                            @Field("randomNum") String randomNum,
                                            @Field("timeZone") String timeZone,
                                            @Field("language") String language,
                                            @Field("sign") String sign);

    /**
     * 自定义加密方式 post请求封装
     *
     * @param httpUrl
     * @param version
     * @param param
     * @param isEncrypted
     * @param timeStamp
     * @param randomNum
     * @param timeZone
     * @param language
     * @param sign
     * @return
     */
    @FormUrlEncoded
    @POST
    Flowable<String> customPostFlowable(@Url String httpUrl, @Field("version") String version,
                                        @Field("params") String param,
                                        @Field("isEncrypted") String isEncrypted,
                                        @Field("timeStamp") String timeStamp,
                                        @Field("randomNum") String randomNum,
                                        @Field("timeZone") String timeZone,
                                        @Field("language") String language,
                                        @Field("sign") String sign);

    /**
     * 自定义加密方式 get请求封装
     *
     * @param httpUrl
     * @return
     */
    @Streaming
    @GET
    Observable<ResponseBody> dwonLoadFile(@Url String httpUrl, @Query("version") String version,
                                          @Query("params") String param,
                                          @Query("isEncrypted") String isEncrypted,
                                          @Query("timeStamp") String timeStamp,
                                          @Query("randomNum") String randomNum,
                                          @Query("timeZone") String timeZone,
                                          @Query("language") String language,
                                          @Query("sign") String sign);

    /**
     * 自定义加密方式 get请求封装
     *
     * @param httpUrl
     * @return
     */
    @Streaming
    @GET
    Observable<ResponseBody> dwonLoadFile(@Url String httpUrl);

    /******************************************同步请求*********************************************/
    /**
     * 同步post请求方式
     * @param httpPath
     * @param map
     * @return
     */
    @POST
    @FormUrlEncoded
    Call<ResponseBody> synPostHttp(@Url String httpPath, @FieldMap Map<String,String> map);

    /**
     * 同步getup请求
     * @param httpPath
     * @param map
     * @return
     */
    @GET
    Call<ResponseBody> synGetHttp(@Url String httpPath,@QueryMap Map<String,String> map);

    /**
     * 同步putup请求
     * @param httpPath
     * @param map
     * @return
     */
    @PUT
    @FormUrlEncoded
    Call<ResponseBody> synPutHttp(@Url String httpPath,@FieldMap Map<String,String> map);

    /**
     * 同步delete请求
     * @param httpPath
     * @param map
     * @return
     */
    @HTTP(method = "DELETE", hasBody = true)
    @FormUrlEncoded
    Call<ResponseBody> synDeleteHttp(@Url String httpPath,@FieldMap Map<String,String> map);

    /**
     * 以body方式请求 rxjava2
     * @param httpPath
     * @param body
     * @return
     */
    @POST
    Single<String> postRequest(@Url String httpPath,@Body RequestBody body);

    /**
     * 以body方式请求
     * @param httpPath
     * @param body
     * @return
     */
    @POST
    Call<ResponseBody> synPostHttp(@Url String httpPath,@Body RequestBody body);

    /**
     * 文件同步上传
     * @param url
     * @param multipart
     * @return
     */
    @POST
    Call<ResponseBody> synuploadFile(@Url String url, @Body MultipartBody multipart);

}
