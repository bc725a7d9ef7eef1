/*
 * An unchecked failure that records which step failed, with either a root exception or a message,
 * so that handlers can ask getStep for it.
 */
package es.zensavia.transport.updater;

public final class StepException extends RuntimeException {

    private Step step;

    public StepException(final Step step, Exception root) {
        super(root);
        this.step = step;
    }

    public StepException(final Step step, String msg) {
        super(msg);
        this.step = step;
    }

    public final Step getStep() {
        return this.step;
    }
}
