/*
 * Launches the app once as the launcher would and prints each shown text prefixed with "SCREEN: ".
 * For a page loaded from the app's assets, it also prints the text and target of each link on that
 * page. It then renders the decor view to target/screen.png at a 360 by 640 dp xhdpi size with
 * native graphics.
 */
package com.dralevik.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (not a test): starts the replacement server, taps the app's icon,
 * prints the texts on the screen and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends AppTest {
    @Test public void start() throws Exception {
        launch();
        for (String text : texts()) System.out.println("SCREEN: " + text);
        // A WebView draws nothing here, so its page's links are printed in its place.
        WebView page = search(activity.getWindow().getDecorView(), WebView.class, null);
        if (page != null) {
            String url = shadowOf(page).getLastLoadedUrl();
            System.out.println("SCREEN: web page " + url);
            if (url.startsWith("file:///android_asset/")) {
                String html = new String(activity.getAssets().open(url.substring(22)).readAllBytes(), StandardCharsets.UTF_8);
                Matcher link = Pattern.compile("<a href=\"([^\"]+)\">(.*?)</a>").matcher(html);
                while (link.find()) System.out.println("SCREEN: link " + link.group(2).replace("<span>", " · ").replaceAll("<[^>]+>", "") + " -> " + link.group(1));
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, which the configured qualifiers fix.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("SCREEN: picture written to target/screen.png");
    }
}
