/*
 * Full-screen profile detail opened from a card stack. It binds, through the base class, the
 * UserInformation held by IntentUtils. It shows the profile photos in a DiscreteScrollView,
 * starting at the position passed in, and keeps a dot indicator in sync as the user scrolls. Like,
 * nope and super-like each set an exit direction and close the screen. finish puts that direction
 * and the current photo position into the result intent for the caller. Views are wired in
 * onAttachedToWindow, and the photo at the start position is drawn from the static
 * transitionBitmap when one is set.
 */
package com.lorrelio.sniper.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.IntentUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.clicklistener.OnCoolDownClickListener;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.ConfirmDialog;
import com.lorrelio.sniper.widget.SwipeCardView.CardLayoutManager;
import com.lorrelio.sniper.widget.TravelDetailIndicatorView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.List;
import java.util.Random;

public class TravelDetailForLikeMeActivity extends TravelDetailBaseActivity {

    private final String tag = "TravelDetailActivity";
    private LinearLayout panelLayout;
    private UserInformation userInfo;
    private TravelDetailIndicatorView photoIndicator;

    private DiscreteScrollView contentView;

    private View moreButton;
    private View likeButton;
    private View superLikeButton;
    private View nopeButton;
    private View closeButton;
    private View shareLayout;

    /**
     * Screen size is read once, at construction, and passed as the target size for each photo's
     * transformation.
     */
    private int screenWidth = DeviceUtils.getScreenWidth();
    private int screenHeight = DeviceUtils.getScreenHeight();

    private PhotoAdapter photoAdapter;
    private int initialPosition;
    /**
     * Both values are random per process, so callers must compare against these static fields
     * rather than fixed numbers.
     */
    public static int requestCode = new Random().nextInt(10000);
    public static int resultCode = new Random().nextInt(10000);

    /**
     * Defaults to none, so closing, tapping a photo or pressing back reports no swipe direction.
     */
    private CardLayoutManager.ExitType exitType = CardLayoutManager.ExitType.none;
    /**
     * Static bitmap shared with the opening screen. When it is set, it is drawn for the photo at
     * initialPosition instead of loading that photo.
     */
    static public Bitmap transitionBitmap;

    static public String EXTRA_ENTITY = "KEY_EXTRA_ENTITY";
    static public String EXTRA_EXIT_TYPE = "KEY_EXITTYPE";
    static public String EXTRA_POSITION_IN = "key_image_position_in";
    static public String EXTRA_POSITION_OUT = "key_image_position_out";

    /**
     * Index of the photo the scroller last settled on. It starts at the incoming position and is
     * returned on exit.
     */
    private int currentPosition;

