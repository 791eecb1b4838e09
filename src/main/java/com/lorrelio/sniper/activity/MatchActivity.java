/*
 * Match screen showing the other user's photo beside the signed-in user's avatar, with two
 * actions: keep swiping, or open a chat with the matched user. It posts a NewMatchEvent on the
 * event bus as soon as it starts. The photo URL and chat identifier come from intent extras; the
 * avatar URL comes from the UserInfo preferences.
 */
package com.lorrelio.sniper.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.event.NewMatchEvent;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.utils.BusProvider;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.analytic.AnalyticActivity;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.squareup.picasso.Callback;

import java.util.Random;

public class MatchActivity extends AnalyticActivity {

    private ViewGroup contentLayout;
    private ImageView youImage;
    private ImageView meImage;
    private View sendLayout;
    private View swipeLayout;

    private String userPhotoUrl;
    private String identify;
    private ImageView mePlaceholder;
    private ImageView youPlaceholder;
    /**
     * Values from 0 to 9999, drawn once when the class loads and shared by every instance.
     */
    public static int youSeed = new Random().nextInt(10000);
    public static int meSeed = new Random().nextInt(10000);

    @Override
    protected void afterViewFound() {
        // Posted on every start, before any image loads and whether or not the extras are present.
        BusProvider.getInstance().post(new NewMatchEvent());

        if (getIntent() != null){

            userPhotoUrl = getIntent().getStringExtra("key_userphoto");
            identify = getIntent().getStringExtra("key_identify");
        }
        // Each placeholder stays visible until its photo loads; on error or an empty URL it
        // remains.
        if (!TextUtils.isEmpty(userPhotoUrl)){

            // Both photos use the same 200 by 200 dp target, converted to pixels, so they are
            // sized alike.
            PicassoUtils.with(this).load(userPhotoUrl).transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(200), PixelUtils.getPxByDp(200)})).into(youImage, new Callback() {
                @Override
                public void onSuccess() {
                    youPlaceholder.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
        String me = ResProvider.sharePreferences("UserInfo").getString("avatar", "");
        if (!TextUtils.isEmpty(me)){

            PicassoUtils.with(this).load(me).transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(200), PixelUtils.getPxByDp(200)})).into(meImage, new Callback() {
                @Override
                public void onSuccess() {
                    mePlaceholder.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }


    }

    @Override
    public void setContentView() {
        this.setContentView(R.layout.activity_match);
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    public void findViews() {
        // afterViewFound and onClick use the views bound here, so this binding has to happen
        // first.
        contentLayout = (ViewGroup) this.findViewById(R.id.layout_content);

        youImage = (ImageView) this.findViewById(R.id.img_you);
        meImage = (ImageView) this.findViewById(R.id.img_me);
        mePlaceholder = (ImageView) this.findViewById(R.id.img_me_ph);
        youPlaceholder = (ImageView) this.findViewById(R.id.img_you_ph);
        sendLayout = this.findViewById(R.id.layout_send);
        swipeLayout = this.findViewById(R.id.layout_swiping);

        // The activity itself is the click listener; onClick dispatches on the view ID.
        sendLayout.setOnClickListener(this);
        swipeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_swiping:
                // Keep swiping only logs the event and closes the screen.
                analytic().logEvent("an_swipe_suss_click");
                finish();
                break;
            case R.id.layout_send:
                analytic().logEvent("an_message_suss_click");
                // Without an identifier no chat opens, but the screen still closes.
                if (!TextUtils.isEmpty(identify)){

                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("identify", identify);
                    startActivity(intent);
                }
                finish();
                break;
        }
    }
}
