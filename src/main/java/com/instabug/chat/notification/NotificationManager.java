/*
 * Turns a chat's new replies into one in-app notification bar: the last reply's sender, text and
 * avatar are copied on the caller's thread, and the bar is shown from a main-thread task.
 * PresentationManager is told the bar is showing before it appears and told again when either
 * button closes it; the reply button also opens the chat.
 */
package com.instabug.chat.notification;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.instabug.chat.RepliesWrapper;
import com.instabug.chat.model.Message;
import com.instabug.chat.model.NotificationMessage;
import com.instabug.chat.ui.chat.ChatActivity;
import com.instabug.library.PresentationManager;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.threading.PoolProvider;

import java.lang.ref.WeakReference;
import java.util.List;

/** Shows the team's new replies in the notification bar over the app's current screen. */
public class NotificationManager {

    private static final NotificationManager INSTANCE = new NotificationManager();
    /**
     * Created on first use inside the main-thread task, then reused for every later bar.
     */
    private NotificationBarInvoker invoker;

    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    /** Shows the newest reply, unless the replies are off, the app is in the background or the chat is open. */
    public void showNotification(final String chatId, List<Message> replies) {
        if (replies.isEmpty() || !RepliesWrapper.isMessagingServiceAvailable()) return;
        // The last reply of the list stands for all of them; with three new replies only the third
        // is shown.
        Message reply = replies.get(replies.size() - 1);
        final NotificationMessage message = new NotificationMessage(reply.getSenderName(), reply.getBody(), reply.getSenderAvatarUrl(), chatId);
        PoolProvider.postMainThreadTask(() -> {
            Activity activity = InstabugCore.getTargetActivity();
            // Checked when the task runs, not when showNotification is called, so the app's state
            // at display time decides.
            if (activity == null || activity instanceof ChatActivity || !InstabugCore.isAppOnForeground()) return;
            if (invoker == null) invoker = new NotificationBarInvoker();
            PresentationManager.getInstance().setNotificationShowing(true);
            invoker.show(new WeakReference<>(activity), message, new NotificationBarInvoker.OnButtonsClickListener() {
                @Override
                public void onReply() {
                    PresentationManager.getInstance().setNotificationShowing(false);
                    RepliesWrapper.showChat(chatId);
                }

                @Override
                public void onDismiss() {
                    PresentationManager.getInstance().setNotificationShowing(false);
                }
            });
        });
    }

    public void playNotificationSound(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone may return null, in which case nothing plays.
        if (ringtone != null) ringtone.play();
    }
}
