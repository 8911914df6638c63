package com.dorbeto.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/** Runs the panel stand-in (stubs/panel) as its own process, once per test JVM, on a copy of its data. */
final class Panel {
    static final Path DATA = Paths.get("target", "panel-data.json").toAbsolutePath();

    /** Starts the panel when it is not running yet, and puts its data back as shipped. Returns the plain HTTP port. */
    static int start() throws Exception {
        Files.copy(Paths.get(System.getProperty("panel.data")), DATA, StandardCopyOption.REPLACE_EXISTING);
        // A system property survives Robolectric's class loaders, so the panel starts once per JVM.
        String running = System.getProperty("panel.port");
        if (running != null) return Integer.parseInt(running);
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("panel.classpath"), "panel.PanelServer", DATA.toString(), "0",
                System.getProperty("panel.keystore"), System.getProperty("panel.password"), "443").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String port = null;
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("http ")) port = line.substring(5);
            else if (line.startsWith("https ")) break;
            else throw new IllegalStateException("Panel stand-in failed: " + line);
        }
        if (port == null) throw new IllegalStateException("Panel stand-in did not start");
        System.setProperty("panel.port", port);
        System.setProperty("panel.pid", String.valueOf(process.pid()));
        return Integer.parseInt(port);
    }

    /** Stops the panel; the next start() runs it again. */
    static void stop() throws Exception {
        ProcessHandle process = ProcessHandle.of(Long.parseLong(System.getProperty("panel.pid"))).orElseThrow();
        process.destroy();
        process.onExit().get();
        System.clearProperty("panel.port");
    }

    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8));
    }

    static void write(JSONObject data) throws Exception {
        Files.write(DATA, data.toString().getBytes(StandardCharsets.UTF_8));
    }
}
