/*
 * Runs a four-step profile setup wizard for gender, nickname, birth date and photo. Each step puts
 * a new fragment into one container, and the activity keeps the entered values in its own fields.
 * The fragments report through callbacks, which store the value and select or deselect the Next
 * button; only a selected Next advances, and the step it acts on is chosen by which fragment is
 * visible. On the last step the photo is uploaded first, and its URL then goes with the other
 * values to the profile endpoint and to the Tencent IM profile. Success caches the values in the
 * UserInfo preferences, starts MainActivity and finishes this screen. The static photoUploadIdle
 * flag is false while uploads run and blocks stepping back from the photo step.
 */
package com.lorrelio.sniper.login.setupuserinfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.login.LoginActivityEx;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserProfile;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.utils.HttpResponse;
import com.lorrelio.sniper.utils.JsonUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.utils.analytic.AnalyticActivity;
import com.lorrelio.sniper.utils.clicklistener.OnIntentClickListener;
import com.lorrelio.sniper.utils.service.RetrofitCallback;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendGenderType;
import com.tencent.imsdk.TIMFriendshipManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the four step callbacks, so every fragment writes its value into this activity's
 * fields and toggles Next, instead of the activity reading from the fragments.
 */
public class SetupUserInfoActivity extends AnalyticActivity implements SetupSexFragment.SexCallback, SetupNameFragment.NameCallback, SetupBirthFragment.BirthCallback, SetupIconFragment.IconCallback{

    private ProgressBar progressBar;
    private TextView nextButton;
    private View backButton;
    private View loadingView;
    /**
     * Latest fragment for each step; null until that step is first shown, and isVisible on these
     * fields is how both click handlers tell which step is on screen.
     */
    private SetupSexFragment genderFragment;
    private SetupNameFragment nameFragment;
    private SetupBirthFragment birthdayFragment;
    private SetupIconFragment photoFragment;
    /**
     * Set once an avatar URL comes back from the upload, so a later Done skips the photo upload
     * and sends only the profile.
     */
    private boolean hasUploadedAvatar;
    private File photoFile;
    /**
     * Static, so shared by every instance: true when no avatar or profile upload is in flight.
     * Done sets it false, failure paths and an empty avatar URL set it back to true, and while it
     * is false both back paths leave the photo step alone.
     */
    public static boolean photoUploadIdle = true;
    private String photoPath;
    /**
     * Values gathered by the step callbacks: gender holds the selected sex int as text and
     * birthday the raw input in yyyy/mm/dd form.
     */
    private String nickname;
    private String gender;
    private String birthday;
    private String avatarUrl;
    /**
     * Shape check only: four digits starting with 1 or 2, then a two-digit month and a two-digit
     * day, separated by slashes, e.g. "1995/07/14".
     */
    private String datePattern = "^(1|2)\\d{3}[/][0-9][0-9][/][0-9][0-9]$";
    /**
     * Matches February 29, 30 and 31, which are rejected in a year not divisible by four.
     */
    private String nonLeapInvalidFebPattern = "^[1-2][0-9][0-9][0-9][/](([0][2]))[/](([2][9])|([3][0-1]))$";
    /**
     * Accepted dates for a non-leap year: 31-day months up to day 31, 30-day months up to day 30,
     * and February only up to day 28.
     */
    private String nonLeapValidDatePattern = "(^[1-2][0-9][0-9][0-9][/](([0][1,3,5,7,8])|([1][0,2]))[/](([0][0-9])|([1-2][0-9])|([3][0-1]))$)|(^[1-2][0-9][0-9][0-9][/](([0][4,6,9])|([1][1]))[/](([0][0-9])|([1-2][0-9])|([3][0]))$)|(^[1-2][0-9][0-9][0-9][/](([0][2]))[/](([0][0-9])|([1-2][0-8])|([1][9]))$)";
    /**
     * In a leap year only February 30 and 31 are rejected here, so February 29 goes on to the next
     * check.
     */
    private String leapInvalidFebPattern = "^[1-2][0-9][0-9][0-9][/](([0][2]))[/]([3][0-1])$";
    /**
     * Same as the non-leap list except that February allows every day up to 29.
     */
    private String leapValidDatePattern = "(^[1-2][0-9][0-9][0-9][/](([0][1,3,5,7,8])|([1][0,2]))[/](([0][0-9])|([1-2][0-9])|([3][0-1]))$)|(^[1-2][0-9][0-9][0-9][/](([0][4,6,9])|([1][1]))[/](([0][0-9])|([1-2][0-9])|([3][0]))$)|(^[1-2][0-9][0-9][0-9][/](([0][2]))[/](([0][0-9])|([1-2][0-9])|([1][9]))$)";


