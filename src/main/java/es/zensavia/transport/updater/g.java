package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.a;

public interface g {

    boolean a(final a data);
}
