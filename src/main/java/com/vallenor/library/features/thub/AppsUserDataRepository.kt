package com.vallenor.library.features.thub

import android.util.Log
import com.vallenor.library.LibApplication
import com.vallenor.library.repository.RetrofitServiceBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Sends the signed-in user's app data (read and archived alerts of the home church) to the Apps
 * API. Without a signed-in user nothing is sent.
 */
object AppsUserDataRepository {

    private val TAG = AppsUserDataRepository::class.java.simpleName

    private val DATA_SERVICE = RetrofitServiceBuilder.appsUserDataService

    /** Returns at once; the data is read and sent on the IO dispatcher. A failure is only logged. */
    fun saveAppDataAsync() {
        if (THubManager.user == null) return
        val app = LibApplication.getInstance()
        val churchId = app.homeChurchId ?: return
        GlobalScope.launch(Dispatchers.IO) {
            val alerts = app.alertsNotificationUtils
            val body = AppsUserDataBodyDTO(churchId, alerts.getReadAlerts(churchId), alerts.getArchivedAlerts(churchId))
            try {
                DATA_SERVICE.saveAppData(THubManager.bearerToken, body)
            } catch (e: IOException) {
                Log.w(TAG, "saveAppDataAsync() not saved", e)
            } catch (e: retrofit2.HttpException) {
                Log.w(TAG, "saveAppDataAsync() not saved: ${e.code()}", e)
            }
        }
    }
}
