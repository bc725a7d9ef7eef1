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

import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.i;
import es.zensavia.transport.updater.a.a;

/**
 * Implementacion de actualizaciones para scripts con sentencias SQL.
 */
public class SqlUpdater implements g {

	private static final Logger log = LoggerFactory.getLogger(SqlUpdater.class);

	/**
	 * Llegeix les entrades del fitxer de llistat.
	 */
	private static List<String> readEntries(final File file) {
		final List<String> lines = dynamic0(dynamic1(file), StandardCharsets.UTF_8);
		final List<String> entries = new ArrayList<>();
		for (final String line : lines) {
			final String entry = dynamic3(line);
			if (!dynamic2(entry)) {
				entries.add(entry);
			}
		}
		return entries;
	}

	@Override
	public final boolean a(final a updater) {
		final File originDir = updater.u();
		final File targetDir = updater.w();

		try {
			log.debug(p$k.V(""), originDir);
			final File[] files = (File[]) dynamic4(originDir);

			// Hem de tenir un sol directori d'origen
			if (files.length != 1) {
				throw new i(this, p$k.V("") + files.length);
			}
			final File svnDir = files[0];

			for (final String name : new String[] { p$k.V(""), p$k.V("") }) {
				final File dirOrigen = new File(svnDir, name);
				final File dirDesti = new File(targetDir, name);
				syncDirectory(updater, dirOrigen, dirDesti);
			}

			runSqlScript(svnDir, targetDir);

			return true;
		} catch (IOException e) {
			throw new i(this, e);
		}
	}

	/**
	 * Copia al desti els fitxers llistats de l'origen i esborra del desti els que no hi son.
	 */
	private boolean syncDirectory(final a updater, final File svnDir, final File targetDir) throws IOException {
		if (!dynamic7(svnDir) || (dynamic8(svnDir) && ((File[]) dynamic9(svnDir)).length == 0)) {
			log.debug(p$k.V(""), svnDir, targetDir);
			return true;
		}

		final File vails = new File(svnDir, p$k.V(""));
		// carreguem el llistat de fitxers esperats
		final List<String> fitxersVails = readEntries(vails);
		final File[] files = (File[]) dynamic10(svnDir);
		for (final File file : files) {
			final String nom = dynamic12(file);
			if (dynamic11(nom, p$k.V(""))) {
				continue;
			}
			if (fitxersVails.contains(nom)) {
				// Copiem el fitxer al directori desti
				updater.e(true);
				log.debug(p$k.V(""), file, targetDir);
				FileUtils.copyFileToDirectory(file, targetDir);
			} else {
				log.debug(p$k.V(""), nom);
				throw new i(this, p$k.V("") + nom);
			}
		}

		// eliminem els fitxers del desti que no apareixen al llistat
		final File[] files2 = (File[]) dynamic15(targetDir);
		for (final File file : files2) {
			if (dynamic16(file)) {
				log.debug(p$k.V(""), file);
				continue;
			}
			final String nom = dynamic17(file);
			if (fitxersVails.contains(nom)) {
				fitxersVails.remove(nom);
				continue;
			}
			updater.e(true);
			FileUtils.deleteQuietly(file);
			log.debug(p$k.V(""), file);
		}

		if (!fitxersVails.isEmpty()) {
			log.debug(p$k.V(""), fitxersVails.toString());
			throw new i(this, p$k.V("") + fitxersVails.toString());
		}
		return true;
	}

	private void runSqlScript(final File svnDir, final File targetDir) {
		try {
			final File scripts = new File(targetDir, r$l.d(""));
			if (!dynamic20(scripts)) {
				log.debug(r$l.d(""));
				return;
			}
			final File script = new File(svnDir, r$l.d(""));
			if (!dynamic21(script)) {
				log.debug(r$l.d(""));
				return;
			}
			final String sql = FileUtils.readFileToString(script, StandardCharsets.UTF_8);
			if (log.isDebugEnabled()) {
				log.debug(r$l.d(""));
				log.debug(sql);
			}
			final String dir = StringUtils.replaceChars(dynamic22(scripts), '\\', '/');
			String url = dynamic23(r$l.d(""), new Object[] { dir, r$l.d("") });
			log.debug(r$l.d(""), url);
			try (final Connection con = dynamic24(url);
					final Statement stm = con.createStatement()) {
				for (String sentencia : StringUtils.split(sql, r$l.d(""))) {
					if (StringUtils.isBlank(sentencia)) {
						continue;
					}
					sentencia = dynamic25(sentencia);
					log.debug(r$l.d(""), sentencia);
					int affectedRows = stm.executeUpdate(sentencia);
					log.debug(r$l.d(""), affectedRows);
				}
			} finally {
				es.zensavia.transport.util.c.a(dynamic29(r$l.d(""), new Object[] { dir, r$l.d("") }));
			}
		} catch (SQLException | IOException e) {
			throw new i(this, e);
		}
	}

