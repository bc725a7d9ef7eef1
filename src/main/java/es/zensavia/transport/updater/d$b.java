package es.zensavia.transport.updater;

/** The text of a string literal: each call returns its argument. */
final class d$b {

    private d$b() {
    }

    static String Jf(final String text) {
        return text;
    }
}
