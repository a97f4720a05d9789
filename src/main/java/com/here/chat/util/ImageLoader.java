/*
 * Configures the Fresco image pipeline and wraps common ways of loading images into
 * SimpleDraweeView widgets or into plain bitmaps. initialize has to run before any other method,
 * because every loader uses Fresco's static pipeline and controller builder that it sets up. The
 * resized loaders build an ImageRequest with resize options and attach it through a controller
 * that reuses the view's old one, and the circular and rounded variants also set rounding on the
 * view's hierarchy. loadBitmap and prefetchImage instead fetch decoded images from the pipeline
 * and deliver them to callbacks.
 */
package com.here.chat.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.disk.NoOpDiskTrimmableRegistry;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.UriUtil;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.memory.DefaultFlexByteArrayPoolParams;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.memory.PoolParams;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.here.chat.R;
import com.here.chat.common.support.ApiClient2;
import com.daltavia.utils.DaltaviaLog;

import okhttp3.OkHttpClient;

public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    private static Context appContext;

    public static void initialize(Context context) {
        // Network image fetches go through the OkHttp client obtained from ApiClient2.
        OkHttpClient mClient = ApiClient2.INSTANCE.getOkHttpClient();
        final ImagePipelineConfig.Builder configS = ImagePipelineConfig.newBuilder(context);
        configS.setNetworkFetcher(new OkHttpNetworkFetcher(mClient));

        // Small images are cached under the app's cache directory. The no-op registry means
        // neither disk cache is trimmed in response to low-disk signals.
        final DiskCacheConfig diskSmallCacheConfigTmp = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.getApplicationContext().getCacheDir())
                .setBaseDirectoryName("ImagePipelineCacheSmall")
                .setDiskTrimmableRegistry(NoOpDiskTrimmableRegistry.getInstance())
                .build();

        // The main disk cache lives in a folder at the root of external storage, not in
        // app-private storage.
        final DiskCacheConfig diskDefaultCacheConfigTmp = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(Environment.getExternalStorageDirectory().getAbsoluteFile())
                .setBaseDirectoryName("ImagePipelineCacheDefault")
                .setDiskTrimmableRegistry(NoOpDiskTrimmableRegistry.getInstance())
                .build();

        final NoOpMemoryTrimmableRegistry instance = NoOpMemoryTrimmableRegistry.getInstance();
        // Sizes the decoded-bitmap memory cache from the device's per-app memory class.
        final MemoryCacheParamsSupplier mainCacheParamsSupplier = new MemoryCacheParamsSupplier(
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

        // The generated buckets span 128 KiB to 4 MiB, and an extra 16 KiB bucket holding up to
        // 256 buffers is added for small allocations.
        SparseIntArray buckets = DefaultFlexByteArrayPoolParams.generateBuckets(131072, 4194304,
                DefaultFlexByteArrayPoolParams.DEFAULT_MAX_NUM_THREADS);
        buckets.put(16384, 256);
        // The flex byte-array pool gets a 15 MiB soft cap and a 30 MiB hard cap, with the same 128
        // KiB to 4 MiB bucket bounds.
        final PoolParams memoryCacheParamsTmp = new PoolParams(15728640, 31457280, buckets,
                131072, 4194304, DefaultFlexByteArrayPoolParams.DEFAULT_MAX_NUM_THREADS);

        final PoolConfig config = PoolConfig.newBuilder().setFlexByteArrayPoolParams(memoryCacheParamsTmp).build();
        final PoolFactory mBitmapMemoryCacheSupplier = new PoolFactory(config);

        // RGB_565 uses two bytes per pixel and drops alpha, which halves bitmap memory compared
        // with ARGB_8888. Downsampling lets decodes shrink images toward the requested resize
        // sizes.
        configS.setBitmapsConfig(Bitmap.Config.RGB_565)
                .setBitmapMemoryCacheParamsSupplier(mainCacheParamsSupplier)
                .setMemoryTrimmableRegistry(instance)
                .setDownsampleEnabled(true)
                .setSmallImageDiskCacheConfig(diskSmallCacheConfigTmp)
                .setMainDiskCacheConfig(diskDefaultCacheConfigTmp)
                .setPoolFactory(mBitmapMemoryCacheSupplier)
                .setResizeAndRotateEnabledForNetwork(true);

        final ImagePipelineConfig mConfig = configS.build();
        // Fresco has to be initialized with this config before any SimpleDraweeView is inflated or
        // loaded.
        Fresco.initialize(context, mConfig);

        appContext = context;
    }

    /**
     * Hands the string straight to the view, which parses it and loads it without resize options.
     */
    public static void loadImage(final SimpleDraweeView sdv, String url) {
        sdv.setImageURI(url);
    }

    /**
     * A non-network path is wrapped as a file-scheme URI whose path is the whole string, and the
     * image is then decoded toward width by height.
     */
    public static void loadImageResized(final SimpleDraweeView sdv, @Nullable String imagePath, int width, int height) {
        Uri uri = Uri.parse(imagePath);
        // Anything that is not a network uri is loaded as a local file
        if (!UriUtil.isNetworkUri(uri)) {
            uri = new Uri.Builder()
                .scheme("file")
                .path(imagePath)
                .build();
        }

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height)).build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(sdv.getController())
                .setImageRequest(request)
                .build();
        sdv.setController(controller);
    }

    public static void loadCircleImage(SimpleDraweeView sdv, String url ){
        sdv.setImageURI(url);
        // The corner radius is half the view's current width passed through AutoUtils, but
        // setRoundAsCircle makes the shape a circle anyway; before layout the width is 0.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(sdv.getWidth()/2));
        roundingParams.setRoundAsCircle(true);
        sdv.getHierarchy().setRoundingParams(roundingParams);
    }

    public static void loadCircleImageResized(SimpleDraweeView sdv, String url, int width, int height ){
        // An empty URL clears the view's image instead of loading. Unlike loadImageResized, a bare
        // file path is not turned into a file URI.
        if(TextUtils.isEmpty(url)) {
            sdv.setImageResource(0);
            return;
        }

        final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height)).build();

        RoundingParams roundingParams = RoundingParams.fromCornersRadius(com.zhy.autolayout.utils.AutoUtils.getPercentWidthSize(sdv.getWidth()/2));
        roundingParams.setRoundAsCircle(true);
        final DraweeController controller = Fresco.newDraweeControllerBuilder()
            .setOldController(sdv.getController())
            .setImageRequest(request)
            .build();
        sdv.getHierarchy().setRoundingParams(roundingParams);
        sdv.setController(controller);
    }

    /**
     * Radii run clockwise from top-left. An empty URL shows the load-failed drawable and skips
     * both the request and the listener.
     */
    public static void loadRoundedImage(final SimpleDraweeView sdv, final String url, final float topLeft, final float topRight,
                                        final float bottomRight, final float bottomLeft, int width, int height, final ControllerListener listener){
        if(TextUtils.isEmpty(url)) {
            sdv.setImageResource(R.drawable.bg_image_load_failed);
            return;
        }

        final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height)).build();

        RoundingParams roundingParams = new RoundingParams().setCornersRadii(topLeft, topRight, bottomRight, bottomLeft);
        // Tap-to-retry lets the user restart a failed load by tapping the view, and the listener
        // receives the controller's load events.
        final DraweeController controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setOldController(sdv.getController())
            .setControllerListener(listener)
            .setTapToRetryEnabled(true)
            .build();
        sdv.getHierarchy().setRoundingParams(roundingParams);
        sdv.setController(controller);
    }

    /**
     * Receives the loaded result. loadBitmap calls it only on success, so a failure produces no
     * call.
     */
    public interface BitmapCallback<T> {
        void onResult(T bitmap);
    }

    /**
     * Fetches and decodes the image, then hands the callback a mutable RGB_565 copy. An empty URL
     * only logs, and resizing applies only when both width and height are positive.
     */
    public static void loadBitmap(Context context, String url, int width, int height, final BitmapCallback<Bitmap> callBack) {
        if (TextUtils.isEmpty(url)){
            DaltaviaLog.debug(TAG,"iconUrl is null");
            return;
        }
        Uri uri = Uri.parse(url);
        // Anything that is not a network uri is loaded as a local file
        if (!UriUtil.isNetworkUri(uri)) {
            uri = new Uri.Builder()
                .scheme("file")
                .path(url)
                .build();
        }
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (width > 0 && height > 0) {
            imageRequestBuilder.setResizeOptions(new ResizeOptions(width, height));
        }
        ImageRequest request = imageRequestBuilder.build();
        DataSource<CloseableReference<CloseableImage>>
            dataSource = imagePipeline.fetchDecodedImage(request, context);
        // CallerThreadExecutor runs the subscriber on whichever thread delivers the result, so the
        // callback may run off the main thread.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                @Override
                public void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    // Intermediate results are ignored; only a finished result is turned into a
                    // bitmap.
                    if (dataSource.isFinished()) {
                        CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                        if (imageReference != null) {
                            // getResult returns a reference the caller must close, so both that
                            // reference and this clone are closed in the finally block after the
                            // copy is made.
                            final CloseableReference<CloseableImage> imageReferenceCopy = imageReference.clone();
                            try {
                                CloseableBitmap imageResult =
                                    (CloseableBitmap) imageReferenceCopy.get();
                                Bitmap bitmap = imageResult.getUnderlyingBitmap();
                                // A null or recycled bitmap produces no callback.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    if (null != callBack) {
                                        // Hand out a copy, the pipeline's references are closed below
                                        Bitmap bitmapTmp = bitmap.copy(Bitmap.Config.RGB_565, true);
                                        callBack.onResult(bitmapTmp);
                                    }
                                }
                            } finally {
                                imageReference.close();
                                imageReferenceCopy.close();
                            }
                        }
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    // Failures are only logged, and the callback is not invoked.
                    final Throwable cause = dataSource.getFailureCause();
                    if (cause != null) {
                        DaltaviaLog.logException(TAG, cause);
                    }
                }
            }, CallerThreadExecutor.getInstance());
    }


    /**
     * Requests a full decode, not just a cache warm-up. For progressive JPEGs, progressive
     * rendering lets intermediate results reach the subscriber before the final one.
     */
    public static void prefetchImage(Context context, final String imageUrl, BaseBitmapDataSubscriber subscriber) {
        final Uri uri = Uri.parse(imageUrl);
        final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true).build();
        Fresco.getImagePipeline().fetchDecodedImage(request, context)
                .subscribe(subscriber, CallerThreadExecutor.getInstance());
    }
}
