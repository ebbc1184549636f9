package live.smart_one.resident.access_control.model

/**
 * The ActivateAccessPoint request body: the door to open.
 */
data class AccessPointRequestModel(
    val guid: String
)
