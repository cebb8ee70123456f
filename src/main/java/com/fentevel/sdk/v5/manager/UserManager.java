/*
 * Caches the user, merchant ID, product list and per-pid data point lists in memory and writes
 * each change through to a QLSp store opened by init. init restores the user, merchant ID and
 * products, and data point lists load lazily on first read. pidPkMap is rebuilt whenever products
 * are set or restored. clearUserCache ends a session and keeps environment data, while
 * clearEnvironmentCache drops products and data points and keeps the user.
 */
package com.fentevel.sdk.v5.manager;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fentevel.sdk.core.mqtt.MqttManagerFactory;
import com.fentevel.sdk.core.restful.api.request.QLSp;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.Product;
import com.fentevel.sdk.v5.model.User;
import com.fentevel.sdk.v5.model.UserInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManager {

    /**
     * This object is replaced by setUser or a restored cache and changed in place by setUserInfo.
     * Callers who edit it directly must call persistUser to store the change.
     */
    private User user;

    private String merchantId;

    /**
     * 产品 pid 到 productKey 的映射
     */
    private Map<String, String> pidPkMap = new HashMap<>();

    /**
     * setProductList and clearEnvironmentCache replace this list instead of clearing it, so a list
     * obtained earlier through getProductList keeps its old contents.
     */
    private List<Product> productList = new ArrayList<>();

    private Map<String, List<DataPoint>> dataPointListMap = new HashMap<>();

    /**
     * 用户相关缓存存储
     */
    private static final String SP_NAME_USER = "fentevel_user_info";
    private static final String KEY_USER_DATA = "user_data";
    private static final String KEY_MERCHANT_ID = "merchant_id";
    private static final String KEY_PRODUCT_LIST = "product_list";  // 商品列表缓存
    /**
     * Each pid's list is stored under this prefix plus the pid, e.g. datapoint_list_pid_1001.
     * clearEnvironmentCache finds these keys by the same prefix.
     */
    private static final String KEY_DATAPOINT_LIST_PREFIX = "datapoint_list_pid_";  // 数据点列表缓存前缀

    /**
     * This stays null until init gets a non-null context. Every write path checks it and skips
     * persistence while it is null.
     */
    private QLSp userSp;

    private UserManager() {
    }

    /**
     * 初始化 UserManager（必须在使用前调用）
     *
     * @param context Application Context
     */
    public void init(Context context) {
        // A null context leaves the manager memory-only. A second call reopens the store and
        // restores the user and merchant ID where stored values exist; products are restored only
        // into an empty list.
        if (context != null) {
            userSp = new QLSp(context, SP_NAME_USER);
            // 从缓存加载用户信息
            loadUserFromCache();
        }
    }

    /**
     * 从缓存加载用户信息
     */
    private void loadUserFromCache() {
        if (userSp == null) {
            FentevelLogUtil.e("UserManager", "loadUserFromCache: userSp is null");
            return;
        }

        try {
            // 加载 merchantId
            String savedMerchantId = userSp.getString(KEY_MERCHANT_ID, null);
            if (!TextUtils.isEmpty(savedMerchantId)) {
                merchantId = savedMerchantId;
                FentevelLogUtil.d("UserManager", "loadUserFromCache: merchantId loaded");
            }

            // 加载 user 对象
            String userData = userSp.getString(KEY_USER_DATA, null);
            FentevelLogUtil.d("UserManager", "loadUserFromCache: userData=" + (userData != null ? "exists" : "null"));
            
            if (!TextUtils.isEmpty(userData)) {
                Gson gson = new Gson();
                // Gson returns null for the JSON literal null, hence the check below. Malformed
                // JSON throws, is caught below and leaves the current user unchanged.
                User savedUser = gson.fromJson(userData, User.class);
                if (savedUser != null) {
                    this.user = savedUser;
                    FentevelLogUtil.d("UserManager", "loadUserFromCache: user loaded successfully, token=" +
                            (savedUser.getToken() != null ? "exists" : "null"));
                } else {
                    FentevelLogUtil.e("UserManager", "loadUserFromCache: parsed user is null");
                }
            } else {
                FentevelLogUtil.d("UserManager", "loadUserFromCache: no cached data found");
            }

        } catch (Exception e) {
            FentevelLogUtil.e("UserManager", "loadUserFromCache: exception=" + e.getMessage());
        }
        // This call sits outside the try, so products are still restored when reading the user
        // fails. It relies on the userSp check at the top of this method.
        loadProductListFromCache();
    }

    /**
     * 从 SP 恢复商品列表到内存（仅在内存中的商品列表为空时）
     */
    private void loadProductListFromCache() {
        try {
            String productListJson = userSp.getString(KEY_PRODUCT_LIST, null);
            if (!TextUtils.isEmpty(productListJson)) {
                Type type = new TypeToken<List<Product>>() {}.getType();
                List<Product> cached = new Gson().fromJson(productListJson, type);
                if (cached != null && !cached.isEmpty()) {
                    // Products are restored only into an empty list, so products set before init
                    // are not replaced by stored ones. pidPkMap is then rebuilt, keeping only
                    // products that have both an ID and a key.
                    if (productList == null || productList.isEmpty()) {
                        productList = cached;
                        pidPkMap.clear();
                        for (Product p : productList) {
                            if (p.getProductId() != null && p.getProductKey() != null) {
                                pidPkMap.put(p.getProductId(), p.getProductKey());
                            }
                        }
                        FentevelLogUtil.d("UserManager", "loadProductListFromCache: loaded " + cached.size() + " products");
                    }
                }
            }
        } catch (Exception e) {
            FentevelLogUtil.e("UserManager", "loadProductListFromCache: " + e.getMessage());
        }
    }

    /**
     * 保存用户信息到缓存
     */
    private void saveUserToCache() {
        FentevelLogUtil.d("UserManager", "saveUserToCache: userSp=" + (userSp != null ? "initialized" : "null") +
                ", user=" + (user != null ? "exists" : "null"));

        // Nothing is written when there is no store or no user; in particular, a null user never
        // erases the stored one.
        if (userSp == null || user == null) {
            if (userSp == null) {
                FentevelLogUtil.e("UserManager", "saveUserToCache: userSp not initialized yet!");
            }
            if (user == null) {
                FentevelLogUtil.e("UserManager", "saveUserToCache: user is null, nothing to save");
            }
            return;
        }

        try {
            // 保存完整 user 对象
            Gson gson = new Gson();
            String userJson = gson.toJson(user);
            userSp.putString(KEY_USER_DATA, userJson);
            FentevelLogUtil.d("UserManager", "saveUserToCache: saved user data, token=" + 
                    (user.getToken() != null ? "exists" : "null"));

            // 保存 merchantId（单独保存以便快速访问）
            if (!TextUtils.isEmpty(merchantId)) {
                userSp.putString(KEY_MERCHANT_ID, merchantId);
                FentevelLogUtil.d("UserManager", "saveUserToCache: saved merchantId");
            }

        } catch (Exception e) {
            FentevelLogUtil.e("UserManager", "saveUserToCache: exception=" + e.getMessage());
        }
    }

    /**
     * 清除用户缓存并释放 MQTT
     */
    public void clearUserCache() {
        // MQTT is released before the user is dropped. Only the stored user is removed; the
        // merchant ID, products and data point lists stay in memory and in the store.
        MqttManagerFactory.release();
        this.user = null;

        if (userSp != null) {
            userSp.remove(KEY_USER_DATA);
        }

        FentevelLogUtil.d("UserManager", "clearUserCache: user session cleared, environment preserved and MQTT released");
    }

    /**
     * 清除环境缓存
     * 清除与当前环境绑定的数据（产品列表、数据点列表、pidPkMap）
     */
    public void clearEnvironmentCache() {
        // The product list gets a fresh list rather than clear(), so lists handed out earlier stay
        // intact. The two maps are cleared in place instead.
        this.productList = new ArrayList<>();
        this.pidPkMap.clear();
        this.dataPointListMap.clear();

        if (userSp != null) {
            userSp.remove(KEY_PRODUCT_LIST);
            // 清除数据点列表缓存（使用前缀匹配）
            ArrayList<String> keys = new ArrayList<>(userSp.getAll().keySet());
            // The loop runs over a copy of the keys, so removals never change the collection being
            // iterated. For example, datapoint_list_pid_1001 is removed while user_data and
            // merchant_id stay.
            for (String key : keys) {
                if (key != null && key.startsWith(KEY_DATAPOINT_LIST_PREFIX)) {
                    userSp.remove(key);
                }
            }
        }

        FentevelLogUtil.d("UserManager", "clearEnvironmentCache: cleared product and datapoint cache");
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        // Passing null clears memory only: saveUserToCache skips the write, so the next init
        // restores the previously stored user. Use clearUserCache to remove it.
        this.user = user;
        // 保存到缓存
        saveUserToCache();
    }

    /**
     * 更新用户信息字段
     *
     * @param userInfo 新的用户信息
     */
    public void setUserInfo(UserInfo userInfo) {
        // This needs an existing user; without one the new info is dropped, not kept for later.
        if (user == null) {
            FentevelLogUtil.e("UserManager", "setUserInfo: user is null, ignore");
            return;
        }
        // 更新 userInfo 字段
        user.setUserInfo(userInfo);
        // 保存更新后的用户对象
        saveUserToCache();
    }

    /**
     * 持久化当前 User 单例的变更
     * 供外部在修改 user 字段后调用，以便数据能从 SP 恢复到内存。
     */
    public void persistUser() {
        saveUserToCache();
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        // Memory always takes the new value, but a null or empty value is not stored, so after the
        // next init the last non-empty merchant ID comes back.
        this.merchantId = merchantId;
        // 保存 merchantId 到缓存
        if (userSp != null && !TextUtils.isEmpty(merchantId)) {
            userSp.putString(KEY_MERCHANT_ID, merchantId);
        }
    }

    /**
     * Returns the live map. setProductList and clearEnvironmentCache clear it in place, so a
     * caller's reference sees those changes.
     */
    public Map<String, String> getPidPkMap() {
        return pidPkMap;
    }

    public void setPidPkMap(Map<String, String> pidPkMap) {
        // The new map is not stored and is not checked against productList. Because it becomes the
        // shared field object, the next product set, restore or environment clear empties it.
        this.pidPkMap = pidPkMap != null ? pidPkMap : new HashMap<>();
    }

    /**
     * 根据产品ID获取产品Key
     *
     * @param pid 产品ID
     * @return 产品Key，如果不存在则返回null
     */
    public String getProductKeyByPid(String pid) {
        return pidPkMap.get(pid);
    }

    /**
     * 根据产品ID（整数）获取产品Key
     *
     * @param pid 产品ID（整数）
     * @return 产品Key，如果不存在则返回null
     */
    public String getProductKeyByPidInt(int pid) {
        // Scans productList by the integer getPid instead of using pidPkMap, so it does not need
        // productId. The first match wins, and its key may be null.
        for (Product product : productList) {
            if (product.getPid() == pid) {
                return product.getProductKey();
            }
        }
        return null;
    }

    public List<Product> getProductList() {
        return productList;
    }

    public void setProductList(List<Product> productList) {
        // A null list becomes empty. The map is rebuilt in place from the new list, skipping
        // products that lack an ID or a key.
        this.productList = productList != null ? productList : new ArrayList<>();
        // 同时更新 pidPkMap
        this.pidPkMap.clear();
        for (Product product : this.productList) {
            if (product.getProductId() != null && product.getProductKey() != null) {
                this.pidPkMap.put(product.getProductId(), product.getProductKey());
            }
        }
        // 保存商品列表到 SP 缓存
        if (userSp != null && !this.productList.isEmpty()) {
            // An empty list is not stored and the old stored list stays. After the next init,
            // loadProductListFromCache restores those products into the empty memory list.
            try {
                String json = new Gson().toJson(this.productList);
                userSp.putString(KEY_PRODUCT_LIST, json);
                FentevelLogUtil.d("UserManager", "setProductList: saved " + this.productList.size() + " products to SP");
            } catch (Exception e) {
                FentevelLogUtil.e("UserManager", "setProductList: save failed: " + e.getMessage());
            }
        }
    }

    /**
     * 根据 pid 获取数据点列表
     *
     * @param pid 产品ID
     * @return 数据点列表，如果不存在则返回null
     */
    public List<DataPoint> getDataPointListByPid(String pid) {
        if (pid == null) {
            return null;
        }
        
        // 1. 尝试从内存中获取
        List<DataPoint> list = dataPointListMap.get(pid);
        if (list != null && !list.isEmpty()) {
            return list;
        }
        
        // 2. 如果内存中没有，尝试从持久化缓存中获取
        if (userSp != null) {
            try {
                String cacheKey = KEY_DATAPOINT_LIST_PREFIX + pid;
                String dataPointListJson = userSp.getString(cacheKey, null);
                if (!TextUtils.isEmpty(dataPointListJson)) {
                    Type type = new TypeToken<List<DataPoint>>(){}.getType();
                    List<DataPoint> cachedList = new Gson().fromJson(dataPointListJson, type);
                    // A list read from the store is kept in memory so later calls skip parsing. An
                    // empty stored list, or JSON that fails to parse, ends with null.
                    if (cachedList != null && !cachedList.isEmpty()) {
                        // 缓存到内存
                        dataPointListMap.put(pid, cachedList);
                        FentevelLogUtil.d("UserManager", "getDataPointListByPid: loaded from SP, pid=" + pid + ", count=" + cachedList.size());
                        return cachedList;
                    }
                }
            } catch (Exception e) {
                FentevelLogUtil.e("UserManager", "getDataPointListByPid: " + e.getMessage());
            }
        }
        
        return null;
    }

    /**
     * 设置某个 pid 的数据点列表
     *
     * @param pid 产品ID
     * @param dataPointList 数据点列表
     */
    public void setDataPointListByPid(String pid, List<DataPoint> dataPointList) {
        // A null pid or list is ignored. An empty list is written to both caches, but
        // getDataPointListByPid still returns null for it because it treats an empty list as
        // missing.
        if (pid == null || dataPointList == null) {
            return;
        }
        
        // 1. 更新内存缓存
        this.dataPointListMap.put(pid, dataPointList);
        
        // 2. 持久化到本地缓存
        if (userSp != null) {
            try {
                String cacheKey = KEY_DATAPOINT_LIST_PREFIX + pid;
                String json = new Gson().toJson(dataPointList);
                userSp.putString(cacheKey, json);
                FentevelLogUtil.d("UserManager", "setDataPointListByPid: saved pid=" + pid + ", count=" + dataPointList.size());
            } catch (Exception e) {
                FentevelLogUtil.e("UserManager", "setDataPointListByPid: " + e.getMessage());
            }
        }
    }

    // ================= Singleton Pattern =================

    private static class Holder {
        /**
         * Same lazy holder singleton as the other managers; init must still be called before
         * anything is stored.
         */
        private static final UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance() {
        return Holder.INSTANCE;
    }
}
