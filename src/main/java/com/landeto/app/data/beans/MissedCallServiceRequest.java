/*
 * Holds the settings for one missed-call service request and turns the user name and hash into
 * form parameters. The URL is kept alongside them but is not one of the parameters.
 */
package com.landeto.app.data.beans;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MissedCallServiceRequest {

    private String url;
    private String userName;
    private String md5Hash;

    public MissedCallServiceRequest() {
    }

    /**
     * Returns a new list on each call, with username, md5hash and a fixed flush value of 1 in that
     * order.
     */
    public List<NameValuePair> toHttpParams() {
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("username", userName));
        requestParams.add(new BasicNameValuePair("md5hash", md5Hash));
        requestParams.add(new BasicNameValuePair("flush", "1"));
        return requestParams;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }
}
