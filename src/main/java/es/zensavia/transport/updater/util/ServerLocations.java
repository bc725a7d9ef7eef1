package es.zensavia.transport.updater.util;

import es.zensavia.transport.updater.a.UpdateRequest;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/** Asks the update server where the next update is: blank when there is none. */
public final class ServerLocations {

    private ServerLocations() {
    }

    /** The location of the package that follows the installed version. */
    public static String packageLocation(final UpdateRequest request) throws IOException {
        // Example: installed 1.0.0, name office-1 gives "/location?installed=1.0.0&name=office-1"
        // after the server URL.
        return ask(request.getServer() + StepUtils.url("/location?installed=%s&name=%s", new String[] {request.getInstalledVersion(), request.getName()}));
    }

    /** The location of the installed file's replacement, when the server's copy differs. */
    public static String fileLocation(final UpdateRequest request) throws IOException {
        return ask(request.getFileServer() + StepUtils.url("/file?md5=%s&name=%s", new String[] {request.getInstalledMd5(), request.getName()}));
    }

    private static String ask(final String url) throws IOException {
        // trim, so an answer made only of whitespace is blank to callers.
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8).trim();
    }
}
