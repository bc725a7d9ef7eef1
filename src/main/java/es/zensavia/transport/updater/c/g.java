package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.UpdaterUtils;
import es.zensavia.transport.updater.a.a;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Downloads what a request points at: the replacement of the installed file when the server
 * named one, else the package, which it extracts into the request's package folder.
 */
public class g {

    private final a request;

    public g(final a request) {
        this.request = request;
    }

    public void a() throws IOException {
        if (request.fileLocation() != null) {
            FileUtils.copyURLToFile(request.fileLocation(), request.g());
            return;
        }
        final File zip = new File(request.y(), "package.zip");
        FileUtils.copyURLToFile(request.packageLocation(), zip);
        FileUtils.deleteDirectory(request.u());
        UpdaterUtils.a(zip, request.u());
    }

    /** The download folder. */
    public File b() {
        return request.y();
    }

    /** The folder the package was extracted into. */
    public File c() {
        return request.u();
    }
}
