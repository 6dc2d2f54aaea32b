/*
 * HTTP verbs a Request can use; the builder defaults to POST.
 */
package com.quanotro.http;

public enum Method {
    GET,
    POST,
    PUT,
    DELETE
}
