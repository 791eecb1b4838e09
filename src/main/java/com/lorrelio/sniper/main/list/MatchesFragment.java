/*
 * Shows the matches in a vertical list with an empty-state view, and takes unmatch notices from
 * its adapter. onCreateView wires the RecyclerView to a MatchesAdapter that calls back into this
 * fragment, then calls loadData. Data arrives through showMatches, and a successful unmatch shows
 * a toast.
 */
package com.lorrelio.sniper.main.list;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.main.matches.callback.UnmatchCallback;
import com.lorrelio.sniper.model.UserInformation;

import java.util.List;

public class MatchesFragment extends BaseFragment implements UnmatchCallback{
    private RecyclerView recycler;
    private MatchesAdapter adapter;
    private View emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_matches, container, false);
        recycler = view.findViewById(R.id.fragment_matches_recycler);
        emptyView = view.findViewById(R.id.no_matches_desc);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(manager);
        adapter = new MatchesAdapter(getContext(), this);
        recycler.setAdapter(adapter);
        loadData();

        // In debug mode a toast tells the tester that a long press opens the unmatch dialog.
        if(MyApplication.isDebugMode()){
            Toast.makeText(getContext(), "长按显示un match dialog", Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    public void loadData(){
    }

    public void showMatches(List<UserInformation> data){
        // The empty view follows the size of the incoming list: shown for zero items, hidden
        // otherwise, and set before the adapter takes the list.
        if(data.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }
        adapter.setMatches(data);
    }

    @Override
    public void onUnmatched(String id) {
        Toast.makeText(getActivity(), R.string.unmatch_success, Toast.LENGTH_SHORT).show();
    }
}
