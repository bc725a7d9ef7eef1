/*
 * Stops the running application through Application.stop and marks the request as stopped. An I/O
 * failure becomes a StepException that names this step.
 */
package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.StepException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stops the application so that its files can change; the rollback starts it again. */
public class ApplicationStopper implements es.zensavia.transport.updater.Step {

    private static final Logger log = LoggerFactory.getLogger(ApplicationStopper.class);

    @Override
    public final boolean execute(final es.zensavia.transport.updater.a.UpdateRequest request) {
        try {
            // stop answers the pid it ended, or an empty string when the installation has no
            // RUNNING_PID file.
            log.debug("Application stopped: {}", es.zensavia.transport.updater.util.Application.stop(request));
            // This is reached only when stop returns without throwing, so a failed stop leaves the
            // flag false.
            request.setStopped(true);
            return true;
        } catch (IOException e) {
            throw new StepException(this, e);
        }
    }
}
