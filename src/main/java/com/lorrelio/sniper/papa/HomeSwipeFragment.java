/*
 * Shows a stack of full-screen user cards that the viewer swipes left, right or up, and fills that
 * stack from a JSON cache file or from the home-list service. onCreateView first checks location
 * permission and returns a prompt view when it is missing; otherwise initFragment builds the card
 * list and starts a paged load when no token is stored, or a location-based load when one is.
 * CardLayoutManager reports swipes back through the SwipeListener methods. Each exit drops the top
 * card from both the adapter and allUsers, then either rewrites the cache or requests more cards,
 * while the left, right and up callbacks post a like value for the top user. The loading and
 * canLoadMore flags keep requests from overlapping, and tapping a card opens a detail screen whose
 * result is replayed here as a button click and a selected photo.
 */
package com.lorrelio.sniper.papa;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.activity.MatchActivity;
import com.lorrelio.sniper.activity.TravelDetailActivity;
import com.lorrelio.sniper.event.RefreshDataEvent;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.utils.JsonUtils;
import com.lorrelio.sniper.utils.PermissionUtil;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.TypeChange;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.utils.analytic.AnalyticUtils;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.FixedTextureVideoView;
import com.lorrelio.sniper.widget.MarqueeLoadingView;
import com.lorrelio.sniper.widget.SearchView;
import com.lorrelio.sniper.widget.SwipeCardView.CardLayoutManager;
import com.lorrelio.sniper.widget.SwipeCardView.SwipeCardCallback;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Both the four action buttons and the card layout manager call back into this class, so every
 * swipe ends in the SwipeListener methods below whether it came from a drag or a button.
 */
public class HomeSwipeFragment extends BaseFragment implements View.OnClickListener, SwipeCardCallback.SwipeListener {
    /**
     * Set to the full screen height in initViews and read by every CardViewHolder to size its
     * card; being static, the last value written is shared by all instances.
     */
    public static int cardHeight;
    /**
     * Bound to the main looper in onCreate; onActivityResult uses it to replay the swipe chosen on
     * the detail screen 200 ms after returning.
     */
    private Handler mainHandler;
    private boolean loading;
    private int cardWidth;
    private long lastClickTime;
    /**
     * Screen size is read once in onCreate and reused for the badges' travel in onSwipeProgress
     * and for the target size passed to RatioTransformation on full-card images.
     */
    private int screenWidth;
    private int screenHeight;
    //用户偏移量左右
    private int translationOffsetX;
    //用户偏移量上下
    private int maxTranslationY;

    /**
     * Offset of the signed-out paged feed. It starts from the paging preference, grows by 10 on
     * each refill in onCardExited, and is saved before the next request is sent.
     */
    private int paging;
    /**
     * Both coordinates are strings read from the UserInfo preferences, empty when none were
     * stored, and are passed unchanged to the location-based list request.
     */
    private String longitude;
    private String latitude;
    /**
     * Photo strip of the card last tapped, paired with its selected index in selectedPosition;
     * onActivityResult uses both to show the photo picked on the detail screen on that same card.
     */
    private PhotoAdapter selectedAdapter;
    private int selectedPosition;
    /**
     * canLoadMore is static, so its value survives a new instance of this fragment and is shared
     * between instances. It is cleared when a refill starts and set again when that refill ends,
     * with or without cards.
     */
    private static boolean canLoadMore = true;
    private CardLayoutManager cardLayoutManager;
    private RecyclerView recyclerView;
    private CardAdapter cardAdapter;
    private ImageView likeButton;
    private ImageView nopeButton;
    private ImageView superLikeButton;
    private ImageView backButton;
    private SearchView searchView;
    private View likeLayout;
    private View nopeLayout;
    /**
     * Users not yet swiped away. onCardExited drops its first entry on each exit, and this list,
     * serialized with Gson, is what goes to the cache file, so a later start resumes with the
     * cards that were left.
     */
    private List<UserInformation> allUsers;


