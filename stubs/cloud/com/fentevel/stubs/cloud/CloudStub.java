/*
 * STAND-IN for the vendor cloud, which cannot be had here. It runs in-process: an HTTP server (the
 * JDK's) answering every path HttpManage posts to, an embedded Moquette MQTT broker, and a twin of
 * each device. Users, products with their data-point definitions, and devices come from
 * cloud-data.json beside this file. The server checks what the cloud checks: the password and
 * merchant at login, the token (Authorization header) everywhere else, that products and devices
 * exist, and, for a bind with checkOnline, that the device is online, meaning connected to the
 * broker under its certificate's device name (or marked online in the data file). The broker lets
 * in only the credentials this cloud issued (client/generate, certificate/get). A twin applies
 * control from MQTT (".../user/get") or device/control to its properties and publishes
 * {"data":{"k":{"value":v}}} on the device's ".../user/update", in both topic layouts
 * ("/pk/MAC/..." for Paho, "pk/MAC/..." for AWS). Host and ports are the system properties
 * fentevel.cloud.host (default 127.0.0.1), fentevel.cloud.httpPort and fentevel.cloud.mqttPort
 * (default: a free port).
 */
package com.fentevel.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudStub {
    private static final String HOST = System.getProperty("fentevel.cloud.host", "127.0.0.1");
    private static final String REGION = "us-east-1";
    private static CloudStub instance;

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final Server broker = new Server();
    private final int mqttPort;
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> products = new ArrayList<>();
    /** Devices by normalized MAC: those of the data file and those given a certificate since. */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    /** MQTT user name to password, for every credential this cloud issued. */
    private final Map<String, String> mqttCredentials = new ConcurrentHashMap<>();
    private final Set<String> connectedClients = ConcurrentHashMap.newKeySet();

    /** One device and its twin's state. */
    private static final class Device {
        String deviceId;
        String deviceName;
        String mac;
        String productKey;
        String owner;
        boolean online;
        String deviceSecret;
        Map<String, Object> properties = new ConcurrentHashMap<>();
    }

    /** Starts the cloud once per process and returns it. */
    public static synchronized CloudStub start() {
        if (instance == null) {
            try {
                instance = new CloudStub();
            } catch (IOException e) {
                throw new IllegalStateException("cloud stand-in failed to start", e);
            }
        }
        return instance;
    }

    private CloudStub() throws IOException {
        load();
        mqttPort = port("fentevel.cloud.mqttPort");
        java.util.Properties settings = new java.util.Properties();
        settings.setProperty(IConfig.HOST_PROPERTY_NAME, HOST);
        settings.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(mqttPort));
        settings.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
        settings.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        settings.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        settings.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        broker.startServer(new MemoryConfig(settings), Collections.singletonList(new Twins()), null,
                (clientId, username, password) -> username != null && password != null
                        && new String(password, StandardCharsets.UTF_8).equals(mqttCredentials.get(username)),
                null);
        http = HttpServer.create(new InetSocketAddress(HOST, port("fentevel.cloud.httpPort")), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL to give FentevelConfig.Builder.setApiServer. */
    public String apiServer() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** The twin's current properties of a device. */
    public Map<String, Object> properties(String mac) {
        return devices.get(normalizeMac(mac)).properties;
    }

    public boolean isOnline(String mac) {
        Device device = devices.get(normalizeMac(mac));
        return device != null && (device.online || connectedClients.contains(device.deviceName));
    }

    /** Drops an MQTT client's connection, as a lost network would. */
    public void dropMqttClient(String clientId) {
        broker.disconnectClient(clientId);
    }

    /** The user id a device is bound to, or null. */
    public String ownerOf(String mac) {
        Device device = devices.get(normalizeMac(mac));
        return device != null ? device.owner : null;
    }

    private static int port(String property) throws IOException {
        String configured = System.getProperty(property);
        if (configured != null) {
            return Integer.parseInt(configured);
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void load() throws IOException {
        try (InputStream in = CloudStub.class.getResourceAsStream("cloud-data.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            data.getAsJsonArray("users").forEach(e -> users.add(e.getAsJsonObject()));
            data.getAsJsonArray("products").forEach(e -> products.add(e.getAsJsonObject()));
            for (JsonElement element : data.getAsJsonArray("devices")) {
                Device device = gson.fromJson(element, Device.class);
                device.properties = new ConcurrentHashMap<>(device.properties);
                devices.put(normalizeMac(device.mac), device);
            }
        }
    }

    // ===== HTTP =====

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Object answer;
        int status = 200;
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if ("app-service/user/login".equals(path)) {
                answer = login(body);
            } else {
                JsonObject user = userOfToken(exchange.getRequestHeaders().getFirst("Authorization"));
                answer = user == null ? error(401, "Token is invalid or expired, please log in again")
                        : route(path, user, body);
            }
            if (answer == null) {
                status = 404;
                answer = error(404, "Not found: " + path);
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = error(500, "Server error: " + e);
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String path, JsonObject user, JsonObject body) {
        switch (path) {
            case "app-service/user/get":
                return ok("info", profile(user));
            case "app-service/product/list":
                List<Object> list = new ArrayList<>();
                for (JsonObject product : merchantProducts(user)) {
                    JsonObject copy = product.deepCopy();
                    copy.remove("dataPoints");
                    copy.remove("merchantId");
                    list.add(copy);
                }
                return ok("list", list);
            case "app-service/data-point/list":
                return dataPoints(user, body);
            case "app-service/user/device/list":
                List<Object> own = new ArrayList<>();
                for (Device device : devices.values()) {
                    if (uid(user).equals(device.owner)) {
                        own.add(deviceJson(device));
                    }
                }
                return ok("list", own);
            case "app-service/device/property/query":
                return queryProperties(user, text(body, "deviceId"));
            case "app-service/device/control":
                return control(user, body);
            case "open-service/device/certificate/get":
                return certificate(user, text(body, "productKey"), text(body, "mac"));
            case "app-service/user/device/bind":
                return bind(user, body);
            case "app-service/user/client/generate":
                return ok("info", policy(user));
            default:
                return null;
        }
    }

    private Object login(JsonObject body) {
        String account = text(body, "account");
        for (JsonObject user : users) {
            boolean named = account != null && (account.equals(text(user, "account"))
                    || account.equals(text(user, "email")) || account.equals(text(user, "phone")));
            if (!named) {
                continue;
            }
            if (!text(user, "password").equals(text(body, "password"))) {
                break;
            }
            if (!text(user, "merchantId").equals(text(body, "merchantId"))) {
                return error(1002, "The account does not belong to this merchant");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("token", token);
            return ok("info", info);
        }
        return error(1001, "Incorrect account or password");
    }

    private JsonObject userOfToken(String authorization) {
        if (authorization == null) {
            return null;
        }
        return tokens.get(authorization.replaceFirst("^Bearer ", "").trim());
    }

    private Map<String, Object> profile(JsonObject user) {
        Map<String, Object> info = new LinkedHashMap<>();
        for (String key : new String[] {"userId", "account", "nickname", "email", "phone"}) {
            info.put(key, text(user, key));
        }
        return info;
    }

    private List<JsonObject> merchantProducts(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject product : products) {
            if (text(product, "merchantId").equals(text(user, "merchantId"))) {
                list.add(product);
            }
        }
        return list;
    }

    private JsonObject product(JsonObject user, String key, String value) {
        for (JsonObject product : merchantProducts(user)) {
            if (value != null && value.equals(text(product, key))) {
                return product;
            }
        }
        return null;
    }

    private Object dataPoints(JsonObject user, JsonObject body) {
        String productId = text(body, "productId");
        JsonObject product = product(user, "productId", productId);
        if (product == null) {
            product = product(user, "pid", productId);
        }
        if (product == null) {
            return error(3001, "Product does not exist");
        }
        List<Object> all = gson.fromJson(product.get("dataPoints"), new TypeToken<List<Object>>() { }.getType());
        int pageNum = Math.max(1, body.get("pageNum").getAsInt());
        int pageSize = Math.max(1, body.get("pageSize").getAsInt());
        int from = Math.min(all.size(), (pageNum - 1) * pageSize);
        Map<String, Object> answer = ok("list", all.subList(from, Math.min(all.size(), from + pageSize)));
        answer.put("total", all.size());
        return answer;
    }

    private Map<String, Object> deviceJson(Device device) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("deviceId", device.deviceId);
        json.put("deviceName", device.deviceName);
        json.put("mac", device.mac);
        JsonObject product = productByKey(device.productKey);
        json.put("productId", product != null ? text(product, "productId") : null);
        json.put("productKey", device.productKey);
        json.put("onlineStatus", isOnline(device.mac));
        json.put("dataPoints", new LinkedHashMap<>(device.properties));
        return json;
    }

    private JsonObject productByKey(String productKey) {
        for (JsonObject product : products) {
            if (text(product, "productKey").equals(productKey)) {
                return product;
            }
        }
        return null;
    }

    private Device ownDevice(JsonObject user, String deviceId, String mac) {
        for (Device device : devices.values()) {
            boolean match = deviceId != null ? deviceId.equals(device.deviceId)
                    : normalizeMac(mac).equals(normalizeMac(device.mac));
            if (match && uid(user).equals(device.owner)) {
                return device;
            }
        }
        return null;
    }

    private Object queryProperties(JsonObject user, String deviceId) {
        Device device = ownDevice(user, deviceId, null);
        if (device == null) {
            return error(2001, "Device does not exist");
        }
        Map<String, Object> info = new LinkedHashMap<>(device.properties);
        info.put("onlineStatus", isOnline(device.mac));
        return ok("info", info);
    }

    private Object control(JsonObject user, JsonObject body) {
        Device device = ownDevice(user, text(body, "deviceId"), text(body, "mac"));
        if (device == null) {
            return error(2001, "Device does not exist");
        }
        if (!isOnline(device.mac)) {
            return error(4002, "Device is offline");
        }
        Map<String, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject("propertyMap").entrySet()) {
            JsonElement value = entry.getValue();
            changes.put(entry.getKey(), value.isJsonObject() && value.getAsJsonObject().has("value")
                    ? value.getAsJsonObject().get("value") : value);
        }
        applyAndReport(device, changes);
        return ok("info", null);
    }

    private Object certificate(JsonObject user, String productKey, String mac) {
        JsonObject product = product(user, "productKey", productKey);
        if (product == null) {
            return error(3001, "Product does not exist");
        }
        if (mac == null || normalizeMac(mac).length() != 12) {
            return error(2002, "Invalid device MAC");
        }
        Device device = devices.computeIfAbsent(normalizeMac(mac), key -> {
            Device created = new Device();
            created.deviceId = "d" + key.toLowerCase(Locale.ROOT);
            created.deviceName = key;
            created.mac = key;
            created.productKey = productKey;
            return created;
        });
        if (!device.productKey.equals(productKey)) {
            return error(3002, "The device belongs to another product");
        }
        if (device.deviceSecret == null) {
            device.deviceSecret = UUID.randomUUID().toString().replace("-", "");
            mqttCredentials.put(device.deviceName, device.deviceSecret);
        }
        String domain = HOST + ":" + mqttPort;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("productKey", productKey);
        info.put("deviceName", device.deviceName);
        info.put("deviceSecret", device.deviceSecret);
        info.put("domain", domain);
        info.put("privateKey", "-----BEGIN RSA PRIVATE KEY-----\n" + device.deviceSecret + "\n-----END RSA PRIVATE KEY-----");
        info.put("certificatePem", "-----BEGIN CERTIFICATE-----\n" + device.deviceName + "\n-----END CERTIFICATE-----");
        info.put("thingName", device.deviceName);
        info.put("clientId", device.deviceName);
        return ok("info", info);
    }

    private Object bind(JsonObject user, JsonObject body) {
        Device device = devices.get(normalizeMac(text(body, "mac")));
        if (device == null || !device.productKey.equals(text(body, "productKey"))) {
            return error(2001, "Device does not exist");
        }
        if (device.owner != null && !device.owner.equals(uid(user))) {
            return error(4001, "The device is bound to another user");
        }
        if (body.has("checkOnline") && body.get("checkOnline").getAsBoolean() && !isOnline(device.mac)) {
            return error(4002, "Device is offline");
        }
        device.owner = uid(user);
        return ok("info", deviceJson(device));
    }

    /** Credentials for both MQTT layouts, all pointing at this cloud's broker. */
    private Map<String, Object> policy(JsonObject user) {
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String username = "app_" + uid(user) + "_" + suffix;
        String password = UUID.randomUUID().toString();
        String accessKeyId = "ASIA" + suffix.toUpperCase(Locale.ROOT);
        String secretAccessKey = UUID.randomUUID().toString();
        mqttCredentials.put(username, password);
        mqttCredentials.put(accessKeyId, secretAccessKey);
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("accessKeyId", accessKeyId);
        credentials.put("secretAccessKey", secretAccessKey);
        credentials.put("sessionToken", UUID.randomUUID().toString());
        credentials.put("expiration", String.valueOf(System.currentTimeMillis() + 3_600_000L));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("clientId", "app_" + suffix);
        info.put("domain", "tcp://" + HOST + ":" + mqttPort);
        info.put("username", username);
        info.put("password", password);
        info.put("endpoint", HOST + ":" + mqttPort);
        info.put("region", REGION);
        info.put("identityId", REGION + ":" + UUID.randomUUID());
        info.put("token", UUID.randomUUID().toString());
        info.put("identityPoolId", REGION + ":" + UUID.randomUUID());
        info.put("credentials", credentials);
        return info;
    }

    // ===== twins =====

    private final class Twins extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "fentevel-cloud-twins";
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            connectedClients.add(msg.getClientID());
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            connectedClients.remove(msg.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            connectedClients.remove(msg.getClientID());
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                String[] parts = msg.getTopicName().replaceFirst("^/+", "").split("/");
                if (parts.length != 4 || !"user".equals(parts[2]) || !"get".equals(parts[3])) {
                    return;
                }
                Device device = deviceOfThing(parts[0], parts[1]);
                if (device == null || !isOnline(device.mac)) {
                    return;
                }
                JsonObject control = JsonParser.parseString(msg.getPayload().toString(StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("data");
                Map<String, Object> changes = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : control.entrySet()) {
                    changes.put(entry.getKey(), entry.getValue().getAsJsonObject().get("value"));
                }
                applyAndReport(device, changes);
            } finally {
                msg.getPayload().release();
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }
    }

    private Device deviceOfThing(String productKey, String thingName) {
        for (Device device : devices.values()) {
            if (device.productKey.equals(productKey)
                    && (normalizeMac(device.deviceName).equals(normalizeMac(thingName))
                    || normalizeMac(device.mac).equals(normalizeMac(thingName)))) {
                return device;
            }
        }
        return null;
    }

    private void applyAndReport(Device device, Map<String, Object> changes) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object value = change.getValue() instanceof JsonElement
                    ? gson.fromJson((JsonElement) change.getValue(), Object.class) : change.getValue();
            device.properties.put(change.getKey(), value);
            data.put(change.getKey(), Collections.singletonMap("value", value));
        }
        byte[] report = gson.toJson(Collections.singletonMap("data", data)).getBytes(StandardCharsets.UTF_8);
        String mac = normalizeMac(device.mac);
        for (String topic : new String[] {"/" + device.productKey + "/" + mac + "/user/update",
                device.productKey + "/" + mac + "/user/update"}) {
            broker.internalPublish(MqttMessageBuilders.publish()
                    .topicName(topic)
                    .qos(MqttQoS.AT_MOST_ONCE)
                    .retained(false)
                    .payload(Unpooled.wrappedBuffer(report))
                    .build(), "fentevel-cloud");
        }
    }

    // ===== helpers =====

    private static Map<String, Object> ok(String key, Object payload) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("tips", "success");
        answer.put(key, payload);
        return answer;
    }

    private static Map<String, Object> error(int code, String tips) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("tips", tips);
        return answer;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String uid(JsonObject user) {
        return text(user, "userId");
    }

    private static String normalizeMac(String mac) {
        return mac == null ? "" : mac.replaceAll("[:\\-\\s]", "").toUpperCase(Locale.ROOT);
    }
}
