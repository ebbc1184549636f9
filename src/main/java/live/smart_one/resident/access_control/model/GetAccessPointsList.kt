package live.smart_one.resident.access_control.model

/**
 * The GetAccessPoints request body: the property whose access points are listed.
 */
data class GetAccessPointsList(
    val propertyGuid: String
)
