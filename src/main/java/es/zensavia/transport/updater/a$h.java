package es.zensavia.transport.updater;

/** The text of a string literal: each call returns its argument. */
final class a$h {

    private a$h() {
    }

    static String q(final String text) {
        return text;
    }
}
