/*
 * Shows users who liked the current user as swipeable cards and sends a like or pass when a card
 * leaves. A swipe left, right or up removes the card at its current position and posts a like with
 * flag 0, 1 or 1; a matched response opens MatchActivity, and the response may set the session
 * like limit. Tapping a card opens its detail screen for a result and stores that card's holder.
 * swipeRight, swipeLeft and swipeUp animate the stored card out, so they do nothing until a card
 * has been tapped.
 */
package com.lorrelio.sniper.main.list;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.activity.MatchActivity;
import com.lorrelio.sniper.activity.TravelDetailForLikeMeActivity;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.IntentUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.TypeChange;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.SwipeCardView.SwipRecyclerItemLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LikedMeAdapter extends RecyclerView.Adapter<LikedMeViewHolder> {
    private final String tag = "LikedMeAdapter";

    /**
     * The list passed to setUsers is stored as is, not copied, so swipes remove from the caller's
     * list.
     */
    private List<UserInformation> users;
    private Fragment fragment;
    /**
     * The holder of the card last tapped; it stays set after that card is removed.
     */
    private LikedMeViewHolder holder;

    public LikedMeAdapter(Fragment fragment) {
        this.users = new ArrayList<>();
        this.fragment = fragment;
    }

    @Override
    public LikedMeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_liked_me, parent, false);
        LikedMeViewHolder holder = new LikedMeViewHolder(convertView);

        int screenWidth = DeviceUtils.getScreenWidth();
        // Two cards fit across the screen with 40dp left over; for example a 1080px screen at 3x
        // density leaves (1080 - 120) / 2 = 480px per card, and the height is 480 * 1.25 = 600px.
        int width = (screenWidth - PixelUtils.getPxByDp(40)) / 2;
        holder.cardView.getLayoutParams().width = width;
        holder.cardView.getLayoutParams().height = (int) (width * 1.25f);

        return holder;
    }

    @Override
    public void onBindViewHolder(final LikedMeViewHolder holder, final int position) {
        // The fling listener captures the holder rather than the bound position, so each callback
        // can look up the card's current position.
        if (holder.itemView instanceof SwipRecyclerItemLayout) {
            ((SwipRecyclerItemLayout) holder.itemView).setFlingListener(new SwipRecyclerItemLayout.FlingListener() {
                @Override
                public void onCardSettled() {

                }

                @Override
                public void onSwipedLeft(Object data) {
                    // The card's position now, not the one bound: earlier removals shift the
                    // cards without rebinding them. NO_POSITION (-1) fails the bounds check.
                    int position = holder.getAdapterPosition();
                    if (position > -1 && users.size() > position) {
                        final UserInformation user = users.get(position);
                        users.remove(position);
                        notifyItemRemoved(position);
                        // A left swipe sends flag 0; right and up swipes send flag 1.
                        sendLike(user, 0);
                    }
                }

                @Override
                public void onSwipedRight(Object data) {
                    int position = holder.getAdapterPosition();
                    if (position > -1 && users.size() > position) {
                        final UserInformation user = users.get(position);
                        users.remove(position);
                        notifyItemRemoved(position);
                        sendLike(user, 1);
                    }
                }

                @Override
                public void onSwipedUp(Object dataObject) {
                    int position = holder.getAdapterPosition();
                    if (position > -1 && users.size() > position) {
                        final UserInformation user = users.get(position);
                        users.remove(position);
                        notifyItemRemoved(position);
                        sendLike(user, 1);
                    }
                }

                @Override
                public void onCardClick(MotionEvent event, View v, Object dataObject) {
                    LikedMeAdapter.this.holder = holder;
                    UserInformation user = users.get(holder.getAdapterPosition());
                    Intent intent = new Intent(fragment.getContext(), TravelDetailForLikeMeActivity.class);
                    // The user is handed to the detail screen through IntentUtils rather than as
                    // an intent extra.
                    IntentUtils.setUserInformation(user);
                    fragment.startActivityForResult(intent, TravelDetailForLikeMeActivity.requestCode);
                }

                @Override
                public void onScrollProgress(float scrollProgressPercent, float offset) {
                    // A negative offset fades in the nope icon, and a positive one fades in the
                    // like icon; for example -0.4 gives nope 0.4 and like 0, while 0.6 gives nope
                    // 0 and like 0.6.
                    if (offset < 0) {
                        holder.nopeIcon.setAlpha(-offset);
                        holder.likeIcon.setAlpha(0f);
                    } else {
                        holder.nopeIcon.setAlpha(0f);
                        holder.likeIcon.setAlpha(offset);
                    }
                }
            });
        }

        // A recycled card may still carry the translation or rotation of an earlier swipe, so all
        // three are reset before it is shown.
        holder.itemView.setTranslationX(0);
        holder.itemView.setTranslationY(0);
        holder.itemView.setRotation(0);

        UserInformation user = users.get(position);
        String birthyear = user.getBirthYear();
        String year = "";
        // Only the first four characters of the birth year are used, and shorter or missing values
        // leave the year as an empty string.
        if(birthyear != null && birthyear.length() >= 4) {
            year = birthyear.substring(0, 4);
        }
        String nameAndAge = user.getName() + "," + (Calendar.getInstance().get(Calendar.YEAR) - TypeChange.object2Integer(year));
        holder.nameAndAge.setText(nameAndAge);
        holder.desc.setText(user.getDesc());

        // Without an avatar the image is cleared, so a recycled card does not keep the previous
        // user's photo.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            //从网上加载图片
            PicassoUtils.with(fragment.getContext()).load(user.getAvatar()).transform(new PicassoUtils.RatioTransformation
                    (new int[]{PixelUtils.getPxByDp(200), PixelUtils.getPxByDp(200)})).into(holder.image);
        } else {
            holder.image.setImageBitmap(null);
        }

    }

    @Override
    public int getItemCount() {
        if (users != null && users.size() > 0) {
            return users.size();
        }
        return 0;
    }

    public void setUsers(List<UserInformation> data) {
        // The list is replaced as a whole and every card is rebound.
        this.users = data;
        notifyDataSetChanged();
    }

    /**
     * 发送喜欢或者不喜欢的请求
     */
    private void sendLike(final UserInformation user, final int flag) {
        // Users without an id get no request, though their card has already been removed.
        if (user != null && !TextUtils.isEmpty(user.getId())) {
            RESTfulFactory.getInstance().createJson(DataService.class).like(user.getId(), flag)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Log.i(tag, "---log---likeme onError>");
                }

                @Override
                public void onNext(Object o) {
                    handleLikeResponse((JSONObject) o);
                }

                public void handleLikeResponse(JSONObject response) {
                    int flag;
                    try {
                        // This value is only read; if like_user_id is missing or not an integer,
                        // getInt throws and the catch below sets flag to 0.
                        response.getJSONObject("data").getInt("like_user_id");
                        flag = response.getJSONObject("data").getInt("matched");

                        // A "limited" value of 1 sets the session like limit, and nextTime is
                        // taken as seconds and turned into milliseconds; for example "120" gives
                        // 120000.
                        String limit = response.getJSONObject("data").getString("limited");
                        if (TypeChange.object2Integer(limit) == 1) {
                            SessionState.likeLimited = true;
                            SessionState.nextLikeTime = TypeChange.object2Long(response.getJSONObject("data").getString("nextTime")) * 1000;
                        }
                    } catch (Exception e) {
                        flag = 0;
                    }
                    // A matched value of 1 opens MatchActivity with the liked user's avatar and IM
                    // username.
                    if (flag == 1) {
                        //配对成功，跳转到match界面
                        Intent intent = new Intent(fragment.getContext(), MatchActivity.class);
                        intent.putExtra("key_userphoto", user.getAvatar());
                        intent.putExtra("key_identify", user.getImUsername());
                        fragment.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Works only after a card has been tapped, because only onCardClick sets the stored holder.
     */
    public void swipeRight() {
        if (this.holder != null) {
            if (holder.itemView instanceof SwipRecyclerItemLayout) {
                ((SwipRecyclerItemLayout) holder.itemView).animateOut(false, false, 0, 300);
            }
        }
    }

    /**
     * Same as swipeRight except that the second animateOut argument is true.
     */
    public void swipeLeft() {
        if (this.holder != null) {
            if (holder.itemView instanceof SwipRecyclerItemLayout) {
                ((SwipRecyclerItemLayout) holder.itemView).animateOut(false, true, 0, 300);
            }
        }
    }

    /**
     * Uses the separate animateOutUp animation and the same stored holder.
     */
    public void swipeUp() {
        if (this.holder != null) {
            if (holder.itemView instanceof SwipRecyclerItemLayout) {
                ((SwipRecyclerItemLayout) holder.itemView).animateOutUp();
            }
        }
    }
}
