package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.i;
import es.zensavia.transport.updater.a.a;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copia el fichero origen al fichero destino.
 */
public class FileCopier implements g {

	private static final Logger log = LoggerFactory.getLogger(FileCopier.class);

	@Override
	public final boolean a(final a config) {
		try {
			final File fileTo = config.f();
			final File fileSource = config.g();
			FileCopier.log.info("Replacing the installed file");
			FileUtils.copyFile(fileSource,
					fileTo);
			return true;
		} catch (final IOException ioe) {
			throw new i(this,
					ioe);
		}
	}

}
