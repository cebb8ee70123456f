/*
 * The logged-in user as login returns it: the session token plus the profile that user/get fills
 * in afterwards. UserManager stores the whole object as JSON.
 */
package com.fentevel.sdk.v5.model;

public class User {
    private String token;
    private UserInfo userInfo;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
