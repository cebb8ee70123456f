/*
 * Authorization data that Gson can fill from either of two field layouts, with getters that merge
 * the layouts so callers read one value whichever layout was sent. The direct fields take
 * precedence in the plain getters, while the Mqtt getters and getAwsClientId prefer the old-layout
 * fields and fall back to the direct ones. Temporary credentials sit in a nested object, and their
 * convenience getters return null when that object is absent.
 */
package com.fentevel.sdk.v5.model;

import com.google.gson.annotations.SerializedName;

/**
 * 授权数据
 * 
 * 支持两种格式：
 * 1. 新格式（直接字段）：identityId, endpoint, token, identityPoolId, region
 * 2. 旧格式（MQTT风格）：clientId, domain, username, password
 */
public class Policy {

    // 新格式字段
    private String identityId;
    private String endpoint;
    private String token;
    private String identityPoolId;
    private String region;
    private String iotEndpoint;

    // AWS临时凭证
    private Credentials credentials;

    // 旧格式字段（MQTT风格，用于映射）
    @SerializedName("clientId")
    private String mqttClientId;
    /**
     * As with clientId above, domain, username and password are read into mqtt-prefixed fields
     * under their old key names, so old-layout input leaves the direct fields null.
     */
    @SerializedName("domain")
    private String mqttDomain;
    @SerializedName("username")
    private String mqttUsername;
    @SerializedName("password")
    private String mqttPassword;

    // Getters - 统一访问方法，兼容两种格式
    public String getIdentityId() {
        // If both layouts arrive, identityId wins here, while getMqttClientId and getAwsClientId
        // resolve the same pair the other way round.
        return identityId != null ? identityId : mqttClientId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public String getEndpoint() {
        // Checks three sources in order: endpoint, then iotEndpoint, then the old domain;
        // getMqttDomain never looks at iotEndpoint.
        if (endpoint != null) return endpoint;
        if (iotEndpoint != null) return iotEndpoint;
        return mqttDomain;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getToken() {
        return token != null ? token : mqttUsername;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIdentityPoolId() {
        // Maps the old password onto identityPoolId, just as getToken maps the old username onto
        // token.
        return identityPoolId != null ? identityPoolId : mqttPassword;
    }

    public void setIdentityPoolId(String identityPoolId) {
        this.identityPoolId = identityPoolId;
    }

    public String getRegion() {
        // Has no old-layout counterpart, so old-layout input leaves it null.
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    // 兼容旧字段名
    public String getAwsClientId() {
        return mqttClientId != null ? mqttClientId : identityId;
    }


    public String getAccessKeyId() {
        // Reads the nested field directly; a missing credentials object yields null instead of an
        // exception, as it does in the three getters below.
        return credentials != null ? credentials.accessKeyId : null;
    }

    public String getSecretAccessKey() {
        return credentials != null ? credentials.secretAccessKey : null;
    }

    public String getSessionToken() {
        return credentials != null ? credentials.sessionToken : null;
    }

    public String getCredentialsExpiration() {
        return credentials != null ? credentials.expiration : null;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    // MQTT风格的getter（用于兼容旧代码）
    public String getMqttClientId() {
        return mqttClientId != null ? mqttClientId : identityId;
    }

    public String getMqttDomain() {
        return mqttDomain != null ? mqttDomain : endpoint;
    }

    public String getMqttUsername() {
        return mqttUsername != null ? mqttUsername : token;
    }

    public String getMqttPassword() {
        return mqttPassword != null ? mqttPassword : identityPoolId;
    }

    /**
     * AWS临时凭证
     */
    public static class Credentials {
        private String accessKeyId;
        private String secretAccessKey;
        private String sessionToken;
        private String expiration;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        public String getSecretAccessKey() {
            return secretAccessKey;
        }

        public void setSecretAccessKey(String secretAccessKey) {
            this.secretAccessKey = secretAccessKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public void setSessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
        }

        public String getExpiration() {
            return expiration;
        }

        public void setExpiration(String expiration) {
            this.expiration = expiration;
        }
    }
}
