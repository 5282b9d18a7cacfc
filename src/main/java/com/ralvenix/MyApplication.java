/*
 * Process-wide setup that runs once when the app starts. onCreate builds the database helper,
 * registers one callbacks object for both activity and component events, creates the face and
 * vision REST clients from string resources, and configures the chat SDK. It also creates the
 * shared image loader and HTTP client if they do not exist yet. These clients sit in static
 * fields, so any code can reach them through the static getters or the Companion without a
 * Context. The plain getters return null until onCreate has run, while Companion.getInstance and
 * getDbHelper throw instead. Chat setup and image loader creation catch their own exceptions, so a
 * failure there does not stop startup.
 */
package com.ralvenix;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.NL4Better.R;
import com.ralvenix.qbUtils.DbHelper;
import com.ralvenix.utils.AppCallbacks;
import com.ralvenix.utils.AppStorage;
import com.ralvenix.utils.AppUtils;
import com.ralvenix.utils.DebugLog;
import com.ralvenix.utils.RequestHelper;
import com.microsoft.projectoxford.face.FaceServiceClient;
import com.microsoft.projectoxford.face.FaceServiceRestClient;
import com.microsoft.projectoxford.vision.VisionServiceRestClient;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.LogLevel;

import java.io.File;
import java.util.concurrent.TimeUnit;

import kotlin.UninitializedPropertyAccessException;

import okhttp3.OkHttpClient;

public final class MyApplication extends Application {
    /**
     * Entry point for Java callers; its getters read the same static fields as the class's own
     * static getters.
     */
    public static final Companion companion = new Companion();
    private static MyApplication instance;
    /**
     * These client fields are rewritten by every onCreate call, unlike imageLoader and httpClient,
     * which are only built while still null.
     */
    public static FaceServiceClient faceClient;
    public static VisionServiceRestClient visionClient;
    public static ImageLoader imageLoader;
    private static OkHttpClient httpClient;
    /**
     * Assigned only in onCreate and read through getDbHelper, which throws while it is still null.
     */
    private DbHelper dbHelper;

    public static final FaceServiceClient getFaceClient() {
        return faceClient;
    }

    public static final VisionServiceRestClient getVisionClient() {
        return visionClient;
    }

    public static final MyApplication getInstance() {
        return instance;
    }

    public static final ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static final OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Builds the settings object that initQuickBlox passes to QBChatService.setConfigurationBuilder.
     */
    private final QBChatService.ConfigurationBuilder buildQbConfig() {
        QBChatService.ConfigurationBuilder config = new QBChatService.ConfigurationBuilder();
        // The socket timeout, the port and the reply timeout set in initQuickBlox are handed to
        // the chat SDK unchanged; this builder only carries them until initQuickBlox installs it.
        config.setSocketTimeout(300);
        config.setKeepAlive(true);
        config.setUseTls(true);
        config.setAutojoinEnabled(true);
        config.setAutoMarkDelivered(true);
        config.setReconnectionAllowed(true);
        config.setAllowListenNetwork(true);
        config.setPort(5223);
        return config;
    }

