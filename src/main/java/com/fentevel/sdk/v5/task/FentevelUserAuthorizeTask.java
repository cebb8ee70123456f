/*
 * Logs a user in with either an account and password or an existing token, loads the user profile,
 * refreshes the product list, preloads each product's data-point definitions one at a time, and
 * then sets up MQTT before reporting the user. Each step starts inside the previous HTTP callback,
 * so control runs loginUser or loginByToken, then fetchProductList, preloadProductDataPoints,
 * preloadProductDataPointAt repeated per product, initMqtt, and initPahoMqtt or initAwsMqtt, which
 * ends in onComplete. Shared state lives in the UserManager singleton: merchant id, user, user
 * info, product list and per-product data points. Login and profile failures clear the user and
 * end in onError, while product, data-point and MQTT failures are logged and the chain carries on.
 */
package com.fentevel.sdk.v5.task;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.mqtt.MqttManagerFactory;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.constant.FentevelConstants;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.BaseHttpListResponse;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.Policy;
import com.fentevel.sdk.v5.model.Product;
import com.fentevel.sdk.v5.model.User;
import com.fentevel.sdk.v5.model.UserInfo;

import java.util.List;

import okhttp3.Headers;

/**
 * The task's result is the User held by UserManager at the end of the chain. The constructor is
 * private, so instances come only from Builder, and all inputs are fixed once built.
 */
public class FentevelUserAuthorizeTask extends Task<User> {
    /**
     * Log tag used by every log line in this task; it is an instance field, not a static constant.
     */
    public final String TASK_NAME = "FentevelUserAuthorizeTask";
    /**
     * One shared parser, used only by extractErrorMessage to read server error bodies.
     */
    private static final Gson ERROR_GSON = new Gson();

    private String account;
    private String password;
    private String merchantId;
    /**
     * A non-empty token takes precedence over account and password in executeTask.
     */
    private String token;

    /**
     * May be null; the three callback overrides then do nothing, so the task runs without
     * reporting.
     */
    private FentevelTaskListener<User> listener;

    /**
     * setPhone and setEmail write the same account and password fields, so whichever is called
     * last wins. build performs no validation; missing credentials are only detected in
     * executeTask.
     */
    public static class Builder {

        private String account;
        private String password;
        private String merchantId;
        private String token;

        private FentevelTaskListener<User> listener;

        public Builder setPhone(String phone, String password) {
            this.account = phone;
            this.password = password;
            return this;
        }

        public Builder setEmail(String email, String password) {
            this.account = email;
            this.password = password;
            return this;
        }

        public Builder setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        /**
         * Setting a non-empty token makes executeTask use loginByToken and ignore any account and
         * password.
         */
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setListener(FentevelTaskListener<User> listener) {
            this.listener = listener;
            return this;
        }

        public FentevelUserAuthorizeTask build() {
            return new FentevelUserAuthorizeTask(this);
        }
    }

    private FentevelUserAuthorizeTask(Builder builder) {
        this.account = builder.account;
        this.password = builder.password;
        this.merchantId = builder.merchantId;
        this.token = builder.token;

        this.listener = builder.listener;
    }

    /**
     * Each of the three overrides forwards to the listener only when one was supplied.
     */
    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onComplete(User user) {
        if (listener != null) {
            listener.onComplete(user);
        }
    }

