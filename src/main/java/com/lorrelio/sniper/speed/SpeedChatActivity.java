/*
 * Runs a one-to-one chat screen for the partner named by the "identify" intent extra. A
 * ChatPresenter loads, sends and looks up users, and a ChatAdapter draws the messages. findViews
 * needs the presenter built in setUpPresenter, and afterViewFound needs the views found in
 * findViews. The presenter reports back through the ChatView methods, which fill the list, the
 * header and an empty-chat tip card. Clicks toggle a panel of extra inputs or start picture
 * picking and photo capture, whose results come back in onActivityResult. Layout listeners keep
 * the list at its last item and slide the input bar in when the root view shrinks.
 */
package com.lorrelio.sniper.speed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.TravelDetailForLikeMeActivity;
import com.lorrelio.sniper.chat.ChatAdapter;
import com.lorrelio.sniper.chat.ChatCallback;
import com.lorrelio.sniper.chat.ChatPresenter;
import com.lorrelio.sniper.chat.ChatView;
import com.lorrelio.sniper.login.LoginActivityEx;
import com.lorrelio.sniper.model.ChatMessage;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.utils.DateUtils;
import com.lorrelio.sniper.utils.IntentUtils;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.utils.analytic.AnalyticActivity;
import com.squareup.picasso.Picasso;
import com.tencent.imsdk.TIMMessage;

import java.io.File;
import java.text.ParseException;
import java.util.List;

