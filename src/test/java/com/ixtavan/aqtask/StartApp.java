package com.ixtavan.aqtask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ixtavan.aqtask.utils.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The app's start under Robolectric (README): points the app at the stub server through its deep link
 * (?url=, saved by Session.setConfig once the address is confirmed in the dialog the link opens), starts LoginActivity from the launcher intent and writes a PNG of
 * the screen to target/screens/login.png. With -Durl=http://127.0.0.1:PORT it uses a running stub server,
 * otherwise it starts one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        String url = System.getProperty("url");
        Process server = null;
        if (url == null) {
            server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--data",
                    Files.createTempDirectory("aqserver").toString()).start();
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            url = "http://" + line.substring(line.indexOf("127.0.0.1"));
        }
        try {
            LoginActivity linked = Robolectric.buildActivity(LoginActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("aqtask://config?url=" + Uri.encode(url)))).setup().get();
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // The linked activity's load runs until its logo is set; a second start meanwhile would be skipped.
            ImageView linkedLogo = linked.findViewById(R.id.logocliente);
            long end = System.currentTimeMillis() + 15000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            } while (linkedLogo.getDrawable() == null && System.currentTimeMillis() < end);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.ixtavan.aqtask");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
            end = System.currentTimeMillis() + 15000;
            ImageView logo = login.findViewById(R.id.logocliente);
            while (!(logo.getDrawable() != null && login.findViewById(R.id.login).getVisibility() == View.VISIBLE)
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(url, Session.url);
            assertEquals(View.VISIBLE, login.findViewById(R.id.tlf).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
            View root = login.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The logo fades in from its first drawing on, so the screen is drawn again once it has.
            root.draw(new Canvas(shot));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            root.draw(new Canvas(shot));
            File out = new File("target/screens/login.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream f = new FileOutputStream(out)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
        } finally {
            if (server != null) {
                server.destroy();
            }
        }
    }
}
