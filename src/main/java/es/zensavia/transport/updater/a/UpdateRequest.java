package es.zensavia.transport.updater.a;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;

/**
 * The update request: the settings an update runs with, and what its steps learn on the way.
 * The timer works on a clone of it, so it is serializable.
 */
public class UpdateRequest implements Serializable {

    /**
     * Any field added here must be serializable as well, or the timer's clone fails; File, URL,
     * String and primitives are.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Settings, read once in the constructor and never changed afterwards.
     */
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

    /**
     * State recorded by the update steps as they run. Each field is null or false until its setter
     * is called, and the setters accept any value, null included.
     */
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

    public UpdateRequest(final Properties settings) {
        // "installation" has no default: if it is missing, new File(null) throws
        // NullPointerException and no request is built.
        installation = new File(settings.getProperty("installation"));
        // The default work folder is "transport-updater" under java.io.tmpdir, for example
        // /tmp/transport-updater when tmpdir is /tmp.
        work = new File(settings.getProperty("work", new File(System.getProperty("java.io.tmpdir"), "transport-updater").getPath()));
        server = settings.getProperty("server.url");
        // Without its own URL, the single-file pipeline uses the package server.
        fileServer = settings.getProperty("file.server.url", server);
        name = settings.getProperty("name", "transport");
        // parseBoolean is true only for "true" in any letter case. Any other value, such as "yes"
        // or "1", turns the option off, even where the default is true.
        rollback = Boolean.parseBoolean(settings.getProperty("rollback", "true"));
        fileRollback = Boolean.parseBoolean(settings.getProperty("file.rollback", "true"));
        clean = Boolean.parseBoolean(settings.getProperty("rollback.clean", "true"));
        unattended = Boolean.parseBoolean(settings.getProperty("unattended", "false"));
        // Must be a plain integer: "10s" or an empty value makes the constructor throw
        // NumberFormatException.
        restartWait = Integer.parseInt(settings.getProperty("restart.wait", "10"));
        playConfiguration = settings.getProperty("play.conf", "");
    }

    /** The rollback removes the download folder and forgets the downloaded package. */
    public boolean isRollbackClean() {
        return clean;
    }

    /** A failed single-file update is rolled back. */
    public boolean isFileRollback() {
        return fileRollback;
    }

    /** Unattended: no one configures the installation or restarts the application by hand. */
    public boolean isUnattended() {
        return unattended;
    }

    /** The application was stopped: the rollback starts it again. */
    public boolean isStopped() {
        return stopped;
    }

    /** The installation was changed: the rollback puts the backup back. */
    public boolean isChanged() {
        return changed;
    }

    /** A failed package update is rolled back. */
    public boolean isRollback() {
        return rollback;
    }

    /** The installed file that the single-file pipeline replaces. */
    public File getInstalledFile() {
        return installedFile;
    }

    /** Where the single-file pipeline downloads the replacement. */
    public File getDownloadedFile() {
        return new File(getDownloadFolder(), "file");
    }

    /** Where the downloaded package is extracted. */
    public File getPackageFolder() {
        return new File(getDownloadFolder(), "package");
    }

    /** The backup of the installation. */
    public File getBackup() {
        return backup;
    }

    /** The installation folder. */
    public File getInstallation() {
        return installation;
    }

    /** The download folder. */
    public File getDownloadFolder() {
        // Derived from work on every call, for example /tmp/transport-updater/download. The
        // downloaded file and the package folder both sit inside it, so removing this folder
        // removes both.
        return new File(work, "download");
    }

    /** The work folder. */
    public File getWork() {
        return work;
    }

    /** The md5 of the downloaded replacement. */
    public String getDownloadedMd5() {
        return downloadedMd5;
    }

    /** Base URL of the update server for the single-file pipeline. */
    public String getFileServer() {
        return fileServer;
    }

    /** The md5 of the installed file. */
    public String getInstalledMd5() {
        return installedMd5;
    }

    /** The name of this installation. */
    public String getName() {
        return name;
    }

    /** Base URL of the update server for packages. */
    public String getServer() {
        return server;
    }

    /** The version of the downloaded package. */
    public String getPackageVersion() {
        return packageVersion;
    }

    /** The installed version. */
    public String getInstalledVersion() {
        return installedVersion;
    }

    /** Seconds an unattended restart waits. */
    public int getRestartWait() {
        return restartWait;
    }

    /** The Play configuration written beside the downloaded package. */
    public String getPlayConfiguration() {
        return playConfiguration;
    }

    public URL getPackageLocation() {
        return packageLocation;
    }

    public URL getFileLocation() {
        return fileLocation;
    }

    public void setDownloadedMd5(final String md5) {
        downloadedMd5 = md5;
    }

    public void setInstalledFile(final File file) {
        installedFile = file;
    }

    public void setFileLocation(final URL location) {
        fileLocation = location;
    }

    public void setPackageLocation(final URL location) {
        packageLocation = location;
    }

    public void setInstalledMd5(final String md5) {
        installedMd5 = md5;
    }

    public void setStopped(final boolean value) {
        stopped = value;
    }

    public void setBackup(final File folder) {
        backup = folder;
    }

    public void setChanged(final boolean value) {
        changed = value;
    }

    public void setInstalledVersion(final String version) {
        installedVersion = version;
    }

    public void setPackageVersion(final String version) {
        packageVersion = version;
    }
}
