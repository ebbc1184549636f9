/*
 * Runs a home-screen widget that lists up to three favourite doors and opens one through a
 * biometric step and background work. Doors come from shared preferences as a JSON array, read
 * through CryptoUtils when APP_STATE is "active", and updateAppWidget shows one, two or three
 * buttons depending on the stored width and the list length. A tap comes back as a broadcast the
 * widget sent to itself: the button turns into a spinner and BiometricAuthActivity starts with a
 * 1-based Button_ID. Later openDoor turns that id into a door guid, stores it in the companion
 * state and enqueues NetworkWorker.
 */
package live.smart_one.resident.access_control

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.GsonBuilder
import live.smart_one.resident.BiometricAuthActivity
import live.smart_one.resident.R
import live.smart_one.resident.access_control.model.AccessPointRequestModel
import live.smart_one.resident.access_control.model.FavoriteAccessPoints
import live.smart_one.resident.access_control.model.WidgetItems
import live.smart_one.resident.access_control.service.NetworkWorker

class AccessControlWidget : AppWidgetProvider() {

    companion object {

        /**
         * Widget width in dp, shared by every instance because it lives in the companion. It
         * changes only on API 33 and later, in onAppWidgetOptionsChanged, so older devices keep
         * 280 and always take the three-door branch of updateAppWidget.
         */
        var widgetSize = 280f
        /**
         * Custom actions the widget broadcasts to itself from its door buttons; onReceive maps
         * DOOR1 to DOOR3 to button positions 0 to 2.
         */
        private const val ACTION_DOOR1_ON_CLICK = "android.appwidget.action.ACTION_DOOR1_CLICK"
        private const val ACTION_DOOR2_ON_CLICK = "android.appwidget.action.ACTION_DOOR2_CLICK"
        private const val ACTION_DOOR3_ON_CLICK = "android.appwidget.action.ACTION_DOOR3_CLICK"

        private const val APPWIDGET_ENABLED = "android.appwidget.action.APPWIDGET_ENABLED"
        private const val APPWIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE"
        /**
         * Same string as the system's options-changed broadcast, so onReceive can redraw after
         * super has already updated widgetSize.
         */
        private const val APPWIDGET_UPDATE_OPTIONS = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS"
        /**
         * Door chosen by the last openDoor call, written on that call's background thread just
         * before NetworkWorker is enqueued; as companion state it outlives any single provider
         * instance.
         */
        var accessPointData: AccessPointRequestModel? = null
        var isRefreshedStarted = false
        /**
         * Zero-based position of the door last passed to openDoor, e.g. Button_ID 3 stores 2.
         */
        var lastPosition: Int = 0
        /**
         * Emptied in onDisabled when the last widget instance is removed.
         */
        var widgetItemsList: MutableList<WidgetItems> = mutableListOf()


        /**
         * When APP_STATE is "active" the JSON comes from CryptoUtils, otherwise straight from the
         * preferences. A missing plain entry becomes the text "null" through toString(), which
         * Gson parses to null, so the method returns an empty array rather than null.
         */
        fun getDoorList(context: Context): Array<FavoriteAccessPoints> {
            val prefs: SharedPreferences = context.getSharedPreferences("secret_shared_prefs", Context.MODE_PRIVATE)
            val state = prefs.getString(
                "APP_STATE",
                null
            )
            val stringPrefs = if (state == "active") {
                CryptoUtils().getValueFromSharedPrefs("DOORS_LIST")
            } else {
                prefs.getString("DOORS_LIST", null).toString()
            }
            val gson = GsonBuilder().create()
            val favoriteDoors = gson.fromJson(
                stringPrefs,
                Array<FavoriteAccessPoints>::class.java
            )
            Log.d("getDoorList", "favoriteDoors count = ${favoriteDoors?.size ?: 0}")
            return favoriteDoors ?: arrayOf()
        }

        /**
         * Rebuilds one instance from a fresh RemoteViews, with the shown doors and their click
         * intents chosen by widgetSize and the list length. Example: width 150 with three doors
         * shows two buttons, width 200 with two doors shows two, and a width of 85 or less shows
         * only the first. Each branch sets all three row visibilities itself. The final call is a
         * full update that replaces the whole view, unlike the partial updates used for spinners
         * and button drawables.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val list = getDoorList(context)
            Log.d("updateAppWidget", "list size= ${list.size}")
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            if (list.isNotEmpty()) {
                // Medium width: at most two doors, taken from the first two list entries.
                if (widgetSize > 85f && widgetSize < 180f) {
                    if (list.size >= 2) {
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint,
                            getPendingSelfIntent(context, ACTION_DOOR1_ON_CLICK)

                        )
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint2,
                            getPendingSelfIntent(context, ACTION_DOOR2_ON_CLICK)

                        )
                        views.setViewVisibility(R.id.layout_door1, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door2, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door3, View.GONE)
                        views.setTextViewText(R.id.txtDoorName, list[0].alias)
                        views.setTextViewText(R.id.txtDoorName2, list[1].alias)
                    } else {
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint,
                            getPendingSelfIntent(context, ACTION_DOOR1_ON_CLICK)

                        )
                        views.setViewVisibility(R.id.layout_door1, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door2, View.GONE)
                        views.setViewVisibility(R.id.layout_door3, View.GONE)
                        views.setTextViewText(R.id.txtDoorName, list[0].alias)
                    }
                } else if (widgetSize <= 85f) {
                    if (list.isNotEmpty()) {
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint,
                            getPendingSelfIntent(context, ACTION_DOOR1_ON_CLICK)

                        )
                        views.setViewVisibility(R.id.layout_door1, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door2, View.GONE)
                        views.setViewVisibility(R.id.layout_door3, View.GONE)
                        views.setTextViewText(R.id.txtDoorName, list[0].alias)

                    }
                } else if (widgetSize >= 180f) {
                    if (list.size >= 3) {
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint,
                            getPendingSelfIntent(context, ACTION_DOOR1_ON_CLICK)

                        )
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint2,
                            getPendingSelfIntent(context, ACTION_DOOR2_ON_CLICK)

                        )
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint3,
                            getPendingSelfIntent(context, ACTION_DOOR3_ON_CLICK)

                        )
                        views.setViewVisibility(R.id.layout_door1, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door2, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door3, View.VISIBLE)
                        views.setTextViewText(R.id.txtDoorName, list[0].alias)
                        views.setTextViewText(R.id.txtDoorName2, list[1].alias)
                        views.setTextViewText(R.id.txtDoorName3, list[2].alias)
                    } else if (list.size == 2) {
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint,
                            getPendingSelfIntent(context, ACTION_DOOR1_ON_CLICK)

                        )
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint2,
                            getPendingSelfIntent(context, ACTION_DOOR2_ON_CLICK)

                        )
                        views.setViewVisibility(R.id.layout_door1, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door2, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door3, View.GONE)
                        views.setTextViewText(R.id.txtDoorName, list[0].alias)
                        views.setTextViewText(R.id.txtDoorName2, list[1].alias)
                    } else {
                        views.setOnClickPendingIntent(
                            R.id.btnAccessPoint,
                            getPendingSelfIntent(context, ACTION_DOOR1_ON_CLICK)

                        )
                        views.setViewVisibility(R.id.layout_door1, View.VISIBLE)
                        views.setViewVisibility(R.id.layout_door2, View.GONE)
                        views.setViewVisibility(R.id.layout_door3, View.GONE)
                        views.setTextViewText(R.id.txtDoorName, list[0].alias)
                    }
                }
            } else {
                // No stored doors: every row is hidden and no click intents are attached.
                views.setViewVisibility(R.id.layout_door1, View.GONE)
                views.setViewVisibility(R.id.layout_door2, View.GONE)
                views.setViewVisibility(R.id.layout_door3, View.GONE)
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)


        }

        /**
         * All three door intents share request code 0. They still coexist because their actions
         * differ, and FLAG_UPDATE_CURRENT refreshes a matching intent instead of adding a
         * duplicate. FLAG_IMMUTABLE is needed because Android 12 and later require a mutability
         * flag.
         */
        private fun getPendingSelfIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(context, AccessControlWidget::class.java)
            intent.action = action
            return PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

    }

