package es.zensavia.transport.updater.b;

/** The text of a string literal: each call returns its argument. */
final class a$a {

    private a$a() {
    }

    static String A(final String text) {
        return text;
    }
}
