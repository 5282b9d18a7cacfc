package com.ralvenix;

import static com.ralvenix.ProfileTest.crop;
import static com.ralvenix.ProfileTest.latestAlert;
import static com.ralvenix.ProfileTest.picture;
import static com.ralvenix.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.NL4Better.R;
import com.microsoft.projectoxford.vision.VisionServiceRestClient;
import com.ralvenix.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Profile verification: the shown code, the selfie through permission, dialog and cropper, then the
 * face, the handwritten code and the first profile photo checked against the selfie.
 */
public class VerificationTest extends AppTestBase {

    @Before
    public void visionAtTheServer() {
        MyApplication.visionClient = new VisionServiceRestClient("vision-test-key", server.baseUrl() + "/vision/v1.0");
    }

    @Test
    public void selfieWithTheShownCodeMatchingMyFirstPhotoVerifiesMe() throws IOException {
        File me = picture("me", 21);
        ProfileTest.upload(ProfileTest.signUp("Zoe"), me);
        VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        String code = PreferenceManager.getDefaultSharedPreferences(screen).getString("verification_code", "");
        assertEquals("Your code is " + code, text(screen, R.id.tvCode));
        assertEquals(4, code.length());
        server.setHandwritingText(code);
        AtomicInteger verified = new AtomicInteger();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                verified.incrementAndGet();
            }
        }, new IntentFilter("verified"));

        screen.findViewById(R.id.llImage).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(9999, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        crop(screen, me);
        waitFor(() -> screen.findViewById(R.id.btnSubmit).isEnabled());
        screen.findViewById(R.id.btnSubmit).performClick();

        waitFor(screen::isFinishing);
        assertEquals("Your profile is verified", ShadowToast.getTextOfLatestToast());
        assertEquals("1", AppUtils.INSTANCE.getLoginInfo(screen).getResponse().getIsVerified());
        assertEquals(1, verified.get());
    }
}
