package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.UpdaterUtils;
import es.zensavia.transport.updater.a.UpdateRequest;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Downloads what a request points at: the replacement of the installed file when the server
 * named one, else the package, which it extracts into the request's package folder.
 */
public class Downloader {

    private final UpdateRequest request;

    public Downloader(final UpdateRequest request) {
        this.request = request;
    }

    /**
     * A replacement file named by the server wins. It is copied straight to the downloaded file
     * and the package is not fetched.
     */
    public void download() throws IOException {
        if (request.getFileLocation() != null) {
            FileUtils.copyURLToFile(request.getFileLocation(), request.getDownloadedFile());
            return;
        }
        final File zip = new File(request.getDownloadFolder(), "package.zip");
        FileUtils.copyURLToFile(request.getPackageLocation(), zip);
        // Clearing the package folder first keeps files from an earlier extraction out of this
        // one.
        FileUtils.deleteDirectory(request.getPackageFolder());
        UpdaterUtils.unzip(zip, request.getPackageFolder());
    }

    /** The download folder. */
    public File getDownloadFolder() {
        return request.getDownloadFolder();
    }

    /** The folder the package was extracted into. */
    public File getPackageFolder() {
        return request.getPackageFolder();
    }
}
