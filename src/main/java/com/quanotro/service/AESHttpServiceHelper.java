/*
 * Variant of HttpServiceHelper that AES-encodes the parameter string with the secret key. Its sign
 * is the MD5 of sourceParamStr, a fixed "0", timeStamp, randomNum and the MD5 of the sign key.
 */
package com.quanotro.service;

import com.quanotro.util.AesUtils;
import com.quanotro.util.MD5Utils;

public class AESHttpServiceHelper extends HttpServiceHelper {

    @Override
    public void initParam(Object paramBean, HttpConfig.Builder builder) {
        super.initParam(paramBean, builder);
        this.sign = MD5Utils.md5(sourceParamStr + "0" + timeStamp + randomNum + MD5Utils.md5(builder.getSignKey()));
    }

    @Override
    String secretEncodeParam(String sourceParamStr, HttpConfig.Builder builder) throws Exception {
        return AesUtils.encode(builder.getSecretKey(), sourceParamStr).trim();
    }
}
