/*
 * Shows an in-app reply notification bar that slides up from the bottom of the current activity's
 * decor view, then hides it again when the activity pauses, the user logs out, the REPLIES feature
 * turns off or the SDK is disabled. A call to show stores the message and button callbacks, and
 * initView either reuses a bar already in the activity or inflates and attaches a new one. The
 * flow then goes through showNotification and setData, which fill in the texts and avatar, to
 * showWithAnimation, which moves the bar into view. The weak view reference and the isShown,
 * isKeyboardOpen and shouldShowNotification flags are shared by these steps, the layout listener
 * and the event handlers. A show request made while the keyboard is open is deferred and replayed
 * when the keyboard closes.
 */
package com.instabug.chat.notification;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.instabug.bug.R;
import com.instabug.chat.RepliesWrapper;
import com.instabug.chat.cache.ChatsCacheManager;
import com.instabug.chat.model.NotificationMessage;
import com.instabug.chat.settings.ChatSettings;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.InstabugState;
import com.instabug.library.PresentationManager;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.eventbus.ActivityLifecycleSubscriber;
import com.instabug.library.core.eventbus.DefaultActivityLifeCycleEventHandler;
import com.instabug.library.core.eventbus.InstabugStateEventBus;
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import com.instabug.library.core.eventbus.eventpublisher.IBGCompositeDisposable;
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.model.AssetEntity;
import com.instabug.library.ui.custom.CircularImageView;
import com.instabug.library.util.BitmapUtils;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.LocaleUtils;
import com.instabug.library.util.PlaceHolderUtils;
import com.instabug.library.util.ScreenUtility;
import com.instabug.library.util.threading.PoolProvider;

import java.lang.ref.WeakReference;

public class NotificationBarInvoker implements DefaultActivityLifeCycleEventHandler {

    /**
     * Set to true when the posted slide-up runs; dismiss does nothing while it is false.
     */
    private boolean isShown = false;
    /**
     * Holds the bar without keeping it alive; every reader checks for null, both on the reference
     * and on the view it returns.
     */
    private WeakReference<View> viewWeakReference;
    private OnButtonsClickListener onButtonsClickListener;
    private IBGCompositeDisposable disposables;

    /**
     * Kept after showing so onActivityResumed can show the same message again in the next resumed
     * activity; clearMessage sets it to null to stop that.
     */
    private NotificationMessage notificationMessage;
    private ActivityLifecycleSubscriber activityLifecycleSubscriber;
    /**
     * Written by the global layout listener in initView and read by showWithAnimation to decide
     * whether to defer.
     */
    private boolean isKeyboardOpen;
    /**
     * Records a show request that was deferred because the keyboard was open; the layout listener
     * replays it once the keyboard closes.
     */
    private boolean shouldShowNotification;

    /**
     * Only the core-event subscription is added to the composite disposable; the lifecycle
     * subscriber and the state-bus subscription are held elsewhere.
     */
    public NotificationBarInvoker() {
        subscribeToCarenActivityLifeCycle();
        subscribeToSDKStateEvents();
        subscribeToSDKCoreEvents();
    }

    /**
     * The fields are stored before initView because the deferred callbacks, the button handlers
     * and onActivityResumed all read them rather than the arguments.
     */
    public void show(
            WeakReference<Activity> activityWeakReference,
            final NotificationMessage notificationMessage,
            OnButtonsClickListener onButtonsClickListener
    ) {
        this.notificationMessage = notificationMessage;
        this.onButtonsClickListener = onButtonsClickListener;
        initView(activityWeakReference, new OnViewAddedListener() {
            @Override
            void onViewInitialized() {
                // For a newly attached bar, placing it at the window height puts it just below the
                // visible area, so the later animation slides it up from off-screen.
                View view = viewWeakReference != null ? viewWeakReference.get() : null;
                if (view != null && InstabugCore.getTargetActivity() != null) {
                    view.setY(ScreenUtility.getWindowHeight(InstabugCore.getTargetActivity()));
                }
                showNotification(notificationMessage);
            }

            @Override
            void onViewFounded() {
                showNotification(notificationMessage);
            }
        });
        // For an inflated bar, viewWeakReference is set synchronously inside initView, so the
        // buttons get their handlers even before the UI-thread task adds the bar to the window.
        setOnButtonsClickListener();
    }

