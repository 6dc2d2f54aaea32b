/*
 * Builds the common request fields for HTTP calls and packs them into a form field map, a
 * multipart body or a map of part bodies. initParam must run first: it fills the protected fields
 * from the app context, turns the request object into JSON text and, when the builder asks for
 * encryption, passes that text through the subclass's secretEncodeParam. getFieldMap,
 * getMultipartParamsBodyBuilder and getRequestParamsBody then read those same fields, so one
 * instance carries one request's values at a time. File upload bodies start from the multipart
 * builder with these fields and append one part per file.
 */
package com.quanotro.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.quanotro.http.PartUploadRequestBody;
import com.quanotro.util.AppUtil;
import com.quanotro.util.DateUtilsSunmi;
import com.quanotro.util.I18NUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 请求参数的辅助类
 */
public abstract class HttpServiceHelper extends AbsBaseHelper {


    protected String version;
    protected String param;
    /**
     * JSON text of the request object before encryption; param holds the value actually sent under
     * "params", which equals this text only when encryption is off.
     */
    protected String sourceParamStr;
    protected String isEncrypted;
    protected String timeStamp;
    protected String randomNum;
    protected String timeZone;
    protected String language;
    protected String sign;
    protected String region;

    @Override
    public void initParam(Object requestParamBean, HttpConfig.Builder builder) {
        version = AppUtil.getVersionName(builder.getAppContext());
        // The JSON text must be built before the next line, because encryption works on this
        // string, not on the original object.
        sourceParamStr=getParamString(requestParamBean);
        param=createJsonHttpParameter(sourceParamStr,builder);
        timeStamp=DateUtilsSunmi.getGMTime()+"";
        // Math.random() lies in [0, 1), so the product lies in [100000, 1000000) and the cast
        // gives a six-digit number from 100000 to 999999; for example 0.5 gives 5.5 * 100000 =
        // 550000.
        randomNum=String.valueOf((int)((Math.random()*9+1)*100000));
        timeZone= I18NUtils.getCurrentTimeZone();
        language=I18NUtils.getCurrentLanguage(builder.getAppContext());
        // Country code of the app's current locale, sent as the "region" field.
        region=builder.getAppContext().getResources().getConfiguration().locale.getCountry();

    }


    /**
     * 转成json格式的参数
     * @param requestParamBean
     * @return
     */
    private String getParamString(Object requestParamBean){
        // Null, and a String that is empty after trimming, both become "{}", so the server always
        // gets a JSON object; a non-blank String is passed on untrimmed, since the trimmed copy is
        // used only for the check.
        if(requestParamBean == null){
            requestParamBean="{}";
        }else if(requestParamBean instanceof String){
            String param=((String)requestParamBean).trim();
            if(TextUtils.isEmpty(param)){
                requestParamBean="{}";
            }
        }
        // A String is taken as JSON text already; anything else is serialized.
        return requestParamBean instanceof String ? (String) requestParamBean : JSON.toJSONString(requestParamBean);
    }

    /**
     * 加密参数
     * @param paramStr
     * @return
     */
    private String createJsonHttpParameter(String paramStr,HttpConfig.Builder builder) {
        // With encryption on, the subclass decides the cipher; with it off, the plain JSON text is
        // sent as is.
        if(builder.isEncrypted()){
            try {
                return secretEncodeParam(paramStr,builder);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure of the subclass is rethrown unchecked, so initParam stops and no
                // request is built with unencrypted data.
                throw new IllegalStateException("参数加密失败", e);
            }
        }
        return paramStr;
    }

    abstract String secretEncodeParam(String paramStr,HttpConfig.Builder builder) throws Exception;
    @Override
    public Map<String, String> getFieldMap() {
        // Same fields under the same key strings as the multipart builder, for the @FieldMap
        // methods of HttpService; values are whatever the last initParam left.
        Map<String,String> fieldMap=new HashMap<>();
        fieldMap.put("version",version);
        fieldMap.put("params",param);
        fieldMap.put("timeStamp",timeStamp);
        fieldMap.put("randomNum",randomNum);
        fieldMap.put("timeZone",timeZone);
        fieldMap.put("language",language);
        fieldMap.put("region",region);
        fieldMap.put("sign",sign);
        return fieldMap;
    }

