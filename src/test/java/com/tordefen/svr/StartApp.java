package com.tordefen.svr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.server.BackendServer;

/**
 * The README's start command (not part of the test suite): starts the back-end stand-in on this machine,
 * the Application from the manifest and its launcher activity, follows the screens the app opens, then
 * prints the visible texts of the screen reached and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = AppTestSupport.startBackend();
        try {
            Activity screen = AppTestSupport.startFromLauncher();
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // two frames, as on a phone: some views set their texts while they draw
            root.draw(new Canvas(bitmap));
            AppTestSupport.idle();
            root.draw(new Canvas(bitmap));
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(root);
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                System.out.println((v instanceof EditText ? "  [field] " : "  ") + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
