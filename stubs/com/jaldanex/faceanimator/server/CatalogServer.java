package com.jaldanex.faceanimator.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the app's catalog server: serves on 127.0.0.1 the catalog JSON at "/" and the
 * files it names under "/files/" (demo videos, musics, bundles, thumbnails), placeholders made at
 * start with Debian's ffmpeg in a work folder.
 */
public class CatalogServer {
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /**
     * Makes the missing placeholder files in workDir, starts serving on a free port and returns
     * the base URL, e.g. "http://127.0.0.1:41234/", which is also the catalog's address.
     */
    public static String start(File workDir) throws IOException {
        workDir.mkdirs();
        image(workDir, "smile.png", "0x3366cc", "Smile");
        image(workDir, "wink.png", "0x2e8b57", "Wink");
        image(workDir, "laugh.png", "0xb03060", "Laugh");
        image(workDir, "smile.bundle", "0x3366cc", "S");
        image(workDir, "wink.bundle", "0x2e8b57", "W");
        image(workDir, "laugh.bundle", "0xb03060", "L");
        ffmpeg(workDir, "happy.aac", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:a", "aac", "-b:a", "32k");
        ffmpeg(workDir, "calm.aac", "-f", "lavfi", "-i", "sine=frequency=330:duration=3", "-c:a", "aac", "-b:a", "32k");
        ffmpeg(workDir, "demo1.mp4", "-f", "lavfi", "-i", "color=c=0x3366cc:s=160x160:d=2", "-vf", text("Demo 1"), "-c:v", "mpeg4", "-pix_fmt", "yuv420p");
        ffmpeg(workDir, "demo2.mp4", "-f", "lavfi", "-i", "color=c=0xb03060:s=160x160:d=2", "-vf", text("Demo 2"), "-c:v", "mpeg4", "-pix_fmt", "yuv420p");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        byte[] catalog = catalog(base + "files/").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(workDir, path.substring(path.lastIndexOf('/') + 1));
            if (path.equals("/")) {
                send(exchange, 200, catalog);
            } else if (path.startsWith("/files/") && file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return base;
    }

    /**
     * Serves from the folder given as the first argument (or a temporary one) and prints the
     * base URL; runs until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("catalog").toFile();
        System.out.println(start(dir));
    }

    private static String catalog(String files) {
        return "{\"videos\":[" + video(files, "demo1", "smile") + "," + video(files, "demo2", "laugh") + "],"
                + "\"musics\":[" + music(files, "happy", "Happy") + "," + music(files, "calm", "Calm") + "],"
                + "\"bundles\":[" + bundle(files, "smile", "Smile", music(files, "happy", "Happy"), "demo1", false) + ","
                + bundle(files, "wink", "Wink", music(files, "calm", "Calm"), "demo2", false) + ","
                + bundle(files, "laugh", "Laugh", music(files, "happy", "Happy"), "demo2", true) + "]}";
    }

    private static String video(String files, String video, String thumb) {
        return "{\"thumb\":\"" + files + thumb + ".png\",\"url\":\"" + files + video + ".mp4\"}";
    }

    private static String music(String files, String file, String name) {
        return "{\"url\":\"" + files + file + ".aac\",\"name\":\"" + name + "\"}";
    }

    private static String bundle(String files, String file, String name, String music, String video, boolean locked) {
        return "{\"thumb\":\"" + files + file + ".png\",\"name\":\"" + name + "\",\"music\":" + music
                + ",\"bundleUrl\":\"" + files + file + ".bundle\",\"videoUrl\":\"" + files + video
                + ".mp4\",\"locked\":" + locked + "}";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(String text) {
        return "drawtext=text='" + text + "':fontcolor=white:fontsize=20:x=(w-tw)/2:y=(h-th)/2:fontfile=" + FONT;
    }

    private static void image(File dir, String name, String color, String text) throws IOException {
        ffmpeg(dir, name, "-f", "lavfi", "-i", "color=c=" + color + ":s=96x96", "-vf", text(text), "-frames:v", "1", "-c:v", "png", "-f", "image2");
    }

    /**
     * Runs /usr/bin/ffmpeg with the given input and output options into dir/name, unless that
     * file is already there.
     */
    private static void ffmpeg(File dir, String name, String... options) throws IOException {
        File out = new File(dir, name);
        if (out.length() > 0) {
            return;
        }
        String[] cmd = new String[options.length + 5];
        cmd[0] = "/usr/bin/ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-loglevel";
        cmd[3] = "error";
        System.arraycopy(options, 0, cmd, 4, options.length);
        cmd[cmd.length - 1] = out.getAbsolutePath();
        try {
            if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0 || out.length() == 0) {
                throw new IOException("ffmpeg failed to make " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