    // Registered on the bus for the refresh event that refreshData takes.
    @Override
    protected boolean shouldRegisterBus() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These must be set before onCreateView, because initViews, the card holders and
        // resetLayouts all read screenWidth and screenHeight.
        screenWidth = DeviceUtils.getScreenWidth();
        screenHeight = DeviceUtils.getScreenHeight();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Both location permissions; onCreateView shows the prompt unless PermissionUtil reports them
     * granted, and the prompt's button requests both with request code 1.
     */
    public static final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Inflates the prompt shown in place of the cards when location permission is missing. Its
     * allow button calls ActivityCompat.requestPermissions on the hosting activity, so the
     * permission result is delivered to that activity, not to this fragment's card setup.
     */
    private View createPermissionView() {
        View popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_permes, null, false);
        popView.findViewById(R.id.but_allow)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(getActivity(), locationPermissions, 1);
                    }
                });
        return popView;
    }

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView becomes either the permission prompt or the card layout. When the prompt is
        // used no card views are built and fields such as cardAdapter stay null, which is why
        // refreshData checks cardAdapter before touching the stack.
        if (!PermissionUtil.checkPermission(getActivity(), locationPermissions)) {
            rootView = createPermissionView();
        } else {
            initFragment();
        }
        return rootView;
    }

    /**
     * 首页数据设置：未登录时按分页加载，
     * 登陆后按地理位置调用服务器接口
     */

    private void initFragment() {
        // The card layout must be inflated into rootView before initViews and resetLayouts run,
        // since both look up their views inside it.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_papapa, null, false);
        longitude = ResProvider.sharePreferences("UserInfo").getString("longitude", "");
        latitude = ResProvider.sharePreferences("UserInfo").getString("latitude", "");
        initViews();
        resetLayouts();

        //判断用户是否登陆
        if (TextUtils.isEmpty(UserInfoFromService.getInstance().getToken())) {//未登陆
            // A signed-out viewer resumes from the offset last saved in the paging preference, or
            // 0 on the very first run.
            paging = ResProvider.sharePreferences("paging").getInt("paging", 0);
            loadHomeItems(paging);
        } else {//已登录
            loadFirstPage();
        }
    }

    /**
     * 获取首页数据：先读本地缓存，没有缓存时按分页从服务器拉取
     * @param page 分页偏移量
     */
    private void loadHomeItems(final int page) {
        // The loading flag blocks overlapping first loads. It is cleared once cached users are
        // shown, or in onNext, onCompleted and onError of the request.
        if (loading) {
            return;
        }
        loading = true;
        Log.e("papa", "loadData: 开始加载...");

        //从缓存中加载首页显示列表
        List<UserInformation> localCachedInfos = loadCachedUsers();

        // A non-empty cache skips the network entirely, so page only matters when the cache file
        // is missing, unreadable or empty.
        if (localCachedInfos != null && localCachedInfos.size() > 0) {//如果有缓存就用之前缓存的数据
            allUsers.addAll(localCachedInfos);
            Log.e("papa", "loadData 如果有缓存，缓存数量：" + localCachedInfos.size() + "    第一个用户图片数组长度：" + (localCachedInfos.get(0).getPhotos() == null ? 0 : localCachedInfos.get(0).getPhotos().size()) + " alltemplist.size():" + allUsers.size());
            //直接把从本地缓存中取出来的付值给mList
            cardAdapter.addItems(allUsers);
            loading = false;
        } else {//本地没缓存从网络重新拉取数据

            // The signed-out request sends the token, which TextUtils.isEmpty found empty on this
            // path, together with the page offset.
            RESTfulFactory.getInstance().createJson(DataService.class).getHomeItemList(UserInfoFromService.getInstance().getToken(), page)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<JSONObject>() {

                        @Override
                        public void onNext(JSONObject response) {
                            loading = false;
                            try {
                                // The like quota comes from the response's like object. limited
                                // equal to 1 marks the session as limited and nextTime is
                                // multiplied by 1000 before it is stored, for example 1500 becomes
                                // 1500000. A missing or malformed like object only prints a stack
                                // trace and the cards still load.
                                if (TypeChange.object2Integer(response.getJSONObject("like").getString("limited")).intValue() == 1) {
                                    SessionState.likeLimited = true;
                                    SessionState.nextLikeTime = TypeChange.object2Long(response.getJSONObject("like").getString("nextTime")) * 1000L;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Type listType = new TypeToken<ArrayList<UserInformation>>() {
                            }.getType();
                            Log.e("papa", "onNext stringHttpResponse: " + response.toString());
                            List<UserInformation> mList = JsonUtils.getTypeListFromData(listType, response);
                            // An empty or unparseable page leaves the stack unchanged and only
                            // shows a toast; the paging preference is then not updated either.
                            if (mList == null || mList.size() == 0) {
                                showToast(ResProvider.string(R.string.main_no_mor_data));
                                return;
                            }
                            // Images of up to ten of the new users are fetched into Picasso ahead
                            // of binding.
                            preloadPhotos(mList);
                            // The search view stands in for an empty stack, so it is hidden as
                            // soon as cards arrive.
                            searchView.setVisibility(View.GONE);
                            //把网络拉回的数据赋值给list
                            allUsers.addAll(mList);
                            cardAdapter.addItems(allUsers);
                            Log.e("papa", "onCardExited: 存前alltemplist.size()：" + allUsers.size());

                            //存到本地
                            Gson gson = new Gson();
                            // The whole of allUsers is serialized, not only the page just
                            // received, so the cache file holds the full remaining list.
                            String cacheList = gson.toJson(allUsers);
                            cacheToDisk(cacheList);

                            // The offset is saved only after a non-empty page arrives, so a failed
                            // or empty request asks for the same page on the next start.
                            ResProvider.sharePreferences("paging").edit().putInt("paging", page).apply();
                        }

                        @Override
                        public void onCompleted() {
                            loading = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            loading = false;
                            Log.i("papa", "---log---onError" + ">" + e.getMessage());
                        }
                    });
        }
    }

    /**
     * 未登录时加载下一页数据，结合onCardExited方法调用。
     * @param nextpaging 分页偏移量
     */
    private void loadNextPage(int nextpaging) {
        // Signed-out refill, started from onCardExited with the offset it has already advanced and
        // saved. Unlike loadHomeItems it never reads the cache file and always sends a request.
        RESTfulFactory.getInstance().createJson(DataService.class).getHomeItemList(UserInfoFromService.getInstance().getToken(), nextpaging)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {

                    @Override
                    public void onNext(JSONObject response) {
                        loading = false;
                        try {
                            if (TypeChange.object2Integer(response.getJSONObject("like").getString("limited")).intValue() == 1) {
                                SessionState.likeLimited = true;
                                SessionState.nextLikeTime = TypeChange.object2Long(response.getJSONObject("like").getString("nextTime")) * 1000L;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Type listType = new TypeToken<ArrayList<UserInformation>>() {
                        }.getType();
                        Log.e("papa", "onNext stringHttpResponse: " + response.toString());
                        List<UserInformation> mList = JsonUtils.getTypeListFromData(listType, response);
                        // For an empty next page this early return skips the canLoadMore reset
                        // below; onCompleted restores the flag instead.
                        if (mList == null || mList.size() == 0) {
                            showToast(ResProvider.string(R.string.main_no_mor_data));
                            return;
                        }
                        preloadPhotos(mList);
                        searchView.setVisibility(View.GONE);
                        //把网络拉回的数据赋值给list
                        allUsers.addAll(mList);
                        Log.e("papa", "onNext:未登录数量少于11个 请求网络后得到的所有alltemplist： " + allUsers.size() + "  从服务器拉下来的数量：" + mList.size());
                        // replaceItems rebuilds the adapter's list from allUsers and calls
                        // notifyDataSetChanged, so the cards still waiting are rebound together
                        // with the new ones.
                        cardAdapter.replaceItems(allUsers);
                        canLoadMore = true;
                        //存到本地
                        Gson gson = new Gson();
                        String cacheList = gson.toJson(allUsers);
                        cacheToDisk(cacheList);
                    }

                    @Override
                    public void onCompleted() {
                        loading = false;
                        canLoadMore = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        loading = false;
                        canLoadMore = true;
                        Log.i("papa", "---log---onError" + ">" + e.getMessage());
                    }
                });
    }

    private void initViews() {
        // allUsers is created here, so it exists only once the card layout has been built; the
        // permission prompt path never creates it.
        allUsers = new ArrayList<>();
        searchView = (SearchView) rootView.findViewById(R.id.searchView);

        likeButton = (ImageView) rootView.findViewById(R.id.btn_like);
        nopeButton = (ImageView) rootView.findViewById(R.id.btn_nope);
        backButton = (ImageView) rootView.findViewById(R.id.btn_back);
        superLikeButton = (ImageView) rootView.findViewById(R.id.btn_superLike);
        likeLayout = rootView.findViewById(R.id.layout_like);
        nopeLayout = rootView.findViewById(R.id.layout_nope);

        likeButton.setOnClickListener(this);
        nopeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        superLikeButton.setOnClickListener(this);

        cardWidth = DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(40);
        // Cards take the whole screen height; each CardViewHolder applies this value to its card
        // view.
        cardHeight = DeviceUtils.getScreenHeight();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(defaultItemAnimator);
        cardAdapter = new CardAdapter();
        recyclerView.setAdapter(cardAdapter);
        // The layout manager is given this fragment as its SwipeListener, which is how
        // onCardExited, onCardLeft, onCardRight, onCardUp and onSwipeProgress are reached.
        cardLayoutManager = new CardLayoutManager(recyclerView, this);
        recyclerView.setLayoutManager(cardLayoutManager);

        searchView.setOnSearchClickListener(new SearchView.OnSearchClickListener() {
            @Override
            public void onSearchClick() {
                // Tapping search goes through loadFirstPage, so it still prefers the cache file
                // and does nothing while another first load is in flight.
                loadFirstPage();
            }
        });

        // The signed-in user's photo is loaded into the search view at a 200dp by 200dp
        // RatioTransformation; its placeholders are hidden only after a successful load, and a
        // failed load leaves them showing.
        if (UserInfoFromService.getInstance().getUser() != null
                && !TextUtils.isEmpty(UserInfoFromService.getInstance().getUser().getUserPhoto())) {
            PicassoUtils.with(getActivity()).load(UserInfoFromService.getInstance().getUser().getUserPhoto())
                    .transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(200), PixelUtils.getPxByDp(200)}))
                    .into(searchView.getUserPhotoImage(), new Callback() {
                        @Override
                        public void onSuccess() {
                            searchView.hidePlaceholders();
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }

    }

    /**
     * Holds the views of one full-height card: a still portrait and a video view used instead of
     * it for .mp4 media, a loading marquee, the name, city and age texts, and a horizontal strip
     * of photo thumbnails.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {

        View cardView;
        RoundedImageView portrait;
        MarqueeLoadingView loadingView;
        FixedTextureVideoView videoView;
        TextView nameView;
        TextView educationView;
        TextView ageView;
        RecyclerView photoRecycler;

        CardViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            portrait = (RoundedImageView) itemView.findViewById(R.id.portrait);
            // The height is forced to cardHeight when the holder is created, so initViews must
            // already have set that static field.
            cardView.getLayoutParams().height = cardHeight;
            nameView = (TextView) itemView.findViewById(R.id.name);
            nameView.setMaxWidth(screenWidth - PixelUtils.getPxByDp(130));
            educationView = (TextView) itemView.findViewById(R.id.education);
            ageView = (TextView) itemView.findViewById(R.id.age);
            photoRecycler = (RecyclerView) itemView.findViewById(R.id.recycler);
            loadingView = (MarqueeLoadingView) itemView.findViewById(R.id.loading_view);
            videoView = (FixedTextureVideoView) itemView.findViewById(R.id.portrait_video);
        }
    }

    /**
     * Adapter for the card stack. users is the visible stack, where index 0 is the card that exits
     * and is liked; removedUsers keeps swiped users in exit order so the back button can bring
     * them back last-in, first-out. clear empties both lists at once.
     */
    private class CardAdapter extends RecyclerView.Adapter {
        ArrayList<UserInformation> users = new ArrayList<>();
        ArrayList<UserInformation> removedUsers = new ArrayList<>();

        public CardAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCardViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindCard((CardViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * A notification is sent only when the stack was empty before the call; users appended to
         * a non-empty stack are added without one. The loaders pass all of allUsers here, not just
         * the new users.
         */
        public void addItems(List<UserInformation> userInformations) {
            if (isEmpty()) {
                users.addAll(userInformations);
                notifyDataSetChanged();
            } else {
                users.addAll(userInformations);
            }
        }

        /**
         * The given list is copied into users, so later changes to allUsers do not alter the
         * adapter's list, and then every card is rebound.
         */
        public void replaceItems(List<UserInformation> userInformations) {
            users.clear();
            users.addAll(userInformations);
            notifyDataSetChanged();
        }

        public void clear() {
            users.clear();
            removedUsers.clear();
            notifyDataSetChanged();
        }

        public boolean isEmpty() {
            return users.isEmpty();
        }

        /**
         * Positions outside the list are ignored, so a stale exit callback cannot throw here. The
         * removed user is kept for restoreLastCard.
         */
        public void removeItem(int position) {
            if (position > -1 && position < users.size()) {
                removedUsers.add(users.remove(position));
                notifyItemRemoved(position);
            }
        }

        /**
         * Throws IndexOutOfBoundsException on an empty stack; the swipe callbacks check isEmpty
         * before calling it.
         */
        public UserInformation getFirstItem() {
            return users.get(0);
        }

        /**
         * Puts the most recently removed user back on top: after exits of A then B, one press
         * brings back B and a second brings back A. Nothing happens while CardLayoutManager
         * reports a card animation, and its static restoringCard flag is raised before the full
         * rebind.
         */
        public void restoreLastCard() {
            if (removedUsers.size() > 0 && !CardLayoutManager.cardAnimating) {
                CardLayoutManager.restoringCard = true;
                users.add(0, removedUsers.remove(removedUsers.size() - 1));
                notifyDataSetChanged();
            }
        }

        /**
         * The click listener is attached once per holder, so it reads the holder's adapter
         * position and photo adapter at click time rather than values captured at some earlier
         * bind.
         */
        public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_papapa_swipe_card, parent, false);
            final CardViewHolder holder = new CardViewHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped card's photo strip and selected index are remembered so
                    // onActivityResult can update that same card when the detail screen closes.
                    selectedAdapter = (PhotoAdapter) holder.photoRecycler.getAdapter();
                    selectedPosition = selectedAdapter.getSelectedIndex();
                    if (holder.portrait.getDrawable() != null) {
                        // The portrait's bitmap is handed over through a static field on
                        // TravelDetailActivity rather than the intent; the cast requires the
                        // RoundedImageView to hold a RoundedDrawable.
                        TravelDetailActivity.coverBitmap = ((RoundedDrawable) holder.portrait.getDrawable()).getSourceBitmap();
                    } else {
                        TravelDetailActivity.coverBitmap = null;
                    }

                    Intent intent = new Intent(getContext(), TravelDetailActivity.class);
                    // The user travels in the intent as a Serializable, so UserInformation must
                    // implement Serializable for this cast to succeed.
                    intent.putExtra(TravelDetailActivity.ENTITY_EXTRA_KEY, (Serializable) users.get(holder.getAdapterPosition()));
                    intent.putExtra(TravelDetailActivity.IMAGE_POSITION_IN_KEY, selectedPosition);
                    // Started for a result so onActivityResult can replay the swipe chosen on the
                    // detail screen; passing 0 and 0 to overridePendingTransition turns off the
                    // default activity transition.
                    startActivityForResult(intent, TravelDetailActivity.enterRequestCode);
                    getActivity().overridePendingTransition(0, 0);
                }
            });
            return holder;
        }

        /**
         * Media is chosen in order: the first photo's URL, then the avatar, else an empty
         * portrait. Only position 0 passes false as outOfSlideRange, so only the top card starts a
         * video; cards below it show the video view without playing.
         */
        public void bindCard(CardViewHolder holder, int position) {
            if (position < users.size()) {
                UserInformation userInformation = users.get(position);
                Log.e("papa", "mList.size: " + users.size() + "相册长度:" + (userInformation.getPhotos() == null ? 0 : userInformation.getPhotos().size()));
                if (userInformation.getPhotos() != null && userInformation.getPhotos().size() > 0
                        && !TextUtils.isEmpty(userInformation.getPhotos().get(0).getPic())) {
                    String url = userInformation.getPhotos().get(0).getPic();
                    Log.e("papa", "onBindViewHolder:url+ " + userInformation.getPhotos().toString());
                    bindCardMedia(holder, url, position != 0);
                } else if (!TextUtils.isEmpty(userInformation.getAvatar())) {
                    holder.loadingView.startLoading();
                    holder.loadingView.setVisibility(View.VISIBLE);
                    // The avatar is scaled with the same screen-size RatioTransformation used
                    // elsewhere, and the marquee is stopped and hidden on success and on failure
                    // alike.
                    PicassoUtils.with(getActivity()).load(userInformation.getAvatar())
                            .transform(new PicassoUtils.RatioTransformation(new int[]{screenWidth, screenHeight}))
                            .into(holder.portrait, new Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.loadingView.stopLoading();
                                    holder.loadingView.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    holder.loadingView.stopLoading();
                                    holder.loadingView.setVisibility(View.INVISIBLE);
                                }
                            });
                } else {
                    holder.portrait.setImageBitmap(null);
                }
                // Formatting with %s turns a null name into the text "null" rather than throwing.
                holder.nameView.setText(String.format("%s", userInformation.getName()));
                // The education view shows the city and is removed from the layout, not just
                // hidden, when there is none.
                if (TextUtils.isEmpty(userInformation.getCity())) {
                    holder.educationView.setVisibility(View.GONE);
                } else {
                    holder.educationView.setVisibility(View.VISIBLE);
                    holder.educationView.setText(userInformation.getCity());
                }

                Calendar calendar = Calendar.getInstance();
                int currentYear = calendar.get(Calendar.YEAR);
                // Age is the difference in calendar years only; TypeChange converts the stored
                // birth year before it is subtracted from the current year.
                int age = currentYear - TypeChange.object2Integer(userInformation.getBirthYear());
                holder.ageView.setText(String.valueOf(age));

                // A fresh layout manager and PhotoAdapter are set on every bind, so a rebound
                // card's strip starts again with the first thumbnail selected.
                holder.photoRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                PhotoAdapter photoAdapter = new PhotoAdapter(holder, userInformation.getPhotos());
                holder.photoRecycler.setAdapter(photoAdapter);
            }
        }
    }

    /**
     * Holds one bordered thumbnail in a card's photo strip.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView image;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            image = (RoundedImageView) itemView.findViewById(R.id.img_content);
        }
    }

    /**
     * Thumbnail strip for one card. It keeps the owning CardViewHolder so a tapped thumbnail can
     * swap that card's main media, and selectedIndex, starting at 0, marks the thumbnail drawn
     * with the white border.
     */
    private class PhotoAdapter extends RecyclerView.Adapter {
        List<PictureInfo> photos;
        CardViewHolder holder;
        int selectedIndex;

        public PhotoAdapter(CardViewHolder holder, List<PictureInfo> photos) {
            this.photos = photos;
            this.holder = holder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPhotoViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindPhoto((PhotoViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            // A user without a photo list gets an empty strip rather than an exception.
            return photos == null ? 0 : photos.size();
        }

        public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_papapa_images, null, false);
            return new PhotoViewHolder(view);
        }

        public void bindPhoto(PhotoViewHolder holder, final int position) {
            final PhotoViewHolder photoHolder = holder;
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks already arrive on the UI thread, so runOnUiThread runs this block at
                    // once: it clears the portrait, loads the tapped media into the card and moves
                    // the border to that thumbnail.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhotoAdapter.this.holder.portrait.setImageBitmap(null);
                            // An entry without a URL still clears the portrait and moves the
                            // border, leaving the card blank.
                            if (photos.get(position) != null && !TextUtils.isEmpty(photos.get(position).getPic())) {
                                String url = photos.get(position).getPic();
                                bindCardMedia(PhotoAdapter.this.holder, url, false);
                            }
                            selectedIndex = position;
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            // The selected thumbnail gets an opaque white border and every other one a fully
            // transparent border.
            if (selectedIndex == position) {
                photoHolder.image.setBorderColor(Color.parseColor("#ffffff"));
            } else {
                photoHolder.image.setBorderColor(Color.parseColor("#00000000"));
            }
            if (photos.get(position) != null && !TextUtils.isEmpty(photos.get(position).getPic())) {
                final String url = photos.get(position).getPic();
                // Video entries show a frame of the network video at the thumbnails' 80dp, read
                // off the UI thread and shown only if the row still holds that video.
                photoHolder.image.setTag(url);
                if (url.endsWith(".mp4")) {
                    // Any Picasso request still bound to this recycled view is cancelled first, so
                    // a late image cannot overwrite the video frame.
                    PicassoUtils.with(getActivity()).cancelRequest(photoHolder.image);
                    photoHolder.image.setImageBitmap(null);
                    Observable.fromCallable(new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() {
                            return Util.getNetVideoThumb(url, PixelUtils.getPxByDp(80), PixelUtils.getPxByDp(80));
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Bitmap>() {
                        @Override
                        public void onNext(Bitmap bitmap) {
                            if (url.equals(photoHolder.image.getTag())) {
                                photoHolder.image.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
                } else {
                    PicassoUtils.with(getActivity()).load(photos.get(position).getPic())
                            .transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(80), PixelUtils.getPxByDp(80)}))
                            .fit().centerCrop().into(photoHolder.image);
                }
            } else {
                // Clearing the tag makes any video frame still pending for this recycled row fail
                // its tag check and be dropped.
                photoHolder.image.setTag(null);
                photoHolder.image.setImageBitmap(null);
            }
        }

        /**
         * Restores a card after the detail screen. A cover bitmap from TravelDetailActivity wins;
         * otherwise the photo at selectedIndex is loaded, and an index outside the list or a photo
         * without URL leaves an empty portrait. With three photos, index 2 loads the third URL and
         * index 3 clears the portrait. In every case the index is stored and the strip redrawn.
         */
        public void showPhoto(int selectedIndex, Bitmap cover) {
            if (cover != null) {
                holder.portrait.setImageBitmap(cover);
            } else if (selectedIndex >= 0 && selectedIndex < photos.size()) {
                if (photos.get(selectedIndex) != null && !TextUtils.isEmpty(photos.get(selectedIndex).getPic())) {
                    String url = photos.get(selectedIndex).getPic();
                    bindCardMedia(holder, url, false);
                } else {
                    holder.portrait.setImageBitmap(null);
                }
            } else {
                holder.portrait.setImageBitmap(null);
            }
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }
    }

    /**
     * Shows one media URL on a card. URLs ending in .mp4 go to the video view, which takes the
     * portrait's place; any other URL is loaded through Picasso into the portrait. With
     * outOfSlideRange true the video view is made visible but playback is not started.
     */
    private void bindCardMedia(final CardViewHolder holder, final String url, boolean outOfSlideRange) {
        if (holder == null || TextUtils.isEmpty(url)) {
            return;
        }
        holder.loadingView.startLoading();
        holder.loadingView.setVisibility(View.VISIBLE);
        if (url.endsWith(".mp4")) {
            holder.videoView.setVisibility(View.VISIBLE);
            holder.portrait.setVisibility(View.INVISIBLE);
            if (!outOfSlideRange) {
                if (!holder.videoView.isPlaying()) {
                    // setFixedSize needs the view's laid-out width and height, so the URI is set
                    // and playback started in a post that runs after layout.
                    holder.videoView.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.videoView.setFixedSize(holder.videoView.getWidth(), holder.videoView.getHeight());
                            holder.videoView.setVideoURI(Uri.parse(url));
                            holder.videoView.start();
                        }
                    });
                    // These listeners are registered right away, before the posted runnable sets
                    // the URI, so they are already in place when preparation finishes or fails.
                    holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            holder.loadingView.stopLoading();
                            holder.loadingView.setVisibility(View.INVISIBLE);
                        }
                    });
                    holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            holder.loadingView.stopLoading();
                            holder.loadingView.setVisibility(View.INVISIBLE);
                            return true;
                        }
                    });
                } else {
                    // A video that is already playing keeps going, and only the marquee is hidden.
                    holder.loadingView.stopLoading();
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // An image hides the video view and shows the portrait again, undoing an earlier video
            // on the same recycled holder.
            holder.videoView.setVisibility(View.INVISIBLE);
            holder.portrait.setVisibility(View.VISIBLE);
            PicassoUtils.with(getActivity()).load(url)
                    .transform(new PicassoUtils.RatioTransformation(new int[]{screenWidth, screenHeight}))
                    .fit().centerCrop().into(holder.portrait, new Callback() {
                @Override
                public void onSuccess() {
                    holder.loadingView.stopLoading();
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    holder.loadingView.stopLoading();
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Parks both swipe badges halfway down the screen at full alpha and scale, the nope badge at
     * minus translationOffsetX and the like badge at plus that offset. onCardExited runs the same
     * two resets once its fade-out ends.
     */
    private void resetLayouts() {
        resetNopeLayout();
        resetLikeLayout();
    }

    private void resetNopeLayout() {
        nopeLayout.setTranslationY(screenHeight / 2);
        nopeLayout.setTranslationX(-translationOffsetX);
        nopeLayout.setAlpha(1f);
        nopeLayout.setScaleX(1f);
        nopeLayout.setScaleY(1f);
    }

    private void resetLikeLayout() {
        likeLayout.setTranslationY(screenHeight / 2);
        likeLayout.setTranslationX(translationOffsetX);
        likeLayout.setAlpha(1f);
        likeLayout.setScaleX(1f);
        likeLayout.setScaleY(1f);
    }

    @Override
    public void onCardExited() {
        // The exited card is taken as index 0 of both lists; removeItem keeps it for the back
        // button, while allUsers simply loses it.
        cardAdapter.removeItem(0);
        // The size check avoids an exception when allUsers is already empty.
        if (allUsers.size() > 0) {
            allUsers.remove(0);
        }
        Log.e("papa", "onCardExited: 还剩list数量：" + cardAdapter.users.size() + "移除list数量：" + cardAdapter.removedUsers.size() + "alltemplist.size" + allUsers.size());

        //未登陆，量小于5个时，加载下一页
        if (TextUtils.isEmpty(UserInfoFromService.getInstance().getToken())) {
            // Signed-out refills start when fewer than 5 cards remain. canLoadMore is cleared
            // first so later swipes cannot send a second request. It is set back to true when
            // loadNextPage's request ends.
            if (cardAdapter.getItemCount() < 5 && canLoadMore) {
                canLoadMore = false;
                // Each refill advances the offset by 10, for example from 0 to 10, and saves it
                // before the request so a later start asks for the new page.
                paging = paging + 10;
                ResProvider.sharePreferences("paging").edit().putInt("paging", paging).apply();
                loadNextPage(paging);
            } else {
                // With enough cards left, each exit only rewrites the cache, so the swiped user is
                // no longer in the file at the next start.
                Log.e("papa", "onCardExited: 未登录状态多余 11个每滑走一个 存一次 存前alltemplist.size()：" + allUsers.size());
                Gson gson = new Gson();
                String cacheList = gson.toJson(allUsers);
                cacheToDisk(cacheList);
            }
        } else {//已登陆，量小于11个时，加载更多
            // Signed-in refills use a threshold of 11 cards, with the same canLoadMore guard as
            // the signed-out branch. That flag is restored when loadMoreItems's request ends.
            if (cardAdapter.getItemCount() < 11 && canLoadMore) {
                canLoadMore = false;
                loadMoreItems();
            } else {
                Log.e("papa", "onCardExited: 多余 11个每滑走一个 存一次 存前alltemplist.size()：" + allUsers.size());
                Gson gson = new Gson();
                String cacheList = gson.toJson(allUsers);
                cacheToDisk(cacheList);
            }
        }


        // The search view comes back as soon as the stack is empty, whatever any refill still in
        // flight returns.
        if (cardAdapter.isEmpty()) {
            searchView.setVisibility(View.VISIBLE);
        }
        // Both badges fade out over 100 ms and then snap back to their parked state, ready for the
        // next card's swipe.
        nopeLayout.animate()
                .alpha(0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetNopeLayout();
                    }
                })
                .start();
        likeLayout.animate()
                .alpha(0f)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetLikeLayout();
                    }
                })
                .start();
    }

    @Override
    public void onCardLeft(Object dataObject) {
        // Left sends liked value 0 for the top card, while right and up both send 1, so the like
        // request cannot tell a right swipe from an up swipe.
        if (!cardAdapter.isEmpty()) {
            likeUser(0, cardAdapter.getFirstItem());
        }
    }

    @Override
    public void onCardRight(Object dataObject) {
        if (!cardAdapter.isEmpty()) {
            likeUser(1, cardAdapter.getFirstItem());
        }
    }

    @Override
    public void onCardUp(Object dataObject) {
        if (!cardAdapter.isEmpty()) {
            likeUser(1, cardAdapter.getFirstItem());
        }
    }

    @Override
    public void onCardTouch(MotionEvent ev, View cardView, Object dataObject) {

    }

    @Override
    public void onSwipeProgress(float progress, float progressX) {
        // Scale grows with horizontal swipe progress and is capped at 1. Example: progressX 0.4
        // gives 0.4 * 0.5 + 0.5 = 0.7. The badges also rise by up to maxTranslationY and slide
        // sideways in proportion to progressX.
        float scale = Math.abs(progressX) * 0.5f + 0.5f;
        if (scale > 1)
            scale = 1;
        likeLayout.setTranslationY(screenHeight / 2 - Math.abs(maxTranslationY * progressX));
        // A larger progressX moves the badge toward negative X. For example, with an offset of 0,
        // a 1080-pixel screen and progressX 0.5, translationX becomes 0 minus 540 times 0.5, which
        // is minus 270.
        likeLayout.setTranslationX(translationOffsetX - (screenWidth / 2 + translationOffsetX / 2) * progressX);
        likeLayout.setAlpha(Math.abs(progressX) * 0.5f + 0.5f);
        likeLayout.setScaleX(scale);
        likeLayout.setScaleY(scale);
        nopeLayout.setTranslationY(screenHeight / 2 - Math.abs(maxTranslationY * progressX));
        nopeLayout.setTranslationX(-translationOffsetX - (screenWidth / 2 + translationOffsetX / 2) * progressX);
        nopeLayout.setAlpha(Math.abs(progressX) * 0.5f + 0.5f);
        nopeLayout.setScaleX(scale);
        nopeLayout.setScaleY(scale);
    }


    @Override
    public void onClick(View v) {
        checkClickInterval();

        switch (v.getId()) {
            case R.id.btn_like:
                /***** 滑动事件 喜欢 *****/
                AnalyticUtils.getIntance(getActivity()).logEvent("an_like_match_click");
                // The buttons never call likeUser themselves; they only hand the exit direction to
                // CardLayoutManager.swipe.
                cardLayoutManager.swipe(CardLayoutManager.ExitType.right);
                break;
            case R.id.btn_nope:
                /***** 滑动事件 不喜欢 *****/
                AnalyticUtils.getIntance(getActivity()).logEvent("an_nope_match_click");
                cardLayoutManager.swipe(CardLayoutManager.ExitType.left);
                break;
            case R.id.btn_back:
                // restoreLastCard does nothing while a card animation runs or when no card has
                // been swiped yet.
                if (cardAdapter != null) {
                    cardAdapter.restoreLastCard();
                }
                break;
            case R.id.btn_superLike:
                cardLayoutManager.swipe(CardLayoutManager.ExitType.up);
                break;
        }
    }

    private long checkClickInterval() {
        long currentTimeMillis = System.currentTimeMillis();
        if (lastClickTime > currentTimeMillis) {
            lastClickTime = Long.MIN_VALUE;
        }
        return currentTimeMillis;
    }

    private void loadFirstPage() {
        Log.e("papa", "loadData:" + "longitude: " + longitude + "latitude:" + latitude);
        // Signed-in counterpart of loadHomeItems, with the same loading guard and cache-first
        // flow, but the request sends latitude and longitude instead of a page offset, and no
        // offset is saved.
        if (loading) {
            return;
        }
        loading = true;
        Log.e("papa", "loadData: 开始加载...");

        //从缓存中加载首页显示列表
        List<UserInformation> localCachedInfos = loadCachedUsers();

        if (localCachedInfos != null && localCachedInfos.size() > 0) {//如果有缓存就用之前缓存的数据
            allUsers.addAll(localCachedInfos);
            Log.e("papa", "loadData 如果有缓存，缓存数量：" + localCachedInfos.size() + "    第一个用户图片数组长度：" + (localCachedInfos.get(0).getPhotos() == null ? 0 : localCachedInfos.get(0).getPhotos().size()) + " alltemplist.size():" + allUsers.size());
            //直接把从本地缓存中取出来的付值给mList
            cardAdapter.addItems(allUsers);
            loading = false;
        } else {//本地没缓存从网络重新拉取数据

            RESTfulFactory.getInstance().createJson(DataService.class).getHomeItemList(UserInfoFromService.getInstance().getToken(), latitude, longitude)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<JSONObject>() {

                        @Override
                        public void onNext(JSONObject response) {
                            loading = false;
                            try {
                                if (TypeChange.object2Integer(response.getJSONObject("like").getString("limited")).intValue() == 1) {
                                    SessionState.likeLimited = true;
                                    SessionState.nextLikeTime = TypeChange.object2Long(response.getJSONObject("like").getString("nextTime")) * 1000L;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Type listType = new TypeToken<ArrayList<UserInformation>>() {
                            }.getType();
                            Log.e("papa", "onNext stringHttpResponse: " + response.toString());
                            List<UserInformation> mList = JsonUtils.getTypeListFromData(listType, response);
                            if (mList == null || mList.size() == 0) {
                                showToast(ResProvider.string(R.string.main_no_mor_data));
                                return;
                            }
                            preloadPhotos(mList);
                            searchView.setVisibility(View.GONE);
                            //把网络拉回的数据赋值给list
                            allUsers.addAll(mList);
                            // addItems receives all of allUsers; after refreshData has cleared
                            // both lists, that is exactly the page just received.
                            cardAdapter.addItems(allUsers);
                            Log.e("papa", "onCardExited: 存前alltemplist.size()：" + allUsers.size());

                            //存到本地
                            Gson gson = new Gson();
                            String cacheList = gson.toJson(allUsers);
                            cacheToDisk(cacheList);
                        }

                        @Override
                        public void onCompleted() {
                            loading = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            loading = false;
                            Log.i("papa", "---log---onError" + ">" + e.getMessage());
                        }
                    });
        }
    }

    private void loadMoreItems() {
        // Signed-in refill, started from onCardExited with canLoadMore already cleared. It sends
        // the same token and coordinates as loadFirstPage, with no offset, and appends whatever
        // comes back to allUsers.
        RESTfulFactory.getInstance().createJson(DataService.class).getHomeItemList(UserInfoFromService.getInstance().getToken(), latitude, longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {

                    @Override
                    public void onNext(JSONObject response) {
                        loading = false;
                        try {
                            if (TypeChange.object2Integer(response.getJSONObject("like").getString("limited")).intValue() == 1) {
                                SessionState.likeLimited = true;
                                SessionState.nextLikeTime = TypeChange.object2Long(response.getJSONObject("like").getString("nextTime")) * 1000L;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Type listType = new TypeToken<ArrayList<UserInformation>>() {
                        }.getType();
                        Log.e("papa", "onNext stringHttpResponse: " + response.toString());
                        List<UserInformation> mList = JsonUtils.getTypeListFromData(listType, response);
                        // An empty response returns before canLoadMore is set below; onCompleted
                        // sets it instead.
                        if (mList == null || mList.size() == 0) {
                            showToast(ResProvider.string(R.string.main_no_mor_data));
                            return;
                        }
                        preloadPhotos(mList);
                        searchView.setVisibility(View.GONE);
                        //把网络拉回的数据赋值给list
                        allUsers.addAll(mList);
                        Log.e("papa", "onNext:数量少于11个 请求网络后得到的所有alltemplist： " + allUsers.size() + "  从服务器拉下来的数量：" + mList.size());
                        // The adapter is rebuilt from allUsers, which now holds the cards that
                        // were left followed by the new users.
                        cardAdapter.replaceItems(allUsers);
                        canLoadMore = true;
                        //存到本地
                        Gson gson = new Gson();
                        String cacheList = gson.toJson(allUsers);
                        cacheToDisk(cacheList);
                    }

                    @Override
                    public void onCompleted() {
                        loading = false;
                        canLoadMore = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        loading = false;
                        canLoadMore = true;
                        Log.i("papa", "---log---onError" + ">" + e.getMessage());
                    }
                });
    }

    private void preloadPhotos(List<UserInformation> mList) {
        if (mList != null) {
            // At most the first ten users are warmed, for example 4 of a 4-user page or 10 of a
            // 25-user page. The first photo is fetched at low priority with no transformation, and
            // a user without one falls back to the avatar with the same screen-size
            // RatioTransformation that bindCard uses.
            for (int i = 0; i < (mList.size() >= 10 ? 10 : mList.size()); i++) {
                UserInformation userInformation = mList.get(i);
                if (userInformation.getPhotos() != null && userInformation.getPhotos().size() > 0
                        && !TextUtils.isEmpty(userInformation.getPhotos().get(0).getPic())) {
                    PicassoUtils.with(getActivity()).load(userInformation.getPhotos().get(0).getPic())
                            .priority(Picasso.Priority.LOW)
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                } else if (!TextUtils.isEmpty(userInformation.getAvatar())) {
                    PicassoUtils.with(getActivity()).load(userInformation.getAvatar())
                            .transform(new PicassoUtils.RatioTransformation(new int[]{screenWidth, screenHeight}))
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                }
            }
        }
    }

    /**
     * Sends liked, 0 or 1, for the user's id. When the response's data object reports matched as
     * 1, MatchActivity opens with the user's avatar and IM name, unless it is already the top
     * activity. Any parse problem counts as no match.
     */
    private void likeUser(int liked, final UserInformation item) {
        if (item != null) {
            RESTfulFactory.getInstance().createJson(DataService.class).like(item.getId(), liked)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<JSONObject>() {

                        @Override
                        public void onNext(JSONObject response) {
                            int matched = 0;//是否match（0）
                            try {
                                JSONObject object = response.getJSONObject("data");
                                // like_user_id is read only so that a response without it throws
                                // and is treated as no match.
                                object.getInt("like_user_id");
                                matched = object.getInt("matched");
                                // Here the quota fields sit under data, not under like as in the
                                // list responses. A missing limited field throws into the catch,
                                // which also sets matched back to 0 after it was read.
                                if (TypeChange.object2Integer(response.getJSONObject("data").getString("limited")).intValue() == 1) {
                                    SessionState.likeLimited = true;
                                    SessionState.nextLikeTime = TypeChange.object2Long(response.getJSONObject("data").getString("nextTime")) * 1000L;
                                }

                            } catch (Exception e) {
                                matched = 0;
                            }

                            // The top activity's name is compared by substring, so a second
                            // MatchActivity is not stacked on one already showing.
                            if (matched == 1 && !Util.getTopActivity().contains("MatchActivity")) {
                                AnalyticUtils.getIntance(getActivity()).logEvent("an_match_suss");
                                Intent intent = new Intent(getContext(), MatchActivity.class);
                                intent.putExtra("key_userphoto", item.getAvatar());
                                intent.putExtra("key_identify", item.getImUsername());
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.i("papa", "---log---likeme onError>");
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a detail screen closed with exitResultCode and carrying data is handled; any other
        // result leaves the stack as it is.
        if (requestCode == TravelDetailActivity.enterRequestCode && resultCode == TravelDetailActivity.exitResultCode && data != null) {
            CardLayoutManager.ExitType exitType = (CardLayoutManager.ExitType) data.getSerializableExtra(TravelDetailActivity.EXIT_TYPE_KEY);
            switch (exitType) {
                case left:
                    // Each exit type is replayed 200 ms later through the matching button's
                    // performClick, so it takes the same path as a real tap, analytics event
                    // included.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nopeButton.performClick();
                        }
                    }, 200);
                    break;
                case right:
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            likeButton.performClick();
                        }
                    }, 200);
                    break;
                case up:
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            superLikeButton.performClick();
                        }
                    }, 200);
                    break;
            }
            // The index shown on the detail screen falls back to the index that was selected when
            // the card was tapped.
            int imagePosition = data.getIntExtra(TravelDetailActivity.IMAGE_POSITION_OUT_KEY, selectedPosition);
            if (selectedAdapter != null) {
                // This runs at once, before the delayed swipe fires, so the tapped card gets its
                // photo or cover bitmap while it is still in the stack.
                selectedAdapter.showPhoto(imagePosition, TravelDetailActivity.coverBitmap);
            }
        }
    }


    /**
     * Bus handler that empties the visible stack, removedUsers and allUsers, then reloads through
     * loadFirstPage, which still reads the cache file first. When the permission prompt was shown
     * cardAdapter is null and the event is ignored.
     */
    @Subscribe
    public void refreshData(RefreshDataEvent b) {
        if (cardAdapter != null) {
            cardAdapter.clear();
            allUsers.clear();
            loadFirstPage();
            searchView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 读取本地缓存文件，转成UserInformation列表返回，
     * 没有缓存时返回null。
     */
    public List<UserInformation> loadCachedUsers() {
        File homeCacheFile = new File(FileUtil.getHomeCacheDataJsonFilePath());
        if (homeCacheFile.exists()) {
            // Locking on FileUtil.class keeps this read from overlapping any other code that
            // synchronizes on the same class.
            synchronized (FileUtil.class) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(homeCacheFile));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();
                    String json = builder.toString();
                    Type listType = new TypeToken<ArrayList<UserInformation>>() {
                    }.getType();
                    // Building a JSONArray throws for text that is not a JSON array, and the catch
                    // turns that into a null result.
                    JSONArray jsonArray = new JSONArray(json);

                    List<UserInformation> list = JsonUtils.getListFromArrayJson(UserInformation.class, json);

                    if (list != null && list.size() > 0) {
                        searchView.setVisibility(View.GONE);
                        Log.e("papa", "getCacheFromLocal: 非首次进入时，从本地取到的alltemplist的长度：" + allUsers.size());
                        return list;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 把jsonString写入本地缓存文件。
     *
     * @param jsonString 存到json中的String
     */
    private void cacheToDisk(String jsonString) {
        // The write runs on the io scheduler and its result is only logged; a failed write is not
        // retried.
        FileUtil.WrightJsonToDiscObservable observable = new FileUtil.WrightJsonToDiscObservable(jsonString, "home_data_cache.json");

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {

                    @Override
                    public void onNext(String response) {
                        Log.e("papa", "onNext: 缓存到本地的信息，地址为：" + response);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("papa", "---WrightJsonToDiscObservable onError: " + e);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
