/*
 * Cancels notifications through a NotificationManager fetched from BaseApp.context on every call,
 * so BaseApp.onCreate must have run first. cancelNotification removes one id, clearNotifications
 * removes all.
 */
package notifications

import android.app.NotificationManager
import android.content.Context
import com.melvoro.wgi.base_camp.common.BaseApp

class NotificationHelper {

    companion object {

        private val notificationManager: NotificationManager
            get() = BaseApp.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        fun clearNotifications() {
            notificationManager.cancelAll()
        }

        fun cancelNotification(id: Int) {
            notificationManager.cancel(id)
        }
    }
}
