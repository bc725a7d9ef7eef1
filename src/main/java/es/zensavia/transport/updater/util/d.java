package es.zensavia.transport.updater.util;

import es.zensavia.transport.updater.a.a;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/** Asks the update server where the next update is: blank when there is none. */
public final class d {

    private d() {
    }

    /** The location of the package that follows the installed version. */
    public static String a(final a request) throws IOException {
        return ask(request.A() + e.a("/location?installed=%s&name=%s", new String[] {request.C(), request.p()}));
    }

    /** The location of the installed file's replacement, when the server's copy differs. */
    public static String b(final a request) throws IOException {
        return ask(request.k() + e.a("/file?md5=%s&name=%s", new String[] {request.l(), request.p()}));
    }

    private static String ask(final String url) throws IOException {
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8).trim();
    }
}
