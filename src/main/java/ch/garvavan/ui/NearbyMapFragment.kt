/*
 * Shows the points from LocationHandler as markers on a styled map, fits the camera around them
 * and the device's last known location, and passes a tapped marker's context ID to the parent
 * fragment. getMapAsync in onViewCreated leads to onMapReady, which sets up the style, info
 * windows and location client and then, if fine location is granted, draws the markers.
 * addGPSPoints rebuilds the marker state and calls zoomContainAllPoints, which rebuilds bounds;
 * the async last-location result comes back through onSuccess and widens bounds. The parent's
 * permission and location callbacks do nothing until mMap is set.
 */
package ch.garvavan.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import ch.garvavan.R
import ch.garvavan.gps.LocationHandler
import ch.garvavan.model.LocationConfigListener
import ch.garvavan.model.PresentContextListener
import ch.garvavan.util.Log

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.ixtanix.android.vdarsdk.geopoint.VDARGPSPoint

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val TAG = "NearbyMapFragment"

class NearbyMapFragment : SupportMapFragment(), OnMapReadyCallback, LocationConfigListener,
    OnSuccessListener<Location> {

    private var param1: String? = null
    private var param2: String? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var mMap: GoogleMap
    /**
     * Kept in step with mMarkerGPSPointMap: addGPSPoints clears and refills both together.
     */
    private var mMarkers: Array<Marker> = arrayOf()
    /**
     * Lets the info-window click find the point, and so the context ID, behind a marker.
     */
    private var mMarkerGPSPointMap: HashMap<Marker, VDARGPSPoint> = HashMap()
    /**
     * Only assigned once at least one location or marker was included, so readers check
     * isInitialized first.
     */
    private lateinit var bounds: LatLngBounds

    private var listener: PresentContextListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getMapAsync(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attaching under a parent that does not implement PresentContextListener throws, so the
        // fragment fails at attach time rather than on the first click.
        if (parentFragment is PresentContextListener) {
            listener = parentFragment as PresentContextListener
        } else {
            throw RuntimeException("$context must implement PresentContextListener")
        }
    }

    override fun onPause() {
        super.onPause()

        // onPause can run before the map callback arrives, when mMap is still unset.
        if (this::mMap.isInitialized) {
            mMap.stopAnimation()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The delayed click callback uses listener?., so after detach it does nothing.
        listener = null
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        googleMap.setOnMapLoadedCallback {

        }

        // A missing raw resource throws Resources.NotFoundException, while JSON that does not
        // parse makes setMapStyle return false; both are only logged and the default style stays.
        try {
            val success: Boolean =
                mMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        this.context, R.raw.map_style_json
                    )
                )
            if (!success) {
                Log.d(TAG, "Style parsing failed.")
            }
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, String.format("Can't find style. Error: %s", e))
        }

        mMap.setOnInfoWindowClickListener {
            // Present the marker's context shortly after the info window click
            Handler().postDelayed({

                // it is the clicked marker; a marker absent from the map passes a null context ID.
                listener?.presentContext(mMarkerGPSPointMap[it]?.contextID)
            }, 100)

        }

        // Because getInfoWindow returns null, the map keeps its default window frame and puts this
        // view inside it.
        mMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker?): View {
                val infoWindow = layoutInflater.inflate(R.layout.info_window, null)
                infoWindow.findViewById<TextView>(R.id.info_title).let {
                    it.text = marker!!.title
                    it.setTypeface(null, Typeface.BOLD)
                    it.setTextColor(Color.BLACK)
                }
                infoWindow.findViewById<ImageView>(R.id.info_arrow).let {
                    it.setImageResource(R.drawable.forw)
                    it.setColorFilter(Color.BLACK)
                    it.visibility = VISIBLE
                }
                return infoWindow
            }

            override fun getInfoWindow(marker: Marker?): View? {
                return null
            }
        })

        // Must come before anything that can reach requestLastLocation, since fusedLocationClient
        // is lateinit and reading it unset throws.
        setupFusedLocationClient()
        if (locationPermissionCheck()) {
            mMap.let {
                it.isMyLocationEnabled = true
                addGPSPoints()
            }
        }
    }

    fun setupFusedLocationClient() {
        // context!! requires the fragment to be attached.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
        requestLastLocation()
    }

    /**
     * The last-location task may deliver null when no location is known; updateBounds then leaves
     * bounds and camera alone.
     */
    override fun onSuccess(location: Location?) {
        updateBounds(location)
    }

    fun locationPermissionCheck() =
        ContextCompat.checkSelfPermission(
            context!!, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED


    /**
     * Removes every old marker from the map before adding new ones, so repeated calls never stack
     * duplicates; if getPoints returns null the map is left empty but the camera is still
     * refitted.
     */
    fun addGPSPoints() {
        for (marker in mMarkers) {
            marker.remove()
        }
        mMarkers = arrayOf()
        mMarkerGPSPointMap.clear()

        LocationHandler.getPoints()?.let {
            for (point in it) {
                val latlng = LatLng(point.lat, point.lon)
                val marker = mMap.addMarker(MarkerOptions().position(latlng).title(point.label))
                mMarkers += marker
                mMarkerGPSPointMap.put(marker, point)
            }
        }
        zoomContainAllPoints()
    }

    /**
     * With bounds already set, only the device position is added. For example, markers spanning
     * two towns plus a position outside them widen the box, then the camera animates with 300 px
     * padding.
     */
    fun updateBounds(myLocation: Location?) {
        myLocation ?: return

        if (this::bounds.isInitialized) {
            bounds = bounds.including(LatLng(myLocation.latitude, myLocation.longitude))
        } else {
            fillBoundsWithPoints(myLocation)
        }

        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 300))
    }

    /**
     * Uses the given location, else LocationHandler's current one; with neither, it asks for the
     * last location, whose answer later reaches updateBounds through onSuccess.
     */
    fun fillBoundsWithPoints(myLocation: Location? = null) {
        val builder = LatLngBounds.builder()

        val location = if (myLocation == null) {
            LocationHandler.getCurrentLocation()
        } else {
            LatLng(myLocation.latitude, myLocation.longitude)
        }

        location?.let {
            builder.include(it)
        } ?: run {
            requestLastLocation()
        }

        mMarkers.forEach { point ->
            builder.include(point.position)
        }
        // Needs at least one included point (a location or a marker), because
        // LatLngBounds.Builder.build() throws when nothing was included; else bounds stay as
        // they were until onSuccess brings a location.
        if (location != null || mMarkers.isNotEmpty()) bounds = builder.build()
        }

    /**
     * Lint is silenced because the permission is checked on the next lines.
     */
    @SuppressLint("MissingPermission")
    fun requestLastLocation() {
        if (locationPermissionCheck()) {
            // Get last known location
            val locationClient = fusedLocationClient
            val task = locationClient.lastLocation

            // this is the OnSuccessListener, so the result goes to onSuccess.
            task.addOnSuccessListener(this)
        }
    }

    /**
     * Rebuilds bounds from scratch on every call, dropping any widening done by updateBounds, and
     * sizes the view from the whole display with 300 px padding.
     */
    fun zoomContainAllPoints() {
        this.fillBoundsWithPoints()
        if (!this::bounds.isInitialized) return
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels

        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 300))
    }

    override fun locationPermissionJustGranted() {
        // Before the map is ready, onMapReady turns on my-location and adds the points.
        if (this::mMap.isInitialized) {
            mMap.isMyLocationEnabled = true
            addGPSPoints()
        }
    }

    override fun locationChanged(location: Location) {
        // Without a map yet there is nothing to draw; onMapReady adds the points.
        if (this::mMap.isInitialized) {
            // Redraws when there are no markers or the count differs from LocationHandler's, such
            // as 3 markers against 4 points; with equal counts it only refits the camera.
            if (mMarkers.size == 0 || mMarkers.size != LocationHandler.getPoints().size) {
                addGPSPoints()
            } else {
                zoomContainAllPoints()
            }
        }
    }

    interface OnFragmentInteractionListener {

        fun nearbyMapInteraction(uri: Uri)
    }

    companion object {
        /**
         * The two strings go into arguments, which the fragment system keeps across recreation,
         * and onCreate reads them back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NearbyMapFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