    /**************************************MultipartBody部分***************************************************************/
    /**
     * 创建单文件MultipartBody
     *
     * @param filePath
     * @return
     */
    public MultipartBody getRequestBody(String filePath) throws RuntimeException {
        // The existence check happens here before delegating; the list-based overloads build a
        // part from each path as given.
        File file = new File(filePath);
        if (!file.exists()) {
            throw new RuntimeException("上传文件不存在！！！");
        }
        ArrayList<String> filepathList = new ArrayList<>(1);
        filepathList.add(filePath);
        return getRequestBody(filepathList);
    }

    public MultipartBody getRequestBody(ArrayList<String> filepathList) {
        // An empty key makes every file part use the field name ParamsKey.file ("file").
        return getRequestBody(filepathList, "");
    }

    /**
     * 创建多文件MultipartBody
     *
     * @param filepathList
     * @return
     */
    @Override
    public MultipartBody getRequestBody(ArrayList<String> filepathList, String key) {
        MultipartBody.Builder builder = getMultipartParamsBodyBuilder();

        // An empty list yields a body holding only the common fields from the builder.
        for (int i = 0; i < filepathList.size(); i++) {
            String path = filepathList.get(i);
            File file = new File(path);
            //自适应文件类型参数
            String type = URLConnection.getFileNameMap().getContentTypeFor(path);
            // The content type is looked up from the path's extension; an unknown extension gives
            // null or empty, and the part then falls back to application/octet-stream. Every file
            // goes under the same field name, so several files share one key.
            builder.addFormDataPart(TextUtils.isEmpty(key) ? ParamsKey.file : key, file.getName(), RequestBody.create(TextUtils.isEmpty(type) ? MediaType.parse(ParamsKey.application) : MediaType.parse(type), file));
        }
        return builder.build();
    }

    /**
     * 创建按字节区间上传单文件的MultipartBody
     *
     * @param filePath
     * @param startUploadBytes
     * @param endUploadBytes
     * @return
     * @throws RuntimeException
     */
    @Override
    public MultipartBody getRequestBody(String filePath, long startUploadBytes, long endUploadBytes) throws RuntimeException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new RuntimeException("上传文件不存在！！！");
        }
        MultipartBody.Builder builder = getMultipartParamsBodyBuilder();
        //自适应文件类型参数
        String type = URLConnection.getFileNameMap().getContentTypeFor(filePath);
        // Sends only the byte range from startUploadBytes to endUploadBytes of the file, via
        // PartUploadRequestBody, so a large file can be uploaded in pieces, each with the common
        // fields.
        builder.addFormDataPart(ParamsKey.file, file.getName(),
                new PartUploadRequestBody(TextUtils.isEmpty(type) ? MediaType.parse("application/octet-stream") : MediaType.parse(type), file, startUploadBytes, endUploadBytes));
        return builder.build();
    }

    /**
     * 创建 MultipartBody builder
     *
     * @return
     */
    public MultipartBody.Builder getMultipartParamsBodyBuilder() {
        // Parts are written in the order added, so these common fields always come before any file
        // parts the callers append; it reads the fields set by initParam.
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(ParamsKey.version, version)
                .addFormDataPart(ParamsKey.params, param)
                .addFormDataPart(ParamsKey.timeStamp, timeStamp)
                .addFormDataPart(ParamsKey.randomNum, randomNum)
                .addFormDataPart(ParamsKey.timeZone,timeZone)
                .addFormDataPart(ParamsKey.language,language)
                .addFormDataPart("region",region)
                .addFormDataPart(ParamsKey.sign,sign);
    }


    /**************************************普通文件部分***************************************************************/

    @Override
    public Map<String, RequestBody> getRequestParamsBody() {
        // Part bodies for the @PartMap argument of HttpService.uploadFiles, which sends these
        // fields next to a separate list of file parts.
        Map<String,RequestBody> params=new HashMap<>();
        params.put(ParamsKey.version,paramToRequestBody(version));
        params.put(ParamsKey.params,paramToRequestBody(param));
        params.put(ParamsKey.timeStamp,paramToRequestBody(timeStamp));
        params.put(ParamsKey.randomNum,paramToRequestBody(randomNum));
        params.put(ParamsKey.timeZone,paramToRequestBody(timeZone));
        params.put(ParamsKey.language,paramToRequestBody(language));
        params.put("region",paramToRequestBody(region));
        params.put(ParamsKey.sign,paramToRequestBody(sign));
        return params;
    }


}
