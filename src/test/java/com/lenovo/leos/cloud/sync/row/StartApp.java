package com.lenovo.leos.cloud.sync.row;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.common.activity.MainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): {@code mvn -q -o test -Dtest=StartApp}. Starts the cloud stand-in and
 * signs the user "demo" in, creates the app from its manifest (SYNCitApplication, then the launcher
 * activity), agrees to the EULA, goes on to the main screen, writes its picture to
 * target/main-screen.png and prints the texts it shows. Its name keeps it out of the plain
 * {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /** Starts the cloud stand-in of stubs/server (it sets the app's setting) and signs a user in. */
    private static void startCloud() throws Exception {
        TestCloud.signIn("demo");
    }

    @Test
    public void start() throws Exception {
        startCloud();
        TestPhone.install();
        Activity splash = Phone.launch();
        Phone.click(splash, R.id.enter_btn);
        Phone.grantPermissions(splash);
        Phone.wait(2);
        final Activity main = Phone.openStarted(MainActivity2.class);
        Phone.until(() -> ((TextView) main.findViewById(R.id.number_local)).length() > 0
                && ((TextView) main.findViewById(R.id.number_cloud)).length() > 0);

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen (target/main-screen.png) shows:");
        for (String text : Phone.shownTexts(screen)) {
            System.out.println("  " + text);
        }
    }
}
