package es.zensavia.transport.updater.d;

/** The update server's answer to the check: whether the update goes on now. */
public class CheckAnswer {

    /**
     * Fixed at construction; parseCheck gives false when no proceed element is present.
     */
    private final boolean proceed;

    public CheckAnswer(final boolean proceed) {
        this.proceed = proceed;
    }

    public boolean isProceed() {
        return proceed;
    }
}
