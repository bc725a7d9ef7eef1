/*
 * Applies an update package to an installation as one Step. execute expects the package folder to
 * hold exactly one entry. It mirrors that entry's bin and lib subfolders into the installation,
 * checked against each folder's files.lst listing. Then, when the installation has a db folder and
 * the package an update.sql, it runs the script statement by statement over a Derby JDBC
 * connection. Most helper calls go through private static wrappers that link a call site on first
 * use through bootstrap, which decodes a per-site recipe into a class, method name and descriptor.
 * The nested Linkage class caches each linked site, or its linkage error, in a shared atomic
 * array, one fixed slot per wrapper, and the first result stored in a slot is the one every later
 * call uses.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.Step;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.a.UpdateRequest;

/**
 * Implementacion de actualizaciones para scripts con sentencias SQL.
 */
public class SqlUpdater implements Step {

	private static final Logger log = LoggerFactory.getLogger(SqlUpdater.class);

	/**
	 * Llegeix les entrades del fitxer de llistat.
	 */
	private static List<String> readEntries(final File file) {
		// Lines come from the readAllLines wrapper with UTF-8, pass through trim, and are kept
		// only when isEmpty is false for the trimmed value. Order and duplicates of the kept lines
		// are preserved, which matters to syncDirectory because it strikes one occurrence per
		// matched file.
		final List<String> lines = readAllLines(toPath(file), StandardCharsets.UTF_8);
		final List<String> entries = new ArrayList<>();
		for (final String line : lines) {
			final String entry = trim(line);
			if (!isEmpty(entry)) {
				entries.add(entry);
			}
		}
		return entries;
	}

	@Override
	public final boolean execute(final UpdateRequest request) {
		// The package folder is the source and the installation folder the destination, for both
		// the file sync and the database step.
		final File originDir = request.getPackageFolder();
		final File targetDir = request.getInstallation();

		try {
			log.debug("Applying the package in {}", originDir);
			// The listPackage result is cast to File[]. Any length other than one aborts with an
			// unchecked StepException before anything is copied; an entry count of 2, for example,
			// reports "it holds 2".
			final File[] files = (File[]) listPackage(originDir);

			// Hem de tenir un sol directori d'origen
			if (files.length != 1) {
				throw new StepException(this, "The package must hold one folder, it holds " + files.length);
			}
			final File svnDir = files[0];

			// Only the bin and lib subfolders are synced, in that order. A failure in bin throws
			// before lib is touched and before any SQL runs.
			for (final String name : new String[] { "bin", "lib" }) {
				final File dirOrigen = new File(svnDir, name);
				final File dirDesti = new File(targetDir, name);
				syncDirectory(request, dirOrigen, dirDesti);
			}

			// The script runs only after both folders synced without throwing, so a package whose
			// files fail the listing check never reaches the database.
			runSqlScript(svnDir, targetDir);

			return true;
		} catch (IOException e) {
			// An IOException from listing or copying is wrapped in the unchecked StepException, so
			// callers see one exception type. Every path that does not throw returns true.
			throw new StepException(this, e);
		}
	}

