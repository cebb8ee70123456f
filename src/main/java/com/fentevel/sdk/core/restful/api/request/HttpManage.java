/*
 * Sends the SDK's backend calls as JSON POSTs through one lazily built Retrofit service and
 * returns results through typed callbacks. Each public method builds a parameter map, then calls
 * ensureApiService, which needs an initialized SDK config and a non-empty apiServer. All methods
 * except login then call getToken. Any failure in these checks goes to the callback's onError, and
 * no request is sent. enqueue runs the call asynchronously and converts the raw body into the
 * callback's type through ResultCallback. The data-point list is fetched page by page, each
 * request chained from the previous response, and two interceptors add default headers and log
 * traffic with credentials masked.
 */
package com.fentevel.sdk.core.restful.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.fentevel.sdk.core.restful.api.interfaces.ApiKeys;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.BaseHttpListResponse;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.DeviceCerResult;
import com.fentevel.sdk.v5.model.Empty;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.Policy;
import com.fentevel.sdk.v5.model.Product;
import com.fentevel.sdk.v5.model.User;
import com.fentevel.sdk.v5.model.UserInfo;
import com.fentevel.sdk.v5.task.FentevelGetDataPointListTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * HTTP 请求管理器
 * 使用 Retrofit 统一管理后端 HTTP 接口。
 */
public class HttpManage {
    private static final String TAG = "HttpManage";
    /**
     * Sent as pageSize on every data-point/list request; a page that returns fewer items than this
     * is treated as the last page.
     */
    private static final int DATA_POINT_PAGE_SIZE = 20;
    /**
     * Upper bound on pages per data-point fetch, so at most 100 × 20 = 2000 items are requested,
     * even if the server keeps returning full pages of new indexes.
     */
    private static final int DATA_POINT_MAX_PAGES = 100;

    /**
     * Shared Gson used both as Retrofit's converter for request bodies and to serialize the merged
     * data-point list.
     */
    private static final Gson gson = Public.getGsonDateTime();

    /**
     * Guards the rebuild of apiService and retrofitBaseUrl in ensureApiService.
     */
    private final Object retrofitLock = new Object();
    /**
     * Cached Retrofit service, volatile so that the unlocked fast-path read in ensureApiService
     * sees an instance published by another thread.
     */
    private volatile FentevelApiService apiService;
    /**
     * Normalized base URL the cached service was built for; when the configured apiServer changes,
     * the mismatch forces a rebuild.
     */
    private volatile String retrofitBaseUrl;

    /**
     * Single generic endpoint: every call is a POST to a path relative to the base URL. The map is
     * serialized as JSON by the Gson converter, and the response is kept as a raw ResponseBody so
     * ResultCallback does the typed parsing.
     */
    private interface FentevelApiService {
        @POST
        Call<ResponseBody> post(@Url String url, @HeaderMap Map<String, String> headers, @Body Object body);
    }

    /**
     * HttpManage的holder内部类
     */
    private static class Holder {
        /**
         * Created once, on the first getInstance call, during the JVM's class initialization.
         */
        private static final HttpManage INSTANCE = new HttpManage();
    }

    /**
     * 私有化构造
     */
    private HttpManage() {
    }

    /**
     * 获取单例
     *
     * @return 返回本类实例
     */
    public static HttpManage getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Reads apiServer from the SDK config on every call, so a config change is picked up by the
     * next request; returns null when the SDK has no config.
     */
    public String getUrl() {
        FentevelSDK.FentevelConfig config = FentevelSDK.getInstance().getConfig();
        return config != null ? config.getApiServer() : null;
    }

    /**
     * 用户登录
     *
     * @param account  账号
     * @param password 密码
     * @param callback 回调
     */
    public void loginUser(String account, String password, final ResultCallback<BaseHttpResponse<User>> callback) {
        // Login sends merchantId from UserManager together with the credentials.
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        params.put("merchantId", UserManager.getInstance().getMerchantId());

        // Only the service is checked here; login does not require a stored token because it is
        // the call that obtains one.
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        enqueue(service.post(pathOf(ApiKeys.USER_LOGIN), getHeaders(), params), callback);
    }

