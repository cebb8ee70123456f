/*
 * STAND-IN for the AWS IoT Device SDK for Android's MQTT client, which the registry serves in no
 * version. It keeps the calls the SDK makes and hands the MQTT work on to Eclipse Paho: connect
 * asks the credentials provider for credentials, then connects to the endpoint ("host:port") as
 * the given client id, signing in with the access key id and secret key, and reports Connecting,
 * Connected or ConnectionLost through the status callback. Subscribe, unsubscribe, publish and
 * disconnect do the real MQTT work; incoming messages reach the callback of every matching
 * subscription.
 */
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the SDK an AWS IoT MQTT manager backed by an Eclipse Paho client: connect fetches
 * credentials and opens the connection on a daemon thread, the shared client field is what
 * subscribe, unsubscribe, publish and disconnect use, and incoming messages go to the callback of
 * each subscription whose topic filter matches.
 */
public class AWSIotMqttManager {
    private final String clientId;
    private final String endpoint;
    private int keepAliveSeconds = 300;
    private volatile MqttAsyncClient client;
    private final Map<String, AWSIotMqttNewMessageCallback> subscriptions = new ConcurrentHashMap<>();

    private AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    /** The endpoint already names the host, so the region is not needed to reach it. */
    public static AWSIotMqttManager from(Region region, ClientId clientId, Endpoint endpoint) {
        return new AWSIotMqttManager(clientId.value, endpoint.value);
    }

    public void setKeepAlive(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }

    /** Gets the credentials and connects on a worker thread; the outcome arrives as a status. */
    public void connect(final AWSCredentialsProvider credentialsProvider,
                        final AWSIotMqttClientStatusCallback statusCallback) {
        statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
        Thread worker = new Thread(() -> {
            try {
                AWSCredentials credentials = credentialsProvider.getCredentials();
                // In this stub the connection is plain MQTT over TCP to host:port, signing in with
                // the access key id as user name and the secret key as password; the AWS library
                // instead connects over a WebSocket signed with AWS Signature Version 4.
                MqttAsyncClient mqttClient = new MqttAsyncClient("tcp://" + endpoint, clientId, new MemoryPersistence());
                mqttClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        // After a lost connection this stub stays down and never reports
                        // Reconnecting, unlike the AWS library, whose automatic reconnect is on by
                        // default.
                        statusCallback.onStatusChanged(
                                AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        for (Map.Entry<String, AWSIotMqttNewMessageCallback> entry : subscriptions.entrySet()) {
                            if (MqttTopic.isMatched(entry.getKey(), topic)) {
                                entry.getValue().onMessageArrived(topic, message.getPayload());
                            }
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setKeepAliveInterval(keepAliveSeconds);
                options.setUserName(credentials.getAWSAccessKeyId());
                options.setPassword(credentials.getAWSSecretKey().toCharArray());
                client = mqttClient;
                mqttClient.connect(options).waitForCompletion();
                if (client != mqttClient) {
                    // disconnect was called while connecting
                    mqttClient.disconnectForcibly();
                    mqttClient.close();
                    return;
                }
                statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
            } catch (Exception e) {
                statusCallback.onStatusChanged(
                        AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, e);
            }
        }, "aws-iot-connect-" + clientId);
        worker.setDaemon(true);
        worker.start();
    }

    public boolean disconnect() {
        MqttAsyncClient mqttClient = client;
        client = null;
        subscriptions.clear();
        if (mqttClient == null) {
            return false;
        }
        try {
            if (mqttClient.isConnected()) {
                mqttClient.disconnect().waitForCompletion();
            }
            mqttClient.close();
            return true;
        } catch (MqttException e) {
            throw new AmazonClientException("Error disconnecting: " + e.getMessage(), e);
        }
    }

    public void subscribeToTopic(String topic, AWSIotMqttQos qos,
                                 final AWSIotMqttSubscriptionStatusCallback statusCallback,
                                 AWSIotMqttNewMessageCallback callback) {
        subscriptions.put(topic, callback);
        try {
            connectedClient().subscribe(topic, qos.asInt(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    statusCallback.onSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    statusCallback.onFailure(exception);
                }
            });
        } catch (MqttException e) {
            subscriptions.remove(topic);
            throw new AmazonClientException("Error subscribing to " + topic + ": " + e.getMessage(), e);
        }
    }

    public void unsubscribeTopic(String topic) {
        subscriptions.remove(topic);
        try {
            connectedClient().unsubscribe(topic);
        } catch (MqttException e) {
            throw new AmazonClientException("Error unsubscribing from " + topic + ": " + e.getMessage(), e);
        }
    }

    public void publishString(String str, String topic, AWSIotMqttQos qos) {
        try {
            connectedClient().publish(topic, str.getBytes(StandardCharsets.UTF_8), qos.asInt(), false);
        } catch (MqttException e) {
            throw new AmazonClientException("Error publishing to " + topic + ": " + e.getMessage(), e);
        }
    }

    private MqttAsyncClient connectedClient() {
        MqttAsyncClient mqttClient = client;
        if (mqttClient == null || !mqttClient.isConnected()) {
            throw new AmazonClientException("Client is not connected");
        }
        return mqttClient;
    }

    public static final class ClientId {
        private final String value;

        private ClientId(String value) {
            this.value = value;
        }

        public static ClientId fromString(String value) {
            return new ClientId(value);
        }
    }

    public static final class Endpoint {
        private final String value;

        private Endpoint(String value) {
            this.value = value;
        }

        public static Endpoint fromString(String value) {
            return new Endpoint(value);
        }
    }
}