	/**
	 * Copia al desti els fitxers llistats de l'origen i esborra del desti els que no hi son.
	 */
	private boolean syncDirectory(final UpdateRequest request, final File svnDir, final File targetDir) throws IOException {
		// A missing source folder, or a folder with no entries, counts as nothing to sync. The
		// destination is then left untouched, including files a listing would otherwise delete.
		if (!exists(svnDir) || (isDirectory(svnDir) && ((File[]) listSource(svnDir)).length == 0)) {
			log.debug("Nothing to sync from {} to {}", svnDir, targetDir);
			return true;
		}

		// Once the source has entries, files.lst is read from it. Its lines name the files the
		// destination must end up holding.
		final File vails = new File(svnDir, "files.lst");
		// carreguem el llistat de fitxers esperats
		final List<String> fitxersVails = readEntries(vails);
		final File[] files = (File[]) listSourceFiles(svnDir);
		for (final File file : files) {
			final String nom = sourceName(file);
			// The listing itself is skipped, so it is never copied and never needs to name itself.
			if (equals(nom, "files.lst")) {
				continue;
			}
			// Every other source entry must appear in the listing, or the sync stops with a
			// StepException. Copies made for earlier entries in this pass stay in the destination.
			if (fitxersVails.contains(nom)) {
				// Copiem el fitxer al directori desti
				request.setChanged(true);
				log.debug("Copying {} into {}", file, targetDir);
				// Each copy flags the request as changed, even when the destination already held
				// the same file.
				FileUtils.copyFileToDirectory(file, targetDir);
			} else {
				log.debug("Not in the listing: {}", nom);
				throw new StepException(this, "File not in the listing: " + nom);
			}
		}

		// eliminem els fitxers del desti que no apareixen al llistat
		final File[] files2 = (File[]) listTargetFiles(targetDir);
		for (final File file : files2) {
			// Subfolders of the destination are left alone; only plain entries take part in the
			// listing check.
			if (isTargetDirectory(file)) {
				log.debug("Skipping folder {}", file);
				continue;
			}
			final String nom = targetName(file);
			// Matching names are struck from the list one occurrence at a time, so what remains
			// after the loop are the listed names absent from the destination. A name listed twice
			// keeps one copy after its single match and makes the final check fail.
			if (fitxersVails.contains(nom)) {
				fitxersVails.remove(nom);
				continue;
			}
			// Any destination file absent from the listing is deleted and marks the request
			// changed.
			request.setChanged(true);
			// deleteQuietly reports failure by returning false instead of throwing, so the result
			// is checked here to stop the sync.
			if (!FileUtils.deleteQuietly(file)) {
				throw new StepException(this, "Could not delete " + file);
			}
			log.debug("Deleted {}", file);
		}

		// Leftover entries are listed names that the package did not supply and the destination
		// did not already hold.
		if (!fitxersVails.isEmpty()) {
			log.debug("Listed files missing: {}", fitxersVails.toString());
			throw new StepException(this, "Listed files missing: " + fitxersVails.toString());
		}
		return true;
	}

	/**
	 * Both checks below return quietly, so a package without a script or an installation without a
	 * db folder is not an error.
	 */
	private void runSqlScript(final File svnDir, final File targetDir) {
		try {
			final File scripts = new File(targetDir, "db");
			if (!databaseExists(scripts)) {
				log.debug("No database in the installation");
				return;
			}
			final File script = new File(svnDir, "update.sql");
			if (!scriptExists(script)) {
				log.debug("The package has no SQL script");
				return;
			}
			// The whole script is read into memory as UTF-8 and, at debug level, logged verbatim.
			final String sql = FileUtils.readFileToString(script, StandardCharsets.UTF_8);
			if (log.isDebugEnabled()) {
				log.debug("SQL script:");
				log.debug(sql);
			}
			// Backslashes become forward slashes so a Windows path forms a usable JDBC URL. For
			// example, C:\app\db becomes C:/app/db, giving
			// jdbc:derby:C:/app/db/transport;create=true.
			final String dir = StringUtils.replaceChars(getAbsolutePath(scripts), '\\', '/');
			// create=true asks Derby to create the transport database when it does not yet exist
			// under db.
			String url = format("jdbc:derby:%s/%s;create=true", new Object[] { dir, "transport" });
			log.debug("Database: {}", url);
			// The connection and statement are closed when the loop ends or throws, before the
			// finally block below runs.
			try (final Connection con = getConnection(url);
					final Statement stm = con.createStatement()) {
				// StringUtils.split treats each ';' as a separator and drops empty tokens. Every
				// semicolon therefore ends a statement, including one inside a quoted literal, and
				// consecutive semicolons yield no empty statement.
				for (String sentencia : StringUtils.split(sql, ";")) {
					// Whitespace between or after separators, such as a newline after the last
					// ';', yields blank tokens that are skipped.
					if (StringUtils.isBlank(sentencia)) {
						continue;
					}
					sentencia = trimStatement(sentencia);
					log.debug("Executing: {}", sentencia);
					// Statements run in script order. The first SQLException stops the loop, and
					// later statements are not attempted.
					int affectedRows = stm.executeUpdate(sentencia);
					log.debug("Rows: {}", affectedRows);
				}
			} finally {
				// The shutdown URL is built from the same folder and database name and handed to
				// c.a inside finally, so it runs whether the statements succeed or throw.
				es.zensavia.transport.util.c.a(formatShutdown("jdbc:derby:%s/%s;shutdown=true", new Object[] { dir, "transport" }));
			}
		} catch (SQLException | IOException e) {
			// Both SQL and file errors surface as the unchecked StepException.
			throw new StepException(this, e);
		}
	}

