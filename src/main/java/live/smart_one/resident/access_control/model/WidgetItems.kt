/*
 * Pairs a favourite access point with its widget's lock drawable, idle by default.
 */
package live.smart_one.resident.access_control.model

import live.smart_one.resident.R

data class WidgetItems(
    var favoriteAccessPoints: FavoriteAccessPoints,
    var drawableImageId: Int = R.drawable.lock_idle
)
