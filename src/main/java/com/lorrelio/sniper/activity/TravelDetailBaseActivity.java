/*
 * Shared base for profile detail screens. bindUserInformation fills the name, age, school, work,
 * description and distance views from a UserInformation, and hides each row whose value is empty.
 * When the profile has Instagram photos turned on, it also starts loadInstagramPhotos. That
 * request runs on the IO scheduler, and its JSON reply is parsed on the main thread into at most
 * 30 image entries. The entries are split into pages of six GalleryFragments, shown through
 * PhotoPagerAdapter in the ViewPager with an InsIndicatorView. Subclasses must call
 * bindUserInformation after their layout is set, because every view is looked up inside it.
 * shareApp opens a plain-text share chooser.
 */
package com.lorrelio.sniper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.model.InsImageEntity;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.papa.GalleryFragment;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.MathUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.TypeChange;
import com.lorrelio.sniper.utils.analytic.AnalyticActivity;
import com.lorrelio.sniper.widget.InsIndicatorView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Subclasses supply the layout. The view fields below stay null until bindUserInformation has run
 * against a layout that contains layout_content.
 */
public abstract class TravelDetailBaseActivity extends AnalyticActivity {


    protected Activity activity;
    protected TextView nameView;
    protected TextView ageView;
    protected TextView educationView;
    protected TextView workView;
    protected TextView descView;
    protected TextView distanceView;
    protected TextView insView;
    protected TextView shareView;
    protected View descLayout;