    @Override
    protected void afterViewFound() {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_travel_detail_likeme);
    }

    @Override
    public void setUpPresenter() {
    }

    @Override
    public void finish() {
        // Every exit path in this class reaches this method, so the result always carries exitType
        // and currentPosition under the static resultCode.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_EXIT_TYPE, exitType);
        returnIntent.putExtra(EXTRA_POSITION_OUT, currentPosition);
        this.setResult(resultCode, returnIntent);
        super.finish();
        super.finish();
    }

    @Override
    public void findViews() {
        panelLayout = (LinearLayout)findViewById(R.id.layout_panel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish() sets the result again from exitType and currentPosition, so this result is
        // replaced.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_EXIT_TYPE, CardLayoutManager.ExitType.none);
        returnIntent.putExtra(EXTRA_POSITION_OUT, currentPosition);
        this.setResult(resultCode, returnIntent);
        finish();
    }

    private void setupViews() {

        if (getIntent() != null){
            // The profile comes from IntentUtils rather than the intent extras. Only the position
            // and the type are read from the intent.
            userInfo = IntentUtils.getUserInformation();
            initialPosition = getIntent().getIntExtra(EXTRA_POSITION_IN, 0);
            currentPosition = initialPosition;
            int type = getIntent().getIntExtra("type", -1);
            // Type 1 hides the action panel but keeps its space. Any other value, including the -1
            // used when the extra is missing, shows the panel.
            if (type == 1) {
                panelLayout.setVisibility(View.INVISIBLE);
            } else {
                panelLayout.setVisibility(View.VISIBLE);
            }
        }
        if (userInfo == null) {
            // An empty UserInformation means the binding and photo code below never see null.
            userInfo = new UserInformation();
        }

        bindUserInformation(userInfo);


        shareLayout = findViewById(R.id.layout_share);
        closeButton = findViewById(R.id.img_close);
        moreButton = findViewById(R.id.img_more);
        photoIndicator = (TravelDetailIndicatorView)findViewById(R.id.indicator);
        contentView = (DiscreteScrollView)findViewById(R.id.recycler_content);
        likeButton = findViewById(R.id.btn_like);
        nopeButton = findViewById(R.id.btn_nope);
        superLikeButton = findViewById(R.id.btn_superLike);

        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        // Sets the scroller height to 360dp through its existing layout params.
        params.height = PixelUtils.getPxByDp(360);

        List<PictureInfo> photos = userInfo.getPhotos();
        // With no photos, no adapter is set and the indicator is left as the layout defines it.
        if (photos != null && photos.size() > 0) {
            photoAdapter = new PhotoAdapter(photos);
            contentView.setAdapter(photoAdapter);
            contentView.scrollToPosition(initialPosition);
            // A single photo hides the indicator but keeps its space.
            if (photos.size() == 1) {
                photoIndicator.setVisibility(View.INVISIBLE);
            } else {
                photoIndicator.setIndicatorCount(photos.size());
                photoIndicator.setSelectedNum(initialPosition);
            }
        }

        contentView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Position and indicator update only when scrolling settles, so currentPosition is
                // the last photo that came to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    currentPosition = contentView.getCurrentItem();
                    photoIndicator.setSelectedNum(currentPosition);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // This activity is the listener for all six views, and onClick dispatches by view id.
        shareLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        nopeButton.setOnClickListener(this);
        superLikeButton.setOnClickListener(this);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Views are found and wired here, after the window is attached, rather than in onCreate.
        setupViews();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_close:
                finish();
                break;
            case R.id.layout_share:
                shareApp();
                break;

            case R.id.img_more:
                // Reporting only shows a confirm dialog, and on confirm a success toast; nothing
                // else happens.
                ConfirmDialog.showDialog(this, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        toast(ResProvider.string(R.string.report_success));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            case R.id.btn_nope:
                // Nope maps to a left exit, like to right and super-like to up. finish then
                // returns that direction.
                exitType = CardLayoutManager.ExitType.left;
                finish();
                break;
            case R.id.btn_like:
                exitType = CardLayoutManager.ExitType.right;
               finish();
                break;

            case R.id.btn_superLike:
                exitType = CardLayoutManager.ExitType.up;
                finish();
                break;
            default:
                break;
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        List<PictureInfo> photos;

        public PhotoAdapter(List<PictureInfo> photos) {
            this.photos = photos;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemViewHolder(viewGroup, viewType);
        }


        public PhotoViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_travel_detail, viewGroup, false);
            PhotoViewHolder holder = new PhotoViewHolder(view);
            // Tapping any photo closes the screen with the current exitType.
            // OnCoolDownClickListener calls onClickWithCD for the tap.
            holder.itemView.setOnClickListener(new OnCoolDownClickListener() {
                @Override
                public void onClickWithCD(View v) {
                    finish();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder photoViewHolder, int position) {
            bindItemView(photoViewHolder, position);
        }

        public void bindItemView(final PhotoViewHolder holder, int position) {
            // The start photo reuses the shared transition bitmap, so it appears at once, no load
            // is started for it and the placeholder is hidden.
            if (position == initialPosition && transitionBitmap != null) {
                holder.imageView.setImageBitmap(transitionBitmap);
                holder.placeholderView.setVisibility(View.INVISIBLE);
                return;
            }

            // The placeholder stays visible until Picasso reports success. On an error or an empty
            // URL it remains shown.
            if (!TextUtils.isEmpty(photos.get(position).getPic())) {
                holder.placeholderView.setVisibility(View.VISIBLE);
                PicassoUtils.with(TravelDetailForLikeMeActivity.this)
                        .load(photos.get(position).getPic())
                        .transform(new PicassoUtils.RatioTransformation(new int [] {screenWidth, screenHeight}))
                        .into(holder.imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.placeholderView.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
            } else {
                holder.placeholderView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return photos == null ? 0 : photos.size();
        }
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView imageView;
        ImageView placeholderView;

        public PhotoViewHolder(View view) {
            super(view);

            imageView = (RoundedImageView)view.findViewById(R.id.image);
            placeholderView = (ImageView) view.findViewById(R.id.img_placeholder);
        }
    }

}
