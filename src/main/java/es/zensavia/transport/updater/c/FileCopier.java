/*
 * Replaces the installed file with the downloaded file as one update step, taking both locations
 * from the request. A copy failure is raised as a StepException that carries this step, so the
 * method never returns false.
 */
package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.Step;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.a.UpdateRequest;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copia el fichero origen al fichero destino.
 */
public class FileCopier implements Step {

	private static final Logger log = LoggerFactory.getLogger(FileCopier.class);

	@Override
	public final boolean execute(final UpdateRequest config) {
		try {
			final File fileTo = config.getInstalledFile();
			final File fileSource = config.getDownloadedFile();
			FileCopier.log.info("Replacing the installed file");
			// Commons IO copyFile overwrites an existing destination, so the previous installed
			// file is replaced in place.
			FileUtils.copyFile(fileSource,
					fileTo);
			return true;
		} catch (final IOException ioe) {
			// The IOException is wrapped together with this step, so the caller learns which step
			// failed.
			throw new StepException(this,
					ioe);
		}
	}

}
