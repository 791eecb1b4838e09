/*
 * Binds IM chat messages into a RecyclerView where each row shows a text bubble or an image
 * bubble, on the right for the local user's messages and on the left for others. The backing list
 * is read in reverse, so the last stored message appears at position 0. While binding, image
 * messages fill three maps keyed by message id: local paths of images still sending, cached
 * thumbnail paths, and the original image location later passed to ImageDetailActivity.
 * setMessages and prependMessages supply the data, and prependMessages also sets the
 * previous-timestamp value that decides whether a row shows its time header.
 */
package com.lorrelio.sniper.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.model.ChatMessage;
import com.lorrelio.sniper.speed.SpeedChatInitializer;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.Util;
import com.squareup.picasso.Picasso;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * Must be a ChatActivity, because the click handlers cast it in order to hide the keyboard.
     */
    private Context context;
    private List<ChatMessage> messages;
    private String defaultFaceUrl;
    /**
     * Maps a message id to the local path of a downloaded thumbnail; it is filled after SendSucc
     * and read for both sides.
     */
    private Map<String, String> thumbPaths = new HashMap<>();
    /**
     * Maps a message id to the device path of an image while it is being sent. For one's own
     * messages it takes priority over the thumbnail, and it is the preferred source for the
     * original.
     */
    private Map<String, String> pendingPaths = new HashMap<>();
    /**
     * Maps a message id to what the detail screen should open: a local file from pendingPaths that
     * still exists, otherwise the remote original URL.
     */
    private Map<String, String> originalPaths = new HashMap<>();
    private ChatCallback listener;

    /**
     * Values -1 and 0 select the sender's profile face for the left avatar; any other value
     * switches to the alternate avatar loaded from preferences.
     */
    private long chatEndTime;
    private String userKey;
    private SpeedChatInitializer speedLikeChecker;
    private OnCustomMessageListener customListener;

    public interface OnCustomMessageListener {
        void onCustomMessage(TIMMessage msg);
    }




    public ChatAdapter(Context context, ChatCallback clickListener, SpeedChatInitializer speedLikeChecker, OnCustomMessageListener l) {
        this.context = context;
        this.listener = clickListener;
        messages = new ArrayList<>();
        this.speedLikeChecker = speedLikeChecker;
        customListener = l;
    }

    /**
     * Sets the avatar mode used in bindMessage; until this is called chatEndTime is 0, so the
     * profile face is used.
     */
    public void setUser(long endTime, String key){
        chatEndTime = endTime;
        userKey = key;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ChatViewHolder) holder, position);
    }

    public ChatViewHolder createHolder(ViewGroup parent, int viewType) {
        final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
        final ChatViewHolder holder = new ChatViewHolder(rootView);

        return holder;
    }

    public void bindMessage(final ChatViewHolder holder, int position) {
        // Reverse index: with 5 messages, position 0 binds index 4 and position 4 binds index 0,
        // so the item at the end of the list shows first.
        final ChatMessage chatMsg = messages.get(messages.size() - position -1);
        StringBuilder content = new StringBuilder();
        final TIMMessage message = chatMsg.getMessage();
        boolean isMine = chatMsg.getMessage().isSelf();
        // Assumes the message has at least one element; the first element's type decides how the
        // whole message is rendered.
        final TIMElemType type = message.getElement(0).getType();
        if (type == TIMElemType.Text) {
            // Text messages concatenate their text and face elements in order; face data is
            // decoded as UTF-8, and other element types are ignored.
            for (int i = 0; i < message.getElementCount(); ++i) {
                switch (message.getElement(i).getType()) {
                    case Face:
                        byte[] data = ((TIMFaceElem) message.getElement(i)).getData();
                        if (data != null) {
                            content.append(new String(data, Charset.forName("UTF-8")));
                        }
                        break;
                    case Text:
                        content.append(((TIMTextElem) message.getElement(i)).getText());
                        break;
                    default:
                        break;
                }
            }
        } else if (type == TIMElemType.Image) {
            TIMImageElem img = (TIMImageElem) message.getElement(0);
            switch (message.status()) {
                // While sending, the local file is remembered so the sender's bubble can show the
                // picture before any thumbnail exists.
                case Sending:
                    String path = img.getPath();
                    Log.e("msc", "Sending path = " + path);
                    pendingPaths.put(message.getMsgId(), path);
                    break;
                case SendSucc:
                    for (final TIMImage image : img.getImageList()) {
                        // A thumbnail that is not yet cached is downloaded to the cache path; on
                        // success the path is stored and the row is redrawn, and the rebind then
                        // finds the thumbnail. An already cached thumbnail is recorded directly.
                        if (image.getType() == TIMImageType.Thumb) {
                            final String uuid = image.getUuid();
                            if (!FileUtil.isCacheFileExist(uuid)) {
                                image.getImage(FileUtil.getCacheFilePath(uuid), new TIMCallBack() {
                                    @Override
                                    public void onError(int i, String s) {
                                        Log.e("IM_SDK", "getImage failed. code: "  + i + " errmsg: " + s);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        thumbPaths.put(message.getMsgId(), FileUtil.getCacheFilePath(uuid));
                                        notifyItemChanged(holder.getAdapterPosition());
                                    }
                                });
                            } else {
                                thumbPaths.put(message.getMsgId(), FileUtil.getCacheFilePath(uuid));
                            }
                        }
                        if (image.getType() == TIMImageType.Original) {
                            final String uuid = image.getUuid();
                            // The sender's local copy is preferred while the file still exists on
                            // disk, so viewing a just-sent image needs no download.
                            String origin = pendingPaths.get(message.getMsgId());
                            if (origin != null && !"".equals(origin) && new File(origin).exists()) {
                                originalPaths.put(message.getMsgId(), origin);
                            } else {
                                originalPaths.put(message.getMsgId(), image.getUrl());
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (type == TIMElemType.Custom) {
            // Only incoming custom messages are reported, and the call happens on every bind, so
            // the listener can hear about the same message more than once.
            if (!isMine) {
                customListener.onCustomMessage(message);
            }
        }
        // A stored previous time of -1 marks the first loaded message and always shows the time.
        // Otherwise times are in seconds: a message at 1,400 after a previous 1,000 differs by
        // 400, which is over 300, so the header shows, while a 200-second gap hides it.
        if (chatMsg.getLastMessageTime() != -1) {
            //两行消息间隔超过五分钟显示时间
            if (message.timestamp() - chatMsg.getLastMessageTime() > 5 * 60) {
                holder.timeLayout.setVisibility(View.VISIBLE);
            } else {
                //否则不显示
                holder.timeLayout.setVisibility(View.GONE);
            }
        } else {
            holder.timeLayout.setVisibility(View.VISIBLE);
        }
        // The text is set only while the header is shown, so a recycled view may keep an old time
        // in a hidden header.
        if (holder.timeLayout.getVisibility() == View.VISIBLE) {
            holder.timeText.setText(formatTime(message.timestamp()));
        }

        if (isMine) {
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.leftLayout.setVisibility(View.GONE);

            // Own messages prefer the local path recorded while sending, then the downloaded
            // thumbnail. With neither, the row shows the collected text, which is empty for image
            // or custom messages not yet resolved.
            String path = pendingPaths.get(message.getMsgId());
            if (path == null || "".equals(path)){
                path = thumbPaths.get(message.getMsgId());
            }
            if (path == null) {
                holder.rightMsg.setVisibility(View.VISIBLE);
                holder.rightPic.setVisibility(View.GONE);
                holder.rightMsg.setText(content.toString());
            } else {
                holder.rightMsg.setVisibility(View.GONE);
                holder.rightPic.setVisibility(View.VISIBLE);
                holder.rightPic.setSide(1);
                // Sizes the bubble to the image's aspect ratio before Picasso loads it.
                int[] bounds = computeImageSize(path);
                Picasso.get().load(new File(path))
                        .resize(bounds[0], bounds[1])
                        .into(holder.rightPic);
            }
        } else {
            holder.rightLayout.setVisibility(View.GONE);
            holder.leftLayout.setVisibility(View.VISIBLE);

            // Incoming rows look only at thumbPaths, so they show text until the thumbnail
            // download finishes and the row is rebound.
            String path = thumbPaths.get(message.getMsgId());
            if (path == null) {
                holder.leftMsg.setVisibility(View.VISIBLE);
                holder.leftPic.setVisibility(View.GONE);
                holder.leftMsg.setText(content.toString());
            } else {
                holder.leftMsg.setVisibility(View.GONE);
                holder.leftPic.setVisibility(View.VISIBLE);
                holder.leftPic.setSide(0);
                int[] bounds = computeImageSize(path);
                Picasso.get().load(new File(path))
                        .resize(bounds[0], bounds[1])
                        .placeholder(R.drawable.placeholder)
                        .into(holder.leftPic);
            }

        }

        // Returns false, so the long press is not reported as handled.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard((ChatActivity) context);
            }
        });
        holder.leftPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type is captured per bind, so only image rows open the detail screen, and every
                // tap also hides the keyboard. The url extra is null until the image has reached
                // SendSucc.
                if (type == TIMElemType.Image) {
                    Intent intent = new Intent(context, ImageDetailActivity.class);
                    intent.putExtra("url", originalPaths.get(message.getMsgId()));
                    context.startActivity(intent);
                }
                Util.hideKeyboard((ChatActivity) context);
            }
        });
        holder.rightPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == TIMElemType.Image) {
                    Intent intent = new Intent(context, ImageDetailActivity.class);
                    intent.putExtra("url", originalPaths.get(message.getMsgId()));
                    context.startActivity(intent);
                }
                Util.hideKeyboard((ChatActivity) context);
            }
        });
        if (message.getSenderProfile() != null) {
            String faceUrl = message.getSenderProfile().getFaceUrl();
            // In profile mode the sender's face URL wins, then defaultFaceUrl, then the
            // placeholder. Otherwise the alternate icon is shown with an int read from the
            // UserInfo preferences under userKey, which is -1 when absent.
            if (chatEndTime == -1 || chatEndTime == 0) {
                if (faceUrl != null && !"".equals(faceUrl)) {
                    Picasso.get().load(faceUrl)
                            .placeholder(R.drawable.placeholder)
                            .into(holder.leftIcon);
                } else if (defaultFaceUrl != null && !"".equals(defaultFaceUrl)) {
                    Picasso.get().load(defaultFaceUrl)
                            .placeholder(R.drawable.placeholder)
                            .into(holder.leftIcon);
                } else {
                    Picasso.get().load(R.drawable.placeholder)
                            .into(holder.leftIcon);
                }
            }else {
                holder.leftIconAlt.setVisibility(View.VISIBLE);
                holder.leftIcon.setVisibility(View.GONE);
                Picasso.get().load(ResProvider.sharePreferences("UserInfo").getInt(userKey,-1))
                        .placeholder(R.drawable.placeholder).into(holder.leftIconAlt);
            }
        }else {
            // Without a sender profile, only defaultFaceUrl or the placeholder are used.
            if (defaultFaceUrl != null && !"".equals(defaultFaceUrl)) {
                Picasso.get().load(defaultFaceUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(holder.leftIcon);
            } else {
                Picasso.get().load(R.drawable.placeholder)
                        .into(holder.leftIcon);
            }
        }

        holder.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the left avatar is reported to the callback, if one was given.
                if (listener != null){
                    listener.onAvatarClick();
                }
            }
        });
        // Runs on every bind, not once per adapter.
        speedLikeChecker.checkSpeedLike();
    }

    /**
     * Decodes the whole file to read its size, recycles the bitmap at once, and fits the result in
     * a 200dp box. If getPxByDp(200) is 600, a 400x200 image gives ratio 2 and a 600x300 bubble,
     * while a 200x400 image gives ratio 0.5 and 300x600. A missing or undecodable file gives the
     * full square.
     */
    private int[] computeImageSize(String path) {
        File file = new File(path);
        Bitmap bitmap = null;
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }
        int w = 0;
        int h = 0;
        if (bitmap != null){
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        int bw = PixelUtils.getPxByDp(200);
        int bh = PixelUtils.getPxByDp(200);
        if (w != 0 && h != 0){
            float r = (float) w / h;
            if (w >= h) {
                bw = PixelUtils.getPxByDp(200);
                bh = (int) (PixelUtils.getPxByDp(200) / r);
            } else {
                bw = (int) (r * PixelUtils.getPxByDp(200));
                bh = PixelUtils.getPxByDp(200);
            }
        }
        return new int[]{bw, bh};
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both yield zero rows.
        return messages != null && messages.size() > 0 ? messages.size() : 0;
    }

    /**
     * Keeps the caller's list itself, so later prepends change that same list object.
     */
    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Each item is inserted at index 0, so msgs [a, b, c] end up as [c, b, a, then the old items],
     * and the reverse read shows them after the existing rows in the order a, b, c. Only a, the
     * first item, gets a previous time: the timestamp of the current head, or -1 when the list is
     * empty, which forces its header. The others keep whatever value they already had.
     */
    public void prependMessages(List<ChatMessage> msgs) {
        if (messages != null && messages.size() > 0) {
            long lastTime = messages.get(0).getMessage().timestamp();
            for (int i = 0; i < msgs.size(); i++) {
                ChatMessage msg = msgs.get(i);
                if (i == 0){
                    msg.setLastMessageTime(lastTime);
                }
                messages.add(0, msg);
            }
        } else {
            for (int i = 0; i < msgs.size(); i++) {
                ChatMessage cm = msgs.get(i);
                if (i == 0) {
                    cm.setLastMessageTime(-1);
                }
                messages.add(0, cm);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Takes seconds since the epoch and returns an empty string for 0. A time that is not before
     * now gets a date only. Otherwise today gives HH:mm, yesterday gives the time_yesterday string
     * plus the time, earlier in the year gives month, day and time, and older dates give year,
     * month, day and time.
     */
    public static String formatTime(long time) {
        if (time == 0) {
            return "";
        }
        String timeStr = null;
        Calendar pre = Calendar.getInstance();
        pre.setTimeInMillis(time * 1000);
        Date targetDate = pre.getTime();
        Calendar today = Calendar.getInstance();// 获取今天日期
        if (!today.after(pre)) {
            timeStr = new SimpleDateFormat("yyyy-MM-dd")
                    .format(targetDate);
        } else{
            // Moves today to local midnight; if pre is later than that, the message is from today.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            //检测是否是今天的时间
            if (today.before(pre)) {
                timeStr = new SimpleDateFormat("HH:mm")
                        .format(targetDate);
            } else {
                //检测是否是昨天
                today.add(Calendar.DATE, -1);
                // Compares against yesterday's midnight, after the one-day step back.
                if (today.before(pre)) {
                    SimpleDateFormat sdf=new SimpleDateFormat(" HH:mm");
                    timeStr = MyApplication.instance.getResources()
                            .getString(R.string.time_yesterday) + " "+sdf.format(targetDate);
                } else {
                    //检测是否是今年
                    today.set(Calendar.DATE, 1);
                    // With the day already set to 1, this moves to January 1 of yesterday's year
                    // at midnight.
                    today.set(Calendar.MONTH, 0);
                    if (today.before(pre)) {
                        timeStr = new SimpleDateFormat("MM-dd  HH:mm")
                                .format(targetDate);
                    } else {
                        timeStr = new SimpleDateFormat("yyyy-MM-dd  HH:mm")
                                .format(targetDate);
                    }
                }
            }

        }
        return timeStr;
    }

    /**
     * Sets the fallback avatar URL and redraws all rows so existing avatars pick it up.
     */
    public void setFaceUrl(String url){
        defaultFaceUrl = url;
        notifyDataSetChanged();
    }

    public List<ChatMessage> getMessages(){
        return messages;
    }

}
