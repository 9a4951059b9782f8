/*
 * Stand-in for HttpsRequest (not served here): only the members this app calls. It is the served
 * com.github.kevinsawicki.http.HttpRequest (http-request 6.0), which does all the HTTP work; the
 * static factories and the chained setters the app uses are narrowed to return HttpsRequest.
 * HttpsRequest.Base64 and HttpsRequest.HttpRequestException are the inherited HttpRequest ones.
 */
package com.github.kevinsawicki.http;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class HttpsRequest extends HttpRequest {

    public HttpsRequest(CharSequence url, String method) throws HttpRequestException {
        super(url, method);
    }

    public HttpsRequest(URL url, String method) throws HttpRequestException {
        super(url, method);
    }

    public static HttpsRequest get(CharSequence url) throws HttpRequestException {
        return new HttpsRequest(url, METHOD_GET);
    }

    /** GET on url with params appended as its query, URL-encoded first if encode is true. */
    public static HttpsRequest get(CharSequence url, Map<?, ?> params, boolean encode) {
        String withParams = append(url, params);
        return get(encode ? encode(withParams) : withParams);
    }

    public static HttpsRequest post(CharSequence url) throws HttpRequestException {
        return new HttpsRequest(url, METHOD_POST);
    }

    @Override
    public HttpsRequest header(String name, String value) {
        super.header(name, value);
        return this;
    }

    @Override
    public HttpsRequest accept(String accept) {
        super.accept(accept);
        return this;
    }

    @Override
    public HttpsRequest acceptJson() {
        super.acceptJson();
        return this;
    }

    @Override
    public HttpsRequest acceptCharset(String acceptCharset) {
        super.acceptCharset(acceptCharset);
        return this;
    }

    @Override
    public HttpsRequest contentType(String contentType) {
        super.contentType(contentType);
        return this;
    }

    @Override
    public HttpsRequest contentType(String contentType, String charset) {
        super.contentType(contentType, charset);
        return this;
    }

    @Override
    public HttpsRequest authorization(String authorization) {
        super.authorization(authorization);
        return this;
    }

    @Override
    public HttpsRequest basic(String name, String password) {
        super.basic(name, password);
        return this;
    }

    @Override
    public HttpsRequest connectTimeout(int timeout) {
        super.connectTimeout(timeout);
        return this;
    }

    @Override
    public HttpsRequest readTimeout(int timeout) {
        super.readTimeout(timeout);
        return this;
    }

    @Override
    public HttpsRequest followRedirects(boolean followRedirects) {
        super.followRedirects(followRedirects);
        return this;
    }

    @Override
    public HttpsRequest useCaches(boolean useCaches) {
        super.useCaches(useCaches);
        return this;
    }

    @Override
    public HttpsRequest form(Map<?, ?> values) throws HttpRequestException {
        super.form(values);
        return this;
    }

    @Override
    public HttpsRequest send(CharSequence value) throws HttpRequestException {
        super.send(value);
        return this;
    }

    @Override
    public HttpsRequest receive(OutputStream output) throws HttpRequestException {
        super.receive(output);
        return this;
    }
}
