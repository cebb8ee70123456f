/*
 * The profile fields that user/get returns for the logged-in user.
 */
package com.fentevel.sdk.v5.model;

public class UserInfo {
    private String userId;
    private String account;
    private String nickname;
    private String email;
    private String phone;

    public String getAccount() {
        return account;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }
}
