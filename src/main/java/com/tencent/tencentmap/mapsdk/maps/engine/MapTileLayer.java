/*
 * Builds a map view layer that supplies the map engine with storage paths, network tile bytes and
 * named bitmaps. The constructor creates a path provider, a fetcher and a bitmap provider, plus a
 * ProviderAccessor that hands them to the engine. The accessor, fetcher and bitmap provider hold
 * the layer only through weak references, so they return null once it is gone. initialize() must
 * follow construction: it sets the density scale, creates storage directories, applies custom
 * asset paths, then starts the engine with the providers and sets its server URL. Fetches are
 * gated and recorded by one shared TileCacheChecker.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.map.lib.util.StringUtil;
import com.tencent.map.lib.util.SystemUtil;
import com.tencent.tencentmap.io.AssetUtil;
import com.tencent.tencentmap.io.FileUtil;
import com.tencent.tencentmap.io.QStorageManager;
import com.tencent.tencentmap.mapsdk.maps.TencentMapOptions;
import com.tencent.tencentmap.mapsdk.maps.internal.TileCacheChecker;
import com.tencent.tencentmap.net.NetManager;
import com.tencent.tencentmap.net.NetResponse;

import java.io.Closeable;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class MapTileLayer extends MapViewBase {
    public com.tencent.map.lib.MapProviders providers;
    private int density;
    /**
     * Scale used for POI and mapcfg_ bitmaps; it is 1.0 until initialize() sets it to density / 2,
     * e.g. a density of 3.0 gives 1.5.
     */
    private float densityScale;
    /**
     * Simple class name of the constructing Context, passed to ResourceUtil.getUrlSuffix when
     * building non-.jpg tile URLs.
     */
    private String contextName;
    /**
     * Shared with NetworkTileFetcher, which asks it before each fetch whether a path should be
     * fetched and reports URLs it has fetched.
     */
    private TileCacheChecker cacheChecker;
    PathProvider pathProvider;
    DataFetcher dataFetcher;
    com.tencent.map.lib.MapResourceCallback dataListener;
    private TencentMapOptions mapOptions;

    public MapTileLayer(Context context, TencentMapOptions mapOptions) {
        super(context);
        this.density = 0;
        this.contextName = "UNKNOWN";
        this.cacheChecker = new TileCacheChecker();
        this.densityScale = 1.0F;
        // The accessor holds this layer weakly, so handing it to the engine does not by itself
        // keep the layer reachable.
        this.providers = new MapTileLayer.ProviderAccessor(this);
        this.contextName = context.getClass().getSimpleName();
        // The storage lookup uses the application context rather than this view's context.
        this.pathProvider = new MapTileLayer.StoragePathProvider(this.getContext());
        this.dataFetcher = new MapTileLayer.NetworkTileFetcher(this);
        this.dataListener = new MapTileLayer.ResourceBitmapProvider(this);

        this.mapOptions = mapOptions;
    }

    public void initialize() {
        Context context = this.getContext();
        this.densityScale = SystemUtil.getDensity(context) / 2.0F;
        NetManager.getInstance().init(context);
        QStorageManager storage = QStorageManager.getInstance(context);
        // Creates the map, satellite, config and asset-load directories whose paths
        // StoragePathProvider later reports to the engine.
        FileUtil.mkdirs(storage.getMapPath());
        FileUtil.mkdirs(storage.getSatPath());
        FileUtil.mkdirs(storage.getConfigPath());
        FileUtil.mkdirs(storage.getAssetsLoadPath());

        if (mapOptions != null) {
            // A custom assets path takes precedence, and the custom local path is applied only
            // when none is set; both are global AssetUtil settings that loadBitmap consults.
            if (mapOptions.getCustomAssetsPath() != null) {
                AssetUtil.setCustomAssetsPath(mapOptions.getCustomAssetsPath());
            } else if (mapOptions.getCustomLocalPath() != null) {
                AssetUtil.setCustomLocalPath(mapOptions.getCustomLocalPath());
            }
        }

        MapInitializer.init(context);
        // The engine gets the accessor here, and getMap() is used only after this call.
        this.initEngine(this.providers, DeviceInfo.getParams());
        this.getMap().setServerUrl("http://" + UrlBuilder.getHost());
        MapSetup.create(this.getContext(), this.getMap()).start();
    }

    /**
     * Tries the sources in a fixed order and decodes the first stream that opens: config dir,
     * asset-load dir, custom assets path or else custom local path, default asset, then a plain
     * asset. It returns null for an empty name, when no source opens, or when decoding yields
     * nothing.
     */
    private Bitmap loadBitmap(Context context, String name) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(name)) {
            InputStream stream = FileUtil.openFile(QStorageManager.getInstance(context).getConfigPath() + name);
            if (stream == null) {
                stream = FileUtil.openFile(QStorageManager.getInstance(context).getAssetsLoadPath() + name);
            }

            if (stream == null) {
                if (AssetUtil.getCustomAssetsPath() != null) {
                    stream = AssetUtil.openAsset(context, AssetUtil.getCustomAssetsPath() + name);
                } else if (AssetUtil.getCustomLocalPath() != null) {
                    stream = FileUtil.openFile(AssetUtil.getCustomLocalPath() + name);
                }
            }

            if (stream == null) {
                stream = AssetUtil.openDefaultAsset(context, name);
            }

            if (stream == null) {
                stream = AssetUtil.openAsset(context, name);
            }

            if (stream != null) {
                bitmap = BitmapFactory.decodeStream(stream);
                FileUtil.closeQuietly((Closeable) stream);
            }
        }

        return bitmap;
    }

    /**
     * Looks up the owning layer's pathProvider, dataFetcher and dataListener fresh on every call,
     * so reassigning those fields takes effect for the engine; no annotation provider is supplied.
     */
    public static class ProviderAccessor implements com.tencent.map.lib.MapProviders {
        private final WeakReference<MapTileLayer> mapRef;

        public ProviderAccessor(MapTileLayer mapLayer) {
            this.mapRef = new WeakReference(mapLayer);
        }

        @Override
        public PathProvider getPathProvider() {
            return this.mapRef != null && this.mapRef.get() != null ? ((MapTileLayer) this.mapRef.get()).pathProvider : null;
        }

        @Override
        public DataFetcher getFetcher() {
            return this.mapRef != null && this.mapRef.get() != null ? ((MapTileLayer) this.mapRef.get()).dataFetcher : null;
        }

        @Override
        public com.tencent.map.lib.MapResourceCallback getListener() {
            return this.mapRef != null && this.mapRef.get() != null ? ((MapTileLayer) this.mapRef.get()).dataListener : null;
        }

        @Override
        public com.tencent.map.lib.AnnotationProvider getAnnotationProvider() {
            return null;
        }
    }

    private static class ResourceBitmapProvider extends BitmapProvider {
        private final WeakReference<MapTileLayer> mapRef;

        public ResourceBitmapProvider(MapTileLayer mapLayer) {
            this.mapRef = new WeakReference(mapLayer);
        }

        @Override
        public Bitmap getBitmap(String name) {
            // A negative id selects a file load under the resolved file name; otherwise the id as
            // a string is the file name and the bitmap comes from the resource.
            int resId = this.resolveResourceId(name);
            String fileName = resId < 0 ? this.resolveFileName(name) : Integer.toString(resId);
            // Both caches are keyed by the requested name, not fileName, and are checked before
            // any disk or resource load.
            Bitmap bitmap = BitmapCache.get(name);
            if (bitmap == null) {
                bitmap = ResourceUtil.assetBitmaps.get(name);
            }

            // Loading is skipped when a cached bitmap was found or the layer is gone.
            if (this.mapRef != null && this.mapRef.get() != null && bitmap == null) {
                try {
                    if (resId < 0) {
                        bitmap = ((MapTileLayer) this.mapRef.get()).loadBitmap(((MapTileLayer) this.mapRef.get()).getContext(), fileName);
                    } else {
                        bitmap = ResourceUtil.loadBitmap(((MapTileLayer) this.mapRef.get()).getContext(), resId);
                    }

                    // POI icons and mapcfg_ images (except the window image) are scaled to the screen density
                    if (bitmap != null && !StringUtil.isEmpty(name)) {
                        // The checks use the requested name, e.g. "poi_icon_sat.png" and
                        // "mapcfg_road.png" are scaled, while "mapcfg_window.png" and "other.png"
                        // are returned as loaded.
                        if (!name.equals("poi_icon.png") && !name.equals("poi_icon_navi.png") && !name.equals("poi_icon_dark.png") && !name.equals("poi_icon_sat.png") && !name.equals("poi_icon_indoor.png")) {
                            if (name.startsWith("mapcfg_") && !name.equals("mapcfg_window.png")) {
                                bitmap = BitmapScaler.scale(bitmap, ((MapTileLayer) this.mapRef.get()).densityScale);
                            }
                        } else {
                            bitmap = BitmapScaler.scale(bitmap, ((MapTileLayer) this.mapRef.get()).densityScale);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError is swallowed, and the method returns whatever bitmap was
                    // assigned before it, possibly null or unscaled.
                    ;
                }
            }

            return bitmap;
        }

        @Override
        public String getLabel(GeoPoint point) {
            return null;
        }
    }

    private static class StoragePathProvider implements PathProvider {
        private final QStorageManager storage;

        public StoragePathProvider(Context context) {
            // A null context leaves storage null, and every getter then returns null instead of
            // throwing.
            if (context != null) {
                this.storage = QStorageManager.getInstance(context.getApplicationContext());
            } else {
                this.storage = null;
            }

        }

        @Override
        public String getMapPath() {
            return this.storage != null ? this.storage.getMapPath() : null;
        }

        @Override
        public String getSatPath() {
            return this.storage != null ? this.storage.getSatPath() : null;
        }

        @Override
        public String getConfigPath2() {
            return this.storage != null ? this.storage.getConfigPath() : null;
        }

        @Override
        public String getAssetsPath() {
            return this.storage != null ? this.storage.getAssetsLoadPath() : null;
        }
    }

    public static class NetworkTileFetcher implements DataFetcher {
        private final WeakReference<MapTileLayer> mapRef;

        public NetworkTileFetcher(MapTileLayer mapLayer) {
            this.mapRef = new WeakReference(mapLayer);
        }

        @Override
        public byte[] fetchData(String path) {
            byte[] data = null;
            if (this.mapRef != null && this.mapRef.get() != null) {
                // When the checker declines the original path, null comes back with no network
                // access.
                if (!((MapTileLayer) this.mapRef.get()).cacheChecker.shouldFetch(path)) {
                    return null;
                } else {
                    // Rewrites every occurrence of /mvd_map and /mobile_newmap with UrlBuilder's
                    // prefix, e.g. "/mvd_map/x" becomes prefix + "/x"; a null path passes
                    // unchanged to buildUrl.
                    String mappedPath = path != null ? path.replace("/mvd_map", UrlBuilder.getPathPrefix()).replace("/mobile_newmap", UrlBuilder.getPathPrefix()) : path;
                    String url = UrlBuilder.buildUrl(mappedPath);
                    // A URL counts as a style request only when it contains all three substrings,
                    // anywhere in the string.
                    boolean isStyleRequest = url.contains("styleid") && url.contains("scene") && url.contains("version");
                    if (!isStyleRequest) {
                        String requestUrl = url;
                        // .jpg URLs are sent as they are; every other URL gets the suffix derived
                        // from contextName.
                        if (!url.endsWith(".jpg")) {
                            requestUrl = url + ResourceUtil.getUrlSuffix(((MapTileLayer) this.mapRef.get()).contextName);
                        }

                        NetResponse response;
                        try {
                            // Any exception from the GET returns data, which is still null at this
                            // point.
                            response = NetManager.getInstance().doGet(requestUrl, "androidsdk");
                            if (response == null) {
                                return null;
                            }
                        } catch (Exception e) {
                            return data;
                        }

                        // qt=rtt responses are returned without being marked in the checker; for
                        // other responses the unsuffixed url, not requestUrl, is recorded.
                        if (url.contains("qt=rtt")) {
                            return response.data;
                        }

                        ((MapTileLayer) this.mapRef.get()).cacheChecker.markFetched(url);
                        return response.data;
                    } else {
                        // Style requests are fetched directly instead of through NetManager
                        HttpURLConnection connection = null;
                        InputStream stream = null;

                        try {
                            connection = (HttpURLConnection) (new URL(url)).openConnection();
                            connection.addRequestProperty("User-Agent", "androidsdk");
                            // Only the connect timeout is set; reading uses the connection's
                            // default timeout.
                            connection.setConnectTimeout(10000);
                            // Any status other than 200 returns null, and the finally block still
                            // disconnects.
                            if (connection.getResponseCode() != 200) {
                                return null;
                            }

                            stream = connection.getInputStream();
                            data = FileUtil.readBytes(stream);
                            if (!url.contains("qt=rtt")) {
                                ((MapTileLayer) this.mapRef.get()).cacheChecker.markFetched(url);
                            }

                            // The byte array is fully read before finally disconnects and closes
                            // the stream.
                            return data;
                        } catch (Throwable e) {
                            // Any failure, such as a malformed URL or an IO error, falls through
                            // to the null return below after cleanup.
                            ;
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }

                            if (stream != null) {
                                FileUtil.closeQuietly((Closeable) stream);
                            }

                        }

                        return null;
                    }
                }
            } else {
                return null;
            }
        }
    }
}
