/*
 * Starts the app under Robolectric the way a device would, with the stub server already listening,
 * then drives the main looper until the launcher starts another activity. It takes that intent off
 * the application's started-activity queue, opens the church screen with it and waits until its
 * church has loaded. It then prints the visible texts and renders the window's view tree to a PNG.
 * The server must answer before LibApplication begins its initialization, so it is started in a
 * class-level setup.
 */
package com.vallenor.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program under Robolectric, its host: the stub server, then LibApplication and the
 * launcher (MainActivity), follows the launcher to the church screen, prints what that screen
 * shows and saves a picture of it in target/church-screen.png. Run it with the README's start
 * command (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class}, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The stub server answers before LibApplication starts to initialize. */
    @BeforeClass
    public static void startServer() {
        // The result is ignored: a null only means another sandbox in this JVM already serves the
        // address, which is all the app needs.
        TestServer.get();
    }

    @Test
    public void start() throws Exception {
        System.out.println("stub server: http://127.0.0.1:" + com.vallenor.stubs.StubServer.DEFAULT_PORT + "/");
        LibApplication app = (LibApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("launcher: MainActivity (splash), waiting for the app's initialization");

        // Peeking keeps the intent on the queue so the next line can take it.
        TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("launcher opens " + intent.getComponent().getShortClassName()
                + " with church " + intent.getStringExtra(LibApplication.XTRA_CHURCH_ID));

        // Building with the launcher's own intent hands over its church id extra.
        ChurchActivity church = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> church.getChurch() != null && church.getChurch().isLoaded());
        View root = church.getWindow().getDecorView();
        System.out.println("church screen shows:");
        print(root, "  ");

        // A second measure and layout at a fixed 1080 by 2340 pixels makes the picture that size
        // whatever the configured screen is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there.
        try (OutputStream out = new FileOutputStream("target/church-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/church-screen.png");
    }

    // Walks the tree depth first with the same indent at every level. A view that is not visible
    // is skipped together with all of its children, and only text views with non-empty text are
    // printed.
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
