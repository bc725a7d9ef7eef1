package es.zensavia.transport.updater.c;

/** The text of a string literal: each call returns its argument. */
final class r$l {

    private r$l() {
    }

    static String d(final String text) {
        return text;
    }
}
