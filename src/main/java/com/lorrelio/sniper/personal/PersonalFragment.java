/*
 * Shows the user's profile card from the "UserInfo" preferences and routes taps to the profile,
 * settings and VIP screens. onCreateView inflates the layout and wires views and listeners once.
 * refreshUserInfo then repaints name, age, school, job, liked-me count, completion progress and
 * avatar each time the fragment resumes or is shown again. The avatar loads through Picasso into
 * ivHead, while ivHeadDefault shows the logo until a load succeeds; on success the image is also
 * copied into PerDataActivity.headBitmap. Tapping edit profile clears the ifShowComplete flag,
 * which refreshUserInfo reads to decide whether the completion prompt and percentage appear.
 */
package com.lorrelio.sniper.personal;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.clicklistener.OnIntentClickListener;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.LoadingDialog;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;

import java.util.Calendar;

@SuppressLint({"SetTextI18n", "InflateParams"})
public class PersonalFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private RoundedImageView ivHead, ivHeadDefault;
    private TextView tvSchool, tvJob, tvIconVip, tvLikedMeCount, tvVipPrivity,
            tvName, tvAge, tvPer;
    private View tvMentionComplete, llEditProfile, ivSettings;
    private ProgressBar pbProfile;
    private CardView cvVip;

    private View lineView;
    private SharedPreferences userInfoPrefs;
    // Static, so it outlives this fragment instance; it is set to true only when Picasso reports a
    // successful avatar load, and nothing here sets it back.
    public static boolean avatarLoaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_* attributes are not resolved against
        // container; the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.activity_personal,null,false);
        initViews();
        return rootView;
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        ivHead = rootView.findViewById(R.id.iv_head);
        tvName = rootView.findViewById(R.id.tv_name);
        tvAge = rootView.findViewById(R.id.tv_age);
        tvSchool = rootView.findViewById(R.id.tv_school);
        tvJob = rootView.findViewById(R.id.tv_job);
        tvIconVip = rootView.findViewById(R.id.tv_icon_vip);
        tvMentionComplete = rootView.findViewById(R.id.tv_mention_complete);
        tvPer = rootView.findViewById(R.id.tv_per);
        pbProfile = rootView.findViewById(R.id.pb_profile);
        lineView = rootView.findViewById(R.id.view_line);
        tvLikedMeCount = rootView.findViewById(R.id.tv_likedMe_count);
        llEditProfile = rootView.findViewById(R.id.ll_edit_profile);
        cvVip = rootView.findViewById(R.id.cv_vip);
        ivSettings = rootView.findViewById(R.id.iv_settings);
        tvVipPrivity = rootView.findViewById(R.id.tv_vip_privity);


        ivHead.setOnClickListener(this);
        llEditProfile.setOnClickListener(this);
        ivSettings.setOnClickListener(this);
        cvVip.setOnClickListener(this);
        tvVipPrivity.setOnClickListener(this);

        userInfoPrefs = ResProvider.sharePreferences("UserInfo");
        ivHeadDefault = rootView.findViewById(R.id.iv_head_defaulr);
    }



    // Does nothing when isShow is false; both callers pass true. Empty preference values become
    // blank or hidden fields rather than literal text. Each call re-registers the placeholder's
    // click listener and starts a new avatar load.
    private void refreshUserInfo(boolean isShow) {
        if (isShow){
            SaveUserInfoUtils.UpdateUserInfo();
            String name = userInfoPrefs.getString("name", "");
            // The 1995 default applies only when the key is absent; a stored empty string stays
            // empty and leaves age at 0, which the age label shows as blank.
            String birth = userInfoPrefs.getString("birthYear", "1995");

            // Keeps only the first four characters of a longer value, and parseInt below expects
            // those to be a numeric year.
            if (birth.length()>4){
                birth = birth.substring(0,4);
            }
            int age = 0;
            Calendar calendar = Calendar.getInstance();
            int curYear = calendar.get(Calendar.YEAR);

            if(!"".equals(birth)){
                age = curYear - Integer.parseInt(birth);
            }
            String school = userInfoPrefs.getString("school", "");
            String job = userInfoPrefs.getString("work", "");
            String avatarUrl = userInfoPrefs.getString("avatar", "");
            Log.e(className, "initData:avatar= "+avatarUrl );
            String likedMeCount = userInfoPrefs.getString("likeNum", "");
            userInfoPrefs.getString("gender", "");
            ivHeadDefault.setImageResource(R.drawable.logo);
            String profilePer = userInfoPrefs.getString("info_complete", "");
            boolean ifShowComplete = userInfoPrefs.getBoolean("ifShowComplete", false);

            // Exactly "100" shows the finished state, and any other non-empty value shows the
            // progress bar. An empty value touches neither, so those views keep whatever state
            // they had.
            if (profilePer.equals("100")) {
                showProfileComplete();
            } else if(!(profilePer.equals("100")) && !(profilePer.equals("")) ) {
                showProgress(profilePer, ifShowComplete);
            }

            tvName.setMaxWidth(DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(200));
            tvName.setText(name.equals("") ? "-----": name);
            tvAge.setText(age==0 ? "":age+"");
            tvSchool.setText(school.equals("") ? "" :school);
            // Hidden rather than shown empty, so a blank school takes no layout space; the job
            // below follows the same rule.
            if (tvSchool.getText().equals("")){
                tvSchool.setVisibility(View.GONE);
            }else{
                tvSchool.setVisibility(View.VISIBLE);
            }
            tvJob.setText(job.equals("") ? "" :job);
            if (tvJob.getText().equals("")){
                tvJob.setVisibility(View.GONE);
            }else{
                tvJob.setVisibility(View.VISIBLE);
            }
            tvLikedMeCount.setText(likedMeCount.equals("")?"0":likedMeCount);

            // Replaced on every refresh. The bitmap is read after startActivity, which is still
            // before the new screen is created, because that happens later on the main thread. The
            // cast relies on RoundedImageView holding its image as a RoundedDrawable.
            ivHeadDefault.setOnClickListener(new OnIntentClickListener() {
                @Override
                public void onClickWithCD(View v) {
                    Intent intent = new Intent(getActivity(), PerDataActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                    PerDataActivity.headBitmap = ((RoundedDrawable) ivHeadDefault.getDrawable()).toBitmap();
                }
            });
            if(!"".equals(avatarUrl)){
               // The transformation gets a square 96 dp target; fit and centerCrop then scale the
               // result to fill ivHead's bounds and crop the overflow.
               int avatarWidth= PixelUtils.getPxByDp(96);
                PicassoUtils.with(getActivity())
                        .load(avatarUrl)
                        .transform(new PicassoUtils.RatioTransformation(new int[]{avatarWidth,avatarWidth}))
                        .fit()
                        .centerCrop()
                        .into(ivHead, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Swaps the placeholder for the loaded image and stores its bitmap
                                // through the same RoundedDrawable cast.
                                avatarLoaded = true;
                                ivHeadDefault.setVisibility(View.GONE);
                                ivHead.setVisibility(View.VISIBLE);
                                PerDataActivity.headBitmap = ((RoundedDrawable) ivHead.getDrawable()).toBitmap();
                                Log.e("ant","PersonalFragment 中加载头像onSuccess: ");
                            }

                            @Override
                            public void onError(Exception e) {
                                // On failure only the log changes, and the views keep whatever
                                // visibility they had.
                                e.printStackTrace();
                                Log.e("ant","PersonalFragment 中加载头像onError: "+e.getMessage());
                            }
                        });

            }
            else {
                // With no avatar URL the logo placeholder is shown, together with a loading dialog
                // whose dismissal does nothing here.
                LoadingDialog.show(getActivity(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                ivHeadDefault.setVisibility(View.VISIBLE);
            }

        }
    }

    private void showProfileComplete() {
        // Hides the prompt and the percentage but leaves pbProfile as it was.
        tvMentionComplete.setVisibility(View.GONE);
        tvPer.setVisibility(View.GONE);
        lineView.setVisibility(View.VISIBLE);
    }

    private void showProgress(String profilePer, boolean ifShowComplete) {
        // The prompt and percentage appear only while ifShowComplete is true, but the bar is shown
        // either way. For example, "60" shows "60% " and sets progress 60.
        if (ifShowComplete){
            tvMentionComplete.setVisibility(View.VISIBLE);
            tvPer.setVisibility(View.VISIBLE);
            tvPer.setText(profilePer+"% ");
        }
        pbProfile.setVisibility(View.VISIBLE);
        // A literal "null" string is skipped as well as an empty one, since either would make
        // parseInt throw.
        if (profilePer!= null && !profilePer.equals("") && !profilePer.equals("null"))
            pbProfile.setProgress(Integer.parseInt(profilePer));
        lineView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {

            //修改个人信息
            case R.id.ll_edit_profile:
                intent = new Intent(getActivity(), MyProfileActivity.class);
                // SINGLE_TOP reuses MyProfileActivity if it is already on top instead of stacking
                // a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                // Hides the prompt now and clears ifShowComplete. apply updates the in-memory
                // preferences at once, so the refresh on returning already reads false, and
                // refreshes below 100% then show only the bar.
                showProfileComplete();
                SharedPreferences.Editor editor = ResProvider.sharePreferences("UserInfo").edit();
                editor.putBoolean("ifShowComplete", false);
                editor.apply();
                break;

            //个人信息界面
            case R.id.iv_head:
                intent = new Intent(getActivity(), PerDataActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                break;

            //设置
            case R.id.iv_settings:
                intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                break;
            //会员
            case R.id.cv_vip:
               intent = new Intent(getActivity(),BecomeVIPActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_vip_privity:
                startActivity(new Intent(getActivity(), MyPrivActivity.class));
                break;
            default:
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide switching between fragments does not call onResume, so the refresh is
        // repeated here whenever the fragment becomes visible.
        if (!hidden){
            refreshUserInfo(true);
        }
    }

}
