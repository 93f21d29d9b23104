package com.lenovo.lsf.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.lenovo.lsf.lenovoid.ui.AccountInfoActivity;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;
import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PsUserSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen as another app does and returns where it went on. */
    private Intent open(Intent intent) {
        PsUserSettingActivity activity = Robolectric.buildActivity(PsUserSettingActivity.class,
                intent.setClass(app, PsUserSettingActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signedInAccountGoesToTheAccountPage() {
        LocalUserStore.setUserName(app, "ann");
        Intent next = open(new Intent().putExtra("rid", "contact.realm"));
        assertEquals(AccountInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ann", next.getStringExtra("current_account"));
        assertEquals("contact.realm", next.getStringExtra("rid"));
    }

    @Test
    public void accountHandedOverByTheCallerIsShown() {
        Account account = new Account("bob@mail", "LenovoUser");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setUserData(account, "UserName", "bob");
        Intent next = open(new Intent().putExtra("account", account));
        assertEquals("bob", next.getStringExtra("current_account"));
    }

    @Test
    public void withoutAccountTheCallerIsSentToLoginWithItsPackageAndSignature() {
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.other.app";
        caller.signatures = new Signature[] { new Signature(new byte[] { 0x1f, 0x20 }) };
        shadowOf(app.getPackageManager()).installPackage(caller);
        Intent next = open(new Intent().putExtra("source", "package:com.other.app-7")
                .putExtra("appName", "Other"));
        assertEquals(PsLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.other.app", next.getStringExtra("appPackageName"));
        assertEquals("1f20", next.getStringExtra("appSign"));
        assertEquals("Other", next.getStringExtra("CallPackageName"));

        // a source of another form names no package
        next = open(new Intent().putExtra("source", "web-7"));
        assertEquals(PsLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, next.getStringExtra("appPackageName"));
    }
}
