/*
 * Shows the users who liked the current user in a two-column grid, and passes the result of a
 * detail screen back to that grid. onCreateView builds the RecyclerView and its LikedMeAdapter,
 * then calls loadData. Data reaches the screen through showLikes, which hands the list to the
 * adapter and switches the empty-state view on or off. When the detail activity returns with an
 * exit direction, the matching swipe is posted to the main thread after a delay. The handler is
 * created in onCreate, which runs before onCreateView, so it exists whenever a result arrives.
 */
package com.lorrelio.sniper.main.list;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.TravelDetailForLikeMeActivity;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.widget.SwipeCardView.CardLayoutManager;

import java.util.List;

public class LikedMeFragment extends BaseFragment {
    private RecyclerView recycler;
    private LikedMeAdapter adapter;
    private View emptyView;
    private Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so the delayed swipes run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_liked_me, container, false);
        recycler = view.findViewById(R.id.fragment_liked_me_recycler);
        emptyView = view.findViewById(R.id.no_like_me_desc);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        recycler.setLayoutManager(manager);
        adapter = new LikedMeAdapter(this);
        recycler.setAdapter(adapter);
        // loadData is called only after the adapter is attached, so a showLikes call made from it
        // finds the adapter ready.
        loadData();
        return view;
    }

    public void loadData() {
    }

    public void showLikes(List<UserInformation> data){
        // The adapter exists only once onCreateView has run; an empty list shows the empty view
        // and any other size hides it.
        if(adapter != null){
            adapter.setUsers(data);
        }

        if(data.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the detail activity's own request and result codes with a non-null Intent;
        // any other result goes to the base implementation alone.
        if(requestCode == TravelDetailForLikeMeActivity.requestCode && resultCode == TravelDetailForLikeMeActivity.resultCode && data != null){
            CardLayoutManager.ExitType type = (CardLayoutManager.ExitType) data.getSerializableExtra(TravelDetailForLikeMeActivity.EXTRA_EXIT_TYPE);
            switch (type){
                case left:
                    // Each swipe waits 400 ms on the main handler and checks the adapter again,
                    // because it runs after this method has returned.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(adapter != null){
                                adapter.swipeLeft();
                            }
                        }
                    }, 400);
                    break;
                case up:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(adapter != null){
                                adapter.swipeUp();
                            }
                        }
                    }, 400);
                    break;
                case right:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(adapter != null){
                                adapter.swipeRight();
                            }
                        }
                    }, 400);
                    break;
                default:
                    break;
            }
        }
    }

    public void showEmptyView(){
        emptyView.setVisibility(View.VISIBLE);
    }
}
