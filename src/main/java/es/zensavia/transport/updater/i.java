package es.zensavia.transport.updater;

public final class i extends RuntimeException {

    private g filter;

    public i(final g filter, Exception root) {
        super(root);
        this.filter = filter;
    }

    public i(final g filter, String msg) {
        super(msg);
        this.filter = filter;
    }

    public final g a() {
        return this.filter;
    }
}
