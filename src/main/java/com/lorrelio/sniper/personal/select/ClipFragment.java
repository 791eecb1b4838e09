/*
 * Crops a picked photo and hands the saved result to the host. bindViews fits a 9:16 box inside
 * the image only to choose a decode sample size, then loads the reduced bitmap into cropView. The
 * OK button saves the cropped bitmap under the app's files directory and calls onClipDone, while
 * back or a failed crop calls onClipCanceled. The host receives these calls only if it implements
 * ClipCallback, as checked in onAttach.
 */
package com.lorrelio.sniper.personal.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.personal.select.crop.util.ImageSaver;
import com.lorrelio.sniper.personal.select.crop.view.CropImageView;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PhotoBitmapUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.clicklistener.OnCoolDownClickListener;

import java.io.File;

public class ClipFragment extends BaseFragment {
    private CropImageView cropView;
    private View okView;
    private View backView;
    private ClipCallback callback;
    private boolean isCropping = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a ClipCallback host, callback stays null and both buttons only clear the image.
        if (context instanceof ClipCallback) {
            callback = (ClipCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clip, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        cropView = view.findViewById(R.id.clip_view);
        backView = view.findViewById(R.id.back);
        okView = view.findViewById(R.id.clip_ok);
        setClickListeners();
        // 添加解析旋转方向及缩放
        String amendPath = PhotoBitmapUtils.amendRotatePhoto(getArguments().getString("path"), getContext());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Requires a "path" argument. This first decode reads only the image dimensions into
        // options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(amendPath, options);

        int width = options.outWidth;
        int height = options.outHeight;
        Log.e(className, "initialise: " + width + "  " + height);
        int screenWidth = DeviceUtils.getScreenWidth();
        int screenHeight = DeviceUtils.getScreenHeight();
        Log.e(className, "initialise: " + screenWidth + "  " + screenHeight);
        float cropHeight = 0;
        float cropWidth = 0;
        // Fits the largest 9:16 box into the image. For example, 4000x3000 is height-bound and
        // gives 1687.5x3000, while 1080x2400 is width-bound and gives 1080x1920.
        if (width > height || width / 0.5625F > height){
            cropWidth = height * 0.5625F;
            cropHeight = height;
        } else{
            cropWidth = width;
            cropHeight = width / 0.5625F;
        }

        // Each ratio stays 0 when that side of the box already fits the screen.
        float widthRatio = 0;
        float heightRatio = 0;
        if (cropWidth > screenWidth) {
            widthRatio = cropWidth / screenWidth;
        }

        if (cropHeight > screenHeight) {
            heightRatio = cropHeight / screenHeight;
        }
        float ratio = Math.max(widthRatio, heightRatio);

        // Rounds the larger overshoot up to a whole sample size, and a box that fits gives 1,
        // which is full size. With the 1687.5x3000 box on a 1080x1920 screen both ratios are
        // 1.5625, so the sample size is 2. An exact ratio of 2.0 gives 3.
        int ceilSampleSize = (int) ratio + 1;
        options.inSampleSize = ceilSampleSize;
        options.inJustDecodeBounds = false;
// Load the bitmap in.
        Bitmap bm = BitmapFactory.decodeFile(amendPath, options);
        cropView.setImageBitmap(bm);
    }

    private void setClickListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the preview bitmap before telling the host to cancel.
                cropView.setImageBitmap(null);
                if (callback != null) {
                    callback.onClipCanceled();
                }
            }
        });

        okView.setOnClickListener(new OnCoolDownClickListener() {
            @Override
            public void onClickWithCD(View v) {
                // isCropping is set before the crop and reset once the result is saved or
                // rejected.
                if (!isCropping) {
                    isCropping = true;
                    Bitmap result = cropView.getCroppedImage();
                    if (result != null) {
                        Log.e(className, "onClickWithCD: croppedImage " + result.getWidth() + "  " + result.getHeight());
                        // Saved under the app's internal files directory; the folder is created on
                        // first use.
                        File folder = new File(ResProvider.application().getFilesDir(),
                                "Heyoo");
                        //判断文件夹是否存在。
                        if (!folder.exists()) {
                            //文件夹不存在则创建文件夹。
                            folder.mkdirs();
                        }

                        // The current time in milliseconds names the file, so successive crops get
                        // distinct names.
                        String fileName = String.valueOf(System.currentTimeMillis());
                        File outPutFile = ImageSaver.saveBitmap(folder.getPath(), result, fileName, 100, true);
                        if (callback != null) {
                            callback.onClipDone(outPutFile.getPath());
                        }
                    } else {
                        // A null crop is reported with a failure toast and then treated like a
                        // cancel.
                        Toast.makeText(getContext(), getResources().getString(R.string.clip_failed), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onClipCanceled();
                        }
                    }
                    isCropping = false;
                }
                // Runs after every tap, including one skipped by the isCropping check, so the
                // preview is always cleared.
                cropView.setImageBitmap(null);
            }
        });
    }
}
