package com.android.altlang.dap.targets

/**
 * Well-known target-selection axis keys.
 */
object DapTargetAxes {
    const val ABI = "abi"
    const val API_LEVEL = "apiLevel"
    const val DEVICE_ID = "deviceId"

    /** Key for the device's ABI list. */
    const val DEVICE_ABIS = "deviceAbis"

    /**
     * The device-target axes map: [ABI] and [DEVICE_ID] always, [API_LEVEL] only when
     * [apiLevel] is known.
     */
    fun deviceAxes(abi: String, apiLevel: Int?, deviceId: String): Map<String, String> = buildMap {
        // The map keeps insertion order: abi, apiLevel, then deviceId.
        put(ABI, abi)
        // Left out when unknown, so a missing key means the API level is unknown.
        if (apiLevel != null) put(API_LEVEL, apiLevel.toString())
        put(DEVICE_ID, deviceId)
    }
}
