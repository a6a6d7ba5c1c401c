package com.vallenor.library.features.common

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.analytics.Stats
import com.vallenor.library.area.AbstractBasicFeedArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.Entry

/**
 * A fragment class that holds the logic for tracking the currently viewed
 * item and area and a UI content pane.  It also is responsible for toggling
 * the visibility of the content pane and displaying the loading spinner
 *
 * @param <I>  The EntryType that this fragment will be associated with
 * @param <A>  The AbstractArea class that would host this Fragment
 */
abstract class AbstractItemChurchFragment<I : Entry, A : AbstractBasicFeedArea<I>, AC : LibAbstractActivity<LibApplication>> :
    AbstractFragment<A, AC>() {
    private var waitSpinner: View? = null
    private var contentPane: View? = null

    /*
* This method returns the area selected in this fragment or NULL if none is selected
*/
    override fun getArea(): A? {
        return super.getArea()
    }

    override fun setArea(newArea: A?) {
        super.setArea(newArea)
        // The entry id from the arguments is applied only when nothing is selected yet and the new
        // area has loaded. Otherwise it waits for a later setArea call.
        if (newArea != null && getSelectedItem() == null) {
            val arguments = arguments
            if (arguments != null && getArea() != null) {
                // if we didn't get the items yet, then lets see if we have one that needs to be selected
                val extra = arguments.getString("com.vallenor.XTRA_ENTRY_ID")
                if (extra != null && newArea.isLoaded()) {
                    val item = newArea.getEntryById(extra)
                    if (item != null) {
                        onItemSelected(item)
                    } else {
                        Log.w(
                            TAG, javaClass.simpleName + ".setArea() area " + newArea.getId()
                                    + " loaded but item with id "
                                    + extra + " not found!"
                        )
                    }
                }
            }
        }
    }

    /**
     * This is not Fragment.onCreateView: subclasses must call it with their inflated root. Without
     * that, showLoadingPane and showContentPane throw on the null views.
     */
    fun onCreateView(
        rootView: View,
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        waitSpinner = rootView.findViewById<View>(R.id.waitSpinnerProgressBar)
        contentPane = rootView.findViewById(R.id.content)
        return rootView
    }

    abstract fun getSelectedItem(): I?

    /**
     * Change the currently selected item for this fragment
     *
     * @param item the new item
     * @return true if the selection actually changed
     */
    open fun onItemSelected(item: I?): Boolean {
        // A null item shows the spinner and returns false. The same instance (compared by
        // identity) returns false without logging or redrawing.
        if (item == null) {
            showLoadingPane()
        } else if (item !== getSelectedItem()) {
            Stats.logItem(getChurch(), getArea(), item)
            setSelectedItem(item)
            showContentPane()
            return true
        }
        return false
    }

    protected abstract fun setSelectedItem(item: I?)
    override fun notifyChurch(newChurch: Church?) {
        super.notifyChurch(newChurch)
        // Church updates are applied to the spinner only while a view exists. The selected item is
        // kept, so content stays visible when it is already there.
        if (newChurch != null && view != null) {
            getThemeHelper().setProgressBarTheme(waitSpinner)
            if (getSelectedItem() == null) {
                showLoadingPane()
            }
        }
    }

    /**
     * This will show the loading indicator
     */
    protected fun showLoadingPane() {
        // This requires onCreateView(rootView, …) to have found both views first, and it throws
        // otherwise.
        waitSpinner!!.visibility = View.VISIBLE
        contentPane!!.visibility = View.GONE
    }

    /**
     * This will show the content pane and hide the loading indicator
     */
    protected fun showContentPane() {
        waitSpinner!!.visibility = View.GONE
        contentPane!!.visibility = View.VISIBLE
    }

    protected fun getContentPane(): View? {
        return contentPane
    }

    protected fun setContentPane(contentPane: View?) {
        this.contentPane = contentPane
    }

    companion object {
        private val TAG = AbstractItemChurchFragment::class.java.simpleName
        private const val DEBUG = false
    }
}
