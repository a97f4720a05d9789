package com.here.chat.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.here.chat.R;
import com.here.chat.common.support.ApiClient2;
import com.daltavia.utils.DaltaviaLog;

/**
 * Wraps Fresco setup and loading; initialize must run before any load method, since they all use
 * the pipeline it installs.
 */
public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    private static Context appContext;

    public static void initialize(Context context) {
        // Image downloads go through the app's shared OkHttp client.
        okhttp3.v mClient = ApiClient2.INSTANCE.getOkHttpClient();
        final com.facebook.imagepipeline.e.h.a_2 configS =
            com.facebook.imagepipeline.e.h.a(context);
        final com.facebook.imagepipeline.b.a.a_2 okHttpImagePipeline =
            new com.facebook.imagepipeline.b.a.a_2(mClient);
        configS.n = okHttpImagePipeline;

        // The small-image disk cache lives in the app cache directory; the default cache lives on
        // external storage.
        com.facebook.cache.disk.b_2.a_2 diskSmallCacheConfig =
            com.facebook.cache.disk.b_2.a(context)
                .a(context.getApplicationContext().getCacheDir());
        diskSmallCacheConfig.b = "ImagePipelineCacheSmall";
        com.facebook.cache.disk.b_2.a_2 mDiskConfigBuilder =
            diskSmallCacheConfig.a()
                .b();
        com.facebook.cache.disk.b_2.a_2 mDiskSmallCacheConfigBuilder =
            mDiskConfigBuilder
                .c();
        mDiskSmallCacheConfigBuilder.j = com.facebook.common.a.b_2.a();
        final com.facebook.cache.disk.b_2 diskSmallCacheConfigTmp =
            mDiskSmallCacheConfigBuilder.d();

        com.facebook.cache.disk.b_2.a_2 diskDefaultCacheConfig =
            com.facebook.cache.disk.b_2.a(context)
                .a(Environment.getExternalStorageDirectory().getAbsoluteFile());
        diskDefaultCacheConfig.b = "ImagePipelineCacheDefault";
        com.facebook.cache.disk.b_2.a_2 mDiskConfigBuilderDefault =
            diskDefaultCacheConfig.a()
                .b();
        com.facebook.cache.disk.b_2.a_2 mDiskDefaultCacheConfigBuilder =
            mDiskConfigBuilderDefault
                .c();
        mDiskDefaultCacheConfigBuilder.j = com.facebook.common.a.b_2.a();
        final com.facebook.cache.disk.b_2 diskDefaultCacheConfigTmp =
            mDiskDefaultCacheConfigBuilder.d();

        final com.facebook.common.memory.c_2 instance =
            com.facebook.common.memory.c_2.a();
        final com.facebook.common.internal.h mainCacheParamsSupplier =
            com.facebook.common.internal.g.a(new MemoryCacheParamsSupplier(
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)));

        // Pool bucket 16384 gets 256 entries; the other arguments are byte limits such as 15728640
        // (15 MB), 31457280 (30 MB), 131072 (128 KB) and 4194304 (4 MB).
        final com.facebook.imagepipeline.memory.p memoryCacheParamsTmp = new Object() {
            com.facebook.imagepipeline.memory.p getMemoryCacheParams() {
                SparseIntArray buckets = com.facebook.imagepipeline.memory.f.a(com.facebook.imagepipeline.memory.f.a);
                buckets.put(16384, 256);
                return new com.facebook.imagepipeline.memory.p(15728640, 31457280, buckets,
                    131072, 4194304, com.facebook.imagepipeline.memory.f.a);
            }
        }.getMemoryCacheParams();

        final com.facebook.imagepipeline.memory.n.a_2 configBuilder = com.facebook.imagepipeline.memory.n.a();
        configBuilder.c = memoryCacheParamsTmp;
        final com.facebook.imagepipeline.memory.n config = configBuilder.a();
        final com.facebook.imagepipeline.memory.o mBitmapMemoryCacheSupplier =
            new com.facebook.imagepipeline.memory.o(config);

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory but
        // dropping alpha.
        configS.a = Bitmap.Config.RGB_565;
        configS.b = mainCacheParamsSupplier;
        configS.m = instance;
        configS.f = true;
        configS.t = diskSmallCacheConfigTmp;
        configS.l = diskDefaultCacheConfigTmp;
        configS.p = mBitmapMemoryCacheSupplier;
        configS.s = true;

        final com.facebook.imagepipeline.e.h mConfig =
            configS.a();
        com.facebook.drawee.backends.pipeline.a_2.a(context, mConfig);

        // Kept after the pipeline is set up.
        appContext = context;
    }

    public static void loadImage(final SimpleDraweeView sdv, String url) {
        sdv.setImageURI(url);
    }

    /**
     * Width and height are the resize target passed to the request; imagePath must not be null
     * despite the annotation, as Uri.parse needs a string.
     */
    public static void loadImageResized(final SimpleDraweeView sdv, @Nullable String imagePath, int width, int height) {
        Uri uri = Uri.parse(imagePath);
        // Anything that is not a network uri is loaded as a local file
        if (!com.facebook.common.util.d.a(uri)) {
            uri = new Uri.Builder()
                .scheme("file")
                .path(imagePath)
                .build();
        }

        ImageRequestBuilder builder = ImageRequestBuilder.a(uri);
        builder.c = new com.facebook.imagepipeline.common.d(width, height);
        ImageRequest request = builder.a();

        // Passing the old controller lets Fresco reuse it for the view instead of building a new
        // one.
        com.facebook.drawee.controller.a_2 controller = ((com.facebook.drawee.backends.pipeline.c_2) ((com.facebook.drawee.backends.pipeline.c_2) com.facebook.drawee.backends.pipeline.a_2.a()
                .a(sdv.getController()))
                .a(request))
                .c();
        sdv.setController(controller);
    }

    public static void loadCircleImage(SimpleDraweeView sdv, String url ){
        sdv.setImageURI(url);
        // The corner radius is half the view's current width, so a view not yet laid out has width
        // 0 and gets no rounding.
        RoundingParams roundingParams = RoundingParams.a(com.zhy.autolayout.c.b_2.b(sdv.getWidth()/2));
        roundingParams.b = true;
        sdv.getHierarchy().a(roundingParams);
    }

    public static void loadCircleImageResized(SimpleDraweeView sdv, String url, int width, int height ){
        // An empty url clears the view with resource id 0 rather than starting a request.
        if(TextUtils.isEmpty(url)) {
            sdv.setImageResource(0);
            return;
        }

        final ImageRequestBuilder builder = ImageRequestBuilder.a(Uri.parse(url));
        builder.c = new com.facebook.imagepipeline.common.d(width, height);
        final ImageRequest request = builder.a();

        // Rounding params are built before the controller but applied to the hierarchy just before
        // the controller is set.
        RoundingParams roundingParams = RoundingParams.a(com.zhy.autolayout.c.b_2.b(sdv.getWidth()/2));
        roundingParams.b = true;
        final com.facebook.drawee.controller.a_2 controller = ((com.facebook.drawee.backends.pipeline.c_2) ((com.facebook.drawee.backends.pipeline.c_2) com.facebook.drawee.backends.pipeline.a_2.a()
            .a(sdv.getController()))
            .a(request))
            .c();
        sdv.getHierarchy().a(roundingParams);
        sdv.setController(controller);
    }

    /**
     * Corner radii are given clockwise from top left; an empty url shows the load-failed drawable.
     * The listener receives controller events for this load.
     */
    public static void loadRoundedImage(final SimpleDraweeView sdv, final String url, final float topLeft, final float topRight,
                                        final float bottomRight, final float bottomLeft, int width, int height, final com.facebook.drawee.controller.b_2 listener){
        if(TextUtils.isEmpty(url)) {
            sdv.setImageResource(R.drawable.bg_image_load_failed);
            return;
        }

        final ImageRequestBuilder builder = ImageRequestBuilder.a(Uri.parse(url));
        builder.c = new com.facebook.imagepipeline.common.d(width, height);
        final ImageRequest request = builder.a();

        RoundingParams roundingParams = new RoundingParams().a(topLeft, topRight, bottomRight, bottomLeft);
        AbstractDraweeControllerBuilder b = (com.facebook.drawee.backends.pipeline.c_2) ((com.facebook.drawee.backends.pipeline.c_2) com.facebook.drawee.backends.pipeline.a_2.a()
            .a(request)).a(sdv.getController());
        b.c = listener;

        final AbstractDraweeControllerBuilder builder2 = (com.facebook.drawee.backends.pipeline.c_2) b.a();
        builder2.d = true;
        final com.facebook.drawee.controller.a_2 controller = ((com.facebook.drawee.backends.pipeline.c_2) builder2.a()).c();
        sdv.getHierarchy().a(roundingParams);
        sdv.setController(controller);
    }

    public interface BitmapCallback<T> {
        void onResult(T bitmap);
    }

    /**
     * Delivers a copy of the decoded bitmap; an empty url returns without ever calling back. width
     * or height of 0 or less loads at full size.
     */
    public static void loadBitmap(Context context, String url, int width, int height, final BitmapCallback<Bitmap> callBack) {
        if (TextUtils.isEmpty(url)){
            DaltaviaLog.debug(TAG,"iconUrl is null");
            return;
        }
        Uri uri = Uri.parse(url);
        // Anything that is not a network uri is loaded as a local file
        if (!com.facebook.common.util.d.a(uri)) {
            uri = new Uri.Builder()
                .scheme("file")
                .path(url)
                .build();
        }
        final com.facebook.imagepipeline.e.g imagePipeline = com.facebook.drawee.backends.pipeline.a_2.b();
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.a(uri);
        if (width > 0 && height > 0) {
            imageRequestBuilder.c = new com.facebook.imagepipeline.common.d(width, height);
        }
        ImageRequest request = imageRequestBuilder.a();
        com.facebook.datasource.b_2<com.facebook.common.references.a_2<com.facebook.imagepipeline.h.b_2>>
            dataSource = imagePipeline.a(request, context);
        dataSource.a(new com.facebook.datasource.a_2<com.facebook.common.references.a_2<com.facebook.imagepipeline.h.b_2>>() {
                @Override
                public void d(com.facebook.datasource.b_2<com.facebook.common.references.a_2<com.facebook.imagepipeline.h.b_2>> dataSource) {
                    if (dataSource.b()) {
                        com.facebook.common.references.a_2<com.facebook.imagepipeline.h.b_2> imageReference = dataSource.d();
                        if (imageReference != null) {
                            // The cloned reference keeps the image alive while the bitmap is
                            // copied; both references are closed in finally, so the original
                            // bitmap must not escape this block.
                            final com.facebook.common.references.a_2<com.facebook.imagepipeline.h.b_2> imageReferenceCopy = imageReference.b();
                            try {
                                com.facebook.imagepipeline.h.a_2 imageResult =
                                    (com.facebook.imagepipeline.h.a_2) imageReferenceCopy.a();
                                Bitmap bitmap = imageResult.a();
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
                public void e(com.facebook.datasource.b_2 dataSource) {
                    // Failures are only logged; callBack is not called on failure.
                    final Throwable cause = dataSource.e();
                    if (cause != null) {
                        DaltaviaLog.logException(TAG, cause);
                    }
                }
            }, com.facebook.common.b.f.a());
    }


    /**
     * Starts a fetch and reports progress to the given subscriber without attaching it to a view.
     */
    public static void prefetchImage(Context context, final String imageUrl, com.facebook.imagepipeline.f.b_2 subscriber) {
        final Uri uri = Uri.parse(imageUrl);
        final ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.a(uri);
        imageRequestBuilder.g_3 = true;
        final com.facebook.imagepipeline.request.ImageRequest request = imageRequestBuilder.a();
        com.facebook.drawee.backends.pipeline.a_2.b().a(request, context)
                .a(subscriber, com.facebook.common.b.f.a());
    }
}
