/*
 * Declares how HTTP requests are built from name-value parameters and executed, returning either
 * the response body as text or only the status code.
 */
package com.landeto.app.http;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public interface IHttpApi {
    
HttpPost createHttpPost(String url, List<NameValuePair> rewuestParams);
HttpGet createHttpGet(String url, List<NameValuePair> rewuestParams);
/**
 * The flag asks the implementation to mark the request as UTF-8 text.
 */
HttpGet createHttpGet(String url, List<NameValuePair> requestParams, boolean addUTF8Encoding);

String doHttpRequest(HttpRequestBase httpRequest) throws IllegalArgumentException, ConnectException, IOException;

int doHttpRequestAndGetResponseStatusCode(HttpRequestBase httpRequest) throws IllegalArgumentException, ConnectException, IOException;

}
