/*
 * One stage of an update, run on the request; answers a boolean.
 */
package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateRequest;

public interface Step {

    boolean execute(final UpdateRequest data);
}
