/*
 * Task that delivers the data point list for one product, serving a cached list at once when it
 * can and otherwise waiting for the server. A non-empty cache is returned first and then refreshed
 * by a background request whose result only updates UserManager's cache. An empty cache, or one of
 * exactly 20 items, goes to the network, and that result is returned to the caller. Both network
 * paths share parseDataPointListResponse, which checks the server code and then searches the JSON
 * for the first array under a known key.
 */
package com.fentevel.sdk.v5.task;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.DataPoint;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

/**
 * 获取数据点列表任务（缓存优先策略）
 *
 * <p>策略：先返回缓存数据保证快速响应，同时后台静默请求接口更新缓存。
 * 如果缓存为空，则等待接口返回。
 */
public class FentevelGetDataPointListTask extends Task<List<DataPoint>> {

    private static final String TASK_NAME = "FentevelGetDataPointListTask";
    /**
     * A cached list of exactly this size is treated as possibly truncated and never served; a
     * cached list of 19 or 21 items is served.
     */
    private static final int LEGACY_SINGLE_PAGE_SIZE = 20;
    /**
     * Searched in this order at every object level; the first key whose value yields an array
     * wins, even if a later key holds a different one.
     */
    private static final String[] LIST_KEYS = {
            "info", "list", "records", "rows", "items",
            "dataPointList", "pointList", "dataPoints", "configs", "data"
    };
    private final String productId;
    private final FentevelTaskListener<List<DataPoint>> listener;

    private FentevelGetDataPointListTask(Builder builder) {
        this.productId = builder.productId;
        this.listener = builder.listener;
    }

    @Override
    public void onStart() {
        if (listener != null) listener.onStart();
    }

    @Override
    public void onComplete(List<DataPoint> result) {
        if (listener != null) listener.onComplete(result);
    }

    @Override
    public void onError(FentevelErrorCode errorCode) {
        if (listener != null) listener.onError(errorCode);
    }

