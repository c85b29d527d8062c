package com.zoho.livechat.android.modules.conversations.ui.utils

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import app.chat.ui.KeyedCountdownTimer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import scopes.AppCoroutineScopes

internal object ConversationsWaitingTimerUtil {
    /**
     * One timer per chat id; the containsKey check before adding keeps it to at most one, and
     * entries leave on cancel or finish.
     */
    val waitingTimerMap: MutableMap<String, KeyedCountdownTimer> by lazy { LinkedHashMap() }

    private val appScope: CoroutineScope
        get() = AppCoroutineScopes.appScope

    @JvmStatic
    fun addToWaitingTimerQueueIfNeeded(chat: SalesIQChat?) {
        // Checks and map updates run inside the launched coroutine, so this returns before any
        // timer exists.
        appScope.launch {
            if (chat == null || chat.canShowQueue()) return@launch

            // Skip if a timer already exists for this chat id, no embed waiting time is set, or the status is neither 1 nor 5.
            if (waitingTimerMap.containsKey(chat.chid) || LiveChatUtil.getEmbedWaitingTime() <= 0 || (chat.status != 1 && chat.status != 5)) return@launch

            // The remaining time is multiplied by 1000, so 30 becomes 30000, with a tick interval
            // of 1000.
            val timer = KeyedCountdownTimer(
                chat.chid, LiveChatUtil.getTimeRemaining(
                    chat.waitingTimerStartTime,
                    LiveChatUtil.getInteger(LiveChatUtil.getEmbedWaitingTime())
                ) * 1000L, 1000L
            )
            timer.addListener(WaitingTimerCallback(chat))
            timer.start()
            // Keep the timer so stopWaitingTimerIfAvailable can cancel it.
            waitingTimerMap[chat.chid] = timer
        }
    }

    /**
     * Cancels and removes the waiting timer of the chat, if one is running.
     */
    @JvmStatic
    fun stopWaitingTimerIfAvailable(chat : SalesIQChat?) {
        appScope.launch {
            if (chat != null && waitingTimerMap.containsKey(chat.chid)) {
                waitingTimerMap[chat.chid]?.cancel()
                waitingTimerMap.remove(chat.chid)
            }
        }
    }
}
