package com.quavarex.e_shop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the job tests: starts the shop stand-in (stubs/shop_server.py) on the port that
 * R.string.URL_woocommerce_secured names, on a copy of its data (target/shop_data.json) that a
 * test may edit, and lets the paused main looper run until a job's answer has arrived.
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