    @Override
    public void executeTask() {
        try {
            onStart();

            // 1. 先看缓存
            List<DataPoint> cached = UserManager.getInstance().getDataPointListByPid(productId);

            // 恰好 20 条的旧缓存可能只是第一页的截断数据，需要跳过并完整请求一次。
            if (cached != null && !cached.isEmpty()) {
                if (cached.size() == LEGACY_SINGLE_PAGE_SIZE) {
                    FentevelLogUtil.d(TASK_NAME, "getDataPointList: legacy 20-item cache may be truncated, refetching all pages, pid=" + productId);
                    fetchFromNetwork();
                    return;
                }
                FentevelLogUtil.d(TASK_NAME, "getDataPointList: hit cache, pid=" + productId + ", count=" + cached.size() + ", refreshing in background");
                // The caller gets the cached list before the refresh starts, so refreshed data
                // only appears on a later execution; the refresh never calls the listener.
                onComplete(cached); // 快速返回缓存
                fetchAndUpdateCache(); // 后台静默更新
                return;
            }

            // 2. 缓存为空，等待接口返回
            fetchFromNetwork();

        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "getDataPointList exception: " + e.getMessage());
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DATA_POINT_LIST_GET_UNKNOWN_ERROR));
        }
    }

    /**
     * 后台静默请求更新缓存，不影响已返回的缓存数据
     */
    private void fetchAndUpdateCache() {
        try {
            HttpManage.getInstance().getDataPointListRaw(productId, new HttpManage.ResultCallback<String>() {
                @Override
                public void onSuccess(int statusCode, String rawResponse) {
                    try {
                        List<DataPoint> dataPoints = parseDataPointListResponse(rawResponse);
                        // An empty parse leaves the old cache in place, so a reply with no usable
                        // points never wipes cached data.
                        if (!dataPoints.isEmpty()) {
                            UserManager.getInstance().setDataPointListByPid(productId, dataPoints);
                            FentevelLogUtil.d(TASK_NAME, "background cache refreshed, pid=" + productId + ", count=" + dataPoints.size());
                        }
                    } catch (Exception e) {
                        FentevelLogUtil.e(TASK_NAME, "background refresh parse exception: " + e.getMessage());
                    }
                }

                @Override
                public void onError(Headers headers, HttpManage.Error error) {
                    // Refresh failures are only logged, because the caller already has its cached
                    // result.
                    FentevelLogUtil.d(TASK_NAME, "background refresh failed (ignored): " + (error != null ? error.getMsg() : "null"));
                }
            });
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "fetchAndUpdateCache exception: " + e.getMessage());
        }
    }

    /**
     * 向接口获取，结果返回给调用者
     */
    private void fetchFromNetwork() {
        HttpManage.getInstance().getDataPointListRaw(productId, new HttpManage.ResultCallback<String>() {
            @Override
            public void onSuccess(int statusCode, String rawResponse) {
                try {
                    List<DataPoint> dataPoints = parseDataPointListResponse(rawResponse);

                    // An empty list counts as failure: a reply with no array, or one whose items
                    // all lack an index, ends in DATA_POINT_LIST_GET_FAILED rather than an empty
                    // success.
                    if (!dataPoints.isEmpty()) {
                        FentevelLogUtil.d(TASK_NAME, "getDataPointList parsed, count=" + dataPoints.size());
                        // 写缓存
                        UserManager.getInstance().setDataPointListByPid(productId, dataPoints);
                        FentevelGetDataPointListTask.this.onComplete(dataPoints);
                    } else {
                        FentevelLogUtil.e(TASK_NAME, "getDataPointList parse failed or empty");
                        FentevelGetDataPointListTask.this.onError(FentevelErrorCode.createError(
                                FentevelErrorCode.ErrorCode.DATA_POINT_LIST_GET_FAILED));
                    }
                } catch (Exception e) {
                    FentevelLogUtil.e(TASK_NAME, "getDataPointList parse exception: " + e.getMessage());
                    // Exceptions here include the non-zero server code thrown by
                    // parseDataPointListResponse and malformed JSON; both are reported as unknown
                    // errors carrying the exception message.
                    FentevelGetDataPointListTask.this.onError(FentevelErrorCode.createError(
                            FentevelErrorCode.ErrorCode.DATA_POINT_LIST_GET_UNKNOWN_ERROR,
                            e.getMessage()));
                }
            }

            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                // 请求失败，直接返回 SDK 错误，调用者可根据 errorCode 自行处理
                FentevelLogUtil.e(TASK_NAME, "getDataPointList error: " + (error != null ? error.getMsg() : "null") + ", no cache available");
                FentevelGetDataPointListTask.this.onError(FentevelErrorCode.createError(
                        FentevelErrorCode.ErrorCode.DATA_POINT_LIST_GET_FAILED));
            }
        });
    }

    /**
     * Returns an empty list for blank input or when no array is found. For example, with
     * {"code":0,"data":{"list":[...]}} the code check passes, the root matches no key before data,
     * and inside data the list key yields the array.
     */
    public static List<DataPoint> parseDataPointListResponse(String rawResponse) {
        List<DataPoint> dataPoints = new ArrayList<>();
        if (rawResponse == null || rawResponse.trim().isEmpty()) {
            return dataPoints;
        }

        JsonElement root = JsonParser.parseString(rawResponse);
        if (root.isJsonObject()) {
            JsonElement code = root.getAsJsonObject().get("code");
            // Only a present, non-null code other than 0 aborts; a reply without code, or with
            // code 0, goes on to the array search, and a top-level array skips this check.
            if (code != null && !code.isJsonNull() && code.getAsInt() != 0) {
                throw new IllegalArgumentException("server code=" + code.getAsInt());
            }
        }

        JsonArray dataPointArray = findDataPointArray(root, 0);
        if (dataPointArray == null) {
            return dataPoints;
        }

        Gson gson = new Gson();
        for (JsonElement element : dataPointArray) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            DataPoint dataPoint = gson.fromJson(object, DataPoint.class);
            // The type value is copied into dataType only when the item has a type key but neither
            // a dataType nor a pointType key; items with explicit keys keep what Gson set.
            if (!object.has("dataType") && !object.has("pointType") && object.has("type")) {
                dataPoint.setDataType(dataPoint.getType());
            }
            // Items without a non-blank index are silently dropped, as are array elements that are
            // not objects.
            if (dataPoint.getIndex() == null || dataPoint.getIndex().trim().isEmpty()) {
                continue;
            }
            dataPoints.add(dataPoint);
        }
        return dataPoints;
    }

    private static JsonArray findDataPointArray(JsonElement element, int depth) {
        // Depth limits recursion through nested objects and JSON held in strings: root is 0, data
        // is 1 and the list value is 2, and anything past 6 gives null.
        if (element == null || element.isJsonNull() || depth > 6) {
            return null;
        }

        // Any array is accepted as it is; the caller filters its elements.
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }

        // 字符串形式的 JSON 需要再解析一层
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            // A string that starts with [ or { after trimming is parsed again and searched one
            // level deeper; any other string gives null.
            String value = element.getAsString().trim();
            if (value.startsWith("[") || value.startsWith("{")) {
                return findDataPointArray(JsonParser.parseString(value), depth + 1);
            }
            return null;
        }

        if (!element.isJsonObject()) {
            return null;
        }

        JsonObject object = element.getAsJsonObject();
        for (String key : LIST_KEYS) {
            if (object.has(key)) {
                // A key whose value yields no array does not stop the search; the next listed key
                // is tried.
                JsonArray direct = findDataPointArray(object.get(key), depth + 1);
                if (direct != null) {
                    return direct;
                }
            }
        }
        return null;
    }

    public static class Builder {
        private String productId;
        private FentevelTaskListener<List<DataPoint>> listener;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setListener(FentevelTaskListener<List<DataPoint>> listener) {
            this.listener = listener;
            return this;
        }

        public FentevelGetDataPointListTask build() {
            return new FentevelGetDataPointListTask(this);
        }
    }
}