	/**
	 * Resol els llocs de crida dinamics: descodifica la recepta amb la clau del nom i enllaca el metode resultant.
	 */
	private static Object bootstrap(Object caller, Object name, Object type, Object recipe) {
		// The first eight chars of the site name form a 128-bit key. A keystream derived from that
		// key is XORed over the recipe, and the decoded chars give the lookup kind, owner class,
		// method name and descriptor.
		MethodHandle handle;
		try {
			int w0 = 0;
			int w1 = 0;
			int w2 = 0;
			int w3 = 0;
			final int[] key = new int[4];
			char[] keyChars;
			// A char[] name is used as is; otherwise the cast fails and the name is read as a
			// String, whose toCharArray gives a fresh copy. A name shorter than eight chars fails
			// with an index error and ends as BootstrapMethodError.
			try {
				keyChars = (char[]) name;
			} catch (Exception e) {
				keyChars = ((String) name).toCharArray();
			}
			// Each key word packs two chars: the odd-indexed char in the high 16 bits and the even
			// one in the low 16 bits. The site names passed below have ten chars, of which only
			// the first eight count.
			key[0] = keyChars[1] << 16 | keyChars[0];
			key[1] = keyChars[3] << 16 | keyChars[2];
			key[2] = keyChars[5] << 16 | keyChars[4];
			key[3] = keyChars[7] << 16 | keyChars[6];
			char[] data;
			try {
				// The recipe is decoded in place, so a char[] recipe would be overwritten, while a
				// String recipe is copied first.
				data = (char[]) recipe;
			} catch (Exception e) {
				data = ((String) recipe).toCharArray();
			}
			final int length = data.length;
			for (int index = 0; index < length; index++) {
				// The four state words start at zero on each call. They are stirred by 48 rounds
				// before each block of eight chars and carry over from block to block, so a
				// 20-char recipe triggers the rounds at indexes 0, 8 and 16.
				if (index % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						w1 += w0 + ((w0 << 6) ^ (w0 >> 8)) + (key[round % 4] + round);
						w0 += w1 + ((w1 << 6) ^ (w1 >> 8)) + (key[round % 4] + round);
						w3 += w2 + ((w2 << 6) ^ (w2 >> 8)) + (key[round % 4] + round);
						w2 += w3 + ((w3 << 6) ^ (w3 >> 8)) + (key[round % 4] + round);
					}
				}
				// Even positions XOR with bits 16 to 31 of w0 or w2, and odd positions with the
				// low 16 bits of w1 or w3, because the char cast keeps only the low 16 bits.
				switch (index % 8) {
				case 0:
					data[index] = (char) ((w0 >> 16) ^ data[index]);
					break;
				case 1:
					data[index] = (char) (w1 ^ data[index]);
					break;
				case 2:
					data[index] = (char) ((w2 >> 16) ^ data[index]);
					break;
				case 3:
					data[index] = (char) (w3 ^ data[index]);
					break;
				case 4:
					data[index] = (char) ((w0 >> 16) ^ data[index]);
					break;
				case 5:
					data[index] = (char) (w1 ^ data[index]);
					break;
				case 6:
					data[index] = (char) ((w2 >> 16) ^ data[index]);
					break;
				case 7:
					data[index] = (char) (w3 ^ data[index]);
					break;
				default:
					break;
				}
			}
			// In the decoded layout, data[0] is the lookup kind and data[1] the class name length
			// n, with the name at 2 to n+1. data[n+2] is the method name length m, with the name
			// starting at n+3, and the descriptor fills the rest. With n = 16 and m = 8, the
			// method name starts at 19 and the descriptor at 27.
			final Class<?> typeTarget = Class.forName(new String(data, 2, data[1]));
			final MethodHandle target;
			switch (data[0]) {
			case '\u00b8':
				target = ((MethodHandles.Lookup) caller).findStatic(typeTarget,
						new String(data, data[1] + 3, data[data[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
								data.length - (data[1] + data[data[1] + 2] + 3)), SqlUpdater.class.getClassLoader()));
				break;
			default:
				target = ((MethodHandles.Lookup) caller).findVirtual(typeTarget,
						new String(data, data[1] + 3, data[data[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
								data.length - (data[1] + data[data[1] + 2] + 3)), SqlUpdater.class.getClassLoader()));
				break;
			}
			// asType adapts the found handle to the site's declared type, such as (Object)Path,
			// inserting casts. An incompatible type throws here and is turned into the error
			// below.
			handle = target.asType((MethodType) type);
		} catch (Exception e) {
			// The error carries neither cause nor message.
			throw new BootstrapMethodError();
		}
		// A constant call site fixes the target for as long as the cached Linkage entry lives.
		return new ConstantCallSite(handle);
	}

	/**
	 * Slot 1 caches a handle to bootstrap itself, or the linkage error from looking it up, so
	 * every wrapper shares one lookup. A reflective failure is first mapped by failure to the
	 * matching LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// bootstrapType must match bootstrap's four Object parameters and Object result
				// exactly, or findStatic fails.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SqlUpdater.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		// get rethrows a cached error, so a failed lookup fails again identically on every later
		// wrapper call.
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// The helpers below build the exact MethodType each site declares. It must equal both the
		// type of the call site the bootstrap returns and the argument and cast types at the
		// invokeExact call, or the call throws WrongMethodTypeException.
		Class<?>[] parameters = { Object.class, Object.class, Object.class, Object.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType objectsToList() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(List.class, parameters);
	}

	private static MethodType objectToPath() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Path.class, parameters);
	}

	private static MethodType objectToBoolean() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	private static MethodType objectToString() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType objectToObject() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType objectsToBoolean() {
		Class<?>[] parameters = { Object.class, Object.class };
		return MethodType.methodType(boolean.class, parameters);
	}

	private static MethodType objectAndArrayToString() {
		Class<?>[] parameters = { Object.class, Object[].class };
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType objectToConnection() {
		Class<?>[] parameters = { Object.class };
		return MethodType.methodType(Connection.class, parameters);
	}

	/**
	 * This wrapper in slot 0 follows the same pattern as those below: on first use it links a call
	 * site from its recipe and caches it, then invokes the target with invokeExact. A LinkageError
	 * from linking is cached and rethrown on each later call. Anything the target throws, checked
	 * exceptions included, propagates unchanged through pass.
	 */
	private static List readAllLines(Object first, Object second) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "27b42f7b3e", objectsToList(), "\ucb81\ue6c3\ucb53\ue6b1\ucb4f\ue6b1\ucb17\ue6be\uab2f\u9f20\uab68\u9f29\uab2f\u9f23\uab23\u9f61\u655d\ue36c\u6577\ue360\u6568\ue309\u6569\ue360\u3b1e\u4da8\u3b3e\u4da0\u3b13\u4d80\u3b16\u4da2\ud545\u5dfd\ud508\u5dc2\ud54a\u5def\ud556\u5def\ued04\u9c1c\ued42\u9c1d\ued04\u9c14\ued42\u9c1e\ud02a\ue706\ud01f\ue748\ud03b\ue741\ud074\ue765\u4125\u7ecb\u4139\u7ecb\u4160\u7ec4\u4126\u7ec5\uf74f\u0c28\uf708\u0c2a\uf712\u0c38\uf705\u0c3f\u81b8\uec58\u81ff\uec7a\u81e5\uec68\u81f2\uec6f\u5192\u5185\u51e5\u51c6\u51c8\u51da\u51c8\u5183\u1387\udc61\u139b\udc79\u13dd\udc59\u139b\udc66\uf755\u9b99"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// The (List) cast and two Object arguments make the call type (Object,Object)List,
			// which must equal objectsToList exactly.
			return (List) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 2; call type (Object)Path.
	 */
	private static Path toPath(Object argument) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "ec4e777dd7", objectToPath(), "\uaaae\ue51c\uaa72\ue571\uaa6e\ue571\uaa36\ue579\u4bd8\u9aed\u4bf1\u9aaa\u4bdb\u9aa6\u4bb1\u9ab7\u8af9\ue517\u8af7\ue533\u8afe\ue56f\u8abf\ue50b\u7be8\ucb9b\u7bf4\ucb9b\u7bad\ucb94\u7beb\ucb95\u8214\u9cc3\u8252\u9cc9\u825e\u9c8a\u826b\u9cc4\ub1e8\u4b1b\ub1a7"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (Path) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 3; call type (Object)boolean, so the result comes back unboxed.
	 */
	private static boolean isEmpty(Object argument) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "08faeea7df", objectToBoolean(), "\u67f1\u995e\u672d\u992f\u6731\u992f\u6769\u9922\ue0f0\ud9ce\ue0f6\ud98e\ue0c2\ud9d4\ue0e3\ud9c9\ud2cb\u4b2f\ud2a2\u4b21\ud2d6\u4b0d\ud2c8\u4b38\u643e\u98af\u6462\u98ff\u6410"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 4; call type (Object)String, applied to every listing line.
	 */
	private static String trim(Object argument) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "925fa3910d", objectToString(), "\udae1\ua8ab\uda3d\ua8da\uda21\ua8da\uda79\ua8d7\ue6cd\ua9d2\ue6cb\ua992\ue6ff\ua9c8\ue6de\ua9d5\u94e5\u9d0d\u948f\u9d1e\u94f9\u9d03\u94e6\u9d42\u2982\u2e56\u29c1\u2e7b\u29dd\u2e7b\u2984\u2e76\u8849\u66cd\u884f\u668c\u887b\u66d7\u885a\u66ca\uaa48\u66cc\uaa1d"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 5. execute casts the Object result to File[], so a target returning anything else fails
	 * there with a ClassCastException.
	 */
	private static Object listPackage(Object argument) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "d1f1d83d86", objectToObject(), "\u091a\u0ba8\u09c6\u0bc5\u09da\u0bc5\u0982\u0bcd\ufa50\u78dc\ufa79\u789b\ufa53\u7897\ufa36\u789e\u10d3\udf83\u10ce\udfb6\u10d3\udf9c\u10df\udf83\ub4e7\ue932\ub494\ue957\ub4a5\ue97a\ub4b9\ue97a\uc883\ubf14\uc8c3\ubf52\uc8ea\ubf14\uc8c0\ubf18\u971f"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 8; the first check in syncDirectory.
	 */
	private static boolean exists(Object argument) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "f93807db32", objectToBoolean(), "\u30db\u7ff3\u3007\u7f9e\u301b\u7f9e\u3043\u7f96\uc4ab\u5b93\uc482\u5bd4\uc4a8\u5bd8\uc4c2\u5bd8\uaedc\u3287\uaed7\u329a\uaed7\u32c6\uae8d\u32b4"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 9; its result matters only when exists returned true.
	 */
	private static boolean isDirectory(Object argument) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2f7c76a7ca", objectToBoolean(), "\u0dbf\uc5f6\u0d63\uc59b\u0d7f\uc59b\u0d27\uc593\u5a2f\ud355\u5a06\ud312\u5a2c\ud31e\u5a4b\ud312\u18b9\u9f9e\u18a3\u9fa8\u18af\u9fb9\u18be\u9fb5\ue853\ud95b\ue809\ud90b\ue87b"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 10; only the length of its File[] result is used, to detect an empty source folder.
	 */
	private static Object listSource(Object argument) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "739a449eb4", objectToObject(), "\u22aa\u660c\u2276\u6661\u226a\u6661\u2232\u6669\ud3c1\u55e6\ud3e8\u55a1\ud3c2\u55ad\ud3a7\u55a4\u2faf\u839f\u2fb2\u83aa\u2faf\u8380\u2fa3\u839f\ud788\ub7b8\ud7fb\ub7dd\ud7ca\ub7f0\ud7d6\ub7f0\uc854\u0ad1\uc814\u0a97\uc83d\u0ad1\uc817\u0add\u63d8"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 11; its entries are the ones checked against the listing and copied.
	 */
	private static Object listSourceFiles(Object argument) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "a2429c7a85", objectToObject(), "\u571a\ub319\u57c6\ub374\u57da\ub374\u5782\ub37c\udba8\ufb01\udb81\ufb46\udbab\ufb4a\udbce\ufb43\u71fc\u6668\u71e1\u665d\u71fc\u6677\u71f0\u6668\u75eb\u3043\u7598\u3026\u75a9\u300b\u75b5\u300b\u5d44\u9e64\u5d04\u9e22\u5d2d\u9e64\u5d07\u9e68\u8dd9"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 12; call type (Object,Object)boolean, used to compare a source entry name with
	 * files.lst.
	 */
	private static boolean equals(Object first, Object second) {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "b9881db15d", objectsToBoolean(), "\u9a9b\ue8ed\u9a47\ue89c\u9a5b\ue89c\u9a03\ue891\u6e43\uc878\u6e45\uc838\u6e71\uc862\u6e50\uc87f\uc712\uf70e\uc77a\uf70c\uc70d\uf71c\uc71d\uf705\uf046\u5423\uf079\u5461\uf054\u547d\uf054\u5424\ud016\uc393\ud014\uc395\ud055\uc3bd\ud018\uc398\u6dfe\u4ef1\u6def\u4ea9\u6db2\u4ec8"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 13; the name it returns is what the listing is matched against.
	 */
	private static String sourceName(Object argument) {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "5cc75a2883", objectToString(), "\u2a66\uf8c1\u2aba\uf8ac\u2aa6\uf8ac\u2afe\uf8a4\uf4db\ud051\uf4f2\ud016\uf4d8\ud01a\uf4b3\ud018\ufc1e\ufaa6\ufc35\ufab3\ufc16\ufab7\ufc53\ufafb\u96c5\u9615\u96e8\u9609\u96e8\u9650\u96e5\u961e\u1be2\u1b85\u1ba3\u1bb1\u1bf8\u1b90\u1be5\u1b8c\u77c4\u95a1"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 16; lists the destination for the deletion pass.
	 */
	private static Object listTargetFiles(Object argument) {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage.keep(16,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "8b54bd76ec", objectToObject(), "\u1e45\ubee5\u1e99\ube88\u1e85\ube88\u1edd\ube80\ua559\u3d55\ua570\u3d12\ua55a\u3d1e\ua53f\u3d17\u9733\u2343\u972e\u2376\u9733\u235c\u973f\u2343\u245e\u7393\u242d\u73f6\u241c\u73db\u2400\u73db\ua5c9\u0955\ua589\u0913\ua5a0\u0955\ua58a\u0959\ue4d5"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(16, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 17; a true result keeps an entry out of the deletion pass.
	 */
	private static boolean isTargetDirectory(Object argument) {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage.keep(17,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "745614ad56", objectToBoolean(), "\u3e5a\ua40d\u3e86\ua460\u3e9a\ua460\u3ec2\ua468\u440b\ue1d9\u4422\ue19e\u4408\ue192\u446f\ue19e\u02e8\udfea\u02f2\udfdc\u02fe\udfcd\u02ef\udfc1\uf4b5\u8242\uf4ef\u8212\uf49d"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(17, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 18; the names it returns are compared with the remaining listing entries.
	 */
	private static String targetName(Object argument) {
		Linkage linked = Linkage.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage.keep(18,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "e4396037a5", objectToString(), "\uc6c1\u7b77\uc61d\u7b1a\uc601\u7b1a\uc659\u7b12\u5b40\u707e\u5b69\u7039\u5b43\u7035\u5b28\u7037\u5ed7\u8603\u5efc\u8616\u5edf\u8612\u5e9a\u865e\ud8fd\uf4b3\ud8d0\uf4af\ud8d0\uf4f6\ud8dd\uf4b8\u0c5b\u62d1\u0c1a\u62e5\u0c41\u62c4\u0c5c\u62d8\u66a0\uac82"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 21; a false result skips the whole SQL step.
	 */
	private static boolean databaseExists(Object argument) {
		Linkage linked = Linkage.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage.keep(21,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2458e9bfe1", objectToBoolean(), "\ud8b6\u2ea5\ud86a\u2ec8\ud876\u2ec8\ud82e\u2ec0\u60a2\u2175\u608b\u2132\u60a1\u213e\u60cb\u213e\ucc8e\u0b18\ucc85\u0b05\ucc85\u0b59\uccdf\u0b2b"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(21, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 22; checked only after databaseExists returned true.
	 */
	private static boolean scriptExists(Object argument) {
		Linkage linked = Linkage.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage.keep(22,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "07a7194302", objectToBoolean(), "\u38f6\u48ee\u382a\u4883\u3836\u4883\u386e\u488b\ub837\u8d3b\ub81e\u8d7c\ub834\u8d70\ub85e\u8d70\u219b\uda82\u2190\uda9f\u2190\udac3\u21ca\udab1"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(22, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 23; its result is the folder path placed into both JDBC URLs.
	 */
	private static String getAbsolutePath(Object argument) {
		Linkage linked = Linkage.cells.get(23);
		if (linked == null) {
			try {
				linked = Linkage.keep(23,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "8ac2c23576", objectToString(), "\uc7c7\u2e0a\uc71b\u2e67\uc707\u2e67\uc75f\u2e6f\ua17f\ua491\ua156\ua4d6\ua17c\ua4da\ua11f\ua4d8\u58f5\u0bb5\u58d1\u0ba3\u58e3\u0bae\u58fc\u0bb4\ud7e8\uae11\ud7cc\uae15\ud7e8\uae1c\ud7b4\uae5d\uf09c\uabc9\uf0b1\uabd5\uf0b1\uab8c\uf0bc\uabc2\u4f61\ub962\u4f20\ub956\u4f7b\ub977\u4f66\ub96b\u4e85\ued1b"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 24; call type (Object,Object[])String, with the array passed as one argument, not
	 * spread.
	 */
	private static String format(Object first, Object[] rest) {
		Linkage linked = Linkage.cells.get(24);
		if (linked == null) {
			try {
				linked = Linkage.keep(24,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "f2a216da41", objectAndArrayToString(), "\uc88d\uff5b\uc85f\uff2a\uc843\uff2a\uc81b\uff27\uce04\uab4b\uce02\uab0b\uce36\uab51\uce17\uab4c\u3345\u41e6\u332d\u41e7\u3344\u41f3\u3346\u41e0\ubc62\uc39c\ubc5a\uc3de\ubc77\uc3c2\ubc77\uc39b\u5ede\u41c7\u5edc\u41c1\u5e9d\u41f5\u5ec6\u41d4\ue19a\u9ac2\ue194\u9a97\ue1a8\u9ae0\ue199\u9acd\u3797\u64b1\u37ce\u64bc\u3780\u64be\u3786\u64ff\u7efb\u2f5c\u7ede\u2f5b\u7ed7\u2f4a\u7e8f\u2f17\u0b4e\ua38a\u0b63\ua396\u0b63\ua3cf\u0b6e\ua381\u95b9\u2ba1\u95f8\u2b95\u95a3\u2bb4\u95be\u2ba8\ub771\u70d4"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(24, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, rest);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 25; the connection it returns is closed by the try-with-resources in runSqlScript.
	 */
	private static Connection getConnection(Object argument) {
		Linkage linked = Linkage.cells.get(25);
		if (linked == null) {
			try {
				linked = Linkage.keep(25,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4197baf3e3", objectToConnection(), "\u7d43\u5e94\u7d91\u5ee3\u7d8d\u5ee3\u7dd5\u5ef1\u9a5d\ueb74\u9a02\ueb5c\u9a5e\ueb71\u9a5a\ueb7d\u80fc\uc776\u80ef\uc755\u80ef\uc75c\u80eb\uc749\u1ce5\u4fcc\u1c8d\u4fdf\u1cab\u4fc4\u1c86\u4fc5\u74d7\ufd76\u74c6\ufd7c\u74dd\ufd7b\u749a\ufd59\u3e35\u7110\u3e29\u7110\u3e70\u711d\u3e3e\u711f\ue98b\u786a\ue9bf\u7831\ue99e\u782c\ue982\u7822\u9b91\uce0f\u9be6\uce4c\u9bcb\uce50\u9bcb\uce09\u7a6a\u3365\u7a75\u333b\u7a5a\u337b\u7a77\u337a\ubf36\u1156\ubf27\u115c\ubf3c\u115b\ubf68"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(25, null, error);
			}
		}
		try {
			return (Connection) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 26; applied to each non-blank statement before it executes.
	 */
	private static String trimStatement(Object argument) {
		Linkage linked = Linkage.cells.get(26);
		if (linked == null) {
			try {
				linked = Linkage.keep(26,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "aaf63cdc3c", objectToString(), "\uda59\u892b\uda85\u895a\uda99\u895a\udac1\u8957\u6356\u9c0f\u6350\u9c4f\u6364\u9c15\u6345\u9c08\u2911\u202e\u297b\u203d\u290d\u2020\u2912\u2061\uc940\ub867\uc903\ub84a\uc91f\ub84a\uc946\ub847\u733f\ubff6\u7339\ubfb7\u730d\ubfec\u732c\ubff1\u647f\u2209\u642a"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(26, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 30, the highest slot in use, which the 31-entry cell array has to cover.
	 */
	private static String formatShutdown(Object first, Object[] rest) {
		Linkage linked = Linkage.cells.get(30);
		if (linked == null) {
			try {
				linked = Linkage.keep(30,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "b46bb97f21", objectAndArrayToString(), "\u59f8\uc325\u592a\uc354\u5936\uc354\u596e\uc359\u4e17\u2feb\u4e11\u2fab\u4e25\u2ff1\u4e04\u2fec\u30e8\u47a7\u3080\u47a6\u30e9\u47b2\u30eb\u47a1\ub386\u5c80\ub3be\u5cc2\ub393\u5cde\ub393\u5c87\ud773\u1a31\ud771\u1a37\ud730\u1a03\ud76b\u1a22\u1e03\ua83f\u1e0d\ua86a\u1e31\ua81d\u1e00\ua830\ud131\u8745\ud168\u8748\ud126\u874a\ud120\u870b\u8852\u2827\u8877\u2820\u887e\u2831\u8826\u286c\u4aec\uf0b0\u4ac1\uf0ac\u4ac1\uf0f5\u4acc\uf0bb\u1dad\u794b\u1dec\u797f\u1db7\u795e\u1daa\u7942\ue970\u1485"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(30, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, rest);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError that prevented linking, and get decides
	 * which one the caller sees.
	 */
	private static final class Linkage {

		/**
		 * Slot numbers are fixed per wrapper and must stay unique, since two wrappers sharing a
		 * slot would receive each other's call site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(31);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps the first entry stored. A thread that loses a race discards its
			// own entry and returns the winner's, so all callers of a slot see the same site.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				// Rethrowing the cached error instead of relinking keeps a failure the same across
				// calls.
				throw error;
			} else {
				return value;
			}
		}

		/**
		 * Runs the bootstrap with (lookup, name, type, recipe), then requires the result to be a
		 * CallSite whose target type equals args[2], the type the wrapper asked for.
		 */
		static Object site(MethodHandle bsm, Object... args) {
			try {
				Object res = bsm.invokeWithArguments(args);
				if (!(res instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) res).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return res;
			} catch (Error e) {
				throw e;
			} catch (Throwable resolver) {
				throw new BootstrapMethodError(resolver);
			}
		}

		static Object constant(MethodHandle resolver, Object... args) {
			try {
				if (resolver.type().parameterCount() < 2
						|| resolver.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(resolver.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError already held as the cause is returned as is.
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError newInstance;

			// The default is IncompatibleClassChangeError. The checks below replace it with the
			// error matching the exception type, so a NoSuchMethodException becomes a
			// NoSuchMethodError with the same message.
			newInstance = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				newInstance = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				newInstance = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				newInstance = new NoSuchFieldError(cause.getMessage());
			}
			// The attached cause is the underlying cause when one exists, otherwise the reflective
			// exception itself.
			newInstance.initCause(cause.getCause() == null ? cause : cause.getCause());
			return newInstance;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
