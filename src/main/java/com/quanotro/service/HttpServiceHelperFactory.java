/*
 * Creates the helper that prepares request parameters, either the custom class set on the builder
 * or one chosen by the builder's secret mode.
 */
package com.quanotro.service;

import com.quanotro.util.LogSunmi;

/**
 * Description : 辅助工厂，用来生成当前http请求前参数加密辅助类
 */
public class HttpServiceHelperFactory {

    public static AbsBaseHelper get(HttpConfig.Builder builder){
        AbsBaseHelper helper=null;
        Class<? extends AbsBaseHelper> clz = builder.getHelper();
        try {
            if (clz == null) {
                // With no custom class, AES mode gives the AES helper and every other mode the DES
                // helper.
                switch (builder.secretMode) {
                    case AES:
                        helper = new AESHttpServiceHelper();
                        break;
                    default:
                        helper = new DESHttpServiceHelper();
                        break;
                }
            }else{
                // Needs an accessible no-argument constructor; if creation fails, the error is
                // logged and null is returned.
                helper=clz.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogSunmi.e("HttpServiceHelperFactory","get httpService helper error");
        }
        return helper;

    }



}
