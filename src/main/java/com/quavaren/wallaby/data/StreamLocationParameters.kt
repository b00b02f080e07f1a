/*
 * Pairs two string parameters with a Google Maps LatLng coordinate, kept as one immutable value.
 */
package com.quavaren.wallaby.data

import com.google.android.gms.maps.model.LatLng

internal data class StreamLocationParameters(
    val latParam: String,
    val lonParam: String,
    val latLng: LatLng,
)
