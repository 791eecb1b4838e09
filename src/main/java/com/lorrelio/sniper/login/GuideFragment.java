/*
 * Shows one page of the login guide. The "type" string in the fragment arguments chooses the
 * title, the description, and either a single picture or a separate image group. The pager adapter
 * in this package creates each page and passes one of the three type constants. Apart from its
 * view references, the fragment keeps no state.
 */
package com.lorrelio.sniper.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.sniper.R;

public class GuideFragment extends Fragment {
    /**
     * These are the values stored under the "type" argument key. They are compared with equals, so
     * the adapter must pass exactly these strings.
     */
    public static final String GUIDE_ONE = "0";
    public static final String GUIDE_THREE = "2";
    public static final String GUIDE_SEC = "1";
    private TextView titleView;
    private TextView descView;
    private ImageView imageView;
    private LinearLayout imageLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.guide_title);
        descView = (TextView) view.findViewById(R.id.guide_desc);
        imageView = (ImageView) view.findViewById(R.id.guide_image);
        imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);

        // If there are no arguments, or the type is null, empty or matches none of the three
        // constants, the views keep whatever the layout defines.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String type = arguments.getString("type");
            if (type != null && !"".equals(type)) {
                if (GUIDE_ONE.equals(type)) {
                    titleView.setText(getResources().getString(R.string.guide_one_title));
                    descView.setText(getResources().getString(R.string.guide_one_desc));
                    // Each branch sets both visibilities, so only one of imageView and imageLayout
                    // is shown. The first two pages show the single picture; the third does the
                    // reverse.
                    imageView.setVisibility(View.VISIBLE);
                    imageLayout.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.guidepic_1);
                }
                if (GUIDE_SEC.equals(type)) {
                    titleView.setText(getResources().getString(R.string.guide_sec_title));
                    descView.setText(getResources().getString(R.string.guide_sec_desc));
                    imageView.setVisibility(View.VISIBLE);
                    imageLayout.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.guidepic_2);
                }
                if (GUIDE_THREE.equals(type)) {
                    titleView.setText(getResources().getString(R.string.guide_three_title));
                    descView.setText(getResources().getString(R.string.guide_three_desc));
                    // The third page sets no image resource, because its pictures come from the
                    // image group in the layout.
                    imageView.setVisibility(View.GONE);
                    imageLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
