/*
 * Edits the signed-in user's own profile, but the screen shows only what the "UserInfo"
 * preferences hold, never the server replies directly. A tap opens the picker, About Me or
 * Instagram login. A picker result comes back through onActivityResult and is uploaded by
 * sendPhoto, addVideo or changeAvatar. Each upload goes through run, which shows the progress bar
 * and delivers the reply on the main thread. A photo edit changes the in-memory list and writes it
 * to the "photos" preference. Writing a watched key fires prefsListener, which rebuilds the views
 * through bindProfile.
 */
package com.lorrelio.sniper.personal;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.InsLoginActivity;
import com.lorrelio.sniper.activity.VideoPlayActivity;
import com.lorrelio.sniper.base.BaseActivity;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.personal.select.SelectActivity;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.HttpResponse;
import com.lorrelio.sniper.utils.PermissionUtil;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.utils.service.RetrofitCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Edits the own profile: avatar, photos and video, about me and Instagram. Every change ends with
 * SaveUserInfoUtils.UpdateUserInfo(), and the views follow the "UserInfo" preferences.
 */
public class MyProfileActivity extends BaseActivity {
    /**
     * The first three codes tell onActivityResult what a picker result is for; REQUEST_STORAGE
     * marks the permission request made before adding media.
     */
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_REPLACE = 2;
    private static final int REQUEST_AVATAR = 3;
    private static final int REQUEST_STORAGE = 4;

    private ImageView avatarImage;
    private LinearLayout photosLayout;
    private TextView addText;
    private View aboutMeRow;
    private TextView descText;
    private View instagramRow;
    private TextView instagramText;
    private View uploadProgress;

    private SharedPreferences userPrefs;
    /**
     * In-memory copy of the "photos" preference; bindProfile replaces it whole on each run and
     * never leaves it null.
     */
    private List<PictureInfo> photos = new ArrayList<>();
    /**
     * Id of the photo being replaced while the picker is open.
     */
    private String replacePid;

