package com.privelor.app;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/** Starts stubs/server.py once per JVM on the port of the app.server setting, and stops it at exit. */
final class StubServer {
    static final String PORT = System.getProperty("app.server", "http://127.0.0.1:8765").replaceAll(".*:", "");
    static final String ADMIN_PASSWORD = "admin-pass";

    /** dataDir null: the tests' own empty data and admin password. */
    static void ensure(String dataDir) throws Exception {
        if (up()) return;
        String data = dataDir != null ? dataDir : Files.createTempDirectory("stub").toString();
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"));
        pb.environment().put("STUB_PORT", PORT);
        pb.environment().put("STUB_DATA", data);
        if (dataDir == null) pb.environment().put("STUB_ADMIN_PASSWORD", ADMIN_PASSWORD);
        Process p = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 100 && !up(); i++) Thread.sleep(100);
    }

    private static boolean up() {
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(PORT))) { return true; } catch (Exception e) { return false; }
    }
}
