/*
 * Runs the app end to end at a 360x640 dp xhdpi screen, on one AppHost built with allowAll and
 * fixed at its default position. It launches the splash screen as the launcher would, then follows
 * the screen that starts next. Given both email and password system properties, it logs in and
 * waits until the driver screen reads as waiting for orders. Each stage passes through snap, which
 * draws the window and any showing dialog into one bitmap and writes it as a numbered PNG.
 */
package com.raldanex.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.raldanex.driver.activities.LoadingScreenActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: `mvn -q test -Dtest=StartDriverApp [-Demail=... -Dpassword=...]`. Plays the host's
 * part (see AppHost), launches the app as the launcher would, follows each screen it opens and
 * writes a PNG of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartDriverApp {
    /**
     * Counts the shots taken, so file names sort in the order they were taken: 1-splash, then 2-
     * and the class of the next screen.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().allowAll();
        host.fix(AppHost.LAT, AppHost.LNG);
        Activity screen = host.launch(LoadingScreenActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
        snap(host, screen, "splash");
        String email = System.getProperty("email"), password = System.getProperty("password");
        // Two seconds of clock time pass before following, so the screen the splash starts is
        // there to open; a null from follow means it started none.
        host.idle(2000);
        screen = host.follow();
        if (screen == null) throw new AssertionError("no screen after the splash screen");
        snap(host, screen, screen.getClass().getSimpleName());
        // Without both credentials the run ends at the screen after the splash.
        if (email == null || password == null) return;
        host.login(screen, email, password);
        // A null next screen means the login opened nothing, so the login screen itself is shot as
        // refused.
        Activity driver = host.next();
        if (driver == null) {
            snap(host, screen, "login-refused");
            return;
        }
        TextView status = driver.findViewById(R.id.upperToastDriver);
        // The driver screen counts as ready only when its upper status text equals the
        // waiting-for-orders string.
        host.await(() -> status.getText().toString().equals(driver.getString(R.string.D_WAITING_ORDERS)));
        host.idle(1000);
        snap(host, driver, driver.getClass().getSimpleName());
    }

    private void snap(AppHost host, Activity activity, String name) throws Exception {
        host.idle(0);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // A showing dialog has its own window, so it is drawn over the bitmap, centred by shifting
        // the canvas by half the size difference: a 720x1280 px decor and a 600x400 px dialog give
        // an offset of (60, 440).
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The pre-increment numbers the first shot 1; mkdirs creates target/screens on the first
        // shot and leaves it as it is after that.
        File file = new File("target/screens/" + (++shot) + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
