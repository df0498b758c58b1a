/*
 * Started service that asks the back end for this device's MQTT topic, connects a Paho client and
 * posts an EventBus event for each sync_face payload. onStartCommand runs connect on an IO
 * coroutine unless one is still running or a client is connected. connect closes any earlier
 * client and stores the new one in client only after subscribing succeeds. Failures are logged and
 * not retried here, so a new attempt waits for the next start command. onDestroy cancels the
 * scope, then disconnects and closes the client.
 */
package com.bellenor.facepass.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.bellenor.facepass.bean.MessageEvent
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.network.ApiClient
import com.bellenor.facepass.utils.DeviceUtils
import com.bellenor.facepass.utils.MMKVUtils
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus

/**
 * Subscribes the device (the server answers with its topic), listens on that topic at
 * Constants.MQTT_SERVER and turns a "sync_face" message into MessageEvent("sync_face").
 */
class MqttService : Service() {
    /**
     * SupervisorJob keeps the scope usable after a failed launch; onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Volatile because connect writes it on an IO thread while onStartCommand and onDestroy read
     * it on the main thread.
     */
    @Volatile
    private var client: MqttClient? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while connecting or connected does nothing.
        if (job?.isActive != true && client?.isConnected != true) job = scope.launch { connect() }
        return START_STICKY
    }

    private suspend fun connect() {
        try {
            // The stored SN wins over the device's own; it is sent to the back end and also forms
            // the MQTT client id.
            val sn = MMKVUtils.getString(Constants.KEY_DEVICE_SN).ifEmpty { DeviceUtils.getSN(this) ?: "" }
            val body = JsonObject()
            body.addProperty("devicesn", sn)
            val result = ApiClient.apiService.deviceSubscriber(body)
            val topic = result?.data
            if (result == null || !result.isSuccess || topic.isNullOrEmpty()) {
                MyLog.e(TAG, "device subscribe failed: " + result?.message)
                return
            }
            client?.close()
            // The client id is fixed per SN, which the kept session below relies on to find its
            // subscription again.
            val mqtt = MqttClient(Constants.MQTT_SERVER, "facepass-$sn", MemoryPersistence())
            mqtt.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    MyLog.w(TAG, "mqtt connection lost", cause)
                }

                override fun messageArrived(topic: String?, message: MqttMessage) {
                    val text = String(message.payload, Charsets.UTF_8).trim()
                    MyLog.i(TAG, "mqtt message: $text")
                    // Only the exact trimmed text sync_face posts an event; any other payload is
                    // only logged.
                    if (text == "sync_face") EventBus.getDefault().post(MessageEvent("sync_face"))
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            // A kept session (fixed client id) keeps the subscription across automatic reconnects.
            val options = MqttConnectOptions()
            options.isCleanSession = false
            options.isAutomaticReconnect = true
            options.connectionTimeout = 10
            mqtt.connect(options)
            // QoS 1 delivers at least once, so a repeated sync_face event is possible.
            mqtt.subscribe(topic, 1)
            client = mqtt
            MyLog.i(TAG, "mqtt subscribed to $topic")
        } catch (e: Exception) {
            MyLog.e(TAG, "mqtt start failed", e)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        try {
            client?.let { if (it.isConnected) it.disconnect(); it.close() }
        } catch (e: Exception) {
            MyLog.e(TAG, "mqtt close failed", e)
        }
        client = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MqttService"

        fun toStart(context: Context) {
            context.startService(Intent(context, MqttService::class.java))
        }
    }
}
