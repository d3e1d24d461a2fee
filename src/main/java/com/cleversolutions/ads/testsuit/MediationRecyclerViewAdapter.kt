/*
 * Lists the mediation entries of one ad type in the manager's order, colouring each by load state
 * and showing status, version, price kind, cpm and error. Two parallel lists, infos from the order
 * and statuses from the status handlers, share the adapter position as index, and views keeps the
 * holder last bound at each position. Attaching to a RecyclerView subscribes to the manager's
 * status changes and snapshots both lists; detaching unsubscribes. A status change either replaces
 * one handler in place while the order still matches, or rebuilds both lists. Tapping a row
 * toggles that handler's ignore mode.
 */
package com.cleversolutions.ads.testsuit

import android.annotation.SuppressLint
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler

class MediationRecyclerViewAdapter(private val type: AdType) :
        RecyclerView.Adapter<MediationRecyclerViewAdapter.ViewHolder>(),
        View.OnClickListener, AdStatusListener {
    private var infos: List<MediationInfo> = listOf()
    /**
     * Parallel to infos: getItemCount uses this size while binding reads infos at the same
     * position, so both must have equal length.
     */
    private var statuses: ArrayList<AdStatusHandler?> = arrayListOf()
    /**
     * Filled in by onBindViewHolder and reallocated at the new size whenever the lists are
     * rebuilt.
     */
    private var views: Array<ViewHolder?> = arrayOfNulls(0)

    override fun onClick(v: View?) {
        if (v != null) {
            // The tag is the adapter position set in onBindViewHolder. A click on a view bound
            // before a list reload with fewer rows finds no handler.
            val index = v.tag as Int
            statuses.getOrNull(index)?.toggleIgnoreMode()
        }
    }

    override fun onAdStatusChanged(status: AdStatusHandler) {
        // Status events may come from a background thread: the lists are read and swapped on the
        // main thread, where RecyclerView reads them and is notified at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CASHandler.main { onAdStatusChanged(status) }
            return
        }
        val manager = CASTestActivity.manager
        // Changes for other ad types, or any change while no manager exists, are ignored.
        if (status.getAdType() == type && manager != null) {
            val order = manager.getMediationOrder(type)
            // Fast path: when the order has as many entries as shown and the changed identifier is
            // at the same index in both, only that row is replaced. Example: shown A,B,C with new
            // order A,B,C and a change for B finds index 1, infos[1] is B, so statuses[1] is set
            // and row 1 redrawn; with new order B,A,C, B is at index 0 but infos[0] is A, so the
            // loop breaks into a full rebuild.
            if (order.size == infos.size) {
                val findID = status.getIdentifier()
                var index = 0
                for (info in order) {
                    if (info.identifier == findID) {
                        if (infos[index].identifier == findID) {
                            statuses[index] = status
                            // Already on the main thread here; the notify is posted to run after
                            // this call returns.
                            CASHandler.main {
                                notifyItemChanged(index)
                            }
                            return
                        }
                        break
                    }
                    index++
                }
            }
            // Reached when the sizes differ, the identifier is missing from the order, or its
            // position moved: both lists are copied afresh from the manager.
            infos = ArrayList(order)
            statuses = ArrayList(manager.getMediationStatus(type))
            views = arrayOfNulls(statuses.size)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_mediation_item, parent, false)
        val holder = ViewHolder(view)
        // One listener serves all rows; onClick tells them apart by the position tag set in
        // binding.
        holder.mView.setOnClickListener(this)
        return holder
    }

    private fun notifyDataSetChangedMainThread() {
        CASHandler.main {
            notifyDataSetChanged()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // With no manager the adapter stays empty and never subscribes.
        CASTestActivity.manager?.let {
            it.getOnStatusChanged().add(this)
            // ArrayList copies the manager's lists, so their later changes reach the adapter only
            // through the next rebuild.
            statuses = ArrayList(it.getMediationStatus(type))
            infos = ArrayList(it.getMediationOrder(type))
            views = arrayOfNulls(statuses.size)
            notifyDataSetChangedMainThread()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        CASTestActivity.manager?.getOnStatusChanged()?.remove(this)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val handler = statuses[position]
        val info = infos[position]

        views[position] = holder
        val title = StringBuilder()
        // Grey marks a missing handler or the Pending, Init failed, Not supported and Awake
        // states; otherwise green means an ad is cached and red means none is.
        if (handler == null || handler.getStatus() == "Pending"
                || handler.getStatus() == "Init failed" || handler.getStatus() == "Not supported"
                || handler.getStatus() == "Awake")
            title.append("<font color='#646464'>")
        else if (handler.isAdCached())
            title.append("<font color='#008000'>")
        else
            title.append("<font color='#ff0000'>")
        // For position 0, identifier X, lvl 2, status Ready and version 1.0 the title reads 1. X
        // lvl2: Ready(1.0); lvl 0 is omitted, and an empty status drops the colon part.
        title.append(position + 1)
        title.append(". ")
        title.append(info.identifier)
        title.append("</font>")
        if (info.lvl != 0) {
            title.append(" lvl")
            title.append(info.lvl)
        }
        if (handler == null) {
            title.append(": Pending")
            holder.mDescriptionView.text = ""
        } else {
            if (handler.getStatus().isNotEmpty()) {
                title.append(": ")
                title.append(handler.getStatus())
            }
            title.append('(')
            title.append(handler.getVersionInfo())
            title.append(')')

            // Price accuracy 0 is a floor price, 1 a bid price, and any other value is shown as
            // undisclosed.
            val accuracy = when (handler.getPriceAccuracy()) {
                0 -> "Floor cpm"
                1 -> "Bid cpm"
                else -> "Undisclosed cpm"
            }
            // The network name is left out when the identifier already starts with it, to avoid
            // repeating it.
            val network = if (handler.getIdentifier().startsWith(handler.getNetwork())) ""
            else handler.getNetwork()
            // The cpm is rounded to four decimals, so 1.23456 shows as 1.2346, and line breaks are
            // removed from the error text.
            holder.mDescriptionView.text = "$network $accuracy" +
                    String.format(": %.4f. ", handler.getCpm()) +
                    handler.getError().replace("\n", "")
        }
        // The compact HTML mode exists only from Android N; older versions use the single-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            holder.mContentView.text = Html.fromHtml(
                title.toString(), Html.FROM_HTML_MODE_COMPACT)
        } else {
            holder.mContentView.text = Html.fromHtml(title.toString())
        }

        // Read back by onClick to find the handler for this row.
        holder.mView.tag = position
    }

    override fun getItemCount(): Int = statuses.size

    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mContentView: TextView = mView.findViewById(R.id.content)!!
        val mDescriptionView: TextView = mView.findViewById(R.id.description)!!

        /**
         * Adds the row's title text to the default description, to tell holders apart in logs.
         */
        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }

}
