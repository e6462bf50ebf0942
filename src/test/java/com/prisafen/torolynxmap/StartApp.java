/*
 * Builds LoginActivity through its whole start-up and hands it to writePicture, which draws the
 * window's decor view into an ARGB_8888 bitmap and saves it as a PNG. NATIVE graphics mode is what
 * lets that drawing give real pixels under Robolectric.
 */
package com.prisafen.torolynxmap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prisafen.torolynxmap.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android does, under Robolectric: the Application, then the launcher
 * LoginActivity, against the web-service stand-in. Writes a picture of the screen to the file
 * the picture property names (target/login-screen.png by default). Run by the README's start
 * command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    /**
     * Draws at the decor view's current size; a view not yet laid out has width or height 0, for
     * which Bitmap.createBitmap throws.
     */
    static void writePicture(Activity activity, File file) throws IOException {
        waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // getAbsoluteFile comes first so a bare name such as login-screen.png still has a parent
        // folder to create; mkdirs does nothing when the folders exist.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of " + activity.getClass().getSimpleName() + " written to " + file.getAbsolutePath());
    }

    @Test
    public void start() throws IOException {
        System.out.println("Web-service stand-in at " + SERVICE.getBaseUrl());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        writePicture(login, new File(System.getProperty("picture", "target/login-screen.png")));
    }
}