    protected ViewPager viewPager;
    private LinearLayout distanceParent;
    protected PhotoPagerAdapter pagerAdapter;
    protected InsIndicatorView indicatorView;

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field is already set for any code reached from
        // that call.
        this.activity = this;
        super.onCreate(savedInstanceState);
    }

    protected void bindUserInformation(final UserInformation userInfo) {

        // Null input leaves every view untouched.
        if (userInfo == null) {
            return;
        }

        // Returns early when the current layout has no layout_content, so the lookups below only
        // run on a layout that has the detail views. Otherwise the fields keep whatever they held
        // before.
        if (findViewById(R.id.layout_content) == null) {
            return;
        }


        shareView = (TextView) findViewById(R.id.tv_share);
        nameView = (TextView) findViewById(R.id.tv_name);
        ageView = (TextView) findViewById(R.id.tv_age);
        educationView = (TextView) findViewById(R.id.tv_education);
        workView = (TextView) findViewById(R.id.tv_work);
        descView = (TextView) findViewById(R.id.tv_desc);
        descLayout = findViewById(R.id.layout_desc);
        distanceView = (TextView) findViewById(R.id.tv_distance);
        distanceParent = (LinearLayout)findViewById(R.id.tv_distance_parent);
        insView = (TextView) findViewById(R.id.tv_ins);
        viewPager = (ViewPager)findViewById(R.id.viewpager_ins);
        indicatorView = (InsIndicatorView)findViewById(R.id.ins_indicator);


        // Widths are capped relative to the screen: the name may use all but 70dp, and the share
        // label at most half the screen minus 20dp.
        nameView.setMaxWidth(DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(70));
        shareView.setMaxWidth(DeviceUtils.getScreenWidth()/2 - PixelUtils.getPxByDp(20));

        // The share label shows the same name, so an empty name hides both views.
        if (TextUtils.isEmpty(userInfo.getName())) {
            nameView.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
        } else {
            nameView.setText(userInfo.getName());
            shareView.setText(userInfo.getName());
        }

        if (TextUtils.isEmpty(userInfo.getBirthYear())) {
            ageView.setVisibility(View.GONE);
        } else {
            // Age is the current calendar year minus the birth year. It ignores the birthday
            // within the year.
            int age = Calendar.getInstance().get(Calendar.YEAR) - TypeChange.object2Integer(userInfo.getBirthYear());
            ageView.setText("" + age);
        }

        if (TextUtils.isEmpty(userInfo.getSchool())) {
            educationView.setVisibility(View.GONE);
        } else {
            educationView.setText(userInfo.getSchool());
        }

        if (TextUtils.isEmpty(userInfo.getWork())) {
            workView.setVisibility(View.GONE);
        } else {
            workView.setText(userInfo.getWork());
        }

        if (TextUtils.isEmpty(userInfo.getDesc())) {
            descLayout.setVisibility(View.GONE);
        } else {
            descView.setText(userInfo.getDesc());
        }

        // The viewer's own coordinates are stored as strings in the UserInfo preferences. An empty
        // string means no location was saved.
        String selfLong = ResProvider.sharePreferences("UserInfo").getString("longitude", "");
        String selfLatt = ResProvider.sharePreferences("UserInfo").getString("latitude", "");
        // The distance row is hidden when either side lacks coordinates. It is also hidden when
        // the other user's longitude or latitude parses to exactly 0, which is treated as unset.
        if (TextUtils.isEmpty(selfLong) || TextUtils.isEmpty(selfLatt)
                || TextUtils.isEmpty(userInfo.getLongitude()) || TextUtils.isEmpty(userInfo.getLatitude())
                || TypeChange.object2Double(userInfo.getLongitude()) == 0 || TypeChange.object2Double(userInfo.getLatitude()) == 0) {
            distanceParent.setVisibility(View.GONE);
        } else {
            double selfLongitude = Double.parseDouble(selfLong);
            double selfLatitude = Double.parseDouble(selfLatt);
            double longitude = Double.parseDouble(userInfo.getLongitude());
            double latitude = Double.parseDouble(userInfo.getLatitude());
            distanceParent.setVisibility(View.VISIBLE);
            double distance = MathUtils.getDistance(selfLongitude, selfLatitude, longitude, latitude);
            // A zero distance is shown as 0.1, so the label never reads 0. With the #.## pattern
            // it prints as 0.1.
            if (distance == 0) {
                distance = 0.1;
            }
            // Distances above 160 hide the row, although the text below is still set.
            if (distance > 160.0) {
                distanceParent.setVisibility(View.GONE);
            } else {
                distanceParent.setVisibility(View.VISIBLE);
            }

            // #.## keeps at most two decimals and drops trailing zeros. For example, 3.456 becomes
            // 3.46 and 2.0 becomes 2.
            DecimalFormat df = new DecimalFormat("#.##");
            distanceView.setText(String.format(getResources().getString(R.string.travel_detail_distance), df.format(distance)));
        }

        // The Instagram label stays hidden unless the photo request later yields at least one
        // image.
        insView.setVisibility(View.GONE);


        //获取ins照片
        if("1".equals(userInfo.getIsInsPhotoOn()) && !TextUtils.isEmpty(userInfo.getInstgramId()) && !TextUtils.isEmpty(userInfo.getInstgramToken())){
            // Only requested when the flag equals the string "1" and both the id and the token are
            // non-empty.
            loadInstagramPhotos(userInfo.getInstgramId(), userInfo.getInstgramToken());
        }

    }

    /**
     * Returns at once. The result is applied later by the subscriber's onNext.
     */
    private void loadInstagramPhotos(String insId, final String insToken){

        // COUNT asks for 30 items, which matches the cap applied while parsing.
        final String url = ResProvider.string(R.string.instagram_url) + "v1/users/"+insId+"/media/recent/?access_token="+insToken + "&COUNT=30";

        // The request runs on Schedulers.io() and callbacks arrive on the Android main thread, so
        // parseInstagramPhotos may touch views directly.
        RESTfulFactory
                .getInstance()
                .createJson(DataService.class)
                .getInstagramPhotos(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged, and the Instagram section stays hidden.
                        Log.i(TAG, "---log---onError>" + e.getMessage());
                    }

                    @Override
                    public void onNext(Object object) {
                        // Assumes the JSON service delivers the reply as a JSONObject.
                        parseInstagramPhotos((JSONObject)object);
                    }

                    public void parseInstagramPhotos(JSONObject data) {
                        // A missing key in any item aborts the whole parse through the catch
                        // below. Views only change after the loop, so one malformed item leaves
                        // the section hidden.
                        try {
                            List<InsImageEntity> imageUrlList = new ArrayList<>();
                            JSONArray items = data.getJSONArray("data");
                            // At most 30 entries are read, even if the array is longer.
                            int size = items.length() > 30 ? 30 : items.length();
                            for (int i = 0; i < size; i++){
                                InsImageEntity entity = new InsImageEntity();
                                JSONObject tmpItem = items.getJSONObject(i);
                                JSONObject imageData = tmpItem.getJSONObject("images");
                                JSONObject thumbnail = imageData.getJSONObject("thumbnail");
                                // The thumbnail url becomes smallUrl and the standard_resolution
                                // url becomes bigUrl.
                                entity.smallUrl = thumbnail.getString("url");
                                JSONObject standard_resolution = imageData.getJSONObject("standard_resolution");
                                entity.bigUrl = standard_resolution.getString("url");
                                imageUrlList.add(entity);
                            }
                            if (imageUrlList.size() > 0){
                                // Each cell is a third of the screen width after 50dp of margins.
                                // For example, if 50dp is 150px on a 1080px screen, 930px gives
                                // three cells of 310px. More than three images need two rows plus
                                // 40dp; otherwise the pager is one row plus 30dp.
                                int imageSize = (DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(50))/3;
                                viewPager.getLayoutParams().height = imageUrlList.size() > 3 ? (imageSize*2 + PixelUtils.getPxByDp(40)) : (imageSize + PixelUtils.getPxByDp(30));
                                viewPager.setVisibility(View.VISIBLE);

                                List<Fragment> galleryFragments = new ArrayList<>();
                                // This is the ceiling of size/6: 7 images give 7/6+1 = 2 pages,
                                // and 12 images give exactly 2.
                                int pageCount = imageUrlList.size()%6 == 0 ? imageUrlList.size()/6 : imageUrlList.size()/6+1;
                                // The indicator is shown only when there is more than one page.
                                if (pageCount > 1){
                                    indicatorView.setIndicatorCount(pageCount);
                                    indicatorView.setVisibility(View.VISIBLE);
                                } else {
                                    indicatorView.setVisibility(View.GONE);
                                }

                                for (int i = 0; i < pageCount; i++){
                                    List<InsImageEntity> subList = new ArrayList<InsImageEntity>();
                                    // Copies the slice from i*6 up to min((i+1)*6, size) into a
                                    // new ArrayList. With 7 images, page 1 holds only index 6. The
                                    // cast below holds because subList is created as an ArrayList.
                                    subList.addAll(imageUrlList.subList(i*6, imageUrlList.size() > (i+1)*6 ? (i+1)*6 : imageUrlList.size()));
                                    galleryFragments.add(GalleryFragment.newInstance((ArrayList<InsImageEntity>) subList));
                                }

                                // Each reply builds a new adapter that replaces any earlier one on
                                // the ViewPager.
                                pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), galleryFragments);
                                viewPager.setAdapter(pagerAdapter);
                                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                    @Override
                                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                    }

                                    @Override
                                    public void onPageSelected(int position) {
                                        // Keeps the selected indicator dot in step with the page
                                        // that was swiped to.
                                        indicatorView.setSelectedNum(position);
                                    }

                                    @Override
                                    public void onPageScrollStateChanged(int state) {

                                    }

                                });

                                // The label becomes visible only once a non-empty gallery has been
                                // set.
                                insView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                });

    }

    /**
     * Builds an ACTION_SEND intent whose text is the share_title string followed by the store page
     * link, and always shows a chooser titled "share".
     */
    protected void shareApp(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        String shareText = ResProvider.string(R.string.share_title) + "\n\nhttps://play.google.com/store/apps/details?id=com.lorrelio.sniper";
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        Intent chooser = Intent.createChooser(shareIntent, "share");
        startActivity(chooser);
    }

    /**
     * Keeps every page fragment in the list. getItem returns the prebuilt fragment for a position
     * instead of creating one.
     */
    private class PhotoPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public PhotoPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // A null list yields no pages. Positions beyond the list size throw from List.get.
            return fragments == null ? null : fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }
    }
}
