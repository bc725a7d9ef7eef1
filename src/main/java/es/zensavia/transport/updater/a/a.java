package es.zensavia.transport.updater.a;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;

/**
 * The update request: the settings an update runs with, and what its steps learn on the way.
 * The timer works on a clone of it, so it is serializable.
 */
public class a implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File installation;
    private final File work;
    private final String server;
    private final String fileServer;
    private final String name;
    private final boolean rollback;
    private final boolean fileRollback;
    private final boolean clean;
    private final boolean unattended;
    private final int restartWait;
    private final String playConfiguration;

    private String installedVersion;
    private String packageVersion;
    private String installedMd5;
    private String downloadedMd5;
    private URL packageLocation;
    private URL fileLocation;
    private File backup;
    private File installedFile;
    private boolean stopped;
    private boolean changed;

    public a(final Properties settings) {
        installation = new File(settings.getProperty("installation"));
        work = new File(settings.getProperty("work", new File(System.getProperty("java.io.tmpdir"), "transport-updater").getPath()));
        server = settings.getProperty("server.url");
        fileServer = settings.getProperty("file.server.url", server);
        name = settings.getProperty("name", "transport");
        rollback = Boolean.parseBoolean(settings.getProperty("rollback", "true"));
        fileRollback = Boolean.parseBoolean(settings.getProperty("file.rollback", "true"));
        clean = Boolean.parseBoolean(settings.getProperty("rollback.clean", "true"));
        unattended = Boolean.parseBoolean(settings.getProperty("unattended", "false"));
        restartWait = Integer.parseInt(settings.getProperty("restart.wait", "10"));
        playConfiguration = settings.getProperty("play.conf", "");
    }

    /** The rollback removes the download folder and forgets the downloaded package. */
    public boolean a() {
        return clean;
    }

    /** A failed single-file update is rolled back. */
    public boolean i() {
        return fileRollback;
    }

    /** Unattended: no one configures the installation or restarts the application by hand. */
    public boolean m() {
        return unattended;
    }

    /** The application was stopped: the rollback starts it again. */
    public boolean q() {
        return stopped;
    }

    /** The installation was changed: the rollback puts the backup back. */
    public boolean r() {
        return changed;
    }

    /** A failed package update is rolled back. */
    public boolean x() {
        return rollback;
    }

    /** The installed file that the single-file pipeline replaces. */
    public File f() {
        return installedFile;
    }

    /** Where the single-file pipeline downloads the replacement. */
    public File g() {
        return new File(y(), "file");
    }

    /** Where the downloaded package is extracted. */
    public File u() {
        return new File(y(), "package");
    }

    /** The backup of the installation. */
    public File v() {
        return backup;
    }

    /** The installation folder. */
    public File w() {
        return installation;
    }

    /** The download folder. */
    public File y() {
        return new File(work, "download");
    }

    /** The work folder. */
    public File z() {
        return work;
    }

    /** The md5 of the downloaded replacement. */
    public String h() {
        return downloadedMd5;
    }

    /** Base URL of the update server for the single-file pipeline. */
    public String k() {
        return fileServer;
    }

    /** The md5 of the installed file. */
    public String l() {
        return installedMd5;
    }

    /** The name of this installation. */
    public String p() {
        return name;
    }

    /** Base URL of the update server for packages. */
    public String A() {
        return server;
    }

    /** The version of the downloaded package. */
    public String B() {
        return packageVersion;
    }

    /** The installed version. */
    public String C() {
        return installedVersion;
    }

    /** Seconds an unattended restart waits. */
    public int e() {
        return restartWait;
    }

    /** The Play configuration written beside the downloaded package. */
    public String s() {
        return playConfiguration;
    }

    public URL packageLocation() {
        return packageLocation;
    }

    public URL fileLocation() {
        return fileLocation;
    }

    public void a(final String md5) {
        downloadedMd5 = md5;
    }

    public void a(final File file) {
        installedFile = file;
    }

    public void a(final URL location) {
        fileLocation = location;
    }

    public void b(final URL location) {
        packageLocation = location;
    }

    public void c(final String md5) {
        installedMd5 = md5;
    }

    public void d(final boolean value) {
        stopped = value;
    }

    public void e(final File folder) {
        backup = folder;
    }

    public void e(final boolean value) {
        changed = value;
    }

    public void g(final String version) {
        installedVersion = version;
    }

    public void h(final String version) {
        packageVersion = version;
    }
}
