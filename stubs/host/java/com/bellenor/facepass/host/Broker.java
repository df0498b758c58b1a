package com.bellenor.facepass.host;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the real MQTT broker (moquette, a served package) in-process on 127.0.0.1 with a free
 * port: no persistence, no telemetry, its data path in a temp dir. The device (MqttService)
 * subscribes here and PosServer.pushSync publishes to it.
 */
public final class Broker {
    private static String url;

    private Broker() {}

    /** Starts the broker once per class loader; returns "tcp://127.0.0.1:<port>". */
    public static synchronized String start() {
        if (url != null) return url;
        try {
            int port;
            try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
            File dir = Files.createTempDirectory("moquette").toFile();
            dir.deleteOnExit();
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(port));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            p.setProperty("data_path", dir.getAbsolutePath());
            Server server = new Server();
            server.startServer(new MemoryConfig(p));
            Runtime.getRuntime().addShutdownHook(new Thread(server::stopServer));
            return url = "tcp://127.0.0.1:" + port;
        } catch (Exception e) { throw new IllegalStateException("MQTT broker: " + e, e); }
    }
}
