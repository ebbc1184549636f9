package live.smart_one.resident.access_control.model

/**
 * One access point that the server lists for a property.
 */
data class AccessControlModel(
    val guid: String,
    val alias: String
)
