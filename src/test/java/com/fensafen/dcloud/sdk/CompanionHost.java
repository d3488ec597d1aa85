package com.fensafen.dcloud.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.fensafen.dcloud.baseapp.IDCloudService;
import com.fensafen.dcloud.standin.CompanionAppStandIn;

/**
 * Makes the D-Cloud companion app present for a Robolectric test: its package (versionName
 * CompanionAppStandIn.VERSION_NAME) is installed and binding its service answers with a fresh
 * stand-in, which is returned so the test can register contents. A link left by an earlier
 * test is dropped first.
 */
public final class CompanionHost {

    private CompanionHost() {
    }

    public static CompanionAppStandIn install(Context context) {
        EmojiApiHelper.getInstance().disconnectDcloudService();

        PackageInfo info = new PackageInfo();
        info.packageName = CommonDef.DCLOUD_PACKAGE_NAME;
        info.versionName = CompanionAppStandIn.VERSION_NAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CommonDef.DCLOUD_PACKAGE_NAME;
        // An app of its time: it shares its sign-in flag world-readable from its data directory.
        info.applicationInfo.dataDir = context.getDir("companion", 0).getPath();
        info.applicationInfo.targetSdkVersion = 10;
        shadowOf(context.getPackageManager()).installPackage(info);

        CompanionAppStandIn standIn = new CompanionAppStandIn();
        // The same Intent EmojiApiHelper.startDcloud binds with.
        Intent intent = new Intent(IDCloudService.class.getName());
        intent.setPackage(CommonDef.DCLOUD_PACKAGE_NAME);
        Application application = (Application) context.getApplicationContext();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(CommonDef.DCLOUD_PACKAGE_NAME, CommonDef.DCLOUD_PACKAGE_NAME + ".DCloudService"), standIn);
        return standIn;
    }
}