public class SpeedChatActivity extends AnalyticActivity implements View.OnLayoutChangeListener,
        ChatView, ChatCallback{

    private RecyclerView messageList;
    private View rootView;
    /**
     * Tip card shown only while the history is empty. It is hidden when messages arrive, when it
     * is closed, or after the greeting is sent.
     */
    private  View tipLayout;
    private View tipCloseButton;
    private View tipContinueButton;
    private TextView tipDescText;
    private TextView schoolText;
    private TextView timeText;



    /**
     * Its selected state mirrors morePanel: selected while the panel is visible.
     */
    private ImageView moreButton;

    private ChatAdapter messageAdapter;

    private ChatPresenter presenter;

    private EditText inputEditText;

    /**
     * Shown and hidden together with morePanel. Tapping it closes the panel.
     */
    private RelativeLayout coverLayout;

    private LinearLayout morePanel;

    private ImageView selectPictureButton;

    private ImageView takePhotoButton;

    private ImageView sendButton;

    private TextView nameText;

    private ImageView iconImage;

    private View backButton;

    private LinearLayout editParent;

    /**
     * Folder under the external storage root that holds captured photos.
     */
    private String photoDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "ggwp";

    private String photoPath;

    /**
     * Starts as the photo folder itself. takePhoto replaces it with the target jpg, and
     * onActivityResult reads it, so a capture result relies on takePhoto having run in this
     * instance.
     */
    private File photoFile = new File(photoDir);

    private String identify;

    @Override
    protected void afterViewFound() {
        rootView.addOnLayoutChangeListener(this);
        initGestures();
        // With no current user, the school and time views keep their layout defaults.
        UserInformation information = presenter.getCurrentUser();
        if (information != null){
            String time = information.getTime();
            String school = information.getSchool();
            try {
                // A null school throws NullPointerException here, which is caught, so the time
                // line is skipped as well.
                if(school.equals("")){
                    schoolText.setVisibility(View.GONE);
                }else{
                    schoolText.setVisibility(View.VISIBLE);
                    schoolText.setText(school);

                }
                // The time is in seconds, so it is multiplied by 1000 for milliseconds. For
                // example, "1500000000" becomes 1500000000000L. An empty or non-numeric string
                // throws NumberFormatException, caught below, and the time text stays unchanged.
                timeText.setText(DateUtils.longToString(Long.parseLong(time)*1000,"yyyy MM dd hh:mm"));
            } catch (ParseException e) {
                e.printStackTrace();
            }catch (NullPointerException e){
                e.printStackTrace();
            }catch (NumberFormatException e){
                e.printStackTrace();
            }

        }
    }

    private void initGestures(){
        // Only a single tap is acted on. onDown, onScroll and onFling return false, so those
        // touches stay with the RecyclerView's own scrolling.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // A tap on the list closes the extra-input panel with its cover and hides the
                // keyboard.
                Log.e(TAG, "onSingleTapUp: ");
                if(morePanel.getVisibility() == View.VISIBLE){
                    morePanel.setVisibility(View.GONE);
                    coverLayout.setVisibility(View.GONE);
                    moreButton.setSelected(false);
                }
                Util.hideKeyboard(SpeedChatActivity.this);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        });
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns the detector's result, so only the gestures it consumes are kept from
                // the list.
                return  gestureDetector.onTouchEvent(event);
            }
        });
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                Log.e(TAG, "onLayoutChange: mRecyclerView");
                // Any layout change of the list, for example a height change, jumps it back to the
                // newest message.
                messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
            }
        });
    }


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_chat);
    }

    @Override
    public void setUpPresenter() {
        // The extra may be absent, in which case null is passed to the presenter unchanged.
        identify = getIntent().getStringExtra("identify");
        presenter = new ChatPresenter(identify,this,this);
    }

    @Override
    public void findViews() {
        messageList = ((RecyclerView) findViewById(R.id.chat_recycler_view));
        rootView = findViewById(R.id.root_view);
        coverLayout = ((RelativeLayout) findViewById(R.id.chat_cover));

        // This screen has no speed like panel, so the adapter's hooks for the panel and for the
        // partner's like messages do nothing.
        messageAdapter = new ChatAdapter(this, this, new SpeedChatInitializer() {
            @Override
            public void checkSpeedLike() {
            }
        }, new ChatAdapter.OnCustomMessageListener() {
            @Override
            public void onCustomMessage(TIMMessage msg) {
            }
        });
        messageList.setAdapter(messageAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);

        inputEditText = (EditText) findViewById(R.id.chat_edit_text);
        editParent = ((LinearLayout) findViewById(R.id.edit_parent));


        moreButton = (ImageView) findViewById(R.id.chat_more);
        sendButton = (ImageView) findViewById(R.id.chat_send);
        selectPictureButton = (ImageView) findViewById(R.id.chat_select_picture);
        takePhotoButton = (ImageView) findViewById(R.id.chat_take_photo);
        morePanel = ((LinearLayout) findViewById(R.id.chat_more_layout));

        tipLayout = findViewById(R.id.chat_t_layout);
        tipCloseButton = findViewById(R.id.chat_t_close);
        tipContinueButton = findViewById(R.id.chat_t_continue);
        tipDescText = (TextView) findViewById(R.id.chat_t_desc);
        schoolText = ((TextView) findViewById(R.id.school));
        timeText = ((TextView) findViewById(R.id.time_match));



        backButton = findViewById(R.id.back);

        nameText = ((TextView) findViewById(R.id.chat_name));

        iconImage = ((ImageView) findViewById(R.id.chat_icon));



        // These are the views whose ids the onClick switch below handles.
        setListeners(moreButton,sendButton,selectPictureButton,takePhotoButton,
                coverLayout,tipCloseButton,backButton,tipContinueButton,iconImage);

        // Needs the presenter from setUpPresenter, so this must run after it.
        presenter.bindInputWatcher(inputEditText);

        inputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "onClick: ");
                // Opening the keyboard from the input closes the extra-input panel the same way a
                // tap on the list does, keeping cover and button state in step.
                if(morePanel.getVisibility() == View.VISIBLE){
                    morePanel.setVisibility(View.GONE);
                    coverLayout.setVisibility(View.GONE);
                    moreButton.setSelected(false);
                }
            }
        });
        // Focuses the input when the screen opens.
        inputEditText.setFocusable(true);
        inputEditText.setFocusableInTouchMode(true);
        inputEditText.requestFocus();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.chat_more:
                // Toggles the panel, cover and button selection together, and hides the keyboard
                // in both cases.
                if(morePanel.getVisibility() != View.VISIBLE){
                    morePanel.setVisibility(View.VISIBLE);
                    coverLayout.setVisibility(View.VISIBLE);
                    moreButton.setSelected(true);
                }else {
                    morePanel.setVisibility(View.GONE);
                    coverLayout.setVisibility(View.GONE);
                    moreButton.setSelected(false);
                }
                Util.hideKeyboard(this);
                break;
            case R.id.chat_send:
                // sendInputText takes no argument while getInputText reads this field, so sending
                // has to happen before the field is cleared below. loadHistory then refreshes the
                // list.
                presenter.sendInputText();
                presenter.loadHistory();
                inputEditText.setText("");

                break;
            case R.id.chat_select_picture:
                analytic().logEvent("an_photo_input_click");
                pickPicture();
                break;
            case R.id.chat_take_photo:
                analytic().logEvent("an_camera_input_click");
                takePhoto();
                break;
            case R.id.chat_t_close:
                tipLayout.setVisibility(View.GONE);
                break;
            case R.id.chat_t_continue:
                analytic().logEvent("an_hi_input_click");
                // Sends a fixed greeting as the first message, then hides the tip card that
                // offered it.
                presenter.sendText("Hi!");
                presenter.loadHistory();
                inputEditText.setText("");
                tipLayout.setVisibility(View.GONE);
                break;
            case R.id.back:
                finish();
                break;
            case R.id.chat_cover:
                if(morePanel.getVisibility() == View.VISIBLE){
                    morePanel.setVisibility(View.GONE);
                    coverLayout.setVisibility(View.GONE);
                    moreButton.setSelected(false);
                }
                break;
            case R.id.chat_icon:
                onAvatarClick();
                break;
        }

    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // On the first call photoFile is still the folder, so this creates it before any photo
        // path inside it is used.
        if(!photoFile.exists()){
            photoFile.mkdirs();
        }
        // The file is named after the current time in milliseconds. At 1500000000000 it becomes
        // 1500000000000.jpg in photoDir.
        photoFile = new File(photoDir, "/" + System.currentTimeMillis() + ".jpg");
        photoPath = photoDir+"/" + System.currentTimeMillis() +".jpg";
        if(photoFile != null){
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            // The request code pairs with the 10086 case in onActivityResult.
            startActivityForResult(intent, 10086);
        }
    }


    @Override
    public String getInputText() {
        return inputEditText.getText().toString();
    }

    @Override
    public void showMessages(List<ChatMessage> list) {
        Log.e(TAG, "setMessageData: ");
        // A null or empty list only shows the tip card and leaves the adapter's messages as they
        // were. Otherwise the list is replaced and scrolled to its end.
        if(list!=null && list.size()!=0){
            tipLayout.setVisibility(View.GONE);
            messageAdapter.setMessages(list);
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
        }else {
            tipLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void appendMessages(List<ChatMessage> list) {
        Log.e(TAG, "addMessageData: ");
        // Passes the batch to the adapter's prependMessages, then shows the last item.
        messageAdapter.prependMessages(list);
        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    @Override
    public void setFaceUrl(String faceUrl) {
        // A null or empty URL is ignored, so the header icon and the adapter keep their previous
        // face.
        if(faceUrl != null && !"".equals(faceUrl)){

            Log.e(TAG, "setFaceUrl: faceUrl = " + faceUrl);
            Picasso.get().load(faceUrl).into(iconImage);
            messageAdapter.setFaceUrl(faceUrl);
        }
    }

    @Override
    public void setNickName(String nickName) {
        nameText.setText(nickName);
        // Puts the nickname into the placeholder of the chat_t_desc string for the tip card.
        String desc = String.format(getResources().getString(R.string.chat_t_desc), nickName);
        Log.e("msc", "setNickName: desc = " + desc);

        tipDescText.setText(desc);

    }

    @Override
    public void setHasInput(boolean hasInput) {
        sendButton.setSelected(hasInput);
    }

    @Override
    public void showUserInfo(UserInformation userInformation) {
        String time = userInformation.getTime();
        String school = userInformation.getSchool();
        try {
            // A null school is caught as NullPointerException, which also skips the time line. A
            // non-numeric time is caught as NumberFormatException.
            if(school.equals("")){
                schoolText.setVisibility(View.GONE);
            }else{
                schoolText.setVisibility(View.VISIBLE);
                schoolText.setText(school);
            }
            timeText.setText(DateUtils.longToString(Long.parseLong(time)*1000,"yyyy MM dd hh:mm"));
        } catch (ParseException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    @Override
    public void goToLogin() {
        // Finishing stops Back from returning to this chat after the login screen opens.
        startActivity(new Intent(this,LoginActivityEx.class));
        finish();
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(oldBottom != bottom){
            Log.e(TAG, "onLayoutChange: rootView\nbottom = "+bottom+"  oldBottom = " + oldBottom);
        }

        // root view shrank (keyboard shown): slide the input bar in from below
        if(bottom < oldBottom){
            // Worked example: with the bar at y = 1200, it is drawn from 1700 back to 1200 over
            // 300 ms, so it rises into place from below.
            float y = editParent.getY();
            Log.e(TAG, "onLayoutChange: start anim  y = "+y+"\nv1 = "+(oldBottom - y));
            final ValueAnimator valueAnimator = ObjectAnimator.ofFloat(500f + y, y).setDuration(300);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float)animation.getAnimatedValue();
                    editParent.setY(value);
                }
            });
            valueAnimator.start();
        }
        if(bottom<oldBottom){
            // When the visible height drops, the newest message is scrolled back into view.
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private void pickPicture(){
        // Below API 19 a generic content chooser is used, otherwise the media store picker. Both
        // use request code 11101.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent,11101);
        }else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent,11101);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11101:
                    if (data != null) {
                        // Above API 19 the result goes to sendPickedImage, and API 19 and below
                        // goes to sendImageFromIntent.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                            presenter.sendPickedImage(data);

                        } else {
                            presenter.sendImageFromIntent(data);
                        }
                    } else {
                        // With no returned data, a short toast is shown and nothing is sent.
                        Toast.makeText(this, "图片损坏，请重新选择", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 10086:
                    // With EXTRA_OUTPUT the camera may return null data. Both branches send the
                    // file at photoFile (the app runs on API 19 and later).
                    if (data != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            presenter.sendImage(photoFile.getAbsolutePath());
                        }
                    }else {
                        presenter.sendImage(photoFile.getAbsolutePath());
                    }
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter after the base class's own teardown.
        presenter.release();
    }

    @Override
    public void onAvatarClick() {
        // Opens the detail screen with type 1 for the current user, handing the user to
        // IntentUtils rather than as an intent extra. Does nothing while no current user is known.
        UserInformation information = presenter.getCurrentUser();
        if(information != null){
            Intent intent = new Intent(this,TravelDetailForLikeMeActivity.class);
            intent.putExtra("type",1);
            IntentUtils.setUserInformation(information);
            startActivity(intent);
        }
    }
}
