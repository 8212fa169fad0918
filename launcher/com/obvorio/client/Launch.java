package com.obvorio.client;

import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app (MyActivity) under Robolectric against the dispatch stand-in, loaded from the
 * data file -Ddata (stubs/dispatch-data.json by default), and plays the script file -Dscript a step
 * a line: wait N, click ID [N], type ID TEXT, menu ID, push key=value ..., back, notification,
 * restart, shot NAME. Shots go to target/shots/NAME.png and are told on standard output.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void run() throws Exception {
        // A relative path is resolved against the working directory.
        String data = System.getProperty("data", "stubs/dispatch-data.json");
        Host host = new Host(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        host.start();
        String script = System.getProperty("script");
        // Without a script, the app only starts and settles before the server stops.
        for (String line : script == null ? new String[0] : Files.readAllLines(Paths.get(script)).toArray(new String[0])) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A line splits into at most three words, so text may hold spaces: "type etName John
            // Smith" types "John Smith". For click, the third word is the index.
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "wait":
                    host.waitSeconds(Double.parseDouble(words[1]));
                    break;
                case "click":
                    host.find(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1).performClick();
                    host.settle();
                    break;
                case "type":
                    ((TextView) host.find(words[1], 1)).setText(words.length > 2 ? words[2] : "");
                    host.settle();
                    break;
                case "menu":
                    host.menu(words[1]);
                    break;
                case "push":
                    Map<String, String> message = new HashMap<>();
                    // The leading "push" is cut off. Each pair splits at its first '=', so a value
                    // may hold '=' but no spaces, and a pair without '=' throws.
                    for (String pair : line.substring(4).trim().split("\\s+")) {
                        String[] keyValue = pair.split("=", 2);
                        message.put(keyValue[0], keyValue[1]);
                    }
                    host.push(message);
                    break;
                case "back":
                    host.back();
                    break;
                case "notification":
                    host.tapNotification();
                    break;
                case "restart":
                    host.restart();
                    break;
                case "shot":
                    File png = new File("target/shots/" + words[1] + ".png");
                    // target/shots is created when it is missing.
                    png.getParentFile().mkdirs();
                    host.shot(png);
                    System.out.print("shot " + png + "\n" + host.describe());
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
        }
        host.server.stop();
    }
}