    /**
     * 获取用户信息
     *
     * @param callback 回调
     */
    public void getUserInfo(final ResultCallback<BaseHttpResponse<UserInfo>> callback) {
        // An empty map is still sent, so Gson writes the body as an empty JSON object.
        Map<String, Object> params = new HashMap<>();
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        // The service is checked before the token, so an uninitialized SDK is reported ahead of a
        // missing login; a missing token ends with a 401 error and no request.
        if (getToken(callback) == null) return;
        enqueue(service.post(pathOf(ApiKeys.GET_USER_INFO), getHeaders(), params), callback);
    }

    /**
     * 从backend同步设备列表
     *
     * @param callback 回调
     */
    public void syncDeviceList(ResultCallback<BaseHttpListResponse<List<GWDevice>>> callback) {
        Map<String, Object> params = new HashMap<>();
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        enqueue(service.post(pathOf(ApiKeys.DEVICE_LIST), getHeaders(), params), callback);
    }

    /**
     * 查询设备属性值
     *
     * @param deviceId 平台设备ID
     * @param callback 回调
     */
    public void queryDeviceProperty(String deviceId, ResultCallback<BaseHttpResponse<Map<String, Object>>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        enqueue(service.post(pathOf(ApiKeys.QUERY_PROPERTY), getHeaders(), params), callback);
    }

    /**
     * 下发属性值到设备（按 mac 控制）
     *
     * @param mac         设备 MAC（参数名 mac）
     * @param propertyMap 属性键值
     * @param callback    回调
     */
    public void controlDevice(String mac, Map<String, Object> propertyMap,
                              ResultCallback<BaseHttpResponse<Empty>> callback) {
        // Both control methods post to the same control path and differ only in whether the device
        // is keyed by mac or by deviceId.
        Map<String, Object> params = new HashMap<>();
        params.put("mac", mac);
        params.put("propertyMap", propertyMap);
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        enqueue(service.post(pathOf(ApiKeys.CONTROL), getHeaders(), params), callback);
    }

    /**
     * 下发属性值到设备（按平台设备ID控制）
     *
     * @param deviceId     平台设备ID（参数名 deviceId）
     * @param propertyMap  属性键值
     * @param callback     回调
     */
    public void controlDeviceByDeviceId(String deviceId, Map<String, Object> propertyMap,
                                        ResultCallback<BaseHttpResponse<Empty>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("propertyMap", propertyMap);
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        enqueue(service.post(pathOf(ApiKeys.CONTROL), getHeaders(), params), callback);
    }

    /**
     * 从backend获取设备证书
     *
     * @param productKey 产品key
     * @param mac        mac地址
     * @param callback   回调
     */
    public void getDeviceCer(String productKey, String mac,
                             ResultCallback<BaseHttpResponse<DeviceCerResult>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("productKey", productKey);
        params.put("mac", mac);
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        // Uses the open-service prefix rather than app-service; pathOf keeps the path relative to
        // the base URL.
        enqueue(service.post(pathOf(ApiKeys.GET_DEVICE_CER), getHeaders(), params), callback);
    }

    /**
     * 绑定设备
     *
     * @param productKey 产品key
     * @param mac        mac地址
     * @param callback   回调
     */
    public void bindDevice(String productKey, String mac,
                           ResultCallback<BaseHttpResponse<GWDevice>> callback) {
        // Delegates with checkOnline false, which leaves the checkOnline key out of the body
        // entirely.
        bindDevice(productKey, mac, false, callback);
    }

