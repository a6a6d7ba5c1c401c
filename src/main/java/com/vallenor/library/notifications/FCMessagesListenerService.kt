package com.vallenor.library.notifications

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.vallenor.library.LibApplication

/**
 * Receives the push data messages and hands each to the handlers the app registered
 * (LibApplication.getFirebaseIncomingMessagesHandler): alerts, chats, pending group requests.
 * A message is delivered as the string extras of the start intent.
 */
class FCMessagesListenerService : Service() {

    /**
     * One kind of push message. Returns true when the message was its kind (handled), false to
     * let the next handler try.
     */
    interface IncomingMessagesHandler {
        fun onMessageReceived(data: Map<String, String>): Boolean
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val data = linkedMapOf<String, String>()
            for (key in extras.keySet()) {
                extras.getString(key)?.let { data[key] = it }
            }
            onMessageReceived(data)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    /**
     * Offers the message to the handlers in registration order; the first one that takes it
     * ends the dispatch.
     */
    fun onMessageReceived(data: Map<String, String>) {
        val handlers = LibApplication.getInstance().firebaseIncomingMessagesHandler
        for (handler in handlers) {
            if (handler.onMessageReceived(data)) {
                return
            }
        }
        Log.w(TAG, "onMessageReceived() no handler for message of type: ${data["type"]}")
    }

    /**
     * A new push token: the device is registered again with it, off the main thread.
     */
    fun onNewToken(token: String) {
        Thread {
            LibApplication.getInstance().gcmServerUtilities.register(token)
        }.start()
    }

    companion object {
        private val TAG = FCMessagesListenerService::class.java.simpleName
    }
}