    @Override
    public void onError(FentevelErrorCode error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Entry point; reports onStart first, then exactly one of onError or, through the callback
     * chain, onComplete on the paths shown.
     */
    @Override
    public void executeTask() {
        try {
            // Input is rejected only when there is no token and either account or password is
            // empty. For example, token null, account "a" and password "" gives INVALID_PARAMETER,
            // while token "t" passes even with no account. The return after onError keeps any
            // request from being sent.
            onStart();

            // 检查输入参数
            if ((TextUtils.isEmpty(token))
                    && (TextUtils.isEmpty(account) || TextUtils.isEmpty(password))) {
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER, "账号和密码不能为空"));
                return;
            }

            // Same test as TextUtils.isEmpty(token) negated, so the branch agrees with the
            // validation above.
            if (token != null && !token.isEmpty()) {
                loginByToken();
            } else {
                loginUser();
            }

        } catch (Exception e) {
            // Any exception thrown while this method runs is logged and turned into a generic
            // LOGIN_UNKNOWN_ERROR without its message.
            FentevelLogUtil.e(TASK_NAME, "用户授权异常：" + e.getMessage());
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.LOGIN_UNKNOWN_ERROR));
        }
    }

    /**
     * 使用账号密码登录
     */
    void loginUser() {
        // 设置 MerchantId
        UserManager.getInstance().setMerchantId(merchantId);
        // The merchant id is stored in UserManager before the login request is issued.
        HttpManage.getInstance().loginUser(account, password, new HttpManage.ResultCallback<BaseHttpResponse<User>>() {

            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                FentevelLogUtil.e(TASK_NAME, "loginUser onError: " + (error != null ? error.getMsg() : "unknown"));
                FentevelUserAuthorizeTask.this.onError(createLoginError(error));
            }

            @Override
            public void onSuccess(int code, BaseHttpResponse<User> loginResponse) {
                // Success needs code 0 and a non-null info. Anything else, including a null
                // response, fails through createLoginError, which uses the response tips as the
                // message.
                if (loginResponse != null
                        && loginResponse.getCode() == 0
                        && loginResponse.getInfo() != null) {
                    // The user is stored before the profile request, because the profile success
                    // check below requires getUser() to be non-null.
                    UserManager.getInstance().setUser(loginResponse.getInfo());
                    HttpManage.getInstance().getUserInfo(new HttpManage.ResultCallback<BaseHttpResponse<UserInfo>>() {

                        @Override
                        public void onError(Headers headers, HttpManage.Error error) {
                            FentevelLogUtil.e(TASK_NAME, "getUserInfo onError: " + (error != null ? error.getMsg() : "unknown"));
                            // 用户信息获取失败时清除登录状态
                            UserManager.getInstance().clearUserCache();
                            // Rolls back the user stored at login so a failed profile fetch leaves
                            // no half-logged-in state.
                            UserManager.getInstance().setUser(null);
                            FentevelUserAuthorizeTask.this.onError(createLoginError(error));
                        }

                        @Override
                        public void onSuccess(int code, BaseHttpResponse<UserInfo> userinfoResponse) {
                            // The extra getUser() check fails the login if the user was cleared
                            // between the two requests.
                            if (userinfoResponse != null
                                    && userinfoResponse.getCode() == 0
                                    && userinfoResponse.getInfo() != null
                                    && UserManager.getInstance().getUser() != null) {
                                UserManager.getInstance().setUserInfo(userinfoResponse.getInfo());
                                // 登录成功后拉取产品列表
                                fetchProductList();
                            } else {
                                UserManager.getInstance().clearUserCache();
                                UserManager.getInstance().setUser(null);
                                FentevelUserAuthorizeTask.this.onError(createLoginError(userinfoResponse));
                            }
                        }
                    });

                } else {
                    FentevelUserAuthorizeTask.this.onError(createLoginError(loginResponse));
                }
            }
        });
    }

    /**
     * Always produces LOGIN_UNKNOWN_ERROR; a message is attached only when extractErrorMessage
     * finds a non-empty one.
     */
    private FentevelErrorCode createLoginError(HttpManage.Error error) {
        String errorMessage = extractErrorMessage(error);
        if (TextUtils.isEmpty(errorMessage)) {
            return FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.LOGIN_UNKNOWN_ERROR);
        }
        return FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.LOGIN_UNKNOWN_ERROR, errorMessage);
    }

    /**
     * Variant for well-formed responses that reported failure; a null response or empty tips
     * yields the bare error code.
     */
    private FentevelErrorCode createLoginError(BaseHttpResponse<?> response) {
        String errorMessage = response != null ? response.getTips() : null;
        if (TextUtils.isEmpty(errorMessage)) {
            return FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.LOGIN_UNKNOWN_ERROR);
        }
        return FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.LOGIN_UNKNOWN_ERROR, errorMessage);
    }

    /**
     * Turns an error's msg into user-facing text. A JSON body with non-empty tips returns those
     * tips. A JSON body without tips returns null. Any other text is returned unchanged, so
     * "timeout" comes back as "timeout".
     */
    private String extractErrorMessage(HttpManage.Error error) {
        if (error == null || TextUtils.isEmpty(error.getMsg())) {
            return null;
        }

        String body = error.getMsg();
        try {
            // Parse failures are swallowed so that plain-text bodies reach the fallback on the
            // last line.
            BaseHttpResponse<?> response = ERROR_GSON.fromJson(body, BaseHttpResponse.class);
            if (response != null && !TextUtils.isEmpty(response.getTips())) {
                return response.getTips();
            }
        } catch (Exception ignored) {
            // ignore
        }
        // A body beginning with "{" is treated as JSON without a usable message and dropped, which
        // keeps raw JSON out of the error text. A body with leading whitespace before "{" is
        // returned as is.
        return body.startsWith("{") ? null : body;
    }

    /**
     * Token 登录
     */
    void loginByToken() {
        // 设置 MerchantId
        UserManager.getInstance().setMerchantId(merchantId);
        
        // 先设置 token 到 UserManager
        // 获取现有用户对象，如果没有则创建新的
        User user = UserManager.getInstance().getUser();
        // An existing User is reused so only its token is replaced; a new empty User is created
        // only when none is cached.
        if (user == null) {
            user = new User();
        }
        user.setToken(token);
        // The token is placed in UserManager before the profile request is issued.
        UserManager.getInstance().setUser(user);
        FentevelLogUtil.d(TASK_NAME, "loginByToken: token set to UserManager");
        
        // 使用 token 获取用户信息
        HttpManage.getInstance().getUserInfo(new HttpManage.ResultCallback<BaseHttpResponse<UserInfo>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                FentevelLogUtil.e(TASK_NAME, "getUserInfo with token failed: " + (error != null ? error.getMsg() : "unknown"));
                // 用户信息获取失败时清除登录状态
                UserManager.getInstance().clearUserCache();
                UserManager.getInstance().setUser(null);
                // Unlike the password flow, a network error here carries no server message, only
                // the bare code.
                FentevelUserAuthorizeTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.LOGIN_UNKNOWN_ERROR));
            }

            @Override
            public void onSuccess(int code, BaseHttpResponse<UserInfo> userinfoResponse) {
                if (userinfoResponse != null
                        && userinfoResponse.getCode() == 0
                        && userinfoResponse.getInfo() != null
                        && UserManager.getInstance().getUser() != null) {
                    UserManager.getInstance().setUserInfo(userinfoResponse.getInfo());
                    FentevelLogUtil.d(TASK_NAME, "getUserInfo with token success");

                    // token 登录成功后拉取产品列表
                    fetchProductList();
                } else {
                    UserManager.getInstance().clearUserCache();
                    UserManager.getInstance().setUser(null);
                    // A failed response here uses its tips as the message, matching the password
                    // flow.
                    FentevelUserAuthorizeTask.this.onError(createLoginError(userinfoResponse));
                }
            }
        });
    }

    /**
     * 初始化 Paho MQTT
     */
    private void initPahoMqtt() {
        // Every callback branch ends in onComplete, so an MQTT setup failure never fails the
        // login. It only means MQTT is not started.
        HttpManage.getInstance().generateClient(new HttpManage.ResultCallback<BaseHttpResponse<Policy>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                FentevelLogUtil.e(TASK_NAME, "generateClient onError: " 
                        + (error != null ? error.getMsg() : "unknown"));
                // MQTT 后台初始化失败不影响主流程
                onComplete(UserManager.getInstance().getUser());
            }

            @Override
            public void onSuccess(int code, BaseHttpResponse<Policy> policyResponse) {
                // MQTT is started only for a code-0 response with a policy; otherwise the login
                // still completes without it.
                if (policyResponse != null
                        && policyResponse.getCode() == 0
                        && policyResponse.getInfo() != null) {
                    Policy policy = policyResponse.getInfo();
                    // 初始化 Paho MQTT
                    MqttManagerFactory.initPahoMqtt(
                            FentevelSDK.getInstance().getConfig().getContext(),
                            policy.getMqttClientId(),
                            policy.getMqttDomain(),

                            policy.getMqttUsername(),
                            policy.getMqttPassword()
                    );
                    FentevelLogUtil.d(TASK_NAME, "Paho MQTT initialized");
                }
                onComplete(UserManager.getInstance().getUser());
            }
        });
    }

    /**
     * 初始化 AWS MQTT
     */
    private void initAwsMqtt() {
        HttpManage.getInstance().addPolicy(new HttpManage.ResultCallback<BaseHttpResponse<Policy>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                FentevelLogUtil.e(TASK_NAME, "AWS Policy request failed: "
                        + (error != null ? error.getMsg() : "unknown"));
                // 策略请求失败不影响主流程
                onComplete(UserManager.getInstance().getUser());
            }

            @Override
            public void onSuccess(int code, BaseHttpResponse<Policy> policyResponse) {
                // A non-zero code is treated as no policy, and isValidAwsPolicy then decides
                // whether the policy, possibly null, is complete enough.
                Policy policy = (policyResponse != null && policyResponse.getCode() == 0) ? policyResponse.getInfo() : null;
                if (MqttManagerFactory.isValidAwsPolicy(policy)) {
                    MqttManagerFactory.initAwsMqtt(FentevelSDK.getInstance().getConfig().getContext(), policy);
                    FentevelLogUtil.d(TASK_NAME, "AWS IoT initialization started");
                } else {
                    // 策略不完整时只记录日志，仍然完成授权
                    FentevelLogUtil.e(TASK_NAME, "AWS Policy response is incomplete");
                }
                // Reached whether or not AWS setup was started, so the task completes in both
                // cases.
                onComplete(UserManager.getInstance().getUser());
            }
        });
    }

    /**
     * 拉取产品列表
     */
    private void fetchProductList() {
        HttpManage.getInstance().getProductList(new HttpManage.ResultCallback<BaseHttpListResponse<List<Product>>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                FentevelLogUtil.e(TASK_NAME, "getProductList onError: " + (error != null ? error.getMsg() : "unknown"));
                // 产品列表失败时使用缓存继续
                List<Product> cachedProductList = UserManager.getInstance().getProductList();
                if (cachedProductList != null && !cachedProductList.isEmpty()) {
                    FentevelLogUtil.d(TASK_NAME, "getProductList: using cached productList, count=" + cachedProductList.size());
                } else {
                    FentevelLogUtil.e(TASK_NAME, "getProductList: no cached productList available");
                }
                preloadProductDataPoints(cachedProductList);
            }

            @Override
            public void onSuccess(int code, BaseHttpListResponse<List<Product>> listResponse) {
                // The cache is replaced only by a valid list. Otherwise the older cached list is
                // preloaded at the next step, so a bad response never clears known products.
                if (listResponse != null && listResponse.getCode() == 0 && listResponse.getList() != null) {
                    UserManager.getInstance().setProductList(listResponse.getList());
                    FentevelLogUtil.d(TASK_NAME, "Product list loaded, count=" + listResponse.getList().size());
                }
                preloadProductDataPoints(UserManager.getInstance().getProductList());
            }
        });
    }

    /**
     * 授权成功后预拉每个产品的数据点定义。
     */
    private void preloadProductDataPoints(List<Product> productList) {
        // With no products, preloading is skipped and the chain moves straight on to MQTT, so
        // login can still complete.
        if (productList == null || productList.isEmpty()) {
            FentevelLogUtil.d(TASK_NAME, "Product data-point preload skipped: product list is empty");
            initMqtt();
            return;
        }

        FentevelLogUtil.d(TASK_NAME, "Product data-point preload started, count=" + productList.size());
        // Starts the serial walk at index 0 with all three counters at zero.
        preloadProductDataPointAt(productList, 0, 0, 0, 0);
    }

    /**
     * 串行拉取产品数据点。
     */
    private void preloadProductDataPointAt(List<Product> productList, int index,
                                           int loadedCount, int cachedCount, int failedCount) {
        // Handles one product per call; the next call is made from the request callback, so only
        // one data-point request is ever in flight. The counters are passed along rather than
        // stored in fields. For example, with three products where the first loads, the second
        // fails but has a cache, and the third has no id, the final log shows loaded=1, cached=1,
        // failed=1.
        if (index >= productList.size()) {
            FentevelLogUtil.d(TASK_NAME, "Product data-point preload finished, loaded="
                    + loadedCount + ", cached=" + cachedCount + ", failed=" + failedCount);
            initMqtt();
            return;
        }

        Product product = productList.get(index);
        // A product with no usable id counts as failed and is skipped without a request.
        String productIdentifier = resolveProductId(product);
        if (TextUtils.isEmpty(productIdentifier)) {
            FentevelLogUtil.e(TASK_NAME, "Product data-point preload skipped: missing productId, index=" + index);
            preloadProductDataPointAt(productList, index + 1, loadedCount, cachedCount, failedCount + 1);
            return;
        }

        // 使用 raw 接口获取并解析数据点列表
        HttpManage.getInstance().getDataPointListRaw(productIdentifier, new HttpManage.ResultCallback<String>() {
            @Override
            public void onSuccess(int code, String result) {
                try {
                    // Reuses the other task's parser on the raw body. A parse exception goes to
                    // the catch below and is treated like any other failure.
                    List<DataPoint> dataPointList = FentevelGetDataPointListTask.parseDataPointListResponse(result);
                    // An empty list is not stored, so it cannot overwrite a good cached list; it
                    // goes to the cache fallback instead.
                    if (dataPointList != null && !dataPointList.isEmpty()) {
                        UserManager.getInstance().setDataPointListByPid(productIdentifier, dataPointList);
                        FentevelLogUtil.d(TASK_NAME, "Product data-point preload loaded, productId="
                                + productIdentifier + ", count=" + dataPointList.size());
                        preloadProductDataPointAt(productList, index + 1, loadedCount + 1, cachedCount, failedCount);
                        // The return keeps a successful load from also running the failure path
                        // below.
                        return;
                    }
                    continueAfterProductDataPointPreloadFailure(productList, index, loadedCount,
                            cachedCount, failedCount, productIdentifier, "empty data-point list");
                } catch (Exception e) {
                    continueAfterProductDataPointPreloadFailure(productList, index, loadedCount,
                            cachedCount, failedCount, productIdentifier, "parse failed: " + e.getMessage());
                }
            }

            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                continueAfterProductDataPointPreloadFailure(productList, index, loadedCount,
                        cachedCount, failedCount, productIdentifier,
                        error != null ? error.getMsg() : "unknown network error");
            }
        });
    }

    /**
     * 拉取失败时使用缓存兜底，并继续处理下一个产品。
     */
    private void continueAfterProductDataPointPreloadFailure(List<Product> productList, int index,
                                                             int loadedCount, int cachedCount,
                                                             int failedCount, String productIdentifier, String reason) {
        // Falls back to data points already cached for this product id. If any exist, the product
        // counts as cached, otherwise as failed. Either way the walk moves to index + 1, so one
        // bad product never stops the chain.
        List<DataPoint> cachedDataPointList = UserManager.getInstance().getDataPointListByPid(productIdentifier);
        if (cachedDataPointList != null && !cachedDataPointList.isEmpty()) {
            FentevelLogUtil.d(TASK_NAME, "Product data-point preload uses cache, productId="
                    + productIdentifier + ", count=" + cachedDataPointList.size() + ", reason=" + reason);
            preloadProductDataPointAt(productList, index + 1, loadedCount, cachedCount + 1, failedCount);
            return;
        }

        FentevelLogUtil.e(TASK_NAME, "Product data-point preload failed, productId="
                + productIdentifier + ", reason=" + reason);
        preloadProductDataPointAt(productList, index + 1, loadedCount, cachedCount, failedCount + 1);
    }

    /**
     * 优先使用 productId；没有 productId 时使用 pid 字符串兜底。
     */
    static String resolveProductId(Product product) {
        // Prefers productId when it has non-blank text and returns it untrimmed. Otherwise a
        // positive pid is used as text. For example, productId "  " with pid 42 gives "42", and
        // with pid 0 gives null.
        if (product == null) {
            return null;
        }
        String productId = product.getProductId();
        if (productId != null && !productId.trim().isEmpty()) {
            return productId;
        }
        return product.getPid() > 0 ? String.valueOf(product.getPid()) : null;
    }

    /**
     * 根据配置选择实际初始化哪种 MQTT。
     */
    private void initMqtt() {
        // The match ignores case, so "aws" selects AWS. Any other value, including an unknown
        // name, falls back to Paho after an error log.
        String platform = getMqttPlatform();
        if (FentevelConstants.MqttPlatform.PAHO.equalsIgnoreCase(platform)) {
            initPahoMqtt();
        } else if (FentevelConstants.MqttPlatform.AWS.equalsIgnoreCase(platform)) {
            initAwsMqtt();
        } else {
            FentevelLogUtil.e(TASK_NAME, "unsupported mqttPlatform=" + platform + ", fallback to Paho");
            initPahoMqtt();
        }
    }

    /**
     * Returns "PAHO" when the SDK config or its platform setting is null, so initMqtt always
     * receives a non-null name.
     */
    private String getMqttPlatform() {
        if (FentevelSDK.getInstance().getConfig() != null
                && FentevelSDK.getInstance().getConfig().getMqttPlatform() != null) {
            return FentevelSDK.getInstance().getConfig().getMqttPlatform();
        }
        return FentevelConstants.MqttPlatform.PAHO;
    }
}
