/*
 * Offers two tappable views for choosing sex. A tap reports 1 for the male view or 2 for the
 * female view to the host through SexCallback, with fromUser set to true. It then marks only the
 * tapped view as selected. The callback is taken from the attaching context in onAttach, before
 * the click listeners exist.
 */
package com.lorrelio.sniper.login.setupuserinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;

public class SetupSexFragment extends BaseFragment {
    private View maleView, femaleView;
    private SexCallback callback;
    public SetupSexFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof SexCallback){
            callback = (SexCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_sex, container,false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        maleView = view.findViewById(R.id.setup_sex_male);
        femaleView = view.findViewById(R.id.setup_sex_female);
        maleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told of the choice before the views' selected state changes.
                callback.onSexSelected(1, true);
                updateSelection(maleView);
            }
        });
        femaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSexSelected(2, true);
                updateSelection(femaleView);
            }
        });
    }

    /**
     * Clears both views, then selects the one passed in, so exactly one ends selected when either
     * view is given. Any other view leaves both unselected.
     */
    private void updateSelection(View selected){
        maleView.setSelected(false);
        femaleView.setSelected(false);
        if(selected == maleView) maleView.setSelected(true);
        if(femaleView == selected) femaleView.setSelected(true);
    }

    public interface SexCallback{
        /**
         * fromUser is true for both calls in this class.
         */
        void onSexSelected(int sex, boolean fromUser);
    }

}
