package live.smart_one.resident.access_control.model

/**
 * The ActivateAccessPoint reply. Only its status code is read, so it holds no fields.
 */
class ApiCallModel
