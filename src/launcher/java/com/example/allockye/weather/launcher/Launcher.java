/*
 * Runs its own single JUnit test from main, so that Robolectric's runner sets up the Android
 * environment. The steps reach the test through the launcher.steps system property. run adds a
 * launch step when none is given, deletes the old feedback file and builds one Device. For each
 * step it calls step, then prints the screen, the newest toast and the intents sent to other apps,
 * and draws a numbered PNG. The process exits with 0 on success and 1 on failure, with each
 * failure's trace printed to standard error.
 */
package com.example.allockye.weather.launcher;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app as a phone would: MainActivity launched under Robolectric, which plays the
 * device (see Device), with the servers' stand-in on this machine. Not a test: it runs the steps
 * it is given, separated by ";", and after each prints what the screen shows and draws it into
 * target/launcher/NN.png. Without a "launch" step the app is launched first.
 *
 * Steps: launch | offline | online | deny | grant | at LAT,LON | search TEXT | clear | refresh |
 * click TEXT | hold TEXT | type HINT=TEXT | menu TITLE | back | wait SECONDS
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        // Arguments are joined with spaces, so the shell may split steps anywhere; only ";"
        // separates steps.
        System.setProperty("launcher.steps", String.join(" ", args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("launcher.steps", "").trim();
        // (?s) lets "." cross line breaks. A launch step anywhere keeps the steps as given, e.g.
        // "search Paris; launch", while "launched" or "launch x" do not count as launch.
        if (!steps.matches("(?s)(.*;)?\\s*launch\\s*(;.*)?")) {
            steps = steps.isEmpty() ? "launch" : "launch; " + steps;
        }
        new File("target/launcher").mkdirs();
        Path feedback = Paths.get("target/launcher/feedback.txt");
        // Deleted first, so the feedback printed at the end comes from this run only.
        Files.deleteIfExists(feedback);
        Device device = new Device(feedback);
        int number = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            // The verb is the text before the first space and the trimmed rest is the argument,
            // e.g. "type City=Paris" gives the verb type and the argument City=Paris.
            String verb = step.split(" ")[0];
            String argument = step.substring(verb.length()).trim();
            step(device, verb, argument);
            System.out.println("== " + step);
            // Steps that run before the launch, e.g. offline in "offline; launch", have no screen
            // to print or draw.
            if (device.top() == null) {
                continue;
            }
            System.out.print(device.screen());
            String toast = device.toast();
            if (toast != null) {
                System.out.println("toast: " + toast);
            }
            for (Intent intent : device.sent) {
                // A chooser wraps the shared intent in EXTRA_INTENT, and that intent's text is
                // printed. Other intents print their data, such as a geo URI.
                Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("sent to another app: " + intent.getAction() + " "
                        + (shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT) : intent.getData()));
            }
            // Cleared, so each intent is printed only under the step that sent it.
            device.sent.clear();
            // %02d numbers the drawings 01, 02 and so on, counting only steps that had a screen.
            String png = String.format("target/launcher/%02d.png", ++number);
            device.screenshot(png);
            System.out.println("(drawn into " + png + ")");
        }
        if (Files.exists(feedback)) {
            System.out.println("== feedback held by the server stand-in");
            System.out.print(new String(Files.readAllBytes(feedback), StandardCharsets.UTF_8));
        }
        device.close();
    }

    private static void step(Device device, String verb, String argument) {
        switch (verb) {
            case "launch":
                device.launch();
                break;
            case "offline":
            case "online":
                device.setOnline(verb.equals("online"));
                break;
            case "deny":
                device.denyLocation();
                break;
            case "grant":
                device.grantLocation();
                break;
            case "at":
                // Takes LAT,LON, e.g. "at 48.8566,2.3522". The next fix that settle delivers uses
                // the new position.
                device.latitude = Double.parseDouble(argument.split(",")[0]);
                device.longitude = Double.parseDouble(argument.split(",")[1]);
                break;
            case "search":
                device.search(argument);
                break;
            case "clear":
                device.closeSearch();
                break;
            case "refresh":
                device.pullToRefresh();
                break;
            case "click":
                device.click(argument);
                break;
            case "hold":
                device.hold(argument);
                break;
            case "type":
                // Splits at the first "=" only, so the text may itself contain "=".
                device.type(argument.split("=", 2)[0], argument.split("=", 2)[1]);
                break;
            case "menu":
                device.menu(argument);
                break;
            case "back":
                device.back();
                break;
            case "wait":
                // Waits whole seconds of looper time, not real time.
                device.await(Duration.ofSeconds(Long.parseLong(argument)));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + verb);
        }
    }
}
