/*
 * Reads the installed version into the request. When the network gate allows, it asks
 * ServerLocations for the next package location and stores it as a URL, returning whether a
 * package exists.
 */
package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionChecker
implements es.zensavia.transport.updater.Step {
    private static final Logger log = LoggerFactory.getLogger(VersionChecker.class);

    @Override
    public final boolean execute(es.zensavia.transport.updater.a.UpdateRequest info) {
        try {
            log.debug("Reading the installed version");
            String computed = null;
            // An unreadable installed version ends the step with false rather than an exception,
            // before setInstalledVersion is called.
            try {
                computed = es.zensavia.transport.updater.util.Application.installedVersion(info);
            }
            catch (IOException e) {
                log.info("No installed version can be read");
                log.error("Reading the installed version failed", e);
                return false;
            }
            log.debug("Installed version: {}", computed);
            info.setInstalledVersion(computed);
            if (es.zensavia.transport.a.b.a().c()) {
                String location = es.zensavia.transport.updater.util.ServerLocations.packageLocation(info);
                log.debug("Next package: {}", location);
                // A blank location means there is no package, so the step returns false. A
                // malformed location throws MalformedURLException, an IOException, which becomes a
                // StepException.
                if (StringUtils.isBlank(location)) {
                    return false;
                }
                info.setPackageLocation(new URL(location));
                return true;
            }
            throw new IOException("The network cannot be used");
        }
        catch (IOException e) {
            throw new es.zensavia.transport.updater.StepException(this, e);
        }
    }
}
