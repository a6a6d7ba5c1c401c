package com.vallenor.library.util.maps

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment

/**
 * Supporting utility for the GoogleMapV2 library, use [OnGoogleMapFragmentListener] as a callback for [.onMapReady] so that the
 * map can be setup in the parent fragment or parent activity.
 */
class GMapV2Fragment : SupportMapFragment(), OnMapReadyCallback {
    private var mCallback: OnGoogleMapFragmentListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // The nullable cast gives null without throwing when there is no parent fragment, so
            // the activity is checked next; a parent fragment that is a listener takes priority
            // over the activity.
            mCallback = parentFragment as OnGoogleMapFragmentListener?
        } catch (castException: ClassCastException) {
            // parent fragment is not a listener, the activity is checked below
        }
        // Reached when there is no parent fragment or it was not a listener.
        if (mCallback == null) { // no parent fragment as callback, check for parent activity
            try {
                mCallback = getActivity() as OnGoogleMapFragmentListener?
            } catch (castException: ClassCastException) {
                // Rethrown with a message that names the activity class, so a missing listener
                // fails at attach time rather than when the map loads.
                throw ClassCastException(
                    getActivity()!!.javaClass.name
                            + " must implement OnGoogleMapFragmentListener (or parent Fragment)"
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = super.onCreateView(inflater, container, savedInstanceState)
        // Registered on every view creation; the map then reaches the listener through onMapReady
        // below.
        getMapAsync(this)
        return view
    }

    override fun onMapReady(map: GoogleMap) {
        // With no listener found, the ready map is dropped without notice.
        if (mCallback != null) {
            (mCallback as OnGoogleMapFragmentListener).onMapReady(map)
        }
    }

    /**
     * Simple interface callback to help with communication with the parent Activity or Fragment.
     */
    interface OnGoogleMapFragmentListener {
        /**
         * Send back a reference to the GoogleMap instance upon callback that the map is ready.
         * @param map the newly inflated GoogleMap to be manipulated to suit the needs of your app
         */
        fun onMapReady(map: GoogleMap?)
    }

    companion object {
        private const val SUPPORT_MAP_BUNDLE_KEY = "MapOptions"

        /**
         * Generate a new fragment for use with the parent activity or fragment implements
         * [OnGoogleMapFragmentListener].
         * @return a new instance of the GMapV2Fragment
         */
        fun newInstance(): GMapV2Fragment {
            return GMapV2Fragment()
        }

        /**
         * Outfit an instance given a bundle of the GoogleMapOptions provided by the parent activity
         * or parent fragment.
         * @return a new instance of the [GMapV2Fragment] with bundle arguments to inflate the [SupportMapFragment]
         */
        fun newInstance(options: GoogleMapOptions?): GMapV2Fragment {
            val fragment = GMapV2Fragment()
            // Null options leave the fragment without arguments, the same as newInstance().
            if (options != null) {
                val args = Bundle()
                args.putParcelable(SUPPORT_MAP_BUNDLE_KEY, options)
                fragment.arguments = args
            }
            return fragment
        }
    }
}
