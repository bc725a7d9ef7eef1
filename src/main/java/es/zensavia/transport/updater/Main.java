/*
 * Reads a properties file named on the command line, builds an update request from it and, when a
 * user is set, installs a default authenticator. It then starts a daemon UpdaterThread and a
 * ServerThread for the command port, and blocks on PORT_STATUS until an entry arrives. An
 * exception there ends the process with status 1. Otherwise it schedules UpdateTask on a timer
 * that runs at once and then repeats.
 */
package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateRequest;
import es.zensavia.transport.updater.b.ServerThread;
import es.zensavia.transport.updater.b.Commands;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the updater: reads the settings file named by {@code --config=FILE}, opens the command
 * port and runs the update pipelines on a timer.
 */
public final class Main {

    /** What the command port says once it is open: a text, or the exception that stopped it. */
    public static final BlockingQueue<Object> PORT_STATUS = new LinkedBlockingQueue<>();

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    private Main() {
    }

    static Logger logger() {
        return LOG;
    }

    public static void main(final String[] args) throws IOException, InterruptedException {
        final String path = UpdaterUtils.configPath(args);
        if (path == null) {
            LOG.error("Usage: java -jar updater.jar --config=SETTINGS_FILE");
            // Status 2 marks a usage error, and exiting here keeps a null path from reaching
            // FileInputStream.
            System.exit(2);
        }
        final Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        final UpdateRequest request = new UpdateRequest(settings);
        if (StringUtils.isNotBlank(settings.getProperty("user"))) {
            // A missing password becomes an empty string.
            Authenticator.setDefault(new CredentialAuthenticator(settings.getProperty("user"), settings.getProperty("password", "")));
        }
        final UpdaterThread network = new UpdaterThread(new Main());
        // As a daemon this thread does not keep the JVM alive, while the Timer thread made below
        // does.
        network.setDaemon(true);
        network.start();
        new ServerThread(new Commands(Integer.parseInt(settings.getProperty("port", "8193")))).start();
        // Blocks until an entry is put on PORT_STATUS, so updates start only after the port result
        // is known.
        final Object answer = PORT_STATUS.take();
        if (answer instanceof Exception) {
            LOG.error("The command port could not be opened", (Exception) answer);
            System.exit(1);
        }
        LOG.info("{}", answer);
        // With the default "3600", the period is 3,600,000 ms, and each run waits that long after
        // the previous one started.
        final long period = TimeUnit.SECONDS.toMillis(Long.parseLong(settings.getProperty("period", "3600")));
        new Timer("updater").schedule(new UpdateTask(request), 0, period);
    }
}