    /**
     * Clearing both fields stops a resume from re-showing the message and cancels any show
     * deferred by the keyboard.
     */
    private void clearMessage() {
        this.notificationMessage = null;
        this.shouldShowNotification = false;
    }

    private void clearMessagesAndDismiss() {
        clearMessage();
        dismiss(false);
    }

    private void dismiss() {
        dismiss(true);
    }

    private void subscribeToSDKCoreEvents() {
        getOrCreateDisposables().add(subscribeToCoreEvents());
    }

    private IBGCompositeDisposable getOrCreateDisposables() {
        if (disposables == null) {
            disposables = new IBGCompositeDisposable();
        }

        return disposables;
    }

    /**
     * Features.Updated dismisses only when REPLIES is now disabled; LoggedOut dismisses every
     * time.
     */
    private void handleCoreEvents(IBGSdkCoreEvent ibgSdkCoreEvent) {
        boolean shouldDismiss = false;

        if (ibgSdkCoreEvent instanceof IBGSdkCoreEvent.Features.Updated) {
            shouldDismiss = !InstabugCore.isFeatureEnabled("REPLIES");
        }

        if (ibgSdkCoreEvent instanceof IBGSdkCoreEvent.User.LoggedOut || shouldDismiss) {
            clearMessagesAndDismiss();
        }
    }

    /**
     * Looks the bar up by id first; only when it is absent is a new one inflated. If the activity
     * has already been collected, nothing happens and the old reference stays.
     */
    private void initView(WeakReference<Activity> activityWeakReference, final OnViewAddedListener listener) {
        Activity activity = activityWeakReference.get();
        if (activity == null) return;
        View view = activity.findViewById(R.id.instabug_in_app_notification);
        if (view != null) {
            viewWeakReference = new WeakReference<>(view);
            listener.onViewFounded();
            return;
        }

        // Hides any bar still referenced, which may sit in a different activity, before the
        // reference is replaced below.
        dismiss(false);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            InstabugSDKLogger.e("IBG-BR", "Unable to inflate the InAppNotifications view due to null Inflater");
            return;
        }

        // Inflated with no parent, so the layout params are built and applied explicitly below.
        final View lytNotification = inflater.inflate(R.layout.instabug_lyt_notification, null);
        viewWeakReference = new WeakReference<>(lytNotification);
        lytNotification.setVisibility(View.INVISIBLE);
        // Giving the bar a click listener makes it clickable, so taps on its background are
        // consumed instead of reaching the views beneath it.
        lytNotification.setOnClickListener(clickedView -> {
            // Do nothing.
        });

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.BOTTOM;
        final Resources resources = activity.getResources();
        final int buildVersion = Build.VERSION.SDK_INT;

        // In landscape with a navigation bar, a side margin equal to the nav bar width keeps the
        // bar from running under it: ROTATION_90 uses the right margin, ROTATION_270 uses the left
        // margin on N and above and the right margin below N.
        if (ScreenUtility.isLandscape(activity) && ScreenUtility.hasNavBar(activity.getApplicationContext())) {
            final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            if (rotation == Surface.ROTATION_90) {
                layoutParams.rightMargin = ScreenUtility.getNavigationBarWidth(resources);
            } else if (rotation == Surface.ROTATION_270) {
                if (buildVersion >= Build.VERSION_CODES.N)
                    layoutParams.leftMargin = ScreenUtility.getNavigationBarWidth(resources);
                else
                    layoutParams.rightMargin = ScreenUtility.getNavigationBarWidth(resources);
            }
        }

