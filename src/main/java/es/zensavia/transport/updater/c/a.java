package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.i;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stops the application so that its files can change; the rollback starts it again. */
public class a implements es.zensavia.transport.updater.g {

    private static final Logger log = LoggerFactory.getLogger(a.class);

    @Override
    public final boolean a(final es.zensavia.transport.updater.a.a request) {
        try {
            log.debug("Application stopped: {}", es.zensavia.transport.updater.util.c.c(request));
            request.d(true);
            return true;
        } catch (IOException e) {
            throw new i(this, e);
        }
    }
}
