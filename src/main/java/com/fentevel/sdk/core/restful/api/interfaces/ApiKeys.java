/*
 * Holds the relative REST endpoint paths as string constants. Most sit under the app-service
 * prefix and cover login, registration, the user record, products, device listing and binding,
 * property query and control. GET_DEVICE_CER alone uses the open-service prefix.
 */
package com.fentevel.sdk.core.restful.api.interfaces;

public interface ApiKeys {
    // 用户登录
    public static final String USER_LOGIN = "app-service/user/login";
    // 注册
    public static final String USER_REGISTER = "app-service/user/register";
    // GET USER
    public static final String GET_USER_INFO = "app-service/user/get";
    // 获取产品列表
    public static final String PRODUCT_LIST = "app-service/product/list";
    // 获取设备列表
    public static final String DEVICE_LIST = "app-service/user/device/list";
    // 用户绑定设备
    public static final String BIND_DEVICE = "app-service/user/device/bind";
    // 查询设备物模型
    public static final String QUERY_PROPERTY = "app-service/device/property/query";
    // 用户下发属性
    public static final String CONTROL = "app-service/device/control";
    // Get device certificate
    public static final String GET_DEVICE_CER = "open-service/device/certificate/get";
    // Add basic policy
    public static final String ADD_POLICY = "app-service/user/client/generate";
    // generate client ID
    public static final String GENERATE_CLIENT = "app-service/user/client/generate";


    /**
     * Data-point listing sits under its own data-point path rather than under the user or device
     * paths.
     */
    public static final String DATAPOINT_LIST = "app-service/data-point/list";
}
