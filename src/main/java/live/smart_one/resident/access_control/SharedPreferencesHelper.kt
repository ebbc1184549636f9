/*
 * Reads the access token from one private preferences file and writes any key into it. The token
 * getter uses the context that AccessControlWidgetModule holds, while saveData takes whatever
 * context its caller has. A token that was never stored reads as an empty string, not null.
 */
package live.smart_one.resident.access_control

import android.content.Context
import live.smart_one.resident.AccessControlWidgetModule

/**
 * Reads and writes the "secret_shared_prefs" preferences, where WidgetModule stores the app's
 * values.
 */
class SharedPreferencesHelper {
    companion object {
        private const val PREFS_NAME = "secret_shared_prefs"

        /**
         * The stored access token, read anew on each access through the bridge module's context.
         */
        val ACCESS_TOKEN: String
            get() = AccessControlWidgetModule.reactContextInstance
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("ACCESS_TOKEN", null).orEmpty()
    }

    fun saveData(context: Context, key: String, value: String) {
        // apply() writes to disk in the background, but later reads of the same preferences see
        // the new value at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
