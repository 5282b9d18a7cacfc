/*
 * Opens the QBChatDialog passed in the intent, pages its stored history into MessagesAdapter in
 * date order, and then appends messages as they arrive through the listener or as the user sends
 * them. joinDialog is the only way into listening and loading. It runs from onCreate and again
 * from onReloginComplete. Every message reaches the list through MessagesAdapter.setItems or add,
 * and add's id check keeps a message that arrives twice from showing twice.
 */
package com.ralvenix

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.NL4Better.R
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.listeners.QBChatDialogMessageListener
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.request.QBMessageGetBuilder
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog
import com.ralvenix.utils.setPref
import com.ralvenix.utils.showToast
import com.ralvenix.utils.setText as setTextValue

/**
 * A chat with one match: "senderName" (the title), "dialogId" (the QBChatDialog itself) and
 * "isNewDialog". Shows the dialog's history, sends typed messages and shows those that arrive.
 * While shown, "is_chat_screen_opened" is set so chat pushes are not posted.
 */
class ChatActivity : BaseActivity() {
    /**
     * Assigned only in onCreate, after the intent extra casts to QBChatDialog; if the cast fails
     * the activity finishes first, which is why onDestroy and onReloginComplete check
     * isInitialized.
     */
    private lateinit var dialog: QBChatDialog
    private val adapter = MessagesAdapter()
    /**
     * A single listener instance is kept so that onDestroy can remove the same object; every
     * arriving message goes through showMessage and so through the adapter's duplicate check.
     */
    private val messageListener = QBChatDialogMessageListener { _, message, _ -> showMessage(message) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // The safe cast turns a missing extra or one of another type into null, and the screen
        // then closes without ever joining.
        val chatDialog = intent.getSerializableExtra("dialogId") as? QBChatDialog
        if (chatDialog == null) {
            finish()
            return
        }
        dialog = chatDialog
        setupBackButton()
        setTitleText(intent.getStringExtra("senderName") ?: "")

        val recycler = findViewCached(ViewIdResources.rv_chat_messages) as RecyclerView
        // stackFromEnd lays items out from the bottom, so a short history sits just above the
        // input field.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recycler.adapter = adapter
        findViewCached(ViewIdResources.iv_chat_send)!!.setOnClickListener { sendMessage() }
        joinDialog()
    }

    override fun onResume() {
        super.onResume()
        // The flag is true only between onResume and onPause, so it is false while another screen
        // is in front.
        setPref("is_chat_screen_opened", true)
    }

    override fun onPause() {
        setPref("is_chat_screen_opened", false)
        super.onPause()
    }

    override fun onDestroy() {
        // Removing the listener stops messages from reaching this activity after it is destroyed.
        if (::dialog.isInitialized) dialog.removeMessageListener(messageListener)
        super.onDestroy()
    }

    /** BaseActivity.onResume logged the user into chat again: join again and reload what was missed. */
    override fun onReloginComplete() {
        if (::dialog.isInitialized) joinDialog()
    }

    /** Listens for the dialog's messages and loads its history (the listener is added once). */
    private fun joinDialog() {
        dialog.addMessageListener(messageListener)
        // Starts at skip 0 with a fresh list, so a reload after relogin replaces the shown items
        // with the full history instead of appending to them.
        loadHistory(0, ArrayList())
    }

    // The whole history, oldest first, a page at a time
    private fun loadHistory(skip: Int, loaded: ArrayList<QBChatMessage>) {
        val builder = QBMessageGetBuilder()
        // Ascending date_sent makes each page follow the previous one, so the accumulated list
        // needs no sorting before it is shown.
        builder.sortAsc("date_sent")
        builder.setSkip(skip)
        builder.setLimit(PAGE_SIZE)
        QBRestChatService.getDialogMessages(dialog, builder)
            .performAsync(object : QBEntityCallback<ArrayList<QBChatMessage>> {
                override fun onSuccess(messages: ArrayList<QBChatMessage>, bundle: Bundle?) {
                    loaded.addAll(messages)
                    // A full page means more may follow, so the method calls itself with skip +
                    // PAGE_SIZE. For 250 messages the pages hold 100, 100 and 50, and the short
                    // third page hands all 250 to the adapter. For exactly 200, a third request
                    // returns 0 and ends the loop.
                    if (messages.size == PAGE_SIZE) {
                        loadHistory(skip + PAGE_SIZE, loaded)
                    } else {
                        adapter.setItems(loaded)
                        scrollToLast()
                    }
                }

                override fun onError(e: QBResponseException) {
                    // A failed page is only logged; pages already gathered in loaded are not
                    // shown, and the list keeps what it had.
                    DebugLog.log("getDialogMessages", e.message ?: "")
                }
            })
    }

