/*
 * Gives the React Native JavaScript side a native module that stores strings in a private
 * SharedPreferences file, reads them back through a promise, and emits device events. Writing the
 * DOORS_LIST key also redraws every placed AccessControlWidget, so the home-screen widget follows
 * the stored door list. The constructor records the React context and an RNEncryptedStorageModule
 * in companion fields, which other native code reads through static getters.
 */
package live.smart_one.resident

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences

import com.emeraldsanto.encryptedstorage.RNEncryptedStorageModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import live.smart_one.resident.access_control.AccessControlWidget

class AccessControlWidgetModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val sharedPref: SharedPreferences =
        reactApplicationContext.getSharedPreferences("secret_shared_prefs", Context.MODE_PRIVATE)

    /**
     * Each construction overwrites these shared references, so the statics point at the most
     * recently created module's objects.
     */
    init {
        reactContextRef = reactContext
        encryptedStorageRef = RNEncryptedStorageModule(reactContext)
    }

    companion object {
        private const val DOORS_LIST = "DOORS_LIST"

        private var reactContextRef: ReactApplicationContext? = null
        /**
         * The cast fails if read before any module has been constructed, because the reference is
         * still null then.
         */
        @JvmStatic
        val reactContextInstance: ReactApplicationContext
          get() = reactContextRef as ReactApplicationContext

        private var encryptedStorageRef: RNEncryptedStorageModule? = null
        @JvmStatic
        val encryptedStorage: RNEncryptedStorageModule?
            get() = encryptedStorageRef
    }

    override fun getName(): String {
        return "WidgetModule"
    }

    @ReactMethod
    fun sendEvent(eventName: String) {
        // Listeners for eventName receive the constant 1 as payload.
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, 1)
    }

    @ReactMethod
    fun setEncryptedData(key: String, value: String) {
        val editor = sharedPref.edit()
        editor.putString(key, value)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so reads through this instance see the new value before the widget refresh below.
        editor.apply()

        if (key == DOORS_LIST) {
            val appWidgetManager = AppWidgetManager.getInstance(reactApplicationContext)
            // An empty array comes back when no widget is placed, and the loop then does nothing.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(reactApplicationContext, AccessControlWidget::class.java)
            )

            for (appWidgetId in appWidgetIds) {
                AccessControlWidget.updateAppWidget(reactApplicationContext, appWidgetManager, appWidgetId)
            }
        }
    }

    @ReactMethod
    fun getEncryptedData(key: String, promise: Promise) {
        try {
            // A key never written resolves to null rather than rejecting.
            promise.resolve(sharedPref.getString(key, null))
        } catch (e: Exception) {
            promise.reject("getEncryptedData", "Failed to retrieve data", e)
        }
    }
}
