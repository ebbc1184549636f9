/*
 * Turns a promise-based storage call into a plain return value: the resolve callback writes into a
 * local that is read once getItem returns.
 */
package live.smart_one.resident.access_control

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import live.smart_one.resident.AccessControlWidgetModule

/**
 * Reads what the app's JavaScript stored with react-native-encrypted-storage.
 */
class CryptoUtils {
    /**
     * The module's getItem resolves at once, so the value is known when it returns; null when the
     * key was never set or no bridge module exists yet.
     */
    fun getValueFromSharedPrefs(key: String): String? {
        var value: String? = null
        // Only the first argument of the resolve callback is kept.
        AccessControlWidgetModule.encryptedStorage?.getItem(key, PromiseImpl(Callback { args -> value = args.firstOrNull() as String? }, null))
        return value
    }
}