    @Override
    public void setUpPresenter() {
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_setup_user_info_ex);
    }

    @Override
    public void findViews() {
        progressBar = (ProgressBar) findViewById(R.id.setup_progress);
        nextButton = (TextView) findViewById(R.id.setup_info__next);
        backButton = findViewById(R.id.setup_info_back);
        loadingView = findViewById(R.id.loading_view);
        // The wizard always opens on the gender step; the progress bar marks the steps as 50, 70,
        // 85 and 100, with 50 set by the back paths.
        showGenderFragment();

    }

    @Override
    protected void afterViewFound() {
        // A setup finished earlier in this process leaves the flag false.
        photoUploadIdle = true;
        nextButton.setOnClickListener(new OnIntentClickListener() {
            @Override
            public void onClickWithCD(View v) {
                //分别处理每一步事件，展示对应的布局
                if (nextButton.isSelected() && genderFragment.isVisible()) {
                    analytic().logEvent("an_next_gender_click");
                    showNameFragment();
                    progressBar.setProgress(70);
                    if (MyApplication.isDebugMode()) {
                        Toast.makeText(SetupUserInfoActivity.this, "性别为" + gender, Toast.LENGTH_SHORT).show();
                    }
                    nextButton.setSelected(false);
                } else if (nextButton.isSelected() && nameFragment.isVisible()) {
                    analytic().logEvent("an_next_name_click");
                    showBirthdayFragment();
                    if (MyApplication.isDebugMode()) {
                        Toast.makeText(SetupUserInfoActivity.this, "昵称为" + nickname, Toast.LENGTH_SHORT).show();
                    }
                    progressBar.setProgress(85);
                    nextButton.setSelected(false);
                } else if (nextButton.isSelected() && birthdayFragment.isVisible()) {
                    analytic().logEvent("an_next_birthday_click");

                    // Checks run in order: overall shape, then a year strictly between 1918 and
                    // 2018 (1919 to 2017), then the day limit for the month. Every failing check
                    // shows the same birthday_error toast and stays on this step.
                    if (birthday.matches(datePattern)) {
                        String y = birthday.substring(0, 4);
                        Log.e("msc",y + " " + birthday.substring(4, 6) + "  " + birthday.substring(6, 8));
                        int year = Integer.parseInt(y);
                        if (year < 2018 && year > 1918) {
                            // Leap years are chosen by divisibility by four alone. Traced:
                            // "2000/02/29" is in range, divisible by four, not February 30 or 31,
                            // and matches the leap list, so it is submitted; "1999/02/29" matches
                            // the non-leap February pattern and is rejected.
                            if (year % 4 == 0) {//leap year
                                if (!birthday.matches(leapInvalidFebPattern)) {
                                    if (birthday.matches(leapValidDatePattern)) {
                                        submitBirthday(birthday);
                                    } else {
                                        Toast.makeText(SetupUserInfoActivity.this, getString(R.string.birthday_error), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(SetupUserInfoActivity.this, getString(R.string.birthday_error), Toast.LENGTH_SHORT).show();

                                }

                            } else if (year % 4 != 0) {//not leap year
                                if (!birthday.matches(nonLeapInvalidFebPattern)) {
                                    if (birthday.matches(nonLeapValidDatePattern)) {
                                        submitBirthday(birthday);
                                    } else Toast.makeText(SetupUserInfoActivity.this, getString(R.string.birthday_error), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SetupUserInfoActivity.this, getString(R.string.birthday_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(SetupUserInfoActivity.this, getString(R.string.birthday_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SetupUserInfoActivity.this, getString(R.string.birthday_error), Toast.LENGTH_SHORT).show();
                    }

                } else if(nextButton.isSelected() && photoFragment.isVisible()) {
                    analytic().logEvent("an_done_photo_click");
                    /**
                     * 点击完成：先上传头像，再上传资料
                     */
                        photoUploadIdle = false;
                        // The flag is already false before either call starts. If an earlier
                        // attempt got an avatar URL, only the profile is sent again; otherwise the
                        // chosen photo is uploaded, and the profile call follows from that
                        // upload's success handler.
                        if (hasUploadedAvatar) {
                            uploadProfile();
                        } else {
                            uploadAvatar(photoPath);
                        }
                    // The full-screen loading view covers the wizard until a failure handler hides
                    // it or the screen finishes.
                    loadingView.setVisibility(View.VISIBLE);

                }
            }
        });
        // Back moves one step toward the start. It matches onBackPressed except on the first step,
        // where it may restart the login screen.
        backButton.setOnClickListener(new OnIntentClickListener() {
            @Override
            public void onClickWithCD(View v) {
                // Restores the "next" label, since only the photo step shows "done".
                nextButton.setText(getResources().getString(R.string.next));
                //分别处理每一步返回的事件
                if (genderFragment != null && genderFragment.isVisible()) {

                    Intent intent = getIntent();
                    // The value "1" means it was opened from the login screen and can simply
                    // finish; otherwise (LogoActivity passes no extras) the login screen is
                    // restarted in a new cleared task.
                    if ("1".equals(intent.getStringExtra("ifFromLoginActivity"))) {
                        finish();
                    } else {
                        Intent loginIntent = new Intent(SetupUserInfoActivity.this, LoginActivityEx.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(loginIntent);
                        finish();
                    }

                } else if (nameFragment != null && nameFragment.isVisible()) {
                    progressBar.setProgress(50);
                    showGenderFragment();
                    nextButton.setText(getResources().getString(R.string.next));
                    nextButton.setSelected(false);
                } else if (birthdayFragment != null && birthdayFragment.isVisible()) {
                    progressBar.setProgress(70);
                    showNameFragment();
                    nextButton.setText(getResources().getString(R.string.next));
                    nextButton.setSelected(false);
                } else if (photoFragment != null && photoFragment.isVisible()&& photoUploadIdle) {
                    progressBar.setProgress(85);
                    showBirthdayFragment();
                    nextButton.setText(getResources().getString(R.string.next));
                    nextButton.setSelected(false);
                }
            }
        });
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //防止底部穿透,上传时形成全屏遮罩
            }
        });
    }

    /**
     * Each show method builds a new fragment and replaces the container's contents with it, so the
     * field always points to the latest instance of that step. The values collected so far live in
     * this activity's fields.
     */
    private void showNameFragment(){
        nameFragment = new SetupNameFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,nameFragment).commit();
    }

    private void showBirthdayFragment() {
        birthdayFragment = new SetupBirthFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,birthdayFragment).commit();
    }

    private void showPhotoFragment(){
        photoFragment = new SetupIconFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,photoFragment).commit();
    }

    private void showGenderFragment(){
        genderFragment = new SetupSexFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,genderFragment).commit();
    }

    /**
     * 后台上传头像和年龄性别信息
     * 成功后到主界面
     */
    public void uploadProfile() {

        //1、上传 name birthyear gender lookingFor avatar ageRange
        Map<String, Object> map = new HashMap<String, Object>();
        Log.e("IM_SDK", "setup: 头像上传成功 name: \n" + nickname+"\n"+"birthyear: "+birthday+"\n"+"gender: "+gender+"\n" +
                "avatar: "+avatarUrl);
        map.put("name", nickname);
        // Only the year is sent, e.g. "1995/07/14" gives "1995"; local prefs on success store the
        // same.
        map.put("birthYear", birthday.substring(0,4));
        map.put("gender", gender);
        // The wanted gender is the other one: "1" sends "2", and any other value sends "1".
        map.put("lookingFor", gender.equals("1") ? "2" : "1");
        map.put("avatar", avatarUrl);
        // The age range sent is always 18 to 28, whatever the birth year.
        map.put("ageRangeStart", "18");
        map.put("ageRangeEnd", "28");
        try {
            // The request runs on the io scheduler and its callbacks run on the main thread.
            // Failures of the request arrive in onError, while the catch covers exceptions thrown
            // while the call is built or subscribed.
            RESTfulFactory.getInstance().create(DataService.class)
                    .updateInfo(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            //上传资料失败，允许再次上传
                            Log.e("IM_SDK", "onError: 上传资料失败："+e.getMessage());
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(SetupUserInfoActivity.this, getResources().getString(R.string.update_info_error), Toast.LENGTH_SHORT).show();
                            // Clearing the flag also lets the back paths leave the photo step
                            // again.
                            photoUploadIdle = true;
                        }

                        @Override
                        public void onNext(Object s) {
                            // The value the service emits must be a JSONObject for this cast.
                            handleUpdateResponse((JSONObject) s);
                        }

                        public void handleUpdateResponse(JSONObject jsonObject) {
                            Log.e("msc", jsonObject.toString());
                            //本地缓存用户信息在这里更新：
                            SharedPreferences.Editor editor = ResProvider.sharePreferences("UserInfo").edit();
                            editor.putString("name", nickname);
                            editor.putString("birthYear", birthday.substring(0, 4));
                            editor.putString("gender", gender);
                            editor.putString("avatar", avatarUrl);
                            editor.commit();
                            loadingView.setVisibility(View.GONE);
                            // Deletes the cached home-data JSON file before MainActivity is
                            // started.
                            FileUtil.deleteFile(new File(FileUtil.getHomeCacheDataJsonFilePath()));

                            LoginActivityEx.keepAppAlive = true;
                            Intent intent = new Intent(SetupUserInfoActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            if (MyApplication.isDebugMode()) {
                                Toast.makeText(SetupUserInfoActivity.this, "资料补充完成，进入主页面", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {
            //上传资料失败，允许再次上传
            Log.e("IM_SDK", "onError: 上传资料失败："+e.getMessage());
            loadingView.setVisibility(View.GONE);
            Toast.makeText(SetupUserInfoActivity.this, getResources().getString(R.string.update_info_error), Toast.LENGTH_SHORT).show();
            photoUploadIdle = true;

        }
        //2、设置TIM个人资料
        //2.1 构造TIMFriendGenderType
        TIMFriendGenderType genderType = gender.equals("1") ? TIMFriendGenderType.Male : TIMFriendGenderType.Female;

        //2.2 创建一个参数类
        TIMFriendshipManager.ModifyUserProfileParam param = new TIMFriendshipManager.ModifyUserProfileParam();

        //2.3 设置昵称、生年、性别、头像
        param.setNickname(nickname);
        // The IM update runs right after the REST call is subscribed and does not wait for its
        // result, so it is sent even if the server update later fails. Its birthday is only the
        // year, e.g. 1995.
        param.setBirthday(Integer.parseInt(birthday.substring(0,4)));
        // "1" maps to Male and any other gender string to Female, the same split used for
        // lookingFor above.
        param.setGender(genderType);
        param.setFaceUrl(avatarUrl);

        //2.4 设置进腾讯云
        TIMFriendshipManager.getInstance().modifyProfile(param, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                // IM failures are only logged; they show no error and do not stop the move to
                // MainActivity.
                Log.e("IM_SDK", "modifyProfile failed: " + i + " desc" + s);
            }

            @Override
            public void onSuccess() {
                Log.e("IM_SDK", "modifyProfile succ");
            }
        });

    }

    /**
     * 上传头像
     *
     * @param path 本地图片路径
     */
    private void uploadAvatar(String path) {
        // The path comes from onPhotoSelected. Done can only be pressed after a non-empty path has
        // selected Next, because submitBirthday deselects it.
        photoFile = new File(path);
        RESTfulFactory.getInstance().create(DataService.class)
                .uploadPhoto(Util.getUploadPhotoMultipartBody(photoFile, new RetrofitCallback() {
                    @Override
                    public void onLoading(long l, long total) {
                        Log.e("IM_SDK", "onLoading: 设置头像的上传进度" + (float) total / l * 100);
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Log.e("IM_SDK", "onFailure: 设置头像失败");
                        photoUploadIdle = true;
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(Call call, Response response) {
                        Log.e("IM_SDK", "onSuccess: 设置头像成功");
                    }
                }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {
                        Log.e("IM_SDK", "onCompleted: onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("msc","onError: setupIconFragment" +e.getMessage() );
                        // A failed upload falls back to loadUserInfo, which fetches the profile
                        // and reuses its first stored photo as the avatar. The flag and loading
                        // view are reset here at once, before that fetch returns.
                        loadUserInfo();
                        photoUploadIdle = true;
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Object s) {
                        handleAvatarUploaded((HttpResponse<PictureInfo>) s);
                    }

                    public void handleAvatarUploaded(final HttpResponse<PictureInfo> response) {
                        final PictureInfo info = response.getData();

                        Log.e("msc", "setupIconFragment" + info.getPic()+"\n"+info.getId());

                        // An empty picture URL counts as a failure: the loading view is hidden and
                        // Done can be pressed again.
                        avatarUrl = info.getPic();
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            // Set before uploadProfile, so a retry after a failed profile call
                            // does not upload the photo again.
                            hasUploadedAvatar = true;
                            Log.e("IM_SDK", "上传头像的id: "+info.getId());
                            uploadProfile();
                            // Stores the uploaded picture under "photos" in UserInfo as a one-item
                            // JSON list; this runs after uploadProfile has started its request.
                            List<PictureInfo> list = new ArrayList<>();
                            if (info != null) {
                                list.add(info);
                                SharedPreferences.Editor editor = ResProvider.sharePreferences("UserInfo").edit();
                                editor.putString("photos", new Gson().toJson(list));
                                editor.commit();
                                Log.e("IM_SDK", "onNext: info.getPic:"+info.getPic());

                            }

                        } else {
                            photoUploadIdle = true;
                            loadingView.setVisibility(View.GONE);
                        }



                    }
                });

    }


    @Override
    public void onNameChanged(String name) {

        // Any non-empty name selects Next, including one made only of spaces.
        nextButton.setSelected(name != null && !name.equals(""));

        this.nickname = name;
    }

    @Override
    public void onNameSubmitted(String name) {
        // Submitting acts as a Next press only when Next is already selected, that is, when the
        // stored name is non-empty.
        if (nextButton.isSelected()) nextButton.callOnClick();
    }

    @Override
    public void onSexSelected(int sex, boolean fromUser) {
        // Only a choice marked fromUser selects Next; any other call still updates gender but
        // leaves Next as it is. The int is stored as text, e.g. 1 becomes "1".
        if (fromUser) nextButton.setSelected(true);
        gender = String.valueOf(sex);
    }

    @Override
    public void onBirthChanged(String birth) {
        if (birth != null && !birth.equals("")) {
            // Length 10 is exactly the yyyy/mm/dd form, e.g. "1995/07/14". Any other length
            // deselects Next, and the content itself is checked only when Next is pressed.
            if (birth.length()==10) {
                nextButton.setSelected(true);
            } else {
                nextButton.setSelected(false);
            }
        } else {
            nextButton.setSelected(false);
        }
        this.birthday = birth;
    }

    @Override
    public void onBirthSubmitted(String birth) {
        // Same rule as for the name: a submit presses Next only if the date already has the full
        // length.
        if (nextButton.isSelected()) nextButton.callOnClick();
    }

    @Override
    public void onPhotoSelected(String path) {

        // An empty path does not deselect Next.
        if (path != null && !path.equals("")) {
            nextButton.setSelected(true);
        }
        this.photoPath = path;
    }

    /**
     * 获取自己的资料
     */
    public void loadUserInfo() {
        // Called after a failed avatar upload: it fetches this user's profile and, when the
        // profile has a photo, retries the profile update with that photo's URL.
        RESTfulFactory.getInstance().createJson(DataService.class)
                .getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("ant", "SetUpUserInfoActivity onError: "+ e.toString() );
                        // A failed fetch hides the loading view and shows update_info_error; the
                        // upload flag was already reset by the caller.
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(SetupUserInfoActivity.this, getResources().getString(R.string.update_info_error), Toast.LENGTH_SHORT).show();

                    }

                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onNext(Object s) {

                        handleUserInfoResponse((JSONObject) s);
                    }

                    @SuppressLint("ResourceAsColor")
                    public void handleUserInfoResponse(JSONObject jsonObject) {
                        String JsonResult = jsonObject.toString();
                            Log.e("ant", "SetUpUserInfoActivity in  onNext: "+JsonResult);

                        try {

                            int jsoncode=jsonObject.getInt("code");
                            Log.e("IM_SDK", "onNext: jsoncode:  "+jsoncode);
                            // Code 1 means the profile came back. Any other code or a
                            // JSONException is only logged and does nothing further.
                            if(jsoncode ==1){
                                UserProfile info = JsonUtils.getUserProfile(JsonResult);
                                if(info !=null){
                                    // The parsed profile is saved locally before its photos are
                                    // read.
                                    SaveUserInfoUtils.saveUserInfo(info);
                                }
                                // The first photo in the list is taken as the avatar. An empty
                                // list ends the attempt with update_error and lets Done be pressed
                                // again.
                                if (info.getPhotos().size()!=0){
                                    avatarUrl = info.getPhotos().get(0).getPic();
                                    uploadProfile();
                                }else {
                                    Toast.makeText(SetupUserInfoActivity.this, R.string.update_error, Toast.LENGTH_SHORT).show();
                                    loadingView.setVisibility(View.GONE);
                                    photoUploadIdle = true;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }


    /**
     * Called from the Next handler once the date passes every check. It moves to the photo step at
     * full progress, changes the Next label to "done", and leaves Next deselected until
     * onPhotoSelected gets a path.
     */
    public void submitBirthday(String birth) {
        Util.hideKeyboard(this);
        birthday = birth;
        showPhotoFragment();
        progressBar.setProgress(100);
        nextButton.setText(getResources().getString(R.string.done));

        if (MyApplication.isDebugMode()) {
            Toast.makeText(SetupUserInfoActivity.this, "生年为" + birthday, Toast.LENGTH_SHORT).show();
        }
        nextButton.setSelected(false);
    }

    @Override
    public void onBackPressed() {
        // System back follows the on-screen back button, with two differences: on the gender step
        // it only finishes, without restarting the login screen, and it never changes the Next
        // label or selection.
        if (genderFragment != null && genderFragment.isVisible()) finish();
        else if (nameFragment != null && nameFragment.isVisible()) {
            progressBar.setProgress(50);
            showGenderFragment();
        } else if (birthdayFragment != null && birthdayFragment.isVisible()) {
            progressBar.setProgress(70);
            showNameFragment();
        }else if (photoFragment != null && photoFragment.isVisible()) {
            // While an upload is running the press is ignored: neither the previous step nor super
            // runs.
            if (photoUploadIdle) {
                progressBar.setProgress(85);
                showBirthdayFragment();
            }
        } else super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key and passes it on, so key handling stays as in the parent class.
        Log.e("IM_SDK", "onKeyDown: keyCode = "+keyCode+"  event = "+event.getFlags() );
        return super.onKeyDown(keyCode, event);
    }
}