	/**
	 * Resol els llocs de crida dinamics: descodifica la recepta amb la clau del nom i enllaca el metode resultant.
	 */
	private static Object hR(Object caller, Object name, Object type, Object recipe) {
		MethodHandle handle;
		try {
			int w0 = 0;
			int w1 = 0;
			int w2 = 0;
			int w3 = 0;
			final int[] key = new int[4];
			char[] keyChars;
			try {
				keyChars = (char[]) name;
			} catch (Exception e) {
				keyChars = ((String) name).toCharArray();
			}
			key[0] = keyChars[1] << 16 | keyChars[0];
			key[1] = keyChars[3] << 16 | keyChars[2];
			key[2] = keyChars[5] << 16 | keyChars[4];
			key[3] = keyChars[7] << 16 | keyChars[6];
			char[] data;
			try {
				data = (char[]) recipe;
			} catch (Exception e) {
				data = ((String) recipe).toCharArray();
			}
			final int length = data.length;
			for (int index = 0; index < length; index++) {
				if (index % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						w1 += w0 + ((w0 << 6) ^ (w0 >> 8)) + (key[round % 4] + round);
						w0 += w1 + ((w1 << 6) ^ (w1 >> 8)) + (key[round % 4] + round);
						w3 += w2 + ((w2 << 6) ^ (w2 >> 8)) + (key[round % 4] + round);
						w2 += w3 + ((w3 << 6) ^ (w3 >> 8)) + (key[round % 4] + round);
					}
				}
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
			handle = target.asType((MethodType) type);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SqlUpdater.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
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

	private static List dynamic0(Object first, Object second) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToList(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (List) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static Path dynamic1(Object argument) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPath(), ""), null);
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

	private static boolean dynamic2(Object argument) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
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

	private static String dynamic3(Object argument) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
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

	private static Object dynamic4(Object argument) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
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

	private static boolean dynamic7(Object argument) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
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

	private static boolean dynamic8(Object argument) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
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

	private static Object dynamic9(Object argument) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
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

	private static Object dynamic10(Object argument) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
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

	private static boolean dynamic11(Object first, Object second) {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBoolean(), ""), null);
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

	private static String dynamic12(Object argument) {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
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

	private static Object dynamic15(Object argument) {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage.keep(16,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObject(), ""), null);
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

	private static boolean dynamic16(Object argument) {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage.keep(17,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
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

	private static String dynamic17(Object argument) {
		Linkage linked = Linkage.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage.keep(18,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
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

	private static boolean dynamic20(Object argument) {
		Linkage linked = Linkage.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage.keep(21,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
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

	private static boolean dynamic21(Object argument) {
		Linkage linked = Linkage.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage.keep(22,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBoolean(), ""), null);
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

	private static String dynamic22(Object argument) {
		Linkage linked = Linkage.cells.get(23);
		if (linked == null) {
			try {
				linked = Linkage.keep(23,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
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

	private static String dynamic23(Object first, Object[] rest) {
		Linkage linked = Linkage.cells.get(24);
		if (linked == null) {
			try {
				linked = Linkage.keep(24,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectAndArrayToString(), ""), null);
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

	private static Connection dynamic24(Object argument) {
		Linkage linked = Linkage.cells.get(25);
		if (linked == null) {
			try {
				linked = Linkage.keep(25,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToConnection(), ""), null);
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

	private static String dynamic25(Object argument) {
		Linkage linked = Linkage.cells.get(26);
		if (linked == null) {
			try {
				linked = Linkage.keep(26,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToString(), ""), null);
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

	private static String dynamic29(Object first, Object[] rest) {
		Linkage linked = Linkage.cells.get(30);
		if (linked == null) {
			try {
				linked = Linkage.keep(30,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectAndArrayToString(), ""), null);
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

	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(31);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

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
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError newInstance;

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
			newInstance.initCause(cause.getCause() == null ? cause : cause.getCause());
			return newInstance;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
