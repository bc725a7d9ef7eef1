package es.zensavia.transport.updater.c;

import es.zensavia.transport.a.b;
import es.zensavia.transport.updater.Updater;
import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.util.e;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlChecker implements g {

	private static final Logger log = LoggerFactory.getLogger(UrlChecker.class);

	@Override
	public final boolean a(a config) {
		final String name = config.p();
		final String version = config.B();
		final String baseUrl = config.A();
		final String url =
				asString(append(appendFirst(new StringBuilder(),
						baseUrl),
						e.a(p$k.V(""),
								new String[]{version, name})));
		UrlChecker.log.debug(p$k.V(""),
				url);
		try {
			if (b.a().c()) {
				final String content = IOUtils.toString(new URL(url), p$k.V(""));
				UrlChecker.log.debug(content);
			} else {
				throw new IOException(p$k.V(""));
			}
		} catch (final Exception ex) {
			UrlChecker.log.error(p$k.V(""),
					url,
					ex);
		}
		final Updater updater;
		update((updater = getUpdater()),
				null);
		return true;
	}

	/**
	 * Resolves a call site from an encoded description of its owner class,
	 * method name and descriptor, keyed by the characters of {@code name}.
	 */
	private static Object bootstrap(final Object lookup, final Object name, final Object descriptor, final Object parameters) {
		try {
			char[] key;
			try {
				key = (char[]) name;
			} catch (final Exception ex) {
				key = ((String) name).toCharArray();
			}
			final int[] seed = new int[4];
			seed[0] = key[1] << 16 | key[0];
			seed[1] = key[3] << 16 | key[2];
			seed[2] = key[5] << 16 | key[4];
			seed[3] = key[7] << 16 | key[6];
			char[] data;
			try {
				data = (char[]) parameters;
			} catch (final Exception ex) {
				data = ((String) parameters).toCharArray();
			}
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;
			for (int pos = 0; pos < data.length; pos++) {
				if (pos % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						state1 += state0 + (state0 << 6 ^ state0 >> 8) + (seed[round % 4] + round);
						state0 += state1 + (state1 << 6 ^ state1 >> 8) + (seed[round % 4] + round);
						state3 += state2 + (state2 << 6 ^ state2 >> 8) + (seed[round % 4] + round);
						state2 += state3 + (state3 << 6 ^ state3 >> 8) + (seed[round % 4] + round);
					}
				}
				if (pos % 8 == 0) {
					data[pos] ^= state0 >> 16;
				} else if (pos % 8 == 1) {
					data[pos] ^= state1;
				} else if (pos % 8 == 2) {
					data[pos] ^= state2 >> 16;
				} else if (pos % 8 == 3) {
					data[pos] ^= state3;
				} else if (pos % 8 == 4) {
					data[pos] ^= state0 >> 16;
				} else if (pos % 8 == 5) {
					data[pos] ^= state1;
				} else if (pos % 8 == 6) {
					data[pos] ^= state2 >> 16;
				} else if (pos % 8 == 7) {
					data[pos] ^= state3;
				}
			}
			final Class<?> c = Class.forName(new String(data, 2, data[1]));
			final int nameStart = data[1] + 3;
			final int nameLength = data[data[1] + 2];
			final int typeStart = data[1] + data[data[1] + 2] + 3;
			MethodHandle method;
			switch (data[0]) {
				// 0xB8 is the invokestatic opcode
				case '\u00b8':
					method = ((MethodHandles.Lookup) lookup).findStatic(c,
							new String(data, nameStart, nameLength),
							MethodType.fromMethodDescriptorString(new String(data, typeStart, data.length - typeStart),
									UrlChecker.class.getClassLoader()));
					break;
				default:
					method = ((MethodHandles.Lookup) lookup).findVirtual(c,
							new String(data, nameStart, nameLength),
							MethodType.fromMethodDescriptorString(new String(data, typeStart, data.length - typeStart),
									UrlChecker.class.getClassLoader()));
					break;
			}
			return new ConstantCallSite(method.asType((MethodType) descriptor));
		} catch (final Exception ex) {
			throw new BootstrapMethodError();
		}
	}

	private static String asString(final Object arg0) {
		Linkage linked;
		if ((linked = Linkage.cells.get(0)) == null)
			try {
				linked = Linkage.store(0,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								asStringType(),
								""),
						(LinkageError) null);
			} catch (final LinkageError error) {
				linked = Linkage.store(0,
						(Object) null,
						error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked;
		if ((linked = Linkage.cells.get(1)) == null)
			try {
				linked = Linkage.store(1,
						MethodHandles.lookup().findStatic(UrlChecker.class,
								"",
								bootstrapType()),
						(LinkageError) null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.store(1,
						(Object) null,
						Linkage.toLinkageError(error));
			} catch (final LinkageError error) {
				linked = Linkage.store(1,
						(Object) null,
						error);
			}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters;
		(parameters = new Class<?>[4])[0] = Object.class;
		parameters[1] = Object.class;
		parameters[2] = Object.class;
		parameters[3] = Object.class;
		return MethodType.methodType(Object.class,
				parameters);
	}

	private static MethodType asStringType() {
		Class<?>[] parameters;
		(parameters = new Class<?>[1])[0] = Object.class;
		return MethodType.methodType(String.class,
				parameters);
	}

	private static StringBuilder append(final Object arg0, final Object arg1) {
		Linkage linked;
		if ((linked = Linkage.cells.get(2)) == null)
			try {
				linked = Linkage.store(2,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								appendType(),
								""),
						(LinkageError) null);
			} catch (final LinkageError error) {
				linked = Linkage.store(2,
						(Object) null,
						error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodType appendType() {
		Class<?>[] parameters;
		(parameters = new Class<?>[2])[0] = Object.class;
		parameters[1] = Object.class;
		return MethodType.methodType(StringBuilder.class,
				parameters);
	}

	private static StringBuilder appendFirst(final Object arg0, final Object arg1) {
		Linkage linked;
		if ((linked = Linkage.cells.get(3)) == null)
			try {
				linked = Linkage.store(3,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								appendType(),
								""),
						(LinkageError) null);
			} catch (final LinkageError error) {
				linked = Linkage.store(3,
						(Object) null,
						error);
			}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static void update(final Object arg0, final Object arg1) {
		Linkage linked;
		if ((linked = Linkage.cells.get(4)) == null)
			try {
				linked = Linkage.store(4,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								updateType(),
								""),
						(LinkageError) null);
			} catch (final LinkageError error) {
				linked = Linkage.store(4,
						(Object) null,
						error);
			}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodType updateType() {
		Class<?>[] parameters;
		(parameters = new Class<?>[2])[0] = Object.class;
		parameters[1] = Object.class;
		return MethodType.methodType(Void.TYPE,
				parameters);
	}

	private static Updater getUpdater() {
		Linkage linked;
		if ((linked = Linkage.cells.get(5)) == null)
			try {
				linked = Linkage.store(5,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								getUpdaterType(),
								""),
						(LinkageError) null);
			} catch (final LinkageError error) {
				linked = Linkage.store(5,
						(Object) null,
						error);
			}
		try {
			return (Updater) ((CallSite) linked.get())
					.getTarget()
					.invokeExact();
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodType getUpdaterType() {
		Class<?>[] parameters;
		return MethodType.methodType(Updater.class,
				parameters = new Class<?>[0]);
	}

	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

		final Object value;

		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage store(final int index, final Object value, final LinkageError error) {
			Linkage.cells.compareAndSet(index,
					null,
					new Linkage(value,
							error));
			return Linkage.cells.get(index);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Object createSite(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object site;
				if ((site = bootstrap
						.invokeWithArguments(args)) instanceof CallSite)
					if (((CallSite) site).getTarget()
							.type()
							.equals(args[2]))
						return site;
					else
						throw new WrongMethodTypeException();
				throw new ClassCastException();
			} catch (final Error error) {
				throw error;
			} catch (final Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object createConstant(final MethodHandle bootstrap, final Object... args) {
			try {
				if ((bootstrap.type()
						.parameterCount() >= 2) && (bootstrap.type()
								.parameterType(0)
								== MethodHandles.Lookup.class))
					return MethodHandles.identity((Class<?>) args[2])
							.invoke(bootstrap
									.invokeWithArguments(args));
				throw new BootstrapMethodError();
			} catch (final Error error) {
				throw error;
			} catch (final Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static LinkageError toLinkageError(final ReflectiveOperationException cause) {
			LinkageError error;
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? (Throwable) cause : cause.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
			throw (T) thrown;
		}

	}

}
