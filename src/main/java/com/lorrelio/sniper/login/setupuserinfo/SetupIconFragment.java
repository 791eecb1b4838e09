/*
 * Lets the user choose a profile photo, previews it in a rounded image, and sends its file path to
 * the host through IconCallback. Tapping the add button, or the preview while
 * SetupUserInfoActivity.photoUploadIdle is true, starts SelectActivity for request code 11104. The
 * file path that activity returns is shown with Picasso, passed through
 * PhotoBitmapUtils.amendRotatePhoto, and then reported. A result for code 11101 instead carries a
 * content URI, which is resolved to a file path with DocumentsContract and MediaStore queries. On
 * success, each path swaps the add-photo card for the preview layout. The keyboard is hidden when
 * the view is created.
 */
package com.lorrelio.sniper.login.setupuserinfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.personal.select.SelectActivity;
import com.lorrelio.sniper.utils.PhotoBitmapUtils;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;

public class SetupIconFragment extends BaseFragment {
    /**
     * addPhotoCard is visible until a photo is chosen; after that, showPhotoLayout replaces it.
     */
    private View addPhotoCard, addPhotoButton;
    private View showPhotoLayout;
    private RoundedImageView photoImage;
    private IconCallback callback;
    private View cardView;

    public SetupIconFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IconCallback) {
            callback = (IconCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_icon, container, false);
        bindViews(view);
        hideKeyboard();
        return view;
    }

    private void bindViews(View view) {
        addPhotoCard = view.findViewById(R.id.cv_add_photo);
        addPhotoButton = view.findViewById(R.id.add_photo);
        photoImage = view.findViewById(R.id.iv_photo);
        showPhotoLayout = view.findViewById(R.id.rl_show_photo);
        cardView = view.findViewById(R.id.cardView);
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-picking from the preview depends on the activity's static idle flag, while
                // the add button below opens the picker without that check.
                if (SetupUserInfoActivity.photoUploadIdle) {
                    openPhotoPicker();
                }
            }
        });
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoPicker();
            }
        });
    }

    private void openPhotoPicker() {
        Intent intent = new Intent(getActivity(), SelectActivity.class)
                .putExtra("isfromSetup", true);
    // 11104 is the request code that onActivityResult matches to read the returned "filePath"
    // extra.
    startActivityForResult(intent, 11104);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are dropped for every request code before the switch is
        // reached.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 11101:
                if (intent != null) {
                    //兼容版本
                    if (Build.VERSION.SDK_INT > 19) {
                        handleDocumentIntent(intent);
                    } else {
                        setPhotoFromIntent(intent);
                    }
                }
                break;
            case 11104:
                if (intent != null) {
                    String path = intent.getExtras().getString("filePath");
                    Log.e(className, "注册界面onActivityResult: "+path);
                    // The preview loads the path as returned, while the host receives the path
                    // produced by amendRotatePhoto.
                    PicassoUtils.with(getActivity())
                            .load(new File(path))
                            .fit()
                            .centerCrop().into(photoImage);
                    String  rotatedPath = PhotoBitmapUtils.amendRotatePhoto(path, getContext());
                    callback.onPhotoSelected(rotatedPath);
                    addPhotoCard.setVisibility(View.GONE);
                    showPhotoLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private void setPhotoFromIntent(Intent intent) {
        Uri uri = intent.getData();
        // A null selection means the first row the URI returns supplies the DATA column.
        String imagePath = queryImagePath(uri, null);
        if (imagePath != null) {
            PicassoUtils.with(getActivity())
                    .load(new File(imagePath))
                    .fit()
                    .centerCrop().into(photoImage);
            addPhotoCard.setVisibility(View.GONE);
            showPhotoLayout.setVisibility(View.VISIBLE);
            callback.onPhotoSelected(imagePath);

        }
    }

    @TargetApi(19)
    private void handleDocumentIntent(Intent intent) {
        String imagePath = null;
        Uri uri = intent.getData();
        Log.d("uri=intent.getData :", uri + "");
        if (DocumentsContract.isDocumentUri(getActivity(), uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            Log.d("getDocumentId(uri) :", docId + "");
            Log.d("uri.getAuthority() :", uri.getAuthority() + "");
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String selection = MediaStore.Images.Media._ID + "=" + docId.split(":")[1];
                imagePath = queryImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = queryImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = queryImagePath(uri, null);
        }
        // When no path was resolved, the UI and the host are left unchanged.
        if (imagePath != null) {
            PicassoUtils.with(getActivity())
                    .load(new File(imagePath))
                    .fit()
                    .centerCrop().into(photoImage);
            addPhotoCard.setVisibility(View.GONE);
            showPhotoLayout.setVisibility(View.VISIBLE);
            callback.onPhotoSelected(imagePath);
        }
    }

    /**
     * Queries all columns with the given selection and reads MediaStore's DATA column from the
     * first row. It returns null when the cursor is null or empty, and closes the cursor whenever
     * one is returned.
     */
    private String queryImagePath(Uri uri, String selection) {
        String imagePath = null;
        Cursor cursor = getActivity().getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Uses the activity's current focus, which may be another step's input. It hides the keyboard
     * only when that view has a window token and the input method reports itself active.
     */
    protected void hideKeyboard() {
        View view = getActivity().getCurrentFocus();

        if (view != null && view.getWindowToken() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public interface IconCallback {
        void onPhotoSelected(String filePath);
    }
}
