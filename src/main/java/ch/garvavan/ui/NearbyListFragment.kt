/*
 * A fragment that lists nearby places in two sections: beacons reported by VDARSDKController and
 * GPS points held by LocationHandler. onViewCreated builds one SeparatedListAdapter holding a
 * LocationItemAdapter per section, keyed by the section titles. updateAdapterLists later finds
 * those adapters by the same keys, so it depends on onViewCreated having run first. The lists are
 * rebuilt on a swipe (a scan, then a refresh 3000 ms later), on a permission grant and on every
 * location change. A tap passes the item's contextId to the parent fragment, and onAttach requires
 * that parent to implement PresentContextListener.
 */
package ch.garvavan.ui

import android.app.Activity
import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ch.garvavan.R
import ch.garvavan.gps.LocationHandler
import ch.garvavan.model.LocationConfigListener
import ch.garvavan.model.LocationItem
import ch.garvavan.model.PresentContextListener
import ch.garvavan.ui.adapters.LocationItemAdapter
import ch.garvavan.ui.adapters.SeparatedListAdapter

import com.ixtanix.android.vdarsdk.VDARSDKController

import java.util.ArrayList

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * These titles are both the visible section headers and the keys into the adapter's sections map.
 * Both initAdapters and updateAdapterLists read these constants, so renaming one here keeps the
 * two in step.
 */
private const val section_beacon = "Beacon"
private const val section_gps = "In der Nähe"

class NearbyListFragment : Fragment(), LocationConfigListener {

    private var separatedListAdapter : SeparatedListAdapter? = null

    private var listener: PresentContextListener? = null

    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_nearby_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        separatedListAdapter = SeparatedListAdapter(activity as Context)
        initAdapters(separatedListAdapter!!)

        requireView().findViewById<ListView>(R.id.nearby_list).adapter = separatedListAdapter

        requireView().findViewById<ListView>(R.id.nearby_list).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The combined adapter maps the list position to an item. Only that item's
                // contextId reaches the parent.
                val locationItem = (separatedListAdapter!!.getItem(position) as LocationItem)
                listener?.presentContext(locationItem.contextId)
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.nearby_swipe).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The delayed refresh uses the same 3000 as the scan, so the lists are rebuilt
                // once that scan's time has passed.
                LocationHandler.scan(3000)
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        updateAdapterLists()
                        // The view may be gone by now (map shown or screen left).
                        view?.findViewById<SwipeRefreshLayout>(R.id.nearby_swipe)?.setRefreshing(false)
                    }
                }, 3000)
            }
        })

    }



    fun initAdapters(separatedListAdapter : SeparatedListAdapter) {
        // Each section gets its own adapter with the same cell layout. updateAdapterLists later
        // casts these sections back to LocationItemAdapter.
        var beaconAdapter = LocationItemAdapter(activity as Context, R.layout.coupon_list_cell, getBeaconLocationItems())
        var gpsAdapter = LocationItemAdapter(activity as Context, R.layout.coupon_list_cell, getGPSLocationItems())
        separatedListAdapter.addSection(section_beacon, beaconAdapter)
        separatedListAdapter.addSection(section_gps, gpsAdapter)
    }

    fun getBeaconLocationItems() : ArrayList<LocationItem> {
        val items = ArrayList<LocationItem>()
        // Each nearby beacon becomes one item built from the context the SDK gives for it. No
        // beacons gives an empty section.
        val nearbyBeacons = VDARSDKController.getInstance().nearbyBeacons
        for (beacon in nearbyBeacons) {
            items.add(LocationItem(VDARSDKController.getInstance().getContext(beacon)))
        }
        return items
    }

    fun getGPSLocationItems() : ArrayList<LocationItem> {
        val items = ArrayList<LocationItem>()
        // A null result from getPoints leaves the GPS section empty rather than failing.
        LocationHandler.getPoints()?.let {
            for (point in it) {
                items.add(LocationItem(point))
            }
        }
        return items
    }

    override fun locationPermissionJustGranted() {
        // Init comes before the scan. The parent stays the LocationConfigListener: it hands each
        // fix on to whichever of list and map is shown.
        LocationHandler.init(activity as Activity, parentFragment as LocationConfigListener)
        LocationHandler.scan(3000)
        // Unlike the swipe path, this rebuild runs at once, without waiting for the scan.
        updateAdapterLists()
    }

    override fun locationChanged(location: Location) {
        // The fix itself is not used. Both lists are read again from LocationHandler and the SDK.
        updateAdapterLists()
    }

    fun updateAdapterLists() {
        // The lookups throw if onViewCreated has not yet built the adapter.
        val beaconAdapter = separatedListAdapter!!.sections[section_beacon] as LocationItemAdapter
        val gpsAdapter = separatedListAdapter!!.sections[section_gps] as LocationItemAdapter
        beaconAdapter.refresh(getBeaconLocationItems())
        gpsAdapter.refresh(getGPSLocationItems())
        // The notification comes after both sections are refilled, so the list redraws once with
        // both.
        separatedListAdapter!!.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check is on the parent fragment, not the activity, so this fragment must sit inside
        // another fragment. Otherwise attaching throws.
        if (parentFragment is PresentContextListener) {
            listener = parentFragment as PresentContextListener
        } else {
            throw RuntimeException("The parent fragment must implement PresentContextListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, taps on the list reach no listener.
        listener = null
    }


    interface OnFragmentInteractionListener {
        fun nearbyListInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NearbyListFragment().apply {
                // Storing the values in the arguments Bundle lets onCreate read them back when the
                // fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