    /**
     * 绑定设备
     *
     * @param productKey  产品key
     * @param mac         mac地址
     * @param checkOnline 是否检查设备在线
     * @param callback    回调
     */
    public void bindDevice(String productKey, String mac, boolean checkOnline,
                           ResultCallback<BaseHttpResponse<GWDevice>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mac", mac);
        params.put("productKey", productKey);
        params.put("merchantId", UserManager.getInstance().getMerchantId());
        // The flag is sent only when true; otherwise the key is absent rather than false.
        if (checkOnline) {
            params.put("checkOnline", true);
        }
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        enqueue(service.post(pathOf(ApiKeys.BIND_DEVICE), getHeaders(), params), callback);
    }

    /**
     * 添加策略
     *
     * @param callback 回调
     */
    public void addPolicy(ResultCallback<BaseHttpResponse<Policy>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("merchantId", UserManager.getInstance().getMerchantId());

        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        // Same path and body as generateClient, so both methods produce the same request.
        enqueue(service.post(pathOf(ApiKeys.ADD_POLICY), getHeaders(), params), callback);
    }

    /**
     * 生成client
     *
     * @param callback 回调
     */
    public void generateClient(ResultCallback<BaseHttpResponse<Policy>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("merchantId", UserManager.getInstance().getMerchantId());

        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        enqueue(service.post(pathOf(ApiKeys.GENERATE_CLIENT), getHeaders(), params), callback);
    }

    /**
     * 获取产品列表
     *
     * @param callback 回调
     */
    public void getProductList(ResultCallback<BaseHttpListResponse<List<Product>>> callback) {
        Map<String, Object> params = new HashMap<>();
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        enqueue(service.post(pathOf(ApiKeys.PRODUCT_LIST), getHeaders(), params), callback);
    }

