/*
 * Screen for editing a free-text profile description limited to 500 characters. findViews loads
 * the saved text from the "UserInfo" preferences and fills the editor and the counter. It then
 * attaches a TextWatcher that trims overflow, updates the remaining-count label and swaps the two
 * commit icons. Tapping the enabled icon sends the text through DataService.updateInfo on an IO
 * thread and finishes the activity right away. The local copy in preferences is rewritten only
 * when the request emits a result. Both back paths play the same slide-out animation.
 */
package com.lorrelio.sniper.personal;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseActivity;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AboutMeActivity extends BaseActivity {
    private EditText contentEditText;
    private TextView countText;
    /**
     * Used both to trim the text and to build the counter label, which shows remaining/max.
     */
    private int maxLength = 500;
    private ImageView commitIcon;
    private ImageView cannotCommitIcon;
    private SharedPreferences userPrefs;

    @Override
    protected void afterViewFound() {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_about_me);
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void findViews() {
        cannotCommitIcon = (ImageView) findViewById(R.id.iv_cannot_commit);
        commitIcon = (ImageView) findViewById(R.id.iv_commit);
        contentEditText = (EditText) findViewById(R.id.et_content);
        countText = (TextView) findViewById(R.id.tv_count);
        // Kept as a field because saveDesc's onNext writes the accepted text back to it.
        userPrefs = ResProvider.sharePreferences("UserInfo");
        String desc = userPrefs.getString("desc", "");
        // With no saved text, the hint is shown and the counter reads "500/500". Saved text of 120
        // characters reads "380/500", and the cursor is placed at its end.
        if (desc.equals("")) {
            contentEditText.setHint(R.string.profile_about_hint);
            countText.setText(maxLength + "/" + maxLength);
        } else {
            contentEditText.setText(desc);
            contentEditText.setTextColor(getResources().getColor(R.color.color_de000000));
            contentEditText.setSelection(desc.length());
            countText.setText(String.valueOf(maxLength - desc.length()) + "/" + maxLength);
        }
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                contentEditText.setTextColor(getResources().getColor(R.color.color_de000000));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contentEditText.setTextColor(getResources().getColor(R.color.color_de000000));
            }

            @Override
            public void afterTextChanged(final Editable s) {
                contentEditText.setTextColor(getResources().getColor(R.color.color_de000000));
                // While text is present, the commit icon is shown and a fresh click listener is
                // attached on each change. The Editable it captures is live, so the text sent is
                // whatever it holds at tap time.
                if (s.length() != 0) {
                    cannotCommitIcon.setVisibility(View.GONE);
                    commitIcon.setVisibility(View.VISIBLE);
                    commitIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // finish runs right after the request is started, so its result is
                            // handled after the activity has been told to close.
                            saveDesc(s);
                            finish();
                        }
                    });
                } else {
                    cannotCommitIcon.setVisibility(View.VISIBLE);
                    commitIcon.setVisibility(View.GONE);
                    contentEditText.setHint(R.string.profile_about_hint);
                }
                // Deleting inside afterTextChanged runs the watcher again on the trimmed text. For
                // example, pasting up to 510 characters removes the last 10, and the label then
                // reads "0/500".
                if (s.length() > maxLength) {
                    s.delete(maxLength, s.length());
                }
                countText.setText(String.valueOf(maxLength - s.length()) + "/" + maxLength);
            }
        });
    }

    private void saveDesc(final Editable s) {
        Map<String, Object> desc = new HashMap<>();
        // The request body is a single "desc" entry holding the text as a String.
        desc.put("desc", s.toString());
        RESTfulFactory.getInstance().create(DataService.class).updateInfo(desc)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("msc", "AboutMe 更新Aboutme失败");
                        Toast.makeText(AboutMeActivity.this, R.string.update_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Object o) {
                        // Assumes updateInfo emits a JSONObject.
                        JSONObject result = (JSONObject) o;
                        Log.e("msc", "AboutMe" + result.toString() + " 更新Aboutme成功");
                        // Written only after the server reply, so a failed update keeps the
                        // previously saved description.
                        userPrefs.edit().putString("desc", s.toString()).commit();
                    }
                });
    }

    /**
     * Takes a View so it can serve as a click handler. It plays the same exit animation as the
     * system back key.
     */
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after the call that finishes the activity, so the slide-out
        // replaces the default exit animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

}
