/*
 * Callback contract for a permission grant and each new location fix.
 */
package ch.garvavan.model

import android.location.Location

interface LocationConfigListener {

    fun locationPermissionJustGranted()

    fun locationChanged(location : Location)
}
