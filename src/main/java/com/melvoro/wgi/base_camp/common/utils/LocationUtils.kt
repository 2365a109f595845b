package com.melvoro.wgi.base_camp.common.utils

import com.google.android.gms.location.LocationRequest

/**
 * Flutter's location-accuracy index to the LocationRequest priority.
 */
val mapFlutterAccuracy: Map<Int, Int> = mapOf(
    0 to LocationRequest.PRIORITY_NO_POWER,
    1 to LocationRequest.PRIORITY_LOW_POWER,
    2 to LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
    3 to LocationRequest.PRIORITY_HIGH_ACCURACY,
    4 to LocationRequest.PRIORITY_HIGH_ACCURACY,
    5 to LocationRequest.PRIORITY_LOW_POWER
)
