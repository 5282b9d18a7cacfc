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

import f.g.a.b.d_2;
import f.h.a.c.k_2;
import f.h.b.g_2;

import java.io.File;
import java.util.concurrent.TimeUnit;

import kotlin.UninitializedPropertyAccessException;

import l.c0;

/**
 * Holds process-wide clients that onCreate creates once. The static getters return null until
 * onCreate has run, whereas Companion.getInstance throws instead.
 */
public final class MyApplication extends Application {
    public static final Companion companion = new Companion();
    private static MyApplication instance;
    private static FaceServiceClient faceClient;
    private static VisionServiceRestClient visionClient;
    private static d_2 imageLoader;
    private static c0 httpClient;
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

    public static final d_2 getImageLoader() {
        return imageLoader;
    }

    public static final c0 getHttpClient() {
        return httpClient;
    }

    /**
     * Builds the settings object that initQuickBlox passes to g_2.W.
     */
    private final g_2.e_2 buildQbConfig() {
        g_2.e_2 config = new g_2.e_2();
        config.z(300);
        config.p(true);
        config.x(true);
        config.m(true);
        config.l(true);
        config.o(true);
        config.k(true);
        config.n(5223);
        return config;
    }

    /**
     * Any exception here is printed and swallowed, so app start continues even if this setup fails
     * partway through.
     */
    private final void initQuickBlox() {
        try {
            k_2.n().u(getApplicationContext(), "YOUR_QB_APP_ID", "YOUR_QB_AUTH_KEY", "YOUR_QB_AUTH_SECRET");
            k_2.n().y("YOUR_QB_ACCOUNT_KEY");
            g_2.r().b0(true);
            k_2.n().E(f.h.d.a.DEBUG);
            g_2.Y(DebugLog.AnalyticsEvents.getDefault());
            g_2.W(buildQbConfig());
            g_2.Z(10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws rather than returning null when called before onCreate has assigned dbHelper.
     */
    public final DbHelper getDbHelper() {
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
     * The result of d_2.g() is returned even when both attempts failed.
     */
    public final d_2 createImageLoader() {
        try {
            File cacheDir = f.g.a.c.e_2.f(getApplicationContext(), AppStorage.INSTANCE.getStorageDirectory());
            f.g.a.b.c.b optionsBuilder = new f.g.a.b.c.b();
            optionsBuilder.w(true);
            optionsBuilder.v(true);
            optionsBuilder.y(f.g.a.b.j.d_2.EXACTLY);
            optionsBuilder.t(Bitmap.Config.RGB_565);
            f.g.a.b.c displayOptions = optionsBuilder.u();
            f.g.a.b.e_2.b configBuilder = new f.g.a.b.e_2.b(getApplicationContext());
            configBuilder.u(displayOptions);
            configBuilder.v(new f.g.a.a.a.b.b(cacheDir));
            configBuilder.x(new f.g.a.a.b.c.c());
            f.g.a.b.e_2 config = configBuilder.t();
            d_2 loader = d_2.g();
            loader.h(config);
            f.g.a.c.c.h(false);
        } catch (Exception e) {
            AppUtils.INSTANCE.logException(e);
            // Fall back to a configuration without the disk cache
            try {
                f.g.a.b.c.b optionsBuilder = new f.g.a.b.c.b();
                optionsBuilder.w(true);
                optionsBuilder.y(f.g.a.b.j.d_2.EXACTLY);
                optionsBuilder.t(Bitmap.Config.RGB_565);
                f.g.a.b.c displayOptions = optionsBuilder.u();
                f.g.a.b.e_2.b configBuilder = new f.g.a.b.e_2.b(getApplicationContext());
                configBuilder.u(displayOptions);
                configBuilder.x(new f.g.a.a.b.c.c());
                f.g.a.b.e_2 config = configBuilder.t();
                d_2 loader = d_2.g();
                loader.h(config);
                f.g.a.c.c.h(false);
            } catch (Exception e2) {
                AppUtils.INSTANCE.logException(e2);
            }
        }
        d_2 loader = d_2.g();
        return loader;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getDbHelper works for any code that runs later in startup.
        this.dbHelper = new DbHelper(this);
        AppCallbacks callbacks = new AppCallbacks(getApplicationContext());
        registerActivityLifecycleCallbacks(callbacks);
        registerComponentCallbacks(callbacks);
        String faceEndpoint = getString(R.string.face_endpoint);
        String faceKey = getString(R.string.face_subscription_key);
        // The face client takes the endpoint first and the key second.
        faceClient = new FaceServiceRestClient(faceEndpoint, faceKey);
        String visionKey = getString(R.string.vision_subscription_key);
        String visionEndpoint = getString(R.string.vision_endpoint);
        // The vision client takes the key first and the endpoint second, the reverse of the face
        // client. Swapping either pair still compiles but passes the wrong values.
        visionClient = new VisionServiceRestClient(visionKey, visionEndpoint);
        // Set before the setup calls below, so they already see a non-null instance.
        instance = this;
        initQuickBlox();
        // These guards keep an existing client instead of building a second one.
        if (imageLoader == null) {
            imageLoader = createImageLoader();
        }
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
    }

    /**
     * Each of the three durations is 300 seconds (5 minutes). isConnected checks the network
     * through the application context captured here.
     */
    private final c0 createHttpClient() {
        c0.a builder = new c0.a();
        builder.c(300L, TimeUnit.SECONDS);
        builder.I(300L, TimeUnit.SECONDS);
        builder.H(300L, TimeUnit.SECONDS);
        Context applicationContext = getApplicationContext();
        builder.a(new RequestHelper.Factory.ConnectivityInterceptor(applicationContext) {
            @Override
            public boolean isConnected() {
                return AppUtils.INSTANCE.isNetworkAvailable(getContext());
            }
        });
        return builder.b();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Fails with UninitializedPropertyAccessException before onCreate. The other companion
         * getters return null in that case.
         */
        public final MyApplication getInstance() {
            MyApplication myApplication = MyApplication.getInstance();
            if (myApplication != null) {
                return myApplication;
            }
            throw new UninitializedPropertyAccessException("instance");
        }

        public final FaceServiceClient getFaceClient() {
            return MyApplication.getFaceClient();
        }

        public final VisionServiceRestClient getVisionClient() {
            return MyApplication.getVisionClient();
        }

        public final d_2 getImageLoader() {
            return MyApplication.getImageLoader();
        }

        public final c0 getHttpClient() {
            return MyApplication.getHttpClient();
        }
    }
}