        lytNotification.setLayoutParams(layoutParams);

        // Detaching from any earlier parent first avoids adding a view that already has a parent.
        // The listener is posted 100 ms later, so onViewInitialized runs after the bar has been
        // added.
        activity.runOnUiThread(() -> {
            ViewGroup parent = (ViewGroup) lytNotification.getParent();
            if (parent != null) {
                parent.removeView(lytNotification);
            }
            ((ViewGroup) window(activity)).addView(lytNotification, layoutParams);
            lytNotification.postDelayed(listener, 100);
        });
        // A new layout listener is registered on the decor view each time a bar is inflated here.
        window(activity).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            View decorView = window(activity);
            decorView.getWindowVisibleDisplayFrame(r);
            int screenHeight = window(activity).getRootView().getHeight();

            // The keyboard height is estimated as the root height minus the bottom of the visible
            // frame. For example, with a root of 2000 and r.bottom of 1200 the gap is 800, which
            // is above 300 (15% of 2000), so the keyboard counts as open.
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                isKeyboardOpen = true;
            } else {
                // With r.bottom at 1950 the gap is 50, under 300, so the keyboard counts as
                // closed, and a deferred, not-yet-shown notification is played now.
                isKeyboardOpen = false;
                if (shouldShowNotification && !isShown) {
                    showWithAnimation();
                }
            }
        });
    }

    /**
     * The unread count is read on an IO thread, and showing switches back to the main thread.
     * Re-showing needs a stored message, a listener and a target activity; after clearMessage the
     * message is null, so nothing reappears.
     */
    private void onActivityResumed() {
        PoolProvider.postIOTask(() -> {
            int unreadCount = ChatsCacheManager.getUnreadCount();
            if (unreadCount > 0 && RepliesWrapper.isMessagingServiceAvailable()) {
                PoolProvider.postMainThreadTask(() -> {
                    if (notificationMessage != null && onButtonsClickListener != null && InstabugCore.getTargetActivity() != null)
                        show(new WeakReference<>(InstabugCore.getTargetActivity()), notificationMessage, onButtonsClickListener);
                });
            }
        });
    }

    /**
     * Hides the bar at once, without animation, when the activity pauses; the message is kept for
     * the next resume.
     */
    private void onActivityPaused() {
        dismiss(false);
    }

    private void setData(NotificationMessage message) {
        View rootView = viewWeakReference != null ? viewWeakReference.get() : null;
        if (rootView == null) return;
        // The avatar view is captured here so that both the main-thread block and the bitmap
        // callbacks update the same view.
        final CircularImageView senderAvatarImageView = rootView.findViewById(R.id.senderAvatarImageView);
        View barView = rootView;

        // Theming, button texts and sender fields are applied on the main thread. The button texts
        // come from custom placeholders, with locale strings as the fallback.
        PoolProvider.postMainThreadTask(() -> {
            Context context = Instabug.getApplicationContext();
            View root = viewWeakReference != null ? viewWeakReference.get() : null;
            com.instabug.chat.notification.NotificationBarThemeApplierKt.applyNotificationBarTheme(root);

            Button replyButton = barView.findViewById(R.id.replyButton);
            Button dismissButton = barView.findViewById(R.id.dismissButton);
            String replyBtnActualText = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.REPLIES_NOTIFICATION_REPLY_BUTTON, LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), R.string.instabug_str_reply, context));
            if (replyButton != null) {
                replyButton.setText(replyBtnActualText);
                replyButton.setContentDescription(LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), R.string.ibg_notification_reply_btn_content_description, context));
            }
            String dismissBtnActualText = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.REPLIES_NOTIFICATION_DISMISS_BUTTON, LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), R.string.instabug_str_dismiss, context));
            if (dismissButton != null) {
                dismissButton.setText(dismissBtnActualText);
                dismissButton.setContentDescription(LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), R.string.ibg_notification_dismiss_btn_content_description, context));
            }
            // The default avatar is set as the background; showAvatarImage clears it only when a
            // bitmap arrives.
            senderAvatarImageView.setBackgroundResource(R.drawable.ibg_core_ic_avatar);

            final TextView senderNameTextView = barView.findViewById(R.id.senderNameTextView);
            final TextView senderMessageTextView = barView.findViewById(R.id.senderMessageTextView);
            if (message.getFrom() != null && senderNameTextView != null) {
                senderNameTextView.setText(message.getFrom());
            }
            if (message.getBody() != null && senderMessageTextView != null) {
                senderMessageTextView.setText(message.getBody());
            }
        });

        // With an avatar URL, the bar is shown only after the load finishes, whether it succeeds
        // or fails; with no URL it is shown straight away.
        if (message.getAvatarURL() != null) {
            PoolProvider.postIOTask(() -> {
                if (message.getAvatarURL() != null) {
                    BitmapUtils.loadBitmapForAsset(
                            Instabug.getApplicationContext(),
                            message.getAvatarURL(),
                            AssetEntity.AssetType.IMAGE,
                            new BitmapUtils.OnBitmapReady() {
                                @Override
                                public void onBitmapReady(Bitmap bitmap) {
                                    PoolProvider.postMainThreadTask(() -> {
                                        showAvatarImage(senderAvatarImageView, bitmap);
                                        // A bar that is already shown is not animated again; it is
                                        // only made visible if it is not.
                                        if (!isShown) {
                                            showWithAnimation();
                                        } else if (barView.getVisibility() != View.VISIBLE) {
                                            barView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                @Override
                                public void onBitmapFailedToLoad() {
                                    PoolProvider.postMainThreadTask(() -> {
                                        if (!isShown) {
                                            showWithAnimation();
                                        } else if (barView.getVisibility() != View.VISIBLE) {
                                            barView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                    );
                }
            });
        } else {
            PoolProvider.postMainThreadTask(this::showWithAnimation);
        }
    }

    /**
     * Reply clears the message, hides the bar without animation and then calls onReply. Dismiss
     * clears the message, slides the bar out and then calls onDismiss.
     */
    private void setOnButtonsClickListener() {
        final View rootView = viewWeakReference != null ? viewWeakReference.get() : null;
        if (rootView == null) return;
        final Button replyButton = rootView.findViewById(R.id.replyButton);
        final Button dismissButton = rootView.findViewById(R.id.dismissButton);

        if (replyButton != null) {
            replyButton.setOnClickListener(view -> {
                clearMessagesAndDismiss();

                if (onButtonsClickListener != null)
                    onButtonsClickListener.onReply();
            });
        }

        if (dismissButton != null) {
            dismissButton.setOnClickListener(view -> {
                clearMessage();
                dismiss();
                if (onButtonsClickListener != null) {
                    onButtonsClickListener.onDismiss();
                }
            });
        }
    }

    /**
     * A null bitmap leaves the default avatar background in place.
     */
    private void showAvatarImage(CircularImageView senderAvatarImageView, Bitmap bitmap) {
        if (bitmap != null) {
            senderAvatarImageView.setBackgroundResource(0);
            senderAvatarImageView.setImageBitmap(bitmap);
        }
    }

    private void showNotification(NotificationMessage message) {
        setData(message);
    }

    private void showWithAnimation() {

        // While the keyboard is open, the request is only recorded; the layout listener in
        // initView calls this method again after the keyboard closes.
        if (isKeyboardOpen) {
            shouldShowNotification = true;
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View viewRef = viewWeakReference != null ? viewWeakReference.get() : null;
                if (viewRef == null || InstabugCore.getTargetActivity() == null) return;
                // The target y puts the bar just above the bottom insets. For example, with a
                // window height of 2000, a bar height of 200 and insets of 100, the bar moves to y
                // = 1700.
                final int height = ScreenUtility.getWindowHeight(InstabugCore.getTargetActivity()) - viewRef.getHeight() - ScreenUtility.getBottomInsets(InstabugCore.getTargetActivity());
                viewRef.setVisibility(View.VISIBLE);
                viewRef.animate().y(height).setListener(null).start();

                isShown = true;
            }
        });

        // The sound request is made right after posting, outside the posted block, so it does not
        // depend on whether that block finds a view and an activity.
        if (ChatSettings.isInAppNotificationSoundEnabled())
            NotificationManager.getInstance().playNotificationSound(Instabug.getApplicationContext());

    }

    /**
     * The null check keeps this instance to a single lifecycle subscriber.
     */
    private void subscribeToCarenActivityLifeCycle() {
        if (activityLifecycleSubscriber != null) return;

        activityLifecycleSubscriber = CoreServiceLocator.createActivityLifecycleSubscriber(this);
        activityLifecycleSubscriber.subscribe();
    }

    private IBGDisposable subscribeToCoreEvents() {
        return IBGCoreEventSubscriber.subscribe(this::handleCoreEvents);
    }

    /**
     * When the SDK is disabled, the bar acts as if Dismiss had been tapped: the message is
     * cleared, the bar slides out and onDismiss is called.
     */
    private void subscribeToSDKStateEvents() {
        InstabugStateEventBus.getInstance().subscribe(state -> {
            if (state == InstabugState.DISABLED) {
                clearMessage();
                dismiss();
                if (onButtonsClickListener != null) {
                    onButtonsClickListener.onDismiss();
                }
            }
        });
    }

    @Override
    public void handleActivityPaused() {
        onActivityPaused();
    }

    @Override
    public void handleActivityResumed() {
        onActivityResumed();
    }

    /**
     * The decor view serves both as the parent the bar is added to and as the source of window
     * measurements for keyboard detection.
     */
    private View window(Activity activity) {
        return activity.getWindow().getDecorView();

    }

    /**
     * This does nothing unless the bar is shown and its view is still alive. It casts the view's
     * context to Activity, which holds for bars inflated from an activity. It moves the bar to y =
     * window height, just below the screen, then resets the show flags and tells
     * PresentationManager that no notification is showing.
     */
    private void dismiss(boolean animated) {
        final View viewRef = viewWeakReference != null ? viewWeakReference.get() : null;
        if (isShown && viewRef != null) {

            final int height = ScreenUtility.getWindowHeight((Activity) viewRef.getContext());

            if (animated) {
                // Setting the bar invisible only when the animation ends lets it stay visible
                // while it slides down.
                viewRef.animate().y(height).setListener(new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewRef.setVisibility(View.INVISIBLE);
                    }
                }).start();
            } else {
                viewRef.setY(height);
                viewRef.setVisibility(View.INVISIBLE);
            }

            isShown = false;
            shouldShowNotification = false;
            PresentationManager.getInstance().setNotificationShowing(false);
        }
    }


    /**
     * Callbacks passed to show; onDismiss is also called when the SDK becomes disabled.
     */
    public interface OnButtonsClickListener {

        void onReply();

        void onDismiss();
    }

    /**
     * Because run() forwards to onViewInitialized, the listener can be posted as a Runnable for a
     * newly added bar, while onViewFounded is called directly when an existing bar is reused.
     */
    public abstract class OnViewAddedListener implements Runnable {
        abstract void onViewInitialized();

        @Override
        public void run() {
            onViewInitialized();
        }

        abstract void onViewFounded();
    }

    /**
     * An adapter that lets callers implement only onAnimationEnd; the other callbacks are left
     * empty.
     */
    private abstract class OnAnimationEndListener implements Animator.AnimatorListener {
        public abstract void onAnimationEnd(Animator animation);

        @Override
        public void onAnimationStart(Animator animation) {
            // Do Nothing.
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Do Nothing.
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Do Nothing.
        }
    }

}