    // Held in a field: the preferences keep their listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                    // Only keys this screen shows trigger a rebuild; other writes to the same
                    // preferences file, such as the session token, are ignored.
                    if ("photos".equals(key) || "avatar".equals(key) || "desc".equals(key)
                            || "isInsPhotoOn".equals(key) || "instgramId".equals(key)) {
                        bindProfile();
                    }
                }
            };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_my_profile);
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    public void findViews() {
        avatarImage = (ImageView) findViewById(R.id.iv_avatar);
        photosLayout = (LinearLayout) findViewById(R.id.ll_photos);
        addText = (TextView) findViewById(R.id.tv_add);
        aboutMeRow = findViewById(R.id.ll_about_me);
        descText = (TextView) findViewById(R.id.tv_desc);
        instagramRow = findViewById(R.id.ll_instagram);
        instagramText = (TextView) findViewById(R.id.tv_instagram);
        uploadProgress = findViewById(R.id.pb_upload);
    }

    @Override
    protected void afterViewFound() {
        // Registered here and removed in onDestroy, so writes after the screen closes no longer
        // reach its views.
        userPrefs = ResProvider.sharePreferences("UserInfo");
        userPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
        setListeners(avatarImage, addText, aboutMeRow, instagramRow);
        bindProfile();
    }

    @Override
    protected void onDestroy() {
        userPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_avatar:
                pickPhoto(REQUEST_AVATAR);
                break;
            case R.id.tv_add:
                // The video page of the picker reads MediaStore without asking for storage itself.
                if (PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                    startActivityForResult(new Intent(this, SelectActivity.class), REQUEST_ADD);
                } else {
                    // Both read and write are requested, but onRequestPermissionsResult opens the
                    // picker on the first result alone.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                }
                break;
            case R.id.ll_about_me:
                startActivity(new Intent(this, AboutMeActivity.class));
                overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                break;
            case R.id.ll_instagram:
                // InsLoginActivity sends the token and writes the Instagram preferences itself.
                startActivity(new Intent(this, InsLoginActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the read permission, is checked; a denial or an empty result array
        // leaves the screen unchanged.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, SelectActivity.class), REQUEST_ADD);
        }
    }

    /**
     * Picker with the photo page only.
     */
    private void pickPhoto(int requestCode) {
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("isfromSetup", true);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing intent ends here; replacePid keeps its value until the
        // next tap on a photo sets it.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String filePath = data.getStringExtra("filePath");
        String videoPath = data.getStringExtra("video_path");
        switch (requestCode) {
            case REQUEST_ADD:
                // filePath wins if both paths are set; a video reaches addVideo only when no photo
                // path came back.
                if (filePath != null) {
                    sendPhoto(null, filePath);
                } else if (videoPath != null) {
                    addVideo(videoPath);
                }
                break;
            case REQUEST_REPLACE:
                // Only a photo can replace an entry, so a video result under this code is dropped.
                if (filePath != null) {
                    sendPhoto(replacePid, filePath);
                }
                break;
            case REQUEST_AVATAR:
                if (filePath != null) {
                    changeAvatar(filePath);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows avatar, photos/videos, desc and Instagram id from the "UserInfo" preferences.
     */
    private void bindProfile() {
        String avatar = userPrefs.getString("avatar", "");
        if (!TextUtils.isEmpty(avatar)) {
            PicassoUtils.with(this).load(avatar).placeholder(R.drawable.placeholder).fit().centerCrop().into(avatarImage);
        }

        // Gson returns null for the empty string, which is the default when nothing is stored yet,
        // hence the fallback to an empty list below.
        List<PictureInfo> stored = new Gson().fromJson(userPrefs.getString("photos", ""),
                new TypeToken<List<PictureInfo>>() {
                }.getType());
        photos = stored == null ? new ArrayList<PictureInfo>() : stored;
        // Each bind rebuilds the strip from scratch, so clearing first keeps thumbnails from
        // doubling up.
        photosLayout.removeAllViews();
        // Each thumbnail is 90 by 160 dp with an 8 dp gap to its right; Picasso resizes to the
        // same pixel size, so the bitmap matches the view.
        int width = PixelUtils.getPxByDp(90);
        int height = PixelUtils.getPxByDp(160);
        for (final PictureInfo info : photos) {
            ImageView item = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.rightMargin = PixelUtils.getPxByDp(8);
            item.setLayoutParams(params);
            item.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The grey fill shows while an image loads and stays for an entry without a pic URL.
            item.setBackgroundColor(Color.parseColor("#eeeeee"));
            if (!TextUtils.isEmpty(info.getPic())) {
                PicassoUtils.with(this).load(info.getPic()).resize(width, height).centerCrop().into(item);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A video entry plays; a photo entry is replaced by a new pick.
                    if (!TextUtils.isEmpty(info.getVideo())) {
                        Intent intent = new Intent(MyProfileActivity.this, VideoPlayActivity.class);
                        intent.putExtra("video_path", info.getVideo());
                        startActivity(intent);
                    } else {
                        // Kept in a field because the id must outlive this click until
                        // onActivityResult handles REQUEST_REPLACE.
                        replacePid = info.getId();
                        pickPhoto(REQUEST_REPLACE);
                    }
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press deletes any entry, video or photo alike, after confirmation.
                    confirmDelete(info);
                    return true;
                }
            });
            photosLayout.addView(item);
        }

        descText.setText(userPrefs.getString("desc", ""));
        // The Instagram id shows only while isInsPhotoOn is "1"; otherwise the text is empty even
        // when an id is stored.
        instagramText.setText("1".equals(userPrefs.getString("isInsPhotoOn", ""))
                ? userPrefs.getString("instgramId", "") : "");
    }

    private void confirmDelete(final PictureInfo info) {
        // The dialog has no title or message, only Delete and Cancel; Cancel just dismisses it.
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhoto(info);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Saves the list as pref "photos", then fetches the whole profile again.
     */
    private void savePhotos() {
        // Writing "photos" fires prefsListener, so bindProfile redraws the strip from this list
        // before the server refresh returns.
        userPrefs.edit().putString("photos", new Gson().toJson(photos)).apply();
        SaveUserInfoUtils.UpdateUserInfo();
    }

    /**
     * Uploads a photo: a new one when pid is null, else in place of the photo with that id.
     */
    private void sendPhoto(final String pid, String path) {
        // The progress callback only logs, so the bar from run is the only visible sign of the
        // upload.
        MultipartBody.Part part = Util.getUploadPhotoMultipartBody(new File(path), progressCallback());
        run(pid == null ? service().uploadPhoto(part) : service().updatePhotos(pid, part),
                new Action1<HttpResponse<PictureInfo>>() {
                    @Override
                    public void call(HttpResponse<PictureInfo> response) {
                        PictureInfo info = response.getData();
                        // A reply with no pic URL counts as a failure: the list and the preference
                        // stay unchanged.
                        if (info == null || TextUtils.isEmpty(info.getPic())) {
                            failed();
                            return;
                        }
                        if (pid == null) {
                            photos.add(info);
                        } else {
                            // Every entry with the matching id is swapped; if none matches, the
                            // list is saved unchanged.
                            for (int i = 0; i < photos.size(); i++) {
                                if (TextUtils.equals(photos.get(i).getId(), pid)) {
                                    photos.set(i, info);
                                }
                            }
                        }
                        savePhotos();
                    }
                });
    }

    private void deletePhoto(final PictureInfo info) {
        run(service().deletePhotos(info.getId()), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject result) {
                // By id: the list may have been read again from the preferences meanwhile.
                for (int i = photos.size() - 1; i >= 0; i--) {
                    if (TextUtils.equals(photos.get(i).getId(), info.getId())) {
                        // Walking backwards keeps the indexes of entries not yet visited valid
                        // after each removal.
                        photos.remove(i);
                    }
                }
                savePhotos();
            }
        });
    }

    /**
     * The reply names no photo, so the new entry comes with the refreshed profile.
     */
    private void addVideo(String path) {
        File file = new File(path);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("video/*"), file));
        run(service().addVideo(part), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject result) {
                SaveUserInfoUtils.UpdateUserInfo();
            }
        });
    }

    /**
     * The new avatar URL comes with the refreshed profile.
     */
    private void changeAvatar(String path) {
        // Uses the same multipart helper as photo uploads; the avatar view changes only once the
        // refreshed profile writes the "avatar" key that prefsListener watches.
        run(service().changeAvatar(Util.getUploadPhotoMultipartBody(new File(path), progressCallback())),
                new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject result) {
                        SaveUserInfoUtils.UpdateUserInfo();
                    }
                });
    }

    private DataService service() {
        return RESTfulFactory.getInstance().create(DataService.class);
    }

    private RetrofitCallback progressCallback() {
        return new RetrofitCallback() {
            @Override
            public void onSuccess(Call call, Response response) {
            }

            @Override
            public void onLoading(long total, long progress) {
                // Progress is only logged, never shown on screen.
                Log.e(TAG, "onLoading: " + progress + "/" + total);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }
        };
    }

    /**
     * Runs the request on io with the progress bar shown; a null reply or an error toasts.
     */
    private <T> void run(Observable<T> request, final Action1<T> done) {
        // The bar is shown before subscribing and hidden again in onNext or onError.
        uploadProgress.setVisibility(View.VISIBLE);
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<T>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: " + e.getMessage());
                        uploadProgress.setVisibility(View.GONE);
                        failed();
                    }

                    @Override
                    public void onNext(T t) {
                        uploadProgress.setVisibility(View.GONE);
                        // A null item is reported like an error, so done never receives null.
                        if (t == null) {
                            failed();
                        } else {
                            done.call(t);
                        }
                    }
                });
    }

    private void failed() {
        Toast.makeText(this, R.string.update_error, Toast.LENGTH_SHORT).show();
    }

    public void back(View v) {
        finish();
        // The reverse of the slide used to open About Me, set after finish so that it applies to
        // this exit.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The same exit slide as back, so the system back key and the back button leave the screen
        // alike.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