    // An empty text sends nothing; the field is cleared once the message is sent
    private fun sendMessage() {
        val field = findViewCached(ViewIdResources.et_chat_message) as EditText
        val text = field.text.toString().trim()
        if (text.isEmpty()) return
        val message = QBChatMessage()
        message.body = text
        message.senderId = AppUtils.getQbUserId(this)
        // Seconds, not milliseconds; onBindViewHolder multiplies by 1000 again for formatting.
        message.dateSent = System.currentTimeMillis() / 1000
        // Saved to history, so the message is also returned by later getDialogMessages pages, for
        // example after a relogin reload.
        message.isSaveToHistory = true
        // Stays disabled until the callback runs, so a second tap can't send the same text again;
        // both branches enable it.
        findViewCached(ViewIdResources.iv_chat_send)!!.isEnabled = false
        dialog.sendMessage(message, object : QBEntityCallback<Void?> {
            override fun onSuccess(v: Void?, bundle: Bundle?) {
                findViewCached(ViewIdResources.iv_chat_send)!!.isEnabled = true
                field.setText("")
                // The local message is shown only on success; if the listener later delivers a
                // message with the same non-null id, add skips it.
                showMessage(message)
            }

            override fun onError(e: QBResponseException) {
                findViewCached(ViewIdResources.iv_chat_send)!!.isEnabled = true
                showToast(getString(R.string.chat_send_failed))
                DebugLog.log("sendMessage", e.message ?: "")
            }
        })
    }

    private fun showMessage(message: QBChatMessage) {
        // Scrolls only when add really appended, so a skipped duplicate does not move the list.
        if (adapter.add(message)) scrollToLast()
    }

    private fun scrollToLast() {
        // On an empty list the target would be -1, so nothing scrolls.
        if (adapter.itemCount > 0) (findViewCached(ViewIdResources.rv_chat_messages) as RecyclerView).scrollToPosition(adapter.itemCount - 1)
    }

    /** The messages, own ones on the right; a message id already shown is not added twice. */
    inner class MessagesAdapter : RecyclerView.Adapter<MessagesAdapter.Holder>() {
        private val items = ArrayList<QBChatMessage>()

        fun setItems(messages: List<QBChatMessage>) {
            items.clear()
            items.addAll(messages)
            notifyDataSetChanged()
        }

        fun add(message: QBChatMessage): Boolean {
            // A null id never counts as a match, so messages without an id are always appended;
            // the check scans every item.
            if (message.id != null && items.any { it.id == message.id }) return false
            items.add(message)
            // The new item is always last, at index size - 1.
            notifyItemInserted(items.size - 1)
            return true
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = items[position]
            // Messages whose senderId equals the stored chat user id are drawn as the user's own:
            // aligned to the end, on color_blue_qb, with white text.
            val isMine = message.senderId == AppUtils.getQbUserId(this@ChatActivity)
            val textColor = ContextCompat.getColor(this@ChatActivity, if (isMine) R.color.white else R.color.dark_text_)
            (holder.itemView as LinearLayout).gravity = if (isMine) Gravity.END else Gravity.START
            holder.container.setBackgroundColor(ContextCompat.getColor(this@ChatActivity, if (isMine) R.color.color_blue_qb else R.color.color_light_blue_qb))
            holder.body.setTextValue(message.body ?: "")
            holder.body.setTextColor(textColor)
            // dateSent is in seconds, so 90 becomes 90000 ms before formatDate formats it with
            // "hh:mm a".
            holder.time.setTextValue(AppUtils.formatDate(message.dateSent * 1000, "hh:mm a"))
            holder.time.setTextColor(textColor)
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val container: View = view.findViewById(ViewIdResources.ll_message_container)
            val body: TextView = view.findViewById(ViewIdResources.tv_message_body)
            val time: TextView = view.findViewById(ViewIdResources.tv_time_sent)
        }
    }

    companion object {
        /**
         * Used both as the page limit and as the "full page" test in loadHistory.
         */
        private const val PAGE_SIZE = 100
    }
}
