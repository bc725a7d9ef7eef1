package es.zensavia.transport.updater.c;

/** The text of a string literal: each call returns its argument. */
final class p$k {

    private p$k() {
    }

    static String V(final String text) {
        return text;
    }
}
