/*
 * Defines the contract for helpers that turn a parameter bean and an HttpConfig.Builder into
 * request content: form field maps, multipart bodies for file uploads and part maps. The constants
 * are the form keys those helpers write. Two shared utilities build file parts and plain-text
 * parts.
 */
package com.quanotro.service;

import android.text.TextUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class AbsBaseHelper {
    public static final String VERSION = "version";
    public static final String PARAM = "params";
    public static final String TIMESTAMP = "timeStamp";
    public static final String RANDOM_NUM = "randomNum";
    public static final String TIMEZONE = "timeZone";
    public static final String LANGUAGE = "language";
    public static final String SIGN = "sign";
    public static final String REGION = "region";
    public static final String FILE = "file";
    public static final String IS_ENCRYPTED = "isEncrypted";    // 1-加密；0-未加密
    public static final String DEFAULT_MEDIA_TYPE = "application/octet-stream";
    public static final String PARAMS_MSN = "msn";
    public static final String PARAMS_NONCE = "nonce";
    public static final String PARAMS_TIMESTAMP = "timestamp";

    public abstract void initParam(Object paramBean, HttpConfig.Builder builder);

    public abstract Map<String, String> getFieldMap();

    /**
     * file request
     *
     * @param filePathList 文件路径列表
     */
    public abstract MultipartBody getRequestBody(ArrayList<String> filePathList,String paramStr);


    public abstract MultipartBody getRequestBody(String filePath, long startposition, long endPosition);

    public abstract Map<String, RequestBody> getRequestParamsBody();

    /**
     * 需要处理头部处理的在此添加
     */
    public Interceptor headInterceptor() {
        // A null result means no extra header interceptor; subclasses override this to supply one.
        return null;
    }

    /**
     * Null or empty input gives an empty list. Paths that do not exist are skipped without error,
     * so the result can be shorter than the input. The MIME type comes from the file name through
     * URLConnection's file name map, and a name the map does not know gets
     * application/octet-stream. Every part uses the same form key, "file" when key is empty.
     */
    protected ArrayList<MultipartBody.Part> getRequestFilesToMultipartBodyParts(ArrayList<String> filePathList,String key) {
        if (filePathList == null || filePathList.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<MultipartBody.Part> parts = new ArrayList<>(filePathList.size());
        for (String filePath : filePathList) {
            File file = new File(filePath);
            if (!file.exists()) {
                continue;
            }
            String contentTypeFor = URLConnection.getFileNameMap().getContentTypeFor(filePath);
            RequestBody fileBody = RequestBody.create(
                    TextUtils.isEmpty(contentTypeFor) ? MediaType.parse(DEFAULT_MEDIA_TYPE) : MediaType.parse(contentTypeFor),
                    file);

            String newKey = TextUtils.isEmpty(key)?FILE:key;

            MultipartBody.Part part = MultipartBody.Part.createFormData(newKey, file.getName(), fileBody);
            parts.add(part);
        }
        return parts;
    }

    protected RequestBody paramToRequestBody(String param) {
        // OkHttp encodes the string as UTF-8 because this media type names no charset.
        return RequestBody.create(MediaType.parse("text/plain"), param);
    }
}
