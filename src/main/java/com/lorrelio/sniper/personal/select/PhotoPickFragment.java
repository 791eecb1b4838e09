/*
 * Lets the user pick an image from the device's media store or take a new photo with a camera app.
 * On view creation MediaLoadTask queries thumbnails and images in the background, and its callback
 * joins thumbnail paths onto the images, keeps the full list in photoFiles and feeds PhotoAdapter
 * and BucketAdapter. Tapping a folder in the drop-down builds a filtered list from photoFiles for
 * the grid, and tapping a photo passes its path to the host's PhotoSelectListener. The camera path
 * checks permissions and writes the shot to a new file in the shared Pictures directory. On
 * success it returns that path to the host activity and finishes it.
 */
package com.lorrelio.sniper.personal.select;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.utils.PermissionUtil;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.BucketView;
import com.lorrelio.sniper.widget.SquareImageView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 文件选择
 */
public class PhotoPickFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Camera plus storage access, all checked together before the camera opens; the capture target
     * is created in the shared Pictures directory.
     */
    private static final String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Checked by MediaLoadTask before it queries the media store; if any is missing it requests
     * them with code 111 instead of loading.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /** 文件列表 */
    private RecyclerView photoList;
    /** 头部下拉信息 */
    private BucketView bucketView;
    /** 头部拉下窗口的列表 */
    private RecyclerView bucketList;
    /** 相册适配器 */
    private PhotoAdapter photoAdapter;
    /** 头部拉下窗口的列表适配器 */
    private BucketAdapter bucketAdapter;

    /** 头部的拍照 */
    private View cameraView;
    private boolean bucketShown;

    private Uri fileUri, cameraUri;
    /**
     * Target of the current capture, set in openCamera and read in onActivityResult to tell
     * whether anything was written or to delete it.
     */
    private File imageFile;

    /** 文件记录 */
    private List<FileBean> photoFiles = new ArrayList<>();

    /**
     * Host activity when it implements PhotoSelectListener; it stays null otherwise, and photo
     * taps then do nothing.
     */
    private PhotoSelectListener selectListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhotoSelectListener){
            selectListener = (PhotoSelectListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.item_pick_photo, container, false);
        initViews(root);
        // Loading starts only after initViews has created the adapters, since the load callback
        // writes into photoAdapter and bucketAdapter.
        loadPhotos();
        return root;
    }

    private void initViews(View root) {
        photoList = (RecyclerView) root.findViewById(R.id.rv_photo);
        bucketList = (RecyclerView) root.findViewById(R.id.rv_bucketList);
        cameraView = root.findViewById(R.id.img_camera);
        cameraView.setOnClickListener(PhotoPickFragment.this);
        bucketView = (BucketView) root.findViewById(R.id.gallery_bucket);
        bucketView.setOnBucketClickListener(new BucketView.OnBucketClickListener() {
            @Override
            public void onExpand() {
                showBuckets();
            }

            @Override
            public void onCollapse() {
                hideBuckets();
            }
        });
        //照片列表的适配器
        photoAdapter = new PhotoAdapter(getActivity());
        photoList.setAdapter(photoAdapter);
        photoList.setLayoutManager(new WrapContentGridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false));

        // The bucket adapter gets the grid, header and drop-down views so a folder tap can hide
        // the drop-down and reset the grid by itself.
        bucketAdapter = new BucketAdapter(getContext(), photoList, bucketView, bucketList);
        bucketList.setAdapter(bucketAdapter);
        bucketList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    /**
     * The callback runs on the main thread when MediaLoadTask finishes. Each file gets the
     * thumbnail path stored under its id, or null when none matched, which makes bindPhoto fall
     * back to the full image. photoFiles keeps the whole list for later folder filtering, while
     * the grid gets resultFiles as a separate list.
     */
    private void loadPhotos() {
        new MediaLoadTask(getContext(), new LoadCallback() {
            @Override
            public void onMediaLoaded(List<FileBean> files, List<GalleryPhotoBean> buckets, Map<String, String> thumbnails) {
                List<FileBean> resultFiles = new ArrayList<>();
                for (int i = 0; i<files.size(); i++){
                    FileBean file = files.get(i);
                    file.setThumbnailPath(thumbnails.get(file.getId()));
                    resultFiles.add(file);
                }
                // addAll appends rather than replaces, so each finished load adds its files to
                // those already kept.
                photoFiles.addAll(resultFiles);
                photoAdapter.setFiles(resultFiles);

                bucketAdapter.setBuckets(buckets);
            }
        }).execute();
    }

    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(getActivity(), PERMISSIONS_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 111 is the request code MediaLoadTask uses when storage access is missing; the
            // answer reruns the same load and thumbnail join as loadPhotos.
            case 111:
                new MediaLoadTask(getContext(), new LoadCallback() {
                    @Override
                    public void onMediaLoaded(List<FileBean> files, List<GalleryPhotoBean> buckets, Map<String, String> thumbnails) {
                        List<FileBean> resultFiles = new ArrayList<>();
                        for (int i = 0; i<files.size(); i++){
                            FileBean file = files.get(i);
                            file.setThumbnailPath(thumbnails.get(file.getId()));
                            resultFiles.add(file);
                        }
                        photoFiles.addAll(resultFiles);
                        photoAdapter.setFiles(resultFiles);

                        bucketAdapter.setBuckets(buckets);
                    }
                }).execute();
                break;
            // Camera permission answer; the camera opens only once all its permissions are granted.
            case 123://拍照权限
                if (hasCameraPermission()) {
                    openCamera();
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_camera://打开相机
                // Without all three camera permissions, a request with code 123 is made instead,
                // and the camera opens from onRequestPermissionsResult once they are granted.
                if (hasCameraPermission()) {
                    openCamera();
                } else {
                    //权限申请
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                            123, PERMISSIONS_CAMERA);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no app handles ACTION_IMAGE_CAPTURE or the target file could not be
     * created. The camera app writes the full-size shot into the file named by EXTRA_OUTPUT, and
     * code 10086 routes its answer to onActivityResult.
     */
    private void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            imageFile = createImageFile();
            if (imageFile != null){
                fileUri = Uri.fromFile(imageFile);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cameraUri = FileProvider.getUriForFile(getActivity(), "cn.example.officialcamerademo.fileprovider", imageFile);
                }else{
                    cameraUri = Uri.fromFile(imageFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(intent, 10086);
            }
        }
    }

    /**
     * Builds a prefix from "JPEG_" plus the current time in yyyyMMdd_HHmmss form; createTempFile
     * adds a part that makes the name unused and the ".jpg" suffix, so two shots in the same
     * second still get different files. Returns null when creation fails, for example when the
     * directory cannot be written.
     */
    private File createImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Only answers to openCamera's request code are handled.
            case 10086:
                // Some camera apps return null data when EXTRA_OUTPUT is set, so the written file
                // tells a shot; a cancel leaves it empty, and it is deleted.
                if (resultCode == Activity.RESULT_OK && imageFile.length() > 0) {
                    // The broadcast asks the media scanner to index the new photo so it appears in
                    // later media store queries; the path then goes back to the host activity as
                    // the "filePath" extra and the activity closes.
                    scanMediaFile(fileUri);
                    Intent intent = new Intent();
                    intent.putExtra("filePath", fileUri.getPath());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }else{
                    imageFile.delete();
                }
                break;
        }
    }

    private void scanMediaFile(Uri uri) {
        Intent scanMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanMedia.setData(uri);
        getActivity().sendBroadcast(scanMedia);
    }

    /**
     * The list is made visible before the enter animation starts, since an animation on a GONE
     * view is not drawn.
     */
    private void showBuckets() {
        bucketShown = true;
        bucketView.expand();
        bucketList.setVisibility(View.VISIBLE);
        Animation showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_goon);
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bucketList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bucketList.startAnimation(showAnim);
    }

    /**
     * Visibility switches to GONE only when the exit animation ends, so the list stays on screen
     * while it leaves; the grid is set to full opacity and a white background right away.
     */
    public void hideBuckets() {
        bucketShown = false;
        bucketView.collapse();
        Animation hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_hellleave);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bucketList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bucketList.startAnimation(hideAnim);
        photoList.setAlpha(1.0f);
        photoList.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    /**
     * Matches names by case-sensitive suffix, so "a.jpg" counts but "A.JPG" does not; queryImages
     * uses it to count image files per folder directly on disk.
     */
    private static FilenameFilter createImageFilter() {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg")) {
                    return true;
                }
                return false;
            }
        };
        return filter;
    }


    /**
     * 文件适配器
     */
    public class PhotoAdapter extends RecyclerView.Adapter {
        private Context mContext;
        /**
         * Replaced wholesale by setFiles, which keeps the list passed in by reference.
         */
        private List<FileBean> files = new ArrayList<>();

        //存放信息的hashMap
        HashMap<Integer,Long> timestamps = new HashMap<Integer,Long>();

        public PhotoAdapter(Context context) {
            mContext = context;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhoto((PhotoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public PhotoViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
            return new PhotoViewHolder(view);
        }

        /**
         * Prefers the media store thumbnail path and falls back to the original file; either way
         * Picasso decodes with RGB_565, two bytes per pixel instead of four, then fits and
         * centre-crops into the view. The tap reports the original file path, never the thumbnail
         * path.
         */
        public void bindPhoto(final PhotoViewHolder holder, int position) {
            final FileBean file = files.get(position);

            long timeStamp = System.currentTimeMillis();
            timestamps.put(holder.getAdapterPosition(), timeStamp);

            if (file.getThumbnailPath() != null){
                PicassoUtils.with(holder.photo.getContext())
                        .load(new File(file.getThumbnailPath()))
                        .config(Bitmap.Config.RGB_565)
                        .transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(88), PixelUtils.getPxByDp(88)}))
                        .fit()
                        .centerCrop()
                        .into(holder.photo);
            }else{
                PicassoUtils.with(holder.photo.getContext())
                        .load(new File(file.getFilePath()))
                        .config(Bitmap.Config.RGB_565)
                        .transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(88), PixelUtils.getPxByDp(88)}))
                        .fit()
                        .centerCrop()
                        .into(holder.photo);
            }

            // The progress view is hidden as soon as the load is requested, not when the image
            // arrives.
            holder.progress.setVisibility(View.GONE);

            /** 记录选择图片的路径*/
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener !=null){
                        selectListener.onPhotoSelected(file.getFilePath());
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list and an empty list both give zero rows.
            return files != null && files.size() > 0 ? files.size() : 0;
        }

        /**
         * Keeps the given list itself and redraws every row; loadPhotos and the folder filter each
         * pass a fresh list, so photoFiles is not changed through here.
         */
        public void setFiles(List files) {
            this.files = files;
            notifyDataSetChanged();
        }
    }

    /**
     * 文件ViewHolder
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        public ImageView photo;
        public View progress;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            progress = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * 头部相册的适配器
     */
    public class BucketAdapter extends RecyclerView.Adapter {
        private Context context;

        /**
         * The fragment's own grid, header and drop-down views, held so hideBucketList can act
         * without going through the fragment.
         */
        private RecyclerView photoList;
        /**头部相册布局*/
        private BucketView bucketView;
        private RecyclerView bucketList;

        /**
         * One entry per folder, built in queryImages.
         */
        private List<GalleryPhotoBean> buckets = new ArrayList<GalleryPhotoBean>();

        public BucketAdapter(Context context, RecyclerView photoList, BucketView bucketView, RecyclerView bucketList) {
            this.context = context;
            this.photoList = photoList;
            this.bucketView = bucketView;
            this.bucketList = bucketList;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindBucket((BucketViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public BucketViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.popwindow_item, parent, false);
            return new BucketViewHolder(view);
        }

        /**
         * Shows the cover image, the on-disk image count and the folder name of one bucket.
         */
        public void bindBucket(final BucketViewHolder holder, int position) {
            final GalleryPhotoBean bucket = buckets.get(position);

            PicassoUtils.with(context)
                    .load(new File(bucket.getFirstImagePath()))
                    .config(Bitmap.Config.RGB_565)
                    .transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(56), PixelUtils.getPxByDp(56)}))
                    .fit()
                    .centerCrop()
                    .into(holder.image);
            holder.count.setText(bucket.getCount() + "");
            holder.name.setText(bucket.getName());
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Matches the bucket's folder name against each file's BUCKET_DISPLAY_NAME
                    // value. Two folders with the same name in different places therefore show the
                    // union of their files: folders A/Camera and B/Camera each give a bucket named
                    // Camera, and tapping either lists photos from both.
                    List<FileBean> filterList = new ArrayList<>();
                    for (int i = 0; i < photoFiles.size(); i++){
                        if (bucket.getName().equals(photoFiles.get(i).getAlbumName())){
                            filterList.add(photoFiles.get(i));
                        }
                    }
                    photoAdapter.setFiles(filterList);

                    hideBucketList();
                }

            });
        }

        /**
         * Same steps as the fragment's hideBuckets, except that bucketShown is left unchanged.
         */
        public void hideBucketList(){
            bucketView.collapse();
            Animation hideAnim = AnimationUtils.loadAnimation(context, R.anim.popup_hellleave);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bucketList.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bucketList.startAnimation(hideAnim);
            photoList.setAlpha(1.0f);
            photoList.setBackgroundColor(Color.parseColor("#ffffff"));
        }


        @Override
        public int getItemCount() {
            return buckets != null && buckets.size() > 0 ? buckets.size() : 0;
        }

        public void setBuckets(List buckets) {
            this.buckets = buckets;
            notifyDataSetChanged();
        }
    }

    /**
     * 头部相册的ViewHolder
     */
    public static class BucketViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView image;
        public TextView count;
        public TextView name;
        public View root;

        public BucketViewHolder(View view) {
            super(view);
            image = (SquareImageView) view.findViewById(R.id.iv_head);
            count = (TextView) view.findViewById(R.id.tv_count);
            name = (TextView) view.findViewById(R.id.tv_name);
            root = view.findViewById(R.id.root);
        }
    }


    /**
     * Queries thumbnails and then images off the main thread, filling files, buckets and
     * thumbnails; onPostExecute hands all three to the callback on the main thread. The context
     * must be a SelectActivity, since the permission check and request cast it to one.
     */
    public static class MediaLoadTask extends AsyncTask<Object, Void, List<FileBean>> {
        private Context context;
        private List<FileBean> files;
        private List<String> dirPaths;
        private List<GalleryPhotoBean> buckets;
        private LoadCallback callback;

        /**
         * Maps an image id, as text, to the path of its media store thumbnail.
         */
        private Map<String, String> thumbnails;

        public MediaLoadTask(Context context, LoadCallback callback) {
            this.context = context;
            files = new ArrayList<>();
            dirPaths = new ArrayList<>();
            buckets = new ArrayList<>();
            this.callback = callback;

            thumbnails = new HashMap<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<FileBean> doInBackground(Object... params) {
            return loadInBackground(params);
        }

        /**
         * When storage permission is missing, a request with code 111 goes to the activity and the
         * task returns its still empty list, so the callback receives no files and no buckets.
         */
        protected List<FileBean> loadInBackground(Object... params) {

            if (!PermissionUtil.checkPermission((SelectActivity)context, PERMISSIONS_STORAGE)){
                ActivityCompat.requestPermissions((SelectActivity)context, PERMISSIONS_STORAGE, 111);
            }else{
                queryThumbnails();
                queryImages();
            }

            return files;
        }

        @Override
        protected void onPostExecute(List<FileBean> data) {
            deliverResult(data);
        }

        protected void deliverResult(List<FileBean> files) {
            super.onPostExecute(files);
            // Called from onPostExecute, so the callback always runs on the main thread.
            this.callback.onMediaLoaded(files, buckets, thumbnails);
        }

        /**
         * Walks every image row of the external media store in cursor order, with no projection,
         * filter or sort order. Each row whose path exists on disk becomes a FileBean; the first
         * such row seen for a folder also creates that folder's bucket with that image as its
         * cover.
         */
        private void queryImages() {
            //媒体库查询语句
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );
            // A null cursor leaves files and buckets empty.
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                //图片的id
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                // A missing or empty path, or a file no longer on disk, skips the row.
                if (path != null && !TextUtils.isEmpty(path) && new File(path).exists()){
                    FileBean file = new FileBean();
                    file.setAlbumName(name);

                    file.setId(id);
                    file.setFilePath(path);

                    files.add(file);

                    Collections.sort(files, new Comparator() {
                        public int compare(Object arg0, Object arg1) {
                            FileBean s0 = (FileBean)arg0;
                            FileBean s1 = (FileBean)arg1;
                            return compareFiles(s0, s1);
                        }

                        private int compareFiles(FileBean f0, FileBean f1) {
                            return -1;
                        }

                    });

                    //之前查询出来的符合条件的文件所在的文件夹路径
                    File parentFile = new File(path).getParentFile();
                    // A path with no parent keeps its file but gets no bucket.
                    if (parentFile == null) {
                        continue;
                    }

                    String dirPath = parentFile.getAbsolutePath();
                    String dirName = parentFile.getName();

                    //重复的文件夹
                    if (dirPaths.contains(dirPath)) {
                        continue;
                    }
                    dirPaths.add(dirPath);

                    //新建GalleryPhotoBean
                    GalleryPhotoBean bucket = new GalleryPhotoBean();
                    bucket.setFirstImagePath(path);
                    bucket.setDir(dirPath);
                    bucket.setName(dirName);

                    List<String> imageNames = new ArrayList<String>();
                    //统计每个文件夹下的图片文件个数
                    try {
                        // File.list returns null when the folder cannot be listed, which makes
                        // Arrays.asList throw; the catch then drops the bucket, but the folder
                        // stays in dirPaths, so later images in it create none either. The count
                        // comes from file names on disk, not from media store rows.
                        imageNames = Arrays.asList(parentFile.list(createImageFilter()));
                        bucket.setCount(imageNames.size());
                        buckets.add(bucket);
                    }catch (Exception e){
                        e.printStackTrace();
                        continue;
                    }
                }else{
                    continue;
                }
            }
            cursor.close();
            dirPaths = null;
        }

        /**
         * Reads every thumbnail row; a null cursor leaves the map empty.
         */
        private void queryThumbnails() {
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null , null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));

                // A later row for the same image id overwrites the path stored by an earlier one.
                thumbnails.put(id, data);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Receives the task's three results; the files carry no thumbnail path yet, so the receiver
     * joins it from the map.
     */
    interface LoadCallback {
        void onMediaLoaded(List<FileBean> files, List<GalleryPhotoBean> buckets, Map<String, String> thumbnails);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