    private final void initQuickBlox() {
        try {
            // Credentials come from string resources and init runs first. If any call in this
            // block throws, the settings after it are skipped and only the stack trace is printed.
            QBSettings.getInstance().init(getApplicationContext(), getString(R.string.qb_app_id), getString(R.string.qb_auth_key), getString(R.string.qb_auth_secret));
            QBSettings.getInstance().setAccountKey(getString(R.string.qb_account_key));
            QBChatService.getInstance().setUseStreamManagement(true);
            QBSettings.getInstance().setLogLevel(LogLevel.DEBUG);
            // SDK debug output follows the app's own DebugLog switch, while the settings log level
            // stays fixed at DEBUG.
            QBChatService.setDebugEnabled(DebugLog.isEnabled());
            QBChatService.setConfigurationBuilder(buildQbConfig());
            QBChatService.setDefaultPacketReplyTimeout(10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final DbHelper getDbHelper() {
        // Locks on the application object. Until onCreate has assigned the helper, this throws
        // UninitializedPropertyAccessException rather than returning null.
        synchronized (this) {
            DbHelper dbHelper = this.dbHelper;
            if (dbHelper != null) {
                return dbHelper;
            }
            throw new UninitializedPropertyAccessException("dbHelper");
        }
    }

    /**
     * If the first configuration throws, it is logged and retried without the cacheDir argument.
     * The result of ImageLoader.getInstance() is returned even when both attempts failed.
     */
    public final ImageLoader createImageLoader() {
        try {
            // Resolves a cache folder named by AppStorage's storage directory. Any exception from
            // here to the end of this block sends control to the memory-only setup in the catch.
            File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), AppStorage.INSTANCE.getStorageDirectory());
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 1000x1000 bitmap
            // takes about 2 MB instead of 4 MB and has no alpha channel.
            optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
            DisplayImageOptions displayOptions = optionsBuilder.build();
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
            configBuilder.defaultDisplayImageOptions(displayOptions);
            configBuilder.diskCache(new UnlimitedDiskCache(cacheDir));
            // Bitmaps are held through weak references, so the garbage collector can reclaim them
            // whenever nothing else refers to them.
            configBuilder.memoryCache(new WeakMemoryCache());
            ImageLoaderConfiguration config = configBuilder.build();
            ImageLoader loader = ImageLoader.getInstance();
            loader.init(config);
            // Silences the image library's own logging once the configuration is applied.
            L.writeLogs(false);
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
            // Fall back to a configuration without the disk cache
            try {
                // Unlike the first attempt, this configuration neither enables cacheOnDisk nor
                // sets a disk cache.
                DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
                optionsBuilder.cacheInMemory(true);
                optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
                optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
                DisplayImageOptions displayOptions = optionsBuilder.build();
                ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
                configBuilder.defaultDisplayImageOptions(displayOptions);
                configBuilder.memoryCache(new WeakMemoryCache());
                ImageLoaderConfiguration config = configBuilder.build();
                ImageLoader loader = ImageLoader.getInstance();
                loader.init(config);
                L.writeLogs(false);
            } catch (Exception e2) {
                AppUtils.INSTANCE.logException(e2);
            }
        }
        return ImageLoader.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first, so getDbHelper stops throwing from this point on.
        this.dbHelper = new DbHelper(this);
        // One AppCallbacks object receives both activity lifecycle events and component
        // (configuration and low-memory) events, so any state it keeps is shared between the two.
        AppCallbacks callbacks = new AppCallbacks(getApplicationContext());
        registerActivityLifecycleCallbacks(callbacks);
        registerComponentCallbacks(callbacks);
        String faceEndpoint = getString(R.string.face_endpoint);
        String faceKey = getString(R.string.face_subscription_key);
        // The face client takes the endpoint first and then the key, but the vision client below
        // takes the key first and then the endpoint.
        faceClient = new FaceServiceRestClient(faceEndpoint, faceKey);
        String visionKey = getString(R.string.vision_subscription_key);
        String visionEndpoint = getString(R.string.vision_endpoint);
        visionClient = new VisionServiceRestClient(visionKey, visionEndpoint);
        // The only assignment of instance; before this line Companion.getInstance throws.
        instance = this;
        initQuickBlox();
        // The null checks keep one image loader and one HTTP client per process, even if onCreate
        // runs again in the same process.
        if (imageLoader == null) {
            imageLoader = createImageLoader();
        }
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
    }

    private final OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, write and read may each take up to 300 seconds, i.e. five minutes per phase.
        builder.connectTimeout(300L, TimeUnit.SECONDS);
        builder.writeTimeout(300L, TimeUnit.SECONDS);
        builder.readTimeout(300L, TimeUnit.SECONDS);
        Context applicationContext = getApplicationContext();
        // Connectivity is judged by AppUtils.isNetworkAvailable on the interceptor's own context;
        // ConnectivityInterceptor decides what happens when this returns false.
        builder.addInterceptor(new RequestHelper.RequestFactory.ConnectivityInterceptor(applicationContext) {
            @Override
            public boolean isConnected() {
                return AppUtils.INSTANCE.isNetworkAvailable(getContext());
            }
        });
        return builder.build();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Unlike the static getter, this throws when onCreate has not yet stored the instance, so
         * callers never receive null.
         */
        public final MyApplication getInstance() {
            MyApplication myApplication = MyApplication.getInstance();
            if (myApplication != null) {
                return myApplication;
            }
            throw new UninitializedPropertyAccessException("instance");
        }

        /**
         * These pass-throughs return null before onCreate, just as the static getters they call
         * do.
         */
        public final FaceServiceClient getFaceClient() {
            return MyApplication.getFaceClient();
        }

        public final VisionServiceRestClient getVisionClient() {
            return MyApplication.getVisionClient();
        }

        public final ImageLoader getImageLoader() {
            return MyApplication.getImageLoader();
        }

        public final OkHttpClient getHttpClient() {
            return MyApplication.getHttpClient();
        }
    }
}