    /**
     * Set by every callback that receives a Context, so the click branches in onReceive can start
     * the activity. The system creates a new provider instance for each broadcast, so this value
     * is not carried from one tap to the next.
     */
    private lateinit var widgetContext: Context


    /**
     * Redraws each requested instance with the current widgetSize and door list.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        widgetContext = context
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        widgetContext = context
    }

    /**
     * super.onReceive runs first and dispatches the standard widget broadcasts, including
     * onAppWidgetOptionsChanged. By the time the options branch below runs, widgetSize already
     * holds the new width and every instance is redrawn with it.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        if (context != null) {
            widgetContext = context
        }
        when (intent?.action) {
            APPWIDGET_UPDATE_OPTIONS -> {
                val mgr = AppWidgetManager.getInstance(context)
                val cn = ComponentName(widgetContext, AccessControlWidget::class.java)
                for (appWidgetId in mgr.getAppWidgetIds(cn)) {
                    updateAppWidget(widgetContext, mgr, appWidgetId )
                }

                    }

            // First door: the button at position 0 becomes a spinner, then BiometricAuthActivity
            // starts with Button_ID 1. The id is 1-based, and 0 is the default that openDoor
            // rejects. NEW_TASK is required because the start comes from a broadcast context, not
            // from an activity.
            ACTION_DOOR1_ON_CLICK -> {
                updateSpinner(widgetContext, 0)
                val intent = Intent(context, BiometricAuthActivity::class.java)
                intent.putExtra("Button_ID", 1)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                widgetContext.startActivity(intent)
            }

            // Same flow for the second door: spinner at position 1, Button_ID 2.
            ACTION_DOOR2_ON_CLICK -> {
                updateSpinner(widgetContext, 1)
                val intent = Intent(context, BiometricAuthActivity::class.java)
                intent.putExtra("Button_ID", 2)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                widgetContext.startActivity(intent)
            }

            // Same flow for the third door: spinner at position 2, Button_ID 3.
            ACTION_DOOR3_ON_CLICK -> {
                updateSpinner(widgetContext, 2)
                val intent = Intent(context, BiometricAuthActivity::class.java)
                intent.putExtra("Button_ID", 3)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                widgetContext.startActivity(intent)
            }

        }
    }

    /**
     * Turns a 1-based button id into a door and queues the network request; ids of 0 or below do
     * nothing. The lookup and the enqueue run on a new thread, so the caller returns at once.
     * Example: btn_id 2 gives position 1, shows spinner2, reads list[1].guid, stores it in
     * accessPointData and lastPosition, then enqueues NetworkWorker. Any exception, such as a
     * position past the end of the list, is caught and printed, and nothing is enqueued.
     */
    fun openDoor(context: Context, btn_id: Int) {
        isRefreshedStarted = false
        if (btn_id > 0) {
            val btn_pos = btn_id - 1
            val thread = Thread {
                try {
                    updateSpinner(
                        context,
                        btn_pos
                    )
                    val list = getDoorList(context)
                    // accessPointData and lastPosition are written before the enqueue below, so
                    // both are already set when the work is scheduled.
                    accessPointData = AccessPointRequestModel(list[btn_pos].guid)
                    lastPosition = btn_pos

                    val request = OneTimeWorkRequest.Builder(NetworkWorker::class.java).build()

                    WorkManager.getInstance(context).enqueue(request)
                } catch (e: Exception) {
                    e.printStackTrace()

                }

            }
            thread.start()
        }
    }

