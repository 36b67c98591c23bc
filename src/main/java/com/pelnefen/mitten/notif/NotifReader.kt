/*
 * Converts one posted status-bar notification, plus its entry in the listener's ranking map, into
 * a flat NotifInput snapshot. The read method pulls flags and text from the notification and its
 * extras bundle, turns messaging-style history into NotifMessage entries and actions into
 * NotifAction entries, and takes importance, conversation shortcut and sensitivity from the
 * ranking when one exists. Image URIs pass through ForeignUri and avatar icons through
 * Avatars.hash before they are stored. Nothing is kept between calls except the reflectively
 * looked-up Ranking method.
 */
package com.pelnefen.mitten.notif

import android.app.Notification
import android.app.Person
import android.content.Context
import android.os.Parcelable
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import com.pelnefen.mitten.link.CallService
import com.pelnefen.mitten.protocol.ForeignUri
import com.pelnefen.mitten.protocol.NotifAction
import com.pelnefen.mitten.protocol.NotifInput
import com.pelnefen.mitten.protocol.NotifMessage
import com.pelnefen.mitten.protocol.NotifRules
import java.lang.reflect.Method

/**
 * Builds a [NotifInput] from a live notification + its ranking.
 */
object NotifReader {

    // No public compile-time binding for this Ranking API; resolved reflectively, degrade to null.
    private val hasSensitiveContent: Method? =
        runCatching { NotificationListenerService.Ranking::class.java.getMethod("hasSensitiveContent") }.getOrNull()

    /**
     * Returns a new NotifInput on every call; a null or non-matching rankings map only leaves the
     * ranking-derived fields (importance, shortcutTitle, sensitive) null rather than
     * failing.
     */
    fun read(context: Context, sbn: StatusBarNotification, rankings: RankingMap?): NotifInput {
        val n = sbn.notification
        val extras = n.extras
        val r = Ranking()
        // getRanking fills r in place and reports whether sbn.key was found, so r is used only
        // when it returns true.
        val ranking: Ranking? = if (rankings?.getRanking(sbn.key, r) == true) r else null

        // Messaging-style history: per-message sender/text/time + isSelf, an image URI if any, and a
        // fingerprint of the sender avatar. Self-messages get no avatar fingerprint.
        @Suppress("UNCHECKED_CAST")
        val raw = extras.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable::class.java)
        // Each bundle in the messages array becomes one NotifMessage, keeping the array's order.
        val messages = Notification.MessagingStyle.Message.getMessagesFromBundleArray(raw).map { m ->
            val person = m.senderPerson
            val isSelf = NotifRules.selfMessage(person != null)
            // A data URI survives only when its MIME type starts with "image/" and ForeignUri also
            // accepts its scheme and authority for this app's package; a message typed "audio/ogg"
            // therefore stores null even if its URI would be allowed.
            val image = m.dataUri
                .takeIf { it != null && m.dataMimeType?.startsWith("image/") == true }
                // foreign image URI: only keep those ForeignUri allows
                ?.takeIf { ForeignUri.allowed(it.scheme, it.authority, context.packageName) }
            NotifMessage(
                sender = person?.name?.toString(),
                text = m.text?.toString(),
                time = m.timestamp,
                self = isSelf,
                imageUri = image?.toString(),
                avatar = if (isSelf) null else Avatars.hash(context, person?.icon),
            )
        }

        // Reply affordance: any remote input that accepts free-form text.
        val actions = n.actions.orEmpty().map { a ->
            NotifAction(
                semantic = a.semanticAction,
                freeForm = a.remoteInputs?.any { it.allowFreeFormInput } == true,
                title = a.title?.toString(),
            )
        }

        // Replies already sent from the notification.
        val history = extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)

        // callType stays null when the extra is absent, so a missing value is not confused with 0;
        // remoteInputHistory is false for both a missing and an empty array; largeIcon hashes
        // the large icon only when there is at least one message.
        return NotifInput(
            key = sbn.key,
            pkg = sbn.packageName,
            postTime = sbn.postTime,
            groupSummary = (n.flags and Notification.FLAG_GROUP_SUMMARY) != 0,
            ongoing = sbn.isOngoing,
            foregroundService = (n.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0,
            clearable = sbn.isClearable,
            importance = ranking?.importance,
            title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString(),
            conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString(),
            group = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false),
            shortcutTitle = ranking?.conversationShortcutInfo
                ?.let { it.longLabel ?: it.shortLabel }?.toString(),
            hiddenTitle = extras.getCharSequence(HIDDEN_CONVERSATION_TITLE)?.toString(),
            messages = messages,
            remoteInputHistory = history != null && history.isNotEmpty(),
            remoteInputTexts = history.orEmpty().map { it.toString() },
            // Ranking.hasSensitiveContent via reflection; null when unavailable or failing.
            sensitive = ranking?.let { rk ->
                hasSensitiveContent?.let { runCatching { it.invoke(rk) as? Boolean }.getOrNull() }
            },
            actions = actions,
            category = n.category,
            callType = if (extras.containsKey(Notification.EXTRA_CALL_TYPE))
                extras.getInt(Notification.EXTRA_CALL_TYPE) else null,
            fullScreen = n.fullScreenIntent != null,
            telecomRinging = if (n.category == Notification.CATEGORY_CALL) CallService.ringingNow() else null,
            chronometer = extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER),
            whenTime = n.`when`,
            picture = extras.containsKey(Notification.EXTRA_PICTURE) || extras.containsKey(Notification.EXTRA_PICTURE_ICON),
            largeIcon = if (messages.isEmpty()) null
                else Avatars.hash(context, n.getLargeIcon()),
            personUri = run {
                // The call person wins and the first entry of the people list is the fallback;
                // personUri is null when neither is present.
                val person = extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)
                    ?: extras.getParcelableArrayList(Notification.EXTRA_PEOPLE_LIST, Person::class.java)?.firstOrNull()
                person?.uri
            },
        )
    }

    /**
     * Extras key looked up by its literal string for the hidden conversation title.
     */
    private const val HIDDEN_CONVERSATION_TITLE = "android.hiddenConversationTitle"
}
