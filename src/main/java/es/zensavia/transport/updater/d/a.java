package es.zensavia.transport.updater.d;

/** The update server's answer to the check: whether the update goes on now. */
public class a {

    private final boolean proceed;

    public a(final boolean proceed) {
        this.proceed = proceed;
    }

    public boolean b() {
        return proceed;
    }
}