    /**
     * 获取数据点列表（按数字 productId 查询）。
     * <p>
     * 已自动完成分页合并：内部循环请求后端 data-point/list 直至取完全部数据，
     * 去重后单次回调完整列表。
     *
     * @param productId 产品 ID（数字）
     * @param callback  回调，返回完整数据点列表
     */
    public void getDataPointList(int productId,
                                 ResultCallback<BaseHttpListResponse<List<DataPoint>>> callback) {
        // Fetches every page as one merged JSON array string, then parses it again into DataPoint
        // objects for the typed callback.
        getDataPointListRaw(String.valueOf(productId), new ResultCallback<String>() {
            @Override
            public void onSuccess(int status, String rawResponse) {
                try {
                    List<DataPoint> points = FentevelGetDataPointListTask.parseDataPointListResponse(rawResponse);
                    BaseHttpListResponse<List<DataPoint>> r = new BaseHttpListResponse<>();
                    // Code 0 is set locally, because the merged result has no single server
                    // envelope to copy a code from.
                    r.setCode(0);
                    r.setList(points);
                    if (callback != null) {
                        callback.onSuccess(status, r);
                    }
                } catch (Exception e) {
                    // A parse failure arrives as onError, with the HTTP status of the last page as
                    // the code.
                    notifyError(callback, status, "数据点列表响应解析失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(Headers headers, Error error) {
                if (callback != null) {
                    callback.onError(headers, error);
                }
            }
        });
    }

    /**
     * 按分页循环请求 {@code POST app-service/data-point/list}，合并 list 后返回合并后的 JSON 字符串。
     * <p>
     * 从第 1 页开始请求，每页 {@value #DATA_POINT_PAGE_SIZE} 条；页内按 index 去重；直到本页不足 pageSize、页内无新增或达到最大页数时停止。
     *
     * @param productId 产品 ID（数字）
     * @param callback  返回合并后的 JSON 数组字符串，可交给 {@link com.fentevel.sdk.v5.task.FentevelGetDataPointListTask} 解析为 List&lt;DataPoint&gt;
     */
    public void getDataPointListRaw(String productId, ResultCallback<String> callback) {
        // These checks run once, before the first page; later pages reuse the same service but
        // read headers anew.
        FentevelApiService service = ensureApiService(callback);
        if (service == null) return;
        if (getToken(callback) == null) return;
        // Starts at page 1 with a fresh list and index set, which every page of this fetch shares.
        fetchDataPointListPage(service, productId, 1, new ArrayList<>(), new HashSet<>(), callback);
    }

    /**
     * Not true recursion: each next page is enqueued from inside the previous response's callback,
     * so the stack does not grow. accumulated and seenIndexes are touched by one response at a
     * time. An error on any page ends the whole fetch with no partial result.
     */
    private void fetchDataPointListPage(final FentevelApiService service,
                                        final String productId,
                                        final int pageNum,
                                        final List<DataPoint> accumulated,
                                        final Set<String> seenIndexes,
                                        final ResultCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("productId", productId);
        params.put("pageNum", pageNum);
        params.put("pageSize", DATA_POINT_PAGE_SIZE);
        enqueue(service.post(ApiKeys.DATAPOINT_LIST, getHeaders(), params), new ResultCallback<String>() {
            @Override
            public void onSuccess(int status, String rawResponse) {
                try {
                    List<DataPoint> page = FentevelGetDataPointListTask.parseDataPointListResponse(rawResponse);
                    int added = 0;
                    for (DataPoint dp : page) {
                        String idx = dp.getIndex();
                        // Set.add returns false for an index already seen, so duplicates across
                        // pages are dropped; points with a null index are never kept.
                        if (idx != null && seenIndexes.add(idx)) {
                            accumulated.add(dp);
                            added++;
                        }
                    }
                    FentevelLogUtil.d(TAG, "data-point/list page=" + pageNum
                            + ", count=" + page.size() + ", accumulated=" + accumulated.size());
                    // Example: pages of 20, 20 and 7 items stop after the third page because 7 <
                    // 20; an empty page stops the loop the same way.
                    boolean lastByCount = page.size() < DATA_POINT_PAGE_SIZE;
                    // Stops when the server repeats itself: a full page of 20 items whose indexes
                    // were all seen adds 0, which ends the loop instead of fetching until the page
                    // cap.
                    boolean noProgress = !page.isEmpty() && added == 0;
                    if (lastByCount || noProgress || pageNum >= DATA_POINT_MAX_PAGES) {
                        if (callback != null) {
                            // The callback receives the merged list serialized by gson as a JSON
                            // array string.
                            callback.onSuccess(status, gson.toJson(accumulated));
                        }
                        return;
                    }
                    fetchDataPointListPage(service, productId, pageNum + 1, accumulated, seenIndexes, callback);
                } catch (Exception e) {
                    notifyError(callback, status, "数据点列表第 " + pageNum + " 页解析失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(Headers headers, Error error) {
                if (callback != null) {
                    callback.onError(headers, error);
                }
            }
        });
    }


    /**
     * Built fresh for each request, so the current token is read at call time. The Bearer header
     * is set here whenever a token exists, including on login; CommonHeadersInterceptor adds its
     * own Authorization only when none is present, so it never replaces this one.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        User user = UserManager.getInstance().getUser();
        if (user != null && user.getToken() != null && !user.getToken().isEmpty()) {
            headers.put("Authorization", "Bearer " + user.getToken());
        }
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Returns the cached service when the normalized base URL matches; otherwise it builds a new
     * OkHttp client and Retrofit instance under retrofitLock. Failures go to the callback and
     * return null, and callers must stop when they get null.
     */
    private FentevelApiService ensureApiService(ResultCallback<?> callback) {
        // The context is not used further; this call serves as the check that the SDK is
        // initialized.
        Context context = getAppContext(callback);
        if (context == null) return null;

        String rawBaseUrl = getUrl();
        if (TextUtils.isEmpty(rawBaseUrl)) {
            notifyError(callback, 0, "apiServer is empty.");
            return null;
        }

        String normalizedBaseUrl = normalizeBaseUrl(rawBaseUrl);
        if (TextUtils.isEmpty(normalizedBaseUrl)) {
            notifyError(callback, 0, "apiServer is invalid.");
            return null;
        }

        // Fast path without the lock; the check is repeated inside the lock so two threads racing
        // here build only one service.
        if (apiService != null && normalizedBaseUrl.equals(retrofitBaseUrl)) {
            return apiService;
        }

        synchronized (retrofitLock) {
            if (apiService != null && normalizedBaseUrl.equals(retrofitBaseUrl)) {
                return apiService;
            }

            // Interceptor order matters: the header interceptor runs first, so the logging
            // interceptor sees and logs the final headers.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(9, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(new CommonHeadersInterceptor())
                    .addInterceptor(new SafeLoggingInterceptor())
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(normalizedBaseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            apiService = retrofit.create(FentevelApiService.class);
            retrofitBaseUrl = normalizedBaseUrl;
            return apiService;
        }
    }

    private static Context getAppContext(ResultCallback<?> callback) {
        FentevelSDK.FentevelConfig config = FentevelSDK.getInstance().getConfig();
        Context context = config != null ? config.getContext() : null;
        if (context == null) {
            IllegalStateException ex = new IllegalStateException("FentevelSDK is not initialized.");
            FentevelLogUtil.e(TAG, ex.getMessage());
            // Code 0 marks local failures that never reached the network.
            notifyError(callback, 0, ex.getMessage());
            return null;
        }
        return context.getApplicationContext();
    }

    /**
     * Headers are always null for errors generated locally.
     */
    private static void notifyError(ResultCallback<?> callback, int code, String message) {
        if (callback == null) return;
        Error error = new Error();
        error.setCode(code);
        error.setMsg(message);
        callback.onError(null, error);
    }

    private static String normalizeBaseUrl(String baseUrl) {
        String url = baseUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        // A URL that OkHttp cannot parse is reported as invalid instead of thrown by Retrofit.
        return HttpUrl.parse(url) != null ? url : null;
    }

    /**
     * A leading slash would make Retrofit resolve the path from the host root and drop any path in
     * the base URL, so it is stripped: "/a/b" becomes "a/b".
     */
    private static String pathOf(String apiPath) {
        if (TextUtils.isEmpty(apiPath)) return "";
        return apiPath.startsWith("/") ? apiPath.substring(1) : apiPath;
    }

    /**
     * Returns the stored token, or reports 401 "Unauthorized." and returns null when there is no
     * user or the token is empty.
     */
    private static String getToken(ResultCallback<?> callback) {
        if (UserManager.getInstance().getUser() != null
                && !TextUtils.isEmpty(UserManager.getInstance().getUser().getToken())) {
            return UserManager.getInstance().getUser().getToken();
        }
        notifyError(callback, 401, "Unauthorized.");
        return null;
    }

    /**
     * Responses are delivered on Retrofit's callback executor, which is the main thread on Android
     * by default.
     */
    private static <T> void enqueue(Call<ResponseBody> call, final ResultCallback<T> callback) {
        if (call == null) {
            notifyError(callback, 0, "Call is null.");
            return;
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int code = response.code();
                try {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        // The body is read fully here and can be read only once.
                        String msg = body != null ? body.string() : "";
                        if (callback != null) {
                            // dispatchSuccess calls onSuccess inside this try block. A Gson parse
                            // error, or an exception thrown by the caller's own onSuccess, lands
                            // in the catch below and is reported as onError with the HTTP code,
                            // possibly after onSuccess has partly run.
                            callback.dispatchSuccess(code, msg);
                        }
                    } else {
                        ResponseBody errorBody = response.errorBody();
                        // For a non-2xx response, the error body text becomes the message; if it
                        // is empty, the HTTP reason phrase is used instead.
                        String msg = errorBody != null ? errorBody.string() : response.message();
                        if (callback != null) {
                            Error error = new Error();
                            error.setCode(code);
                            error.setMsg(!TextUtils.isEmpty(msg) ? msg : response.message());
                            callback.onError(null, error);
                        }
                    }
                } catch (Exception e) {
                    FentevelLogUtil.e(TAG, "dispatchSuccess parse error: " + e.getMessage()
                            + ", body=" + (response.body() != null ? "non-null" : "null"));
                    notifyError(callback, code, "服务器异常");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network and IO failures are reported with code 201 and the throwable's message.
                notifyError(callback, 201, t.getMessage());
            }
        });
    }

    /**
     * Fills in defaults only when a header is missing, so headers set by getHeaders always take
     * precedence.
     */
    private static final class CommonHeadersInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder builder = original.newBuilder();
            if (original.header("Accept") == null) {
                builder.header("Accept", "application/json");
            }
            if (original.header("Content-Type") == null && original.body() != null) {
                builder.header("Content-Type", "application/json");
            }
            if (original.header("Authorization") == null) {
                String path = original.url().encodedPath();
                // Requests whose path ends with the login path never get a token added here.
                if (!path.endsWith(pathOf(ApiKeys.USER_LOGIN))) {
                    String token = null;
                    // Any exception from reading the user is ignored, and the request proceeds
                    // without this header.
                    try {
                        if (UserManager.getInstance().getUser() != null) {
                            token = UserManager.getInstance().getUser().getToken();
                        }
                    } catch (Exception ignored) {
                    }
                    if (!TextUtils.isEmpty(token)) {
                        builder.header("Authorization", token);
                    }
                }
            }
            return chain.proceed(builder.build());
        }
    }

    /**
     * Logs each request and response when logging is enabled, masking the Authorization value and
     * login bodies, and rethrows IO errors after logging them.
     */
    private static final class SafeLoggingInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The timer starts before proceed, so the duration covers the network round trip and
            // any later interceptors.
            final long startNs = System.nanoTime();

            if (FentevelLogUtil.isEnabled()) {
                logRequest(request);
            }

            try {
                okhttp3.Response response = chain.proceed(request);
                final long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
                if (!FentevelLogUtil.isEnabled()) {
                    return response;
                }
                return logResponse(response, tookMs);
            } catch (IOException e) {
                if (FentevelLogUtil.isEnabled()) {
                    final long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
                    FentevelLogUtil.e(TAG, "HTTP " + request.method() + " " + request.url()
                            + " -> IO_ERROR (" + tookMs + "ms): " + e.getMessage());
                }
                // Rethrown so Retrofit still reports the failure through onFailure.
                throw e;
            }
        }

