/*
 * Feeds a ListView of chat messages. Each FlatMessage maps to one of eight row types by its type
 * (text, image, audio, video) and inbound flag. A layout is inflated only when no view can be
 * recycled, its widgets are cached in a ViewHolder, and bind then dispatches to one render method
 * per type. Images and remote videos are loaded off the main thread and written back on it, so
 * remote video results are checked against the holder's boundVideoUrl before any update. One
 * AudioPlayer serves every audio row, and the primary color tints inbound bubbles, play icons and
 * action buttons.
 */
package com.instabug.chat.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.instabug.bug.R;
import com.instabug.chat.model.FlatMessage;
import com.instabug.chat.model.MessageAction;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.internal.media.AudioPlayer;
import com.instabug.library.internal.storage.cache.AssetsCacheManager;
import com.instabug.library.model.AssetEntity;
import com.instabug.library.model.IBGTheme;
import com.instabug.library.ui.custom.CircularImageView;
import com.instabug.library.util.BitmapUtils;
import com.instabug.library.util.Colorizer;
import com.instabug.library.util.InstabugDateFormatter;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.OnVideoFrameReady;
import com.instabug.library.util.ThemeApplier;
import com.instabug.library.util.VideoManipulationUtils;
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.library.view.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessagesListAdapter extends BaseAdapter {

    /**
     * Handed to ThemeApplier for the time label, the message body and the action buttons.
     */
    private final IBGTheme ibgTheme;
    /**
     * Package-visible so ImageLoadRunnable can pass it to BitmapUtils; it is also used to build
     * action buttons and to format dates.
     */
    Context context;
    /**
     * ImageSetRunnable sets this to false after the first attachment image loads and the list
     * scrolls to its last row. Nothing here resets it, so that scroll happens once per adapter.
     */
    boolean isFirstImage = true;
    /**
     * Kept so ImageSetRunnable can scroll to the last row.
     */
    ListView listView;
    /**
     * The backing rows, held by reference and replaced as a whole by setFlatMessageItems.
     */
    private List<FlatMessage> flatMessages;
    /**
     * Receives image, video and action clicks, each with the path or URL chosen during binding.
     */
    private OnMessageItemClickListener listener;
    /**
     * A single player for every audio row; bindVoiceAttachments adds a stop listener to it each
     * time an audio row is bound.
     */
    private final AudioPlayer audioPlayer;
    /**
     * SRC_IN keeps only the icon's alpha shape and fills it with the primary color; it is applied
     * to play icons on inbound audio and video rows.
     */
    private ColorFilter colorFilter;


    /**
     * The primary color is read once here for colorFilter, but it is read again from InstabugCore
     * for bubble tints and action buttons every time a row is bound.
     */
    public MessagesListAdapter(List<FlatMessage> flatMessages, Context context,
                               ListView listView, OnMessageItemClickListener listener, IBGTheme ibgTheme) {
        this.flatMessages = flatMessages;
        this.listView = listView;
        this.context = context;
        this.listener = listener;
        this.ibgTheme = ibgTheme;
        this.audioPlayer = new AudioPlayer();
        this.colorFilter = new PorterDuffColorFilter(InstabugCore.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Fills a row from its message according to the message type. A null type leaves the widgets
     * as they were from their last use and only restyles the time label. A null holder, meaning a
     * view whose tag held none, is skipped.
     */
    private void bind(final ViewHolder holder, final FlatMessage flatMessage) {
        if (holder == null) {
            return;
        }

        // Fill the intended views as per the message type
        if (flatMessage.getType() != null) {
            switch (flatMessage.getType()) {
                case MESSAGE:
                    renderMessageItem(holder, flatMessage);
                    break;

                case IMAGE:
                    renderImageItem(holder, flatMessage);
                    break;

                case AUDIO:
                    renderAudioItem(holder, flatMessage);
                    break;

                case VIDEO:
                    renderVideoItem(holder, flatMessage);
                    break;

                default:
                    break;
            }
        }
        // apply style for time text view
        ThemeApplier.applySecondaryTextStyle(holder.messageTimeTextView, ibgTheme);
    }

    /**
     * A local path wins over a URL. The path is decoded directly by BitmapUtils.loadBitmap, while
     * a URL goes through loadImage with isAttachment true, so it can trigger the one-time scroll
     * to the end. The click handler keeps the same order and reports the path, or else the URL.
     */
    private void bindImageAttachments(final FlatMessage flatMessage, final ViewHolder holder) {
        // Both branches need messageImageView; a message with neither a path nor a URL gets no new
        // image.
        if (flatMessage.getPath() != null && holder.messageImageView != null) {
            BitmapUtils.loadBitmap(flatMessage.getPath(), holder.messageImageView);
        } else if (flatMessage.getUrl() != null && holder.messageImageView != null) {
            loadImage(flatMessage.getUrl(), holder.messageImageView, true);
        }
        if (holder.messageImageView != null) {
            holder.messageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        if (flatMessage.getPath() != null) {
                            listener.onImageAttachmentClicked(flatMessage.getPath());
                        } else if (flatMessage.getUrl() != null) {
                            listener.onImageAttachmentClicked(flatMessage.getUrl());
                        }

                    }
                }
            });
        }
    }

    /**
     * A local file needs no download, so the progress bar is hidden and the play icon shown at
     * once. The first frame is read from the path and becomes the thumbnail only when it is not
     * null.
     */
    private void bindLocalVideoAttachment(final FlatMessage flatMessage, final ViewHolder viewHolder) {
        if (viewHolder.messageVideoAttachmentProgressBar != null) {
            viewHolder.messageVideoAttachmentProgressBar.setVisibility(View.GONE);
        }

        if (viewHolder.messageVideoPlayImageView != null) {
            viewHolder.messageVideoPlayImageView.setVisibility(View.VISIBLE);
        }

        if (viewHolder.messageVideoAttachmentBackground != null) {
            viewHolder.messageVideoAttachmentBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        if (flatMessage.getPath() != null) {
                            listener.onVideoAttachmentClicked(flatMessage.getPath());
                        }
                    }
                }
            });
        }

        if (flatMessage.getPath() != null) {
            VideoManipulationUtils.extractFirstVideoFrame(flatMessage.getPath(), new OnVideoFrameReady() {
                @Override
                public void onReady(Bitmap bitmap) {
                    if (bitmap != null) {
                        if (viewHolder.messageVideoFrameHolderBackground != null) {
                            viewHolder.messageVideoFrameHolderBackground.setImageBitmap(bitmap);
                        }

                    }
                }
            });
        }
    }

    /**
     * Adds one button per action to messageActionContainer. renderMessageItem has already emptied
     * that container. Each button's id is its index in the list (0, 1, 2 and so on), and a click
     * reports that action's URL.
     */
    private void bindMessageActions(final FlatMessage flatMessage, final ViewHolder viewHolder) {
        ArrayList<MessageAction> actionArrayList = flatMessage.getMessageActions();
        if (actionArrayList != null) {
            for (int i = 0; i < actionArrayList.size(); i++) {
                final MessageAction action = actionArrayList.get(i);
                Button button = new Button(context);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                button.setLayoutParams(params);
                // 8dp of horizontal padding on each side, converted to pixels; no vertical
                // padding.
                button.setPadding(ViewUtils.convertDpToPx(context, 8), 0, ViewUtils.convertDpToPx(context, 8), 0);
                button.setText(action.getTitle());
                button.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                button.setBackgroundColor(InstabugCore.getPrimaryColor());
                // Limits the title to 30 ems on one line so a long title cannot widen or heighten
                // the button.
                button.setMaxEms(30);
                button.setMaxLines(1);
                button.setId(i);
                button.setOnClickListener(view -> listener.onMessageActionClicked(action.getUrl()));
                if (viewHolder.messageActionContainer != null) {
                    viewHolder.messageActionContainer.addView(button);
                }

                // Applied after the manual text and background colors, so whatever the theme's CTA
                // style sets is not overwritten by them.
                ThemeApplier.applyCtaStyle(button, ibgTheme);
            }
        }
    }

    /**
     * Resolves the video through AssetsCacheManager on an IO thread, then updates the row on the
     * main thread. The holder may be recycled for another message while the download runs, so each
     * main-thread step first checks that boundVideoUrl still equals this URL. If it does not, the
     * row is left alone. A null URL starts nothing and leaves the video widgets untouched.
     */
    private void bindRemoteVideoAttachments(final FlatMessage flatMessage, final ViewHolder viewHolder) {
        if (flatMessage.getUrl() != null) {
            PoolProvider.postIOTask(new Runnable() {
                @Override
                public void run() {
                    // Read again on the IO thread; the callbacks below capture this value as the
                    // identity of the request.
                    String assetUrl = flatMessage.getUrl();
                    if (assetUrl != null) {
                        AssetsCacheManager.getAssetEntity(
                                AssetsCacheManager.createEmptyEntity(context, assetUrl, AssetEntity.AssetType.VIDEO),
                                new AssetsCacheManager.OnDownloadFinished() {
                                    @Override
                                    public void onSuccess(final AssetEntity assetEntity) {
                                        InstabugSDKLogger.v("IBG-BR", "Asset Entity download succeeded: ");
                                        PoolProvider.postMainThreadTask(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Stale result: the row now shows another message,
                                                // or a local video whose boundVideoUrl is null, so
                                                // nothing is changed.
                                                if (!assetUrl.equals(viewHolder.boundVideoUrl)) {
                                                    return;
                                                }
                                                if (viewHolder.messageVideoAttachmentProgressBar != null) {
                                                    viewHolder.messageVideoAttachmentProgressBar.setVisibility(View.GONE);
                                                }

                                                if (viewHolder.messageVideoPlayImageView != null) {
                                                    viewHolder.messageVideoPlayImageView.setVisibility(View.VISIBLE);
                                                }

                                                // The URL is checked again when the frame arrives,
                                                // because the row may be rebound before that
                                                // callback runs.
                                                VideoManipulationUtils.extractFirstVideoFrame(assetEntity.getFile().getPath(), new OnVideoFrameReady() {
                                                    @Override
                                                    public void onReady(Bitmap bitmap) {
                                                        if (bitmap != null && assetUrl.equals(viewHolder.boundVideoUrl)) {
                                                            if (viewHolder.messageVideoFrameHolderBackground != null) {
                                                                viewHolder.messageVideoFrameHolderBackground.setImageBitmap(bitmap);
                                                            }
                                                        }
                                                    }
                                                });

                                                // The click listener is set only after a successful
                                                // download, so it opens the cached file's path
                                                // rather than the remote URL.
                                                if (viewHolder.messageVideoAttachmentBackground != null) {
                                                    viewHolder.messageVideoAttachmentBackground.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            listener.onVideoAttachmentClicked(assetEntity.getFile().getPath());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed(Throwable error) {
                                        InstabugSDKLogger.e("IBG-BR", "Asset Entity downloading got error: " + error.getMessage());
                                        PoolProvider.postMainThreadTask(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (assetUrl.equals(viewHolder.boundVideoUrl)
                                                        && viewHolder.messageVideoAttachmentProgressBar != null) {
                                                    viewHolder.messageVideoAttachmentProgressBar.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                }
                        );
                    }
                }
            });

        }
    }

    private void bindVideoAttachments(FlatMessage flatMessage, ViewHolder viewHolder) {
        // Set before any download starts, so pending downloads from an earlier binding of this
        // holder see the mismatch and skip their updates. For example, a holder bound to URL A and
        // then to URL B ignores A's late result. A local path stores null.
        viewHolder.boundVideoUrl = flatMessage.getPath() != null ? null : flatMessage.getUrl();
        if (flatMessage.getPath() != null) {
            bindLocalVideoAttachment(flatMessage, viewHolder);
        } else {
            bindRemoteVideoAttachments(flatMessage, viewHolder);
        }
    }

    /**
     * The URL takes precedence over the local path here, the opposite of the image and video rows.
     * Visibility changes only when needed: a visible progress bar is hidden, and a GONE play icon
     * is shown.
     */
    private void bindVoiceAttachments(final FlatMessage flatMessage, final ViewHolder viewHolder) {
        String audioUrl;
        if (flatMessage.getUrl() != null) {
            audioUrl = flatMessage.getUrl();
        } else {
            audioUrl = flatMessage.getPath();
        }

        if (viewHolder.messageAudioAttachmentProgressBar != null && viewHolder.messageAudioAttachmentProgressBar.getVisibility() == View.VISIBLE) {
            viewHolder.messageAudioAttachmentProgressBar.setVisibility(View.GONE);
        }

        if (viewHolder.messageAudioPlayImageView != null && viewHolder.messageAudioPlayImageView.getVisibility() == View.GONE) {
            viewHolder.messageAudioPlayImageView.setVisibility(View.VISIBLE);
        }

        if (viewHolder.messageAudioAttachmentBackground != null) {
            final String finalAudioUrl = audioUrl;
            viewHolder.messageAudioAttachmentBackground.setOnClickListener(view -> {
                // The mode is stored on the message, not the view. NONE starts the shared player
                // with this source and shows the pause icon; any other mode pauses and shows play.
                if (flatMessage.getMode() == FlatMessage.Mode.NONE) {
                    audioPlayer.start(finalAudioUrl);
                    flatMessage.setMode(FlatMessage.Mode.PLAYING);
                    if (viewHolder.messageAudioPlayImageView != null) {
                        viewHolder.messageAudioPlayImageView.setImageResource(R.drawable.ibg_chat_ic_pause);
                    }
                } else {
                    audioPlayer.pause();
                    flatMessage.setMode(FlatMessage.Mode.NONE);
                    if (viewHolder.messageAudioPlayImageView != null) {
                        viewHolder.messageAudioPlayImageView.setImageResource(R.drawable.ibg_chat_ic_play);
                    }
                }
            });
        }

        // A stop listener built with this row's source resets the message mode to NONE and the
        // icon to play when the player reports a stop.
        audioPlayer.addOnStopListener(new AudioPlayer.OnStopListener(audioUrl) {
            @Override
            public void onStop() {
                flatMessage.setMode(FlatMessage.Mode.NONE);
                if (viewHolder.messageAudioPlayImageView != null) {
                    viewHolder.messageAudioPlayImageView.setImageResource(R.drawable.ibg_chat_ic_play);
                }
            }
        });
    }

    /**
     * Tints the view's existing background drawable with the primary color, so the layout's bubble
     * shape stays while its color follows the theme.
     */
    private Drawable getInboundBubbleDrawable(View view) {
        return Colorizer.getTintedDrawable(InstabugCore.getPrimaryColor(), view.getBackground());
    }

    /**
     * Maps each value from getItemViewType to a row layout. Any other value, including the -1
     * returned for unknown types, falls back to the layout used for type 0.
     */
    private static int getLayoutId(int viewType) {
        int layoutId;
        switch (viewType) {
            case 0:
                layoutId = R.layout.instabug_message_list_item_me;
                break;

            case 1:
                layoutId = R.layout.instabug_message_list_item;
                break;

            case 2:
                layoutId = R.layout.instabug_message_list_item_img_me;
                break;

            case 3:
                layoutId = R.layout.instabug_message_list_item_img;
                break;

            case 4:
                layoutId = R.layout.instabug_message_list_item_voice_me;
                break;

            case 5:
                layoutId = R.layout.instabug_message_list_item_voice;
                break;

            case 6:
                layoutId = R.layout.instabug_message_list_item_video_me;
                break;

            case 7:
                layoutId = R.layout.instabug_message_list_item_video;
                break;

            default:
                layoutId = R.layout.instabug_message_list_item_me;
                break;
        }
        return layoutId;
    }

    /**
     * Posts an ImageLoadRunnable to the IO pool. The bitmap comes back through ImageLoadCallback
     * and is set on the main thread by ImageSetRunnable. Only calls with isAttachment true can
     * trigger the scroll to the last row.
     */
    private void loadImage(String url, ImageView imageView, boolean isAttachment) {
        PoolProvider.postIOTask(new ImageLoadRunnable(this, url, imageView, isAttachment));
    }

    /**
     * Inbound rows get a tinted bubble and a tinted play icon; outbound rows keep their layout
     * colors. Then the time, the playback controls and, when an avatar URL exists, the sender
     * image are bound.
     */
    private void renderAudioItem(final ViewHolder holder, final FlatMessage flatMessage) {

        if (flatMessage.isInbound()) {
            // set inbound bubble drawable
            if (holder.messageAudioAttachmentBackground != null) {
                ThemeApplier.setViewBackground(holder.messageAudioAttachmentBackground, getInboundBubbleDrawable(holder.messageAudioAttachmentBackground));
            }

            // tint the play image
            ImageView imageView = holder.messageAudioPlayImageView;
            if (imageView != null) {
                imageView.setColorFilter(colorFilter);
            }
        }

        // set audio message time
        if (holder.messageTimeTextView != null) {
            holder.messageTimeTextView.setText(InstabugDateFormatter.formatMessageDate(context, flatMessage.getMessagedAt()));
        }
        bindVoiceAttachments(flatMessage, holder);
        if (holder.senderImageView != null && flatMessage.getSenderAvatarUrl() != null) {
            loadImage(flatMessage.getSenderAvatarUrl(), holder.senderImageView, false);
        }

    }

    /**
     * Only inbound rows get the tinted background. Inbound and outbound messages have separate
     * view types, so a recycled view always comes from a row of the same direction, and the tint
     * cannot carry over.
     */
    private void renderImageItem(final ViewHolder holder, final FlatMessage flatMessage) {

        if (flatMessage.isInbound()) {
            // set inbound bubble drawable
            if (holder.messageImageView != null) {
                ThemeApplier.setViewBackground(holder.messageImageView, getInboundBubbleDrawable(holder.messageImageView));
            }
        }

        // set image message time
        if (holder.messageTimeTextView != null) {
            holder.messageTimeTextView.setText(InstabugDateFormatter.formatMessageDate(context, flatMessage.getMessagedAt()));
        }
        bindImageAttachments(flatMessage, holder);
        if (holder.senderImageView != null && flatMessage.getSenderAvatarUrl() != null) {
            loadImage(flatMessage.getSenderAvatarUrl(), holder.senderImageView, false);
        }
    }

    private void renderMessageItem(final ViewHolder holder, final FlatMessage flatMessage) {

        if (flatMessage.isInbound()) {
            // set inbound bubble drawable
            if (holder.messageSnippetTextView != null) {
                ThemeApplier.setViewBackground(holder.messageSnippetTextView, getInboundBubbleDrawable(holder.messageSnippetTextView));
            }
        } else { // Actions are only bound for non-inbound messages
            // Emptied before rebuilding because a recycled row still holds the previous message's
            // buttons.
            if (holder.messageActionContainer != null) {
                holder.messageActionContainer.removeAllViews();
            }
            if (flatMessage.hasActions()) {
                bindMessageActions(flatMessage, holder);
            }
        }

        // set message time
        if (holder.messageTimeTextView != null) {
            holder.messageTimeTextView.setText(InstabugDateFormatter.formatMessageDate(context, flatMessage.getMessagedAt()));
        }

        // set message text body
        if (flatMessage.getBody() != null && holder.messageSnippetTextView != null) {
            holder.messageSnippetTextView.setText(flatMessage.getBody());
        }
        if (holder.senderImageView != null && flatMessage.getSenderAvatarUrl() != null) {
            loadImage(flatMessage.getSenderAvatarUrl(), holder.senderImageView, false);
        }

        // apply style for text
        ThemeApplier.applyPrimaryTextStyle(holder.messageSnippetTextView, ibgTheme);

    }

    /**
     * Same order as the audio row: the inbound tint on the frame background and play icon, then
     * the time, the local or remote video, and finally the avatar.
     */
    private void renderVideoItem(final ViewHolder holder, final FlatMessage flatMessage) {

        if (flatMessage.isInbound()) {
            // set inbound bubble drawable
            if (holder.messageVideoFrameHolderBackground != null) {
                ThemeApplier.setViewBackground(holder.messageVideoFrameHolderBackground, getInboundBubbleDrawable(holder.messageVideoFrameHolderBackground));
            }

            // tint the play image
            ImageView imageView = holder.messageVideoPlayImageView;
            if (imageView != null) {
                imageView.setColorFilter(colorFilter);
            }
        }

        // set video message time
        if (holder.messageTimeTextView != null) {
            holder.messageTimeTextView.setText(InstabugDateFormatter.formatMessageDate(context, flatMessage.getMessagedAt()));
        }

        bindVideoAttachments(flatMessage, holder);
        if (holder.senderImageView != null && flatMessage.getSenderAvatarUrl() != null) {
            loadImage(flatMessage.getSenderAvatarUrl(), holder.senderImageView, false);
        }
    }

    @Override
    public int getCount() {
        return flatMessages.size();
    }

    @Override
    public FlatMessage getItem(int i) {
        // A position outside the list throws IndexOutOfBoundsException, as List.get does.
        return flatMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id.
        return i;
    }

    /**
     * Returns 0 to 7, two values per message kind with the inbound one first. For example, an
     * inbound AUDIO message gives 4 and an outbound one gives 5. These values select the layout in
     * getLayoutId and must stay below getViewTypeCount. A null or unknown type gives -1, which
     * equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not recycle such rows.
     */
    @Override
    public int getItemViewType(int position) {

        FlatMessage message = getItem(position);

        if (message.getType() != null) {
            switch (message.getType()) {

                /* Message Items */
                case MESSAGE:
                    return message.isInbound() ? 0 : 1;

                /* Image Items */
                case IMAGE:
                    return message.isInbound() ? 2 : 3;

                /* Audio Items */
                case AUDIO:
                    return message.isInbound() ? 4 : 5;

                /* Video Items */
                case VIDEO:
                    return message.isInbound() ? 6 : 7;

                default:
                    return -1;
            }
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the eight values 0 to 7 from getItemViewType; the ListView keeps a separate
        // recycle pool for each type.
        return 8;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Without a parent nothing is inflated, and convertView is returned as given, possibly
        // null.
        if (parent == null) {
            return convertView;
        }

        ViewHolder holder;

        // Computed for recycled rows as well, but used only to choose a layout when inflating.
        int type = getItemViewType(position);

        // The ListView passes back only a convertView of the same view type, so the cached
        // ViewHolder matches the layout.
        if (convertView == null) {
            int layoutId = getLayoutId(type);
            // attachToRoot is false because the ListView adds the row itself; parent still
            // supplies the layout params.
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            // The holder is kept in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Errors during binding are caught and ignored, so the row is still returned, possibly
        // only partly bound.
        try {
            bind(holder, getItem(position));
        } catch (Exception ignored) {

        }
        return convertView;
    }

    /**
     * Removes messages with a null type from the given list in place, so the caller's list
     * changes, and then keeps that list by reference. The list must support Iterator.remove.
     * Unmodifiable lists throw UnsupportedOperationException. The ListView is not notified here.
     */
    public void setFlatMessageItems(List<FlatMessage> flatMessages) {
        // ignore messages with no types
        Iterator<FlatMessage> iterator = flatMessages.iterator();
        while (iterator.hasNext()) {
            FlatMessage message = iterator.next();
            if (message.getType() == null) {
                iterator.remove();
            }
        }

        this.flatMessages = flatMessages;
    }

    /**
     * Click callbacks. Image and video clicks receive the local path or URL chosen while binding,
     * and action clicks receive the action's URL.
     */
    public interface OnMessageItemClickListener {
        void onImageAttachmentClicked(String url);

        void onMessageActionClicked(String url);

        void onVideoAttachmentClicked(String url);
    }

    /**
     * Widget references looked up once per inflated row. A field is null when the row's layout
     * lacks that id, because findViewById returns null in that case, which is why the binding code
     * checks each field before use.
     */
    public static class ViewHolder {

        public CircularImageView senderImageView;
        public TextView messageTimeTextView;
        public TextView messageSnippetTextView;
        public ImageView messageImageView;
        public ImageView messageAudioPlayImageView;
        public FrameLayout messageAudioAttachmentBackground;
        public ProgressBar messageAudioAttachmentProgressBar;
        public ImageView messageVideoFrameHolderBackground;
        public ImageView messageVideoPlayImageView;
        public FrameLayout messageVideoAttachmentBackground;
        public ProgressBar messageVideoAttachmentProgressBar;
        public LinearLayout receivedBubble;
        public LinearLayout messageActionContainer;
        /**
         * The remote video URL this holder currently shows, or null for a local video. Download
         * callbacks compare against it to drop stale results.
         */
        String boundVideoUrl;

        public ViewHolder(View convertView) {

            senderImageView = convertView.findViewById(R.id.instabug_img_message_sender);
            messageTimeTextView = convertView.findViewById(R.id.instabug_txt_message_time);
            messageSnippetTextView = convertView.findViewById(R.id.instabug_txt_message_body);
            messageImageView = convertView.findViewById(R.id.instabug_img_attachment);
            messageAudioPlayImageView = convertView.findViewById(R.id.instabug_btn_play_audio);
            messageAudioAttachmentBackground = convertView.findViewById(R.id.instabug_audio_attachment);
            messageAudioAttachmentProgressBar = convertView.findViewById(R.id.instabug_audio_attachment_progress_bar);
            messageVideoFrameHolderBackground = convertView.findViewById(R.id.instabug_img_video_attachment);
            messageVideoPlayImageView = convertView.findViewById(R.id.instabug_btn_play_video);
            messageVideoAttachmentBackground = convertView.findViewById(R.id.instabug_video_attachment);
            messageVideoAttachmentProgressBar = convertView.findViewById(R.id.instabug_video_attachment_progress_bar);
            messageActionContainer = convertView.findViewById(R.id.instabug_message_actions_container);
            receivedBubble = convertView.findViewById(R.id.bubble_received_container);

        }
    }
}
