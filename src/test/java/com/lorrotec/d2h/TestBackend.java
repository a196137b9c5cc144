package com.lorrotec.d2h;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in backend (stubs/server/Backend.java) once per test JVM on a free port and points
 * the app at it through the d2h.base.url setting (and d2h.admin.url, unless set). Call url() before any app
 * class is loaded. When d2h.base.url is already set (e.g. -Dd2h.base.url=... for a running backend), that one is used.
 */
public final class TestBackend {

    private TestBackend() {
    }

    public static synchronized String url() {
        String base = System.getProperty("d2h.base.url");
        if (base != null) {
            System.getProperties().putIfAbsent("d2h.admin.url", base);
            return base;
        }
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File log = new File("target/backend.log");
            log.getParentFile().mkdirs();
            final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/Backend.java", String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            base = "http://127.0.0.1:" + port + "/";
            long deadline = System.currentTimeMillis() + 60000;
            while (true) {
                try {
                    get(base + "sms/outbox");
                    break;
                } catch (IOException e) {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("backend did not start, see " + log.getAbsolutePath(), e);
                    }
                    Thread.sleep(200);
                }
            }
            System.setProperty("d2h.base.url", base);
            System.getProperties().putIfAbsent("d2h.admin.url", base);
            return base;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last OTP the backend "sent" by SMS to this mobile, or null. */
    public static String otpFor(String mobile) throws IOException {
        Matcher m = Pattern.compile("\"message\":\"(\\d{6})").matcher(get(url() + "sms/outbox?mobile=" + mobile));
        String otp = null;
        while (m.find()) {
            otp = m.group(1);
        }
        return otp;
    }

    /** While unavailable, video/<code>.mp4 answers 503. */
    public static void setMediaAvailable(String code, boolean available) throws IOException {
        get(url() + "admin/media?code=" + code + "&available=" + (available ? "1" : "0"));
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
