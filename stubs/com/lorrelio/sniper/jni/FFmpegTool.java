package com.lorrelio.sniper.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Rect;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the app's native FFmpeg wrapper, whose library is not in the repository. It does
 * the same work in Java with jcodec: frames to JPEG files, and time trim and crop to MP4 (H.264,
 * picture only: the sound is not kept). Each call works on the calling thread, then calls back
 * once on the main thread with result 0 and success true, or -1 and false. Trim and crop turn the
 * picture upright by the video's rotation tag, as FFmpeg does; the JPEG frames are left as stored.
 */
public class FFmpegTool {

    public interface VideoResult {
        void clipResult(int result, String format, String outputPath, boolean success, int mediaInfo);
    }

    private static final String TAG = "FFmpegTool";

    private static FFmpegTool instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FFmpegTool() {
    }

    public static synchronized FFmpegTool getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegTool();
        }
        return instance;
    }

    /**
     * Writes count JPEG files temp0.jpg to temp(count-1).jpg into outDir, frames spread evenly
     * from start seconds to the end of the video. The callback's path is outDir.
     */
    public void decodToImageWithCall(String inputPath, String outDir, int start, int count, VideoResult callback) {
        boolean success = false;
        FileChannelWrapper input = null;
        try {
            input = NIOUtils.readableChannel(new File(inputPath));
            FrameGrab grab = FrameGrab.createFrameGrab(input);
            double duration = grab.getVideoTrack().getMeta().getTotalDuration();
            int written = 0;
            PictureWithMetadata frame;
            while (written < count && (frame = grab.getNativeFrameWithMetadata()) != null) {
                double frameEnd = frame.getTimestamp() + frame.getDuration();
                Picture rgb = null;
                // Every target time that falls before this frame's end is shown by this frame.
                while (written < count && start + (duration - start) * written / count < frameEnd) {
                    if (rgb == null) {
                        rgb = toRgb(frame.getPicture());
                    }
                    writeJpeg(rgb, new File(outDir, "temp" + written + ".jpg"));
                    written++;
                }
            }
            success = written == count;
        } catch (IOException | JCodecException | RuntimeException e) {
            Log.e(TAG, "decodToImageWithCall " + inputPath, e);
        } finally {
            NIOUtils.closeQuietly(input);
        }
        callBack(callback, "jpg", outDir, success);
    }

    /**
     * Keeps durationSec seconds from startSec on. The mode is not used.
     */
    public void clipVideo(String inputPath, String outputPath, int startSec, int durationSec, int mode, VideoResult callback) {
        callBack(callback, "mp4", outputPath, transcode(inputPath, outputPath, startSec, startSec + durationSec, null));
    }

    /**
     * Keeps the width x height rectangle at x, y (upright video pixels) of the whole video. The
     * rectangle is clipped to the picture and made even in size, as H.264 wants.
     */
    public void cutVideo(String inputPath, String outputPath, int width, int height, int x, int y, VideoResult callback) {
        callBack(callback, "mp4", outputPath, transcode(inputPath, outputPath, 0, Double.MAX_VALUE, new Rect(x, y, width, height)));
    }

    private boolean transcode(String inputPath, String outputPath, double from, double to, Rect crop) {
        FileChannelWrapper input = null;
        FileChannelWrapper output = null;
        try {
            input = NIOUtils.readableChannel(new File(inputPath));
            FrameGrab grab = FrameGrab.createFrameGrab(input);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            int rotation = rotationOf(meta.getOrientation());
            if (from > 0) {
                grab.seekToSecondPrecise(from);
            }
            output = NIOUtils.writableChannel(new File(outputPath));
            SequenceEncoder encoder = SequenceEncoder.createWithFps(output, frameRate(meta));
            int encoded = 0;
            PictureWithMetadata frame;
            while ((frame = grab.getNativeFrameWithMetadata()) != null && frame.getTimestamp() < to) {
                Picture rgb = rotate(toRgb(frame.getPicture()), rotation);
                encoder.encodeNativeFrame(crop == null ? rgb : crop(rgb, crop));
                encoded++;
            }
            encoder.finish();
            return encoded > 0;
        } catch (IOException | JCodecException | RuntimeException e) {
            Log.e(TAG, "transcode " + inputPath, e);
            return false;
        } finally {
            NIOUtils.closeQuietly(input);
            NIOUtils.closeQuietly(output);
        }
    }

    private void callBack(final VideoResult callback, final String format, final String outputPath, final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.clipResult(success ? 0 : -1, format, outputPath, success, 0);
            }
        });
    }

    private static Rational frameRate(DemuxerTrackMeta meta) {
        if (meta.getTotalDuration() <= 0 || meta.getTotalFrames() <= 0) {
            return Rational.R(25, 1);
        }
        return Rational.R((int) Math.round(meta.getTotalFrames() / meta.getTotalDuration() * 1000), 1000);
    }

    private static int rotationOf(DemuxerTrackMeta.Orientation orientation) {
        if (orientation == DemuxerTrackMeta.Orientation.D_90) {
            return 90;
        } else if (orientation == DemuxerTrackMeta.Orientation.D_180) {
            return 180;
        } else if (orientation == DemuxerTrackMeta.Orientation.D_270) {
            return 270;
        }
        return 0;
    }

    /**
     * The decoded picture's visible part as RGB, three bytes a pixel stored as value - 128.
     */
    private static Picture toRgb(Picture decoded) {
        Picture full = Picture.create(decoded.getWidth(), decoded.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(decoded.getColor(), ColorSpace.RGB).transform(decoded, full);
        Rect visible = decoded.getCrop();
        if (visible == null) {
            return full;
        }
        return crop(full, visible);
    }

    private static Picture crop(Picture rgb, Rect rect) {
        int x = Math.max(0, Math.min(rect.getX(), rgb.getWidth() - 2));
        int y = Math.max(0, Math.min(rect.getY(), rgb.getHeight() - 2));
        int width = Math.max(2, Math.min(rect.getWidth(), rgb.getWidth() - x) & ~1);
        int height = Math.max(2, Math.min(rect.getHeight(), rgb.getHeight() - y) & ~1);
        Picture out = Picture.create(width, height, ColorSpace.RGB);
        byte[] src = rgb.getPlaneData(0);
        byte[] dst = out.getPlaneData(0);
        for (int row = 0; row < height; row++) {
            System.arraycopy(src, ((y + row) * rgb.getWidth() + x) * 3, dst, row * width * 3, width * 3);
        }
        return out;
    }

    /**
     * Turns the picture clockwise by 0, 90, 180 or 270 degrees.
     */
    private static Picture rotate(Picture rgb, int degrees) {
        if (degrees == 0) {
            return rgb;
        }
        int width = rgb.getWidth();
        int height = rgb.getHeight();
        boolean swap = degrees != 180;
        Picture out = Picture.create(swap ? height : width, swap ? width : height, ColorSpace.RGB);
        int outWidth = out.getWidth();
        byte[] src = rgb.getPlaneData(0);
        byte[] dst = out.getPlaneData(0);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int outCol;
                int outRow;
                if (degrees == 90) {
                    outCol = height - 1 - row;
                    outRow = col;
                } else if (degrees == 180) {
                    outCol = width - 1 - col;
                    outRow = height - 1 - row;
                } else {
                    outCol = row;
                    outRow = width - 1 - col;
                }
                System.arraycopy(src, (row * width + col) * 3, dst, (outRow * outWidth + outCol) * 3, 3);
            }
        }
        return out;
    }

    private static void writeJpeg(Picture rgb, File file) throws IOException {
        int width = rgb.getWidth();
        int height = rgb.getHeight();
        byte[] data = rgb.getPlaneData(0);
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | (data[i * 3] + 128) << 16 | (data[i * 3 + 1] + 128) << 8 | (data[i * 3 + 2] + 128);
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG not written: " + file);
            }
        } finally {
            out.close();
            bitmap.recycle();
        }
    }
}
