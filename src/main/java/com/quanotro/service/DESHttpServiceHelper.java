/*
 * Variant of HttpServiceHelper that DES-encodes the parameter string with the secret key and IV.
 * It adds an isEncrypted value of "1" or "0" to each field map, multipart builder and part map the
 * superclass builds.
 */
package com.quanotro.service;

import com.quanotro.util.DesUtils;
import com.quanotro.util.MD5Utils;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class DESHttpServiceHelper extends HttpServiceHelper {

    @Override
    public void initParam(Object paramBean, HttpConfig.Builder builder) {
        super.initParam(paramBean, builder);
        // Must come after super.initParam and before the sign, because the sign includes this
        // flag.
        this.isEncrypted = builder.isEncrypted() ? "1" : "0";
        // Unlike the AES helper, the sign uses param and the real flag; for example, an encrypted
        // builder puts "1" between param and timeStamp.
        this.sign = MD5Utils.md5(param + isEncrypted + timeStamp + randomNum + MD5Utils.md5(builder.getSignKey()));
    }


    @Override
    String secretEncodeParam(String sourceParamStr, HttpConfig.Builder builder) throws Exception {
        return DesUtils.encode(builder.getSecretKey(), sourceParamStr, builder.getSecretIV()).trim();
    }

    @Override
    public Map<String, String> getFieldMap() {
        Map<String, String> fieldMap = super.getFieldMap();
        // Adds the flag on top of the superclass fields, so the server receives it next to the
        // sign it is part of.
        fieldMap.put(IS_ENCRYPTED, isEncrypted);
        return fieldMap;
    }

    @Override
    public MultipartBody.Builder getMultipartParamsBodyBuilder() {
        return super.getMultipartParamsBodyBuilder()
                .addFormDataPart(IS_ENCRYPTED, isEncrypted);
    }

    @Override
    public Map<String, RequestBody> getRequestParamsBody() {
        Map<String, RequestBody> params = super.getRequestParamsBody();
        params.put(IS_ENCRYPTED, paramToRequestBody(isEncrypted));
        return params;
    }
}
