package com.quanotro.service;

/**
 * Form field names shared by the request helpers; application is the fallback content type for
 * file parts.
 */
public interface ParamsKey {
    String version="version";
    String params="params";
    String timeStamp="timeStamp";
    String randomNum="randomNum";
    String timeZone="timeZone";
    String language="language";
    String sign="sign";
    String file="file";

    String isEncrypted="isEncrypted";
    String application="application/octet-stream";
}
