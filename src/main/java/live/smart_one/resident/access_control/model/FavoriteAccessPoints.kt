package live.smart_one.resident.access_control.model

/**
 * One door of the DOORS_LIST JSON array that the app's JavaScript stores.
 */
data class FavoriteAccessPoints(
    val guid: String,
    val alias: String
)
