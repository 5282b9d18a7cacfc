/*
 * Fetches up to 100 private QuickBlox chat dialogs, newest activity first, each time the tab
 * resumes, and lists them with the inner DialogsAdapter. The adapter is created with the fragment
 * and outlives its views, so a recreated view reattaches the same list. Both load outcomes end in
 * updatePlaceholder when a view exists. Each row's name comes from otherName, which openChat also
 * passes to ChatActivity together with the whole dialog.
 */
package com.ralvenix.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NL4Better.R
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder
import com.ralvenix.ChatActivity
import com.ralvenix.ViewIdResources
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.gone
import com.ralvenix.utils.startNewActivity
import com.ralvenix.utils.visible
import com.ralvenix.utils.setText as setTextValue

/**
 * The Messages tab: the user's private chat dialogs, latest first, each named after the other
 * person, with the last message and its time; a tap opens the chat. Reloaded on every resume.
 */
class MessageListFragment : BaseFragment() {
    /**
     * Created once per fragment instance, not once per view, so rows from the last load stay
     * visible until a new reply replaces them.
     */
    private val adapter = DialogsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_message_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(ViewIdResources.list_dialogs_chats)
        recycler.layoutManager = LinearLayoutManager(requireActivity())
        recycler.adapter = adapter
        view.findViewById<TextView>(ViewIdResources.tvPlaceholderText).setTextValue(getString(R.string.chat_no_dialogs))
    }

    override fun onResume() {
        super.onResume()
        loadDialogs()
    }

    private fun loadDialogs() {
        val builder = QBRequestGetBuilder()
        // Sorting by last_message_date_sent on the server puts the most recent conversation at the
        // top; with the limit of 100, dialogs past that point are not loaded.
        builder.sortDesc("last_message_date_sent")
        builder.setLimit(100)
        QBRestChatService.getChatDialogs(QBDialogType.PRIVATE, builder)
            .performAsync(object : QBEntityCallback<ArrayList<QBChatDialog>> {
                override fun onSuccess(dialogs: ArrayList<QBChatDialog>, bundle: Bundle?) {
                    // The request is asynchronous, so the fragment may have lost its view by now;
                    // updatePlaceholder calls requireView, which throws when there is no view.
                    if (view == null) return
                    adapter.setItems(dialogs)
                    updatePlaceholder()
                }

                override fun onError(e: QBResponseException) {
                    DebugLog.log("getChatDialogs", e.message ?: "")
                    // On failure the list keeps its previous items and only the placeholder is
                    // refreshed.
                    if (view != null) updatePlaceholder()
                }
            })
    }

    private fun updatePlaceholder() {
        val placeholder = requireView().findViewById<View>(ViewIdResources.llPlaceHolder)
        if (adapter.itemCount > 0) placeholder.gone() else placeholder.visible()
    }

    /** The other person's name from the dialog's photo field ("id#name#id#name"), else the dialog name. */
    private fun otherName(dialog: QBChatDialog): String {
        // Any exception from getUserPhoto falls back to the dialog's own name, and a null name
        // becomes empty text.
        return try {
            AppUtils.getUserPhoto(requireActivity(), dialog.photo)
        } catch (e: Exception) {
            dialog.name ?: ""
        }
    }

    private fun openChat(dialog: QBChatDialog) {
        val intent = Intent(requireActivity(), ChatActivity::class.java)
        intent.putExtra("senderName", otherName(dialog))
        // Under the key "dialogId" the whole dialog object is sent, not only its id.
        intent.putExtra("dialogId", dialog)
        intent.putExtra("isNewDialog", false)
        requireActivity().startNewActivity(intent)
    }

    inner class DialogsAdapter : RecyclerView.Adapter<DialogsAdapter.Holder>() {
        private val items = ArrayList<QBChatDialog>()

        /**
         * Clears before adding, so the list holds exactly the latest reply and never a merge with
         * earlier loads.
         */
        fun setItems(dialogs: List<QBChatDialog>) {
            items.clear()
            items.addAll(dialogs)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_dialog, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val dialog = items[position]
            holder.name.setTextValue(otherName(dialog))
            holder.lastMessage.setTextValue(dialog.lastMessage ?: "")
            // lastMessageDateSent is in seconds, so it is multiplied by 1000 to get milliseconds;
            // 1700000000 becomes 1700000000000. A value of 0 or less shows an empty time.
            holder.time.setTextValue(if (dialog.lastMessageDateSent > 0) AppUtils.formatDate(dialog.lastMessageDateSent * 1000, "dd MMM, hh:mm a") else "")
            // The listener captures this row's dialog, and a recycled holder gets a new listener
            // on every bind, so taps always open the row's current item.
            holder.itemView.setOnClickListener { openChat(dialog) }
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(ViewIdResources.text_dialog_name)
            val lastMessage: TextView = view.findViewById(ViewIdResources.text_dialog_last_message)
            val time: TextView = view.findViewById(ViewIdResources.text_last_msg_time)
        }
    }
}
