package com.vallenor.library.notifications

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.vallenor.library.LibApplication

/**
 * Receives the push messages (Firebase Cloud Messaging) and hands the data of each to the
 * handlers the app registered (LibApplication.getFirebaseIncomingMessagesHandler): alerts, chats,
 * pending group requests.
 */
class FCMessagesListenerService : FirebaseMessagingService() {

    /**
     * One kind of push message. Returns true when the message was its kind (handled), false to
     * let the next handler try.
     */
    interface IncomingMessagesHandler {
        fun onMessageReceived(data: Map<String, String>): Boolean
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        onMessageReceived(remoteMessage.data)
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
    override fun onNewToken(token: String) {
        Thread {
            LibApplication.getInstance().gcmServerUtilities.register(token)
        }.start()
    }

    companion object {
        private val TAG = FCMessagesListenerService::class.java.simpleName
    }
}