        private void logRequest(Request request) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("\n┌───────────────────────────────────────────────────────────────────────────────────────────────────────────────");
                sb.append("\n│ [HTTP REQUEST]");
                sb.append("\n│ Method: ").append(request.method());
                sb.append("\n│ URL: ").append(request.url());

                Headers headers = request.headers();
                if (headers != null && headers.size() > 0) {
                    sb.append("\n│ Headers:");
                    for (String name : headers.names()) {
                        // 不输出鉴权凭证
                        String value = "Authorization".equalsIgnoreCase(name) ? "***" : headers.get(name);
                        sb.append("\n│   ").append(name).append(": ").append(value);
                    }
                }

                // 记录请求体（登录请求含密码，不输出）
                RequestBody body = request.body();
                if (body != null) {
                    if (request.url().encodedPath().endsWith(pathOf(ApiKeys.USER_LOGIN))) {
                        sb.append("\n│ Body: ***");
                    } else {
                        // The body is written into a memory buffer to read its text; the request
                        // itself is sent unchanged.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        BufferedSink sink = Okio.buffer(Okio.sink(bos));
                        body.writeTo(sink);
                        sink.flush();
                        String requestBody = bos.toString("UTF-8");
                        sb.append("\n│ Body: ").append(requestBody);
                    }
                }
                sb.append("\n└───────────────────────────────────────────────────────────────────────────────────────────────────────────────");
                FentevelLogUtil.d(TAG, sb.toString());
            } catch (Exception e) {
                // Any failure while building the detailed entry falls back to a one-line log, so
                // logging does not break the call.
                FentevelLogUtil.d(TAG, "[HTTP REQUEST] " + request.method() + " " + request.url());
            }
        }

        private okhttp3.Response logResponse(okhttp3.Response response, long tookMs) {
            ResponseBody responseBody = null;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("\n┌───────────────────────────────────────────────────────────────────────────────────────────────────────────────");
                sb.append("\n│ [HTTP RESPONSE]");
                sb.append("\n│ URL: ").append(response.request().url());
                sb.append("\n│ Status: ").append(response.code()).append(" ").append(response.message());
                sb.append("\n│ Time: ").append(tookMs).append("ms");

                responseBody = response.body();
                if (responseBody != null) {
                    // string() consumes the body, so the response is rebuilt below with a new body
                    // from the same text and content type; returning the original would leave
                    // Retrofit nothing to read.
                    String responseString = responseBody.string();
                    // 登录响应含令牌，不输出
                    boolean isLogin = response.request().url().encodedPath()
                            .endsWith(pathOf(ApiKeys.USER_LOGIN));
                    sb.append("\n│ Body: ").append(isLogin ? "***" : responseString);
                    sb.append("\n└───────────────────────────────────────────────────────────────────────────────────────────────────────────────");
                    FentevelLogUtil.d(TAG, sb.toString());
                    return response.newBuilder()
                            .body(ResponseBody.create(responseBody.contentType(), responseString))
                            .build();
                } else {
                    sb.append("\n└───────────────────────────────────────────────────────────────────────────────────────────────────────────────");
                    FentevelLogUtil.d(TAG, sb.toString());
                }
            } catch (Exception e) {
                // If reading or logging fails, only status and time are logged and the original
                // response is returned.
                FentevelLogUtil.d(TAG, "[HTTP RESPONSE] " + response.code() + " (" + tookMs + "ms)");
            }
            return response;
        }
    }

    /**
     * 错误实体
     */
    public static class ErrorEntity {
        public Error error;

    }

    /**
     * Error passed to onError. code is the HTTP status, or 0 for local setup failures, 401 for a
     * missing token and 201 for network failures; msg holds the server text or a local message.
     */
    public static class Error {
        private int code;
        private String msg;

        public void setCode(int code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "code=" + code +
                    ", msg='" + msg + '\'' +
                    '}';
        }
    }

    /**
     * 回调
     *
     * @param <T> 泛型
     */
    public static abstract class ResultCallback<T> {

        /**
         * Target type read from the subclass's type argument; for example, new
         * ResultCallback<BaseHttpResponse<User>>() {} gives BaseHttpResponse<User>.
         */
        Type mType;
        private Gson mGson;

        /**
         * Must be created as a subclass that states a concrete type argument, typically an
         * anonymous class; the type is captured once, here.
         */
        public ResultCallback() {
            this.mType = getSuperclassTypeParameter(getClass());
            this.mGson = Public.getGsonDateTime();
        }

        public abstract void onError(Headers headers, Error error);

        public abstract void onSuccess(int status, T response);

        /**
         * When T is String, the raw body is passed through unparsed, which the data-point paging
         * relies on; otherwise Gson parses it into mType. Parse errors are logged and rethrown so
         * that enqueue reports them.
         */
        private void dispatchSuccess(int status, String msg) {
            if (mType == String.class) {
                onSuccess(status, (T) msg);
            } else {
                try {
                    T response = mGson.fromJson(msg, mType);
                    onSuccess(status, response);
                } catch (Exception e) {
                    FentevelLogUtil.e(TAG, "Gson parse failed, type=" + mType
                            + ", error=" + e.getMessage()
                            + ", msg=" + msg);
                    throw e;
                }
            }
        }

        static Type getSuperclassTypeParameter(Class<?> subclass) {
            Type superclass = subclass.getGenericSuperclass();
            // A raw subclass with no type argument yields Object.class, so Gson would produce
            // plain maps and lists.
            if (superclass instanceof Class) {
                return Object.class;
            }
            ParameterizedType parameterized = (ParameterizedType) superclass;
            // canonicalize turns the reflected type into Gson's own representation, which fromJson
            // accepts.
            return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        }
    }
}
