package com.quavarex.e_shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the job tests: starts the shop stand-in (stubs/shop_server.py) on the port that
 * R.string.URL_woocommerce_secured names, on a copy of its data (target/shop_data.json) that a
 * test may edit (each test starts from the stubs' data again), and lets the paused main looper
 * run until a job's answer has arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    static final int PORT = 8089;
    static final Path DATA = Paths.get("target", "shop_data.json");
    private static Process server;

    @BeforeClass
    public static void startShop() throws Exception {
        Files.copy(Paths.get("stubs", "shop_data.json"), DATA, StandardCopyOption.REPLACE_EXISTING);
        server = new ProcessBuilder("python3", "stubs/shop_server.py", String.valueOf(PORT), DATA.toString())
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/shop_server.log"))
                .start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("shop stand-in did not start");
    }

    @Before
    public void resetShop() throws Exception {
        Files.copy(Paths.get("stubs", "shop_data.json"), DATA, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Edits the stand-in's data for this test: every match of the pattern is replaced. */
    static void editShop(String regex, String replacement) throws Exception {
        String data = new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8);
        Files.write(DATA, data.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** The app's own start: SplashScreen stores the config, then LandingPage opens from its intent. */
    static LandingPage home() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(LandingPage.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Adds v and every view under it that is a T to out. */
    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    @AfterClass
    public static void stopShop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