    /**
     * Runs after the last instance is removed and clears the companion list, which would otherwise
     * last as long as the process.
     */
    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        widgetItemsList.clear()

    }


    /**
     * Takes the new width from the first entry of appWidgetSizes, which exists from API 33. On
     * older versions, or with an empty list, widgetSize is left as it was. Nothing is redrawn
     * here; the APPWIDGET_UPDATE_OPTIONS branch in onReceive does that after super returns.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val sizes: java.util.ArrayList<SizeF>? = newOptions?.getParcelableArrayList("appWidgetSizes", SizeF::class.java)
            if (!sizes.isNullOrEmpty()) {
                widgetSize = sizes[0].width
            }
        }
    }


    /**
     * Shows btn_bg on the given button at once, then puts lock_idle back after 10 seconds on a
     * background thread. Each call starts its own timer, so an earlier timer can reset an icon set
     * by a later call.
     */
    fun updateButtonState(context: Context, btn_pos: Int, btn_bg: Int) {
        updateButtonDrawable(context, btn_pos, btn_bg)
        Thread {
            try {
                Thread.sleep(10 * 1000L)
                updateButtonDrawable(context, btn_pos, R.drawable.lock_idle)
            } catch (e: InterruptedException) {
                e.printStackTrace()

            }
        }.start()
    }

    /**
     * Partial update sent to every placed instance: shows the button at btn_pos, hides its spinner
     * and sets its image, leaving all other views as they were. Positions 0 and 1 map to the first
     * two buttons, and any other value, negatives included, goes to the third.
     */
    fun updateButtonDrawable(context: Context, btn_pos: Int, btn_bg: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val provider = ComponentName(context, AccessControlWidget::class.java)
        val views = RemoteViews(context.packageName, R.layout.widget_layout)
        val widgetIds = appWidgetManager.getAppWidgetIds(provider)

        when (btn_pos) {
            0 -> {
                views.setViewVisibility(R.id.btnAccessPoint, View.VISIBLE)
                views.setViewVisibility(R.id.spinner, View.GONE)
                views.setImageViewResource(
                    R.id.btnAccessPoint, btn_bg
                )
            }

            1 -> {
                views.setViewVisibility(R.id.btnAccessPoint2, View.VISIBLE)
                views.setViewVisibility(R.id.spinner2, View.GONE)
                views.setImageViewResource(
                    R.id.btnAccessPoint2, btn_bg
                )
            }

            else -> {
                views.setViewVisibility(R.id.btnAccessPoint3, View.VISIBLE)
                views.setViewVisibility(R.id.spinner3, View.GONE)
                views.setImageViewResource(
                    R.id.btnAccessPoint3, btn_bg
                )
            }
        }

        for (widgetId in widgetIds) {
            appWidgetManager.partiallyUpdateAppWidget(widgetId, views)
        }


    }

    /**
     * Reverse of updateButtonDrawable: hides the button at btn_pos and shows its spinner, with the
     * same position mapping and the same partial update on all instances.
     */
    private fun updateSpinner(context: Context, btn_pos: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val provider = ComponentName(context, AccessControlWidget::class.java)
        val views = RemoteViews(context.packageName, R.layout.widget_layout)
        val widgetIds = appWidgetManager.getAppWidgetIds(provider)

        when (btn_pos) {
            0 -> {
                views.setViewVisibility(R.id.btnAccessPoint, View.GONE)
                views.setViewVisibility(R.id.spinner, View.VISIBLE)
            }

            1 -> {
                views.setViewVisibility(R.id.btnAccessPoint2, View.GONE)
                views.setViewVisibility(R.id.spinner2, View.VISIBLE)
            }

            else -> {
                views.setViewVisibility(R.id.btnAccessPoint3, View.GONE)
                views.setViewVisibility(R.id.spinner3, View.VISIBLE)
            }
        }

        for (widgetId in widgetIds) {
            appWidgetManager.partiallyUpdateAppWidget(widgetId, views)
        }

    }


}
