/*
 * Hosts three pages (chat list, matches, liked-me) in a pager that can't be swiped, and keeps each
 * tab's count label and new-item dot current. Clicking a tab selects it, moves the pager and
 * reloads that page's data; selecting a page calls updateTabSelection. loadConversations runs when
 * the view is created and on every resume. It checks the network and the IM login, counts distinct
 * one-to-one peers for the chat badge, then fetches matches and liked-me over REST on an io thread
 * and handles them on the main thread. Pages are reached by index through pagerAdapter, so the
 * fragment order and the tab indices must agree.
 */
package com.lorrelio.sniper.main;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.main.list.ChatListFragment;
import com.lorrelio.sniper.main.list.LikedMeFragment;
import com.lorrelio.sniper.main.list.MatchesFragment;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.model.UserInformationList;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.HttpResponse;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.PushUtil;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.widget.NonSlidingViewPager;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatHostFragment extends BaseFragment implements ChatListFragment.UnreadCountListener {

    private NonSlidingViewPager viewPager;
    private LinearLayout chatTab;
    private LinearLayout matchesTab;
    private LinearLayout likedMeTab;
    private LinearLayout noChatGuideLayout;
    private TextView chatNumberView, matchesNumberView, likedMeNumberView;
    private View newMsgDot, newMatchesDot, newLikedDot;
    /**
     * List order fixes the page index: 0 is chat, 1 is matches and 2 is liked-me, matching the
     * casts on pagerAdapter.getItem.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private FragmentPagerAdapter pagerAdapter;
    private List<UserInformation> likedMeList;
    private View lineView;
    /**
     * -1 means the indicator line has not been placed yet; otherwise it holds the last index
     * passed to moveLine (0 or 1).
     */
    private int currentTab = -1;
    /**
     * Summed over all conversations by loadConversations and reloadChats, and overwritten when the
     * chat page reports its own total.
     */
    private long unreadCount;
    /**
     * Stays null unless the host context implements LoginRequiredListener, so the login-required
     * callback is then skipped.
     */
    private LoginRequiredListener loginListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginRequiredListener) loginListener = (LoginRequiredListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat, container, false);
        this.initViews(root);
        return root;
    }

    private void initViews(View root) {
        viewPager = (NonSlidingViewPager) root.findViewById(R.id.chat_view_pager);
        chatTab = (LinearLayout) root.findViewById(R.id.chating);
        matchesTab = (LinearLayout) root.findViewById(R.id.matches);
        likedMeTab = (LinearLayout) root.findViewById(R.id.liked_me);
        noChatGuideLayout = (LinearLayout) root.findViewById(R.id.no_chat_guide_parent);

        chatNumberView = (TextView) root.findViewById(R.id.chat_number);
        matchesNumberView = (TextView) root.findViewById(R.id.matches_number);
        likedMeNumberView = (TextView) root.findViewById(R.id.liked_me_number);

        newMsgDot = root.findViewById(R.id.new_msg_dot);
        newMatchesDot = root.findViewById(R.id.new_matches_dot);
        newLikedDot = root.findViewById(R.id.new_liked_dot);

        lineView = root.findViewById(R.id.line);

        // The chat tab starts selected; updateTabSelection(chatTab) in setupListeners applies the
        // same state along with the line and the count label.
        chatTab.getChildAt(1).setSelected(true);

        // setupListeners must run before loadConversations, because the match and liked-me
        // handlers read pagerAdapter, which setupListeners creates.
        this.setupListeners();
        this.loadConversations();
    }

    private void setupListeners() {

        chatTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(chatTab);
                viewPager.setCurrentItem(0, true);
                reloadChats();
            }
        });
        matchesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(matchesTab);
                viewPager.setCurrentItem(1, true);
                loadMatches();
            }
        });
        likedMeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(likedMeTab);
                viewPager.setCurrentItem(2, true);
                loadLikedMe();
            }
        });

        this.initFragments();
        // The adapter copies the list when it is built, so initFragments has to fill it first.
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The limit is above the three pages, so every page stays alive off screen and the load
        // handlers can update a page that is not showing.
        viewPager.setOffscreenPageLimit(5);
        // With scrolling off, page changes come from the setCurrentItem calls in the tab click
        // handlers.
        viewPager.setScrollEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with the pager; an unknown position falls back
                // to the chat tab.
                switch (position) {
                    case 0:
                        updateTabSelection(chatTab);
                        break;
                    case 1:
                        updateTabSelection(matchesTab);
                        break;
                    case 2:
                        updateTabSelection(likedMeTab);
                        break;
                    default:
                        updateTabSelection(chatTab);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The first call finds currentTab at -1, so the line snaps to the chat position with no
        // animation.
        updateTabSelection(chatTab);

        noChatGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noChatGuideLayout.setVisibility(View.GONE);
                // The stored flag is what handleMatches checks, so the guide stays hidden on later
                // loads.
                ResProvider.sharePreferences("UserInfo")
                        .edit().putBoolean("isNoChatGuideAlreadyShown", true).apply();
            }
        });

    }

    private void initFragments() {
        // A new view keeps the pages built for the first one: the child fragment manager still
        // holds them.
        if (!fragments.isEmpty()) return;
        ChatListFragment chatFragment = new ChatListFragment();
        // Registered before paging starts so that the chat page's unread totals reach
        // onUnreadCountChanged.
        chatFragment.setUnreadListener(this);
        fragments.add(chatFragment);
        fragments.add(new MatchesFragment());
        fragments.add(new LikedMeFragment());
    }

    /**
     * Marks the given tab as selected and moves the indicator line for the chat and matches tabs.
     */
    private void updateTabSelection(LinearLayout tabLayout) {
        // Every tab and count label is cleared first, so only the chosen tab ends up selected.
        chatTab.getChildAt(1).setSelected(false);
        matchesTab.getChildAt(1).setSelected(false);
        likedMeTab.getChildAt(1).setSelected(false);

        chatNumberView.setSelected(false);
        matchesNumberView.setSelected(false);
        likedMeNumberView.setSelected(false);

        if (tabLayout == chatTab) {
            chatTab.getChildAt(1).setSelected(true);
            chatNumberView.setSelected(true);
            moveLine(0);
        }
        else if (tabLayout == matchesTab) {
            matchesTab.getChildAt(1).setSelected(true);
            matchesNumberView.setSelected(true);
            moveLine(1);
        }
        else if (tabLayout == likedMeTab) {
            likedMeTab.getChildAt(1).setSelected(true);
            likedMeNumberView.setSelected(true);
        }
    }

    private void moveLine(int pageIndex) {
        int screenWidthDP = getResources().getConfiguration().screenWidthDp;
        int screenWidthPx = PixelUtils.getPxByDp(screenWidthDP);

        int mChatStartX = screenWidthPx/4+PixelUtils.getPxByDp(8.0F);
        int mMatchStartX = screenWidthPx/4 * 3;
        int mLineWidth = lineView.getLayoutParams().width;
        mChatStartX = mChatStartX - mLineWidth/2;
        mMatchStartX = mMatchStartX - mLineWidth/2;
        Log.e(className, "setLine: mLineWidth = "+mLineWidth+"  mChatStartX = "+mChatStartX+"  mMatchStartX = "+mMatchStartX);

        ValueAnimator valueAnimator = null;
        // Choosing the tab that is already current leaves the line alone.
        if (currentTab == pageIndex) return;
        else {
            if (currentTab == -1) {
                lineView.setX(mChatStartX);
            }
            else if (pageIndex == 0) {
                //chat tab
                valueAnimator = ObjectAnimator.ofFloat(mMatchStartX, mChatStartX).setDuration(300);
            }
            else if (pageIndex == 1) {
                //match tab
                valueAnimator = ObjectAnimator.ofFloat(mChatStartX, mMatchStartX).setDuration(300);
            }

            // currentTab is updated before the animation starts, so a repeat call while it runs
            // returns early.
            currentTab = pageIndex;
            if (valueAnimator != null) {
                // Each frame sets the line's X directly; the animation always starts from the
                // other tab's fixed position, not from the line's current X.
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        lineView.setX((float) animation.getAnimatedValue());
                    }
                });
                valueAnimator.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PushUtil.getInstance().reset();
        Log.e(className, "onResume: ");
        // Runs on every resume, so all three badges are refreshed each time the fragment comes
        // back.
        loadConversations();
    }

    /**
     * load matches
     */
    public void loadMatches() {
        // Failures reach an empty onError, so the matches page and badges keep their previous
        // values.
        RESTfulFactory.getInstance().create(DataService.class)
                .getMatches()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResponse<UserInformationList>>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(HttpResponse<UserInformationList> response) {
                        this.handleMatches(response);
                    }

                    public void handleMatches(HttpResponse<UserInformationList> response) {
                        // Entries are keyed by match id, and a missing or 0 value counts as
                        // unread. Example: three matches, one stored as 1, gives unread 2, the dot
                        // shown and the label "3".
                        SharedPreferences matchesSp = MyApplication.getAppContext().getSharedPreferences("matchesInfo", Context.MODE_PRIVATE);
                        List<UserInformation> matchedList = response.getData().getList();

                        // Adds the matches to the shared cache, so findUser can resolve them by
                        // id.
                        UserInfoCache.getInstance().addUsers(matchedList);

                        // Index 1 must be the MatchesFragment in the adapter's list, or this cast
                        // fails.
                        MatchesFragment matchesFragment = (MatchesFragment) pagerAdapter.getItem(1);
                        matchesFragment.showMatches(matchedList);

                        int unread = 0;
                        int count = 0;
                        for (UserInformation match : matchedList) {
                            if (matchesSp.getInt(match.getId(), 0) == 0) unread++;
                            count++;
                        }

                        if (unread == 0) {
                            newMatchesDot.setVisibility(View.GONE);
                        } else {
                            newMatchesDot.setVisibility(View.VISIBLE);
                        }

                        if (ResProvider.sharePreferences("UserInfo")
                                .getBoolean("isNoChatGuideAlreadyShown", false)) {
                            noChatGuideLayout.setVisibility(View.GONE);
                        } else {
                            if (count == 0) {
                                noChatGuideLayout.setVisibility(View.GONE);
                            } else {
                                noChatGuideLayout.setVisibility(View.GONE);
                            }
                        }

                        // The label shows the total number of matches, not the unread number.
                        matchesNumberView.setText(String.valueOf(count));
                    }
                });
    }

    /**
     * load liked me
     */
    public void loadLikedMe() {
        RESTfulFactory.getInstance().create(DataService.class)
                .getLikedMe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResponse<UserInformationList>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are shown only in debug mode; otherwise the page and badge stay
                        // as they were.
                        if (MyApplication.isDebugMode()) {
                            Toast.makeText(getContext(), "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNext(HttpResponse<UserInformationList> response) {
                        this.handleLikedMe(response);
                    }

                    public void handleLikedMe(HttpResponse<UserInformationList> response) {
                        UserInformationList data = response.getData();
                        // Kept in a field, so the latest liked-me list outlives this callback.
                        likedMeList = data.getList();
                        LikedMeFragment likedMeFragment = (LikedMeFragment) pagerAdapter.getItem(2);
                        // A null or empty list shows the page's empty view rather than passing
                        // nothing to showLikes.
                        if (likedMeList == null || likedMeList.size() <= 0) {
                            likedMeFragment.showEmptyView();
                        } else {
                            Log.e("msc", "first avatar = "+likedMeList.get(0).getAvatar());
                            likedMeFragment.showLikes(likedMeList);
                        }
                        // The badge and label use the server's num, not the list length, so the
                        // two can differ.
                        int allLiked = data.getNum();
                        if (allLiked == 0) newLikedDot.setVisibility(View.GONE);
                        else newLikedDot.setVisibility(View.VISIBLE);

                        likedMeNumberView.setText(String.valueOf(allLiked));
                    }

                });
    }

    /**
     * load chat
     */
    public void loadConversations() {
        this.unreadCount = 0;
        // 如果是离线模式
        if (!Util.isNetworkAvailable()) {
            Toast.makeText(ChatHostFragment.this.getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // 如果未登录,则认为是登录失败
        String loginUser = TIMManager.getInstance().getLoginUser();
        if (loginUser == null || "".equals(loginUser)) {
            Toast.makeText(getContext(), getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
            // Returns before matches and liked-me are fetched, so those badges aren't refreshed
            // without a login.
            if (loginListener != null) loginListener.onLoginRequired();
            return;
        }
        this.unreadCount = 0;
        // get conversation list
        List<TIMConversation> totalList = TIMManagerExt.getInstance().getConversationList();
        List<String> conversationPeers = new ArrayList<>();

        // Peers are deduplicated ignoring case, and only one-to-one conversations are counted.
        // Unread messages are summed over every conversation, groups and duplicates included.
        // Example: "Ann" and "ANN" one-to-one plus a group gives one peer.
        for (TIMConversation item : totalList) {
            String peer = item.getPeer();

            boolean peerExist = false;
            for (String cachePeer : conversationPeers) {
                if (cachePeer.toUpperCase().equals(peer.toUpperCase())) {
                    peerExist = true;
                    break;
                }
            }
            if (!peerExist && item.getType() == TIMConversationType.C2C) {
                Log.e("msc", "getPeer = "+peer);
                conversationPeers.add(peer);
            }
            TIMConversationExt extConversation = new TIMConversationExt(item);
            this.unreadCount += extConversation.getUnreadMessageNum();
        }
        // The chat badge shows the number of distinct peers, not unread messages.
        this.updateChatBadge(conversationPeers.size());
        // Matches and liked-me load only after the network and login checks pass.
        loadMatches();
        loadLikedMe();
    }

    @Override
    public void onUnreadCountChanged(long unreadCount) {
        this.unreadCount = unreadCount;
        // Called by the chat page; the dot then follows the unread total, replacing the visibility
        // that updateChatBadge set from the peer count.
        if (unreadCount != 0) {
            newMsgDot.setVisibility(View.VISIBLE);
        } else newMsgDot.setVisibility(View.GONE);
    }

    /**
     * The final visibility is VISIBLE for any non-zero count and GONE for zero, e.g. 0 hides the
     * dot and shows "0". Exceptions are printed, not thrown.
     */
    private void updateChatBadge(int count) {
        try {
            if (count == 0) {
                newMsgDot.setVisibility(View.INVISIBLE);
            } else {
                newMsgDot.setVisibility(View.VISIBLE);
            }
            chatNumberView.setText(String.valueOf(count));
            if (count != 0) {
                newMsgDot.setVisibility(View.VISIBLE);
            } else newMsgDot.setVisibility(View.GONE);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same checks and peer count as loadConversations, but then reloads the chat page
     * instead of fetching matches and liked-me.
     */
    public void reloadChats() {
        if (!Util.isNetworkAvailable()) {
            Toast.makeText(ChatHostFragment.this.getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        String loginUser = TIMManager.getInstance().getLoginUser();
        if (loginUser == null || "".equals(loginUser)) {
            Toast.makeText(getContext(), getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
            if (loginListener != null) loginListener.onLoginRequired();
            return;
        }
        this.unreadCount = 0;
        List<TIMConversation> totalList = TIMManagerExt.getInstance().getConversationList();
        List<String> conversationPeers = new ArrayList<>();
        for (TIMConversation item : totalList) {
            String peer = item.getPeer();
            boolean peerExist = false;
            for (String cachePeer : conversationPeers) {
                if (cachePeer.toUpperCase().equals(peer.toUpperCase())) {
                    peerExist = true;
                    break;
                }
            }
            if (!peerExist && item.getType() == TIMConversationType.C2C) {
                Log.e("msc", "getPeer = "+peer);
                conversationPeers.add(peer);
            }
            this.unreadCount += new TIMConversationExt(item).getUnreadMessageNum();
        }
        this.updateChatBadge(conversationPeers.size());
        // Index 0 must be the ChatListFragment for this cast to hold.
        ChatListFragment fragment = (ChatListFragment) pagerAdapter.getItem(0);
        fragment.loadData();
    }
}
