package es.zensavia.transport.updater.util;

import es.zensavia.transport.updater.UpdaterUtils;
import es.zensavia.transport.updater.a.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/** The installed application: its version, and how it is started and stopped. */
public final class Application {

    /** The name of the application's service, for an unattended installation. */
    private static final String SERVICE = "transport";

    private Application() {
    }

    /** The installed version, as the installation's version file holds it. */
    public static String installedVersion(final UpdateRequest request) throws IOException {
        // trim drops the file's trailing newline, so "1.1.0\n" reads as "1.1.0".
        return FileUtils.readFileToString(new File(request.getInstallation(), "lib/version.txt"), StandardCharsets.UTF_8).trim();
    }

    /** The command that starts the application: its start script, or blank when it has none. */
    public static String startCommand(final UpdateRequest request) {
        return UpdaterUtils.startScript(new File(request.getInstallation(), "bin").toPath()).trim();
    }

    /** Stops the application that the installation's RUNNING_PID file names; answers its pid. */
    public static String stop(final UpdateRequest request) throws IOException {
        final File pidFile = new File(request.getInstallation(), "RUNNING_PID");
        if (!pidFile.isFile()) {
            return "";
        }
        final String pid = FileUtils.readFileToString(pidFile, StandardCharsets.UTF_8).trim();
        ProcessHandle.of(Long.parseLong(pid)).ifPresent(process -> {
            process.destroy();
            // Waits up to 30 s for a graceful exit. completeOnTimeout completes with the process
            // itself, so join returns rather than throwing, and a process still alive is then
            // killed.
            process.onExit().completeOnTimeout(process, 30, TimeUnit.SECONDS).join();
            if (process.isAlive()) {
                process.destroyForcibly();
                process.onExit().join();
            }
        });
        // Deleted even when no process had that pid, so a stale file does not block the next
        // start.
        FileUtils.forceDelete(pidFile);
        return pid;
    }

    /** Attended configuration: starts the application, whose own pages configure it. */
    public static void start(final UpdateRequest request) throws IOException {
        final String command = startCommand(request);
        if (StringUtils.isBlank(command)) {
            throw new IOException("No start script in " + request.getInstallation());
        }
        // The launched process is not waited for. On Windows, "start" lets it outlive the updater.
        Runtime.getRuntime().exec(SystemUtils.IS_OS_WINDOWS
                ? new String[] {"cmd", "/c", "start", command} : new String[] {"sh", command});
    }

    /** Unattended: the service manager stops the application's service. */
    public static void stopService() throws IOException {
        service("stop");
    }

    /** Unattended: the service manager starts the application's service. */
    public static void startService() throws IOException {
        service("start");
    }

    private static void service(final String action) throws IOException {
        final ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS
                ? new ProcessBuilder("net", action, SERVICE) : new ProcessBuilder("systemctl", action, SERVICE);
        try {
            // inheritIO sends the service manager's output to the updater's own console. A
            // non-zero exit status is an error.
            final int status = builder.inheritIO().start().waitFor();
            if (status != 0) {
                throw new IOException("The service manager could not " + action + " " + SERVICE + ": " + status);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
