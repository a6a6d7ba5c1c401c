/*
 * Shows a church's service times as a checkable list and remembers the one the user picks. When
 * the area is restored, its services feed a ServiceAdapter. The entry whose label matches the
 * stored preferred service for this church is then checked, and each tap stores the tapped
 * service's label as the new preference. The view binding lives only between onCreateView and
 * onDestroyView, so restoreArea must run while the view exists. Each row is inflated once with a
 * MyHolder kept in its tag and reused when the list recycles it.
 */
package com.vallenor.library.features

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.analytics.Stats
import com.vallenor.library.area.ServicesArea
import com.vallenor.library.databinding.FragmentServiceTimesBinding
import com.vallenor.library.databinding.ListitemServiceBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.Service

class ServiceTimesFragment : AbstractFragment<ServicesArea, ChurchActivity>() {

    /*
 * View Binding
 */
    private var _binding: FragmentServiceTimesBinding? = null
    /**
     * Non-null accessor over _binding; it throws if read before onCreateView or after
     * onDestroyView clears it.
     */
    private val binding: FragmentServiceTimesBinding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentServiceTimesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding once the view is gone keeps the fragment from holding the destroyed
        // view hierarchy.
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Logs a view of this area for the current church each time the fragment starts.
        Stats.logArea(getChurch(), getArea())
    }

    override fun restoreArea() {
        super.restoreArea()
        // The area is asserted non-null here, and the services list is asserted non-null when the
        // adapter is built and again below, so an area without services throws.
        val services = getArea()!!.services
        val adapter: ServiceAdapter = ServiceAdapter(owner, R.layout.listitem_service, services)
        binding.list.adapter = adapter
        // a tap makes the service the user's own at this church, shown checked
        val churchId = getChurch()!!.id
        // Matching is by label from ServicesArea.getServiceLabel, not by index, so the check
        // follows the stored service even if the list order changes; indexOfFirst gives -1 when no
        // label matches, and then nothing is checked.
        val preferred = services!!.indexOfFirst { ServicesArea.getServiceLabel(it) == ServicesArea.getPreferedService(churchId) }
        if (preferred >= 0) {
            binding.list.setItemChecked(preferred, true)
        }
        // The label is read from the same captured services list that backs the adapter, so the
        // tapped position maps straight to its entry.
        binding.list.setOnItemClickListener { _, _, position, _ ->
            ServicesArea.setPreferedService(churchId, ServicesArea.getServiceLabel(services[position]))
        }
    }

    /*
     * Adapter
     **/
    internal inner class ServiceAdapter(c: Context?, textViewResourceId: Int, private val services: List<Service>?) : ArrayAdapter<Service>(c!!, textViewResourceId, services!!) {

        private val inflation: LayoutInflater
        /**
         * Every row is enabled, so every row can be tapped.
         */
        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertViewInternal = convertView
            val holder: MyHolder
            // A row is inflated only when the list has none to recycle; the church theme colour on
            // the day view is set once here and kept on reuse.
            if (convertViewInternal == null) {
                val listitemServiceBinding = ListitemServiceBinding.inflate(LayoutInflater.from(context), parent, false)
                holder = MyHolder(
                    listitemServiceBinding.serviceDay,
                    listitemServiceBinding.serviceTitle,
                    listitemServiceBinding.serviceStart
                )
                owner!!.themeHelper.setChurchThemeColor(holder.day)
                // Keeping the holder in the row's tag lets recycled rows skip the view lookups.
                listitemServiceBinding.root.tag = holder
                convertViewInternal = listitemServiceBinding.root
            } else {
                holder = convertViewInternal.tag as MyHolder
            }
            val service = services!![position]
            // The day shows as its first three letters upper-cased, e.g. "Sunday" becomes "SUN"; a
            // null day gives an empty label.
            holder.day.text = service.day?.substring(0, 3)?.uppercase() ?: ""
            holder.title.text = service.title
            // Equal start and end show one time, e.g. "10:00"; otherwise a range such as "10:00 -
            // 11:30" is shown.
            val singleTime = service.start == service.end
            holder.start.text = if (singleTime) service.start else String.format("%1\$s - %2\$s", service.start, service.end)
            return convertViewInternal
        }

        init {
            inflation = LayoutInflater.from(c)
        }
    }

    internal class MyHolder(val day: TextView, val title: TextView, val start: TextView)

    companion object {
        /**
         * Set to true to enable debugging output.
         */
        private const val DEBUG = false
        private val TAG = ServiceTimesFragment::class.java.simpleName
    }
}
