/*
 * Builds a notification URL from the request's server, version and name, and fetches it when
 * b.a().c() is true. Any failure is logged and the step still succeeds. After that, the result of
 * getUpdater is passed to setContext with null. Each private helper used by execute resolves its
 * call target lazily through bootstrap. It caches the call site, or the LinkageError from
 * resolving it, in its own slot of Linkage.cells and then invokes the target. Resolution therefore
 * happens once per slot on first use, and a failed resolution is not retried.
 */
package es.zensavia.transport.updater.c;

import es.zensavia.transport.a.b;
import es.zensavia.transport.updater.Updater;
import es.zensavia.transport.updater.Step;
import es.zensavia.transport.updater.a.UpdateRequest;
import es.zensavia.transport.updater.util.StepUtils;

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

public class UrlChecker implements Step {

	private static final Logger log = LoggerFactory.getLogger(UrlChecker.class);

	@Override
	public final boolean execute(UpdateRequest config) {
		final String name = config.getName();
		final String version = config.getPackageVersion();
		final String baseUrl = config.getServer();
		// The call targets of appendFirst, append and asString are resolved at run time, so only
		// their declared types are known here. The first two take two objects and return a
		// StringBuilder, and asString turns one object into a String. The server text is passed
		// first, then the StepUtils.url result with version and name in that order.
		final String url =
				asString(append(appendFirst(new StringBuilder(),
						baseUrl),
						StepUtils.url("/installed?version=%s&name=%s",
								new String[]{version, name})));
		UrlChecker.log.debug("Notifying the update: {}",
				url);
		try {
			// When the condition is false, the IOException below is thrown so that the
			// disabled-network case goes through the same catch as a failed request.
			if (b.a().c()) {
				// IOUtils.toString reads the whole response as UTF-8 text. Its content is only
				// logged at debug level and is not checked.
				final String content = IOUtils.toString(new URL(url), "UTF-8");
				UrlChecker.log.debug(content);
			} else {
				throw new IOException("The network cannot be used");
			}
		} catch (final Exception ex) {
			// Every failure is logged and swallowed here, including a malformed URL, so the
			// notification never stops the update.
			UrlChecker.log.error("The server was not told of the update: {}",
					url,
					ex);
		}
		final Updater updater;
		// getUpdater runs before setContext because it supplies setContext's first argument. Any
		// throwable from either call is rethrown unchanged by Linkage.rethrow.
		setContext((updater = getUpdater()),
				null);
		return true;
	}

	/**
	 * Resolves a call site from an encoded description of its owner class,
	 * method name and descriptor, keyed by the characters of {@code name}.
	 */
	private static Object bootstrap(final Object lookup, final Object name, final Object descriptor, final Object parameters) {
		// The first eight characters of name become four 32-bit seed words, two characters each,
		// with the odd-indexed character in the high half. For example, key[0]=0x0041 and
		// key[1]=0x0042 give seed[0]=0x00420041. A name shorter than eight characters fails with
		// an index exception, which ends up as the BootstrapMethodError below.
		try {
			char[] key;
			// Both name and parameters may arrive as char[] or String. A failed cast throws
			// ClassCastException, and the catch falls back to the String form.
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
				// toCharArray returns a fresh array, so the string constants passed by the helpers
				// are never altered by the in-place XOR below.
				data = ((String) parameters).toCharArray();
			}
			// The four state words start at zero on every call, so the character stream applied to
			// data depends only on the seed.
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;
			for (int pos = 0; pos < data.length; pos++) {
				// Every eight characters, 48 mixing rounds advance all four state words. Each
				// round adds seed[round % 4] + round, so characters 0 to 7 share one state,
				// characters 8 to 15 the next, and so on.
				if (pos % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						state1 += state0 + (state0 << 6 ^ state0 >> 8) + (seed[round % 4] + round);
						state0 += state1 + (state1 << 6 ^ state1 >> 8) + (seed[round % 4] + round);
						state3 += state2 + (state2 << 6 ^ state2 >> 8) + (seed[round % 4] + round);
						state2 += state3 + (state3 << 6 ^ state3 >> 8) + (seed[round % 4] + round);
					}
				}
				// The compound XOR narrows to char. A ">> 16" therefore applies bits 16 to 31 of
				// the state word, and the plain forms apply bits 0 to 15. Positions 4 to 7 reuse
				// the same four values as positions 0 to 3.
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
			// After the XOR, data is read as follows. data[0] is the lookup kind and data[1] is
			// the class-name length L, with the class name at 2..L+1. data[L+2] is the method-name
			// length N, the name starts at L+3, and the descriptor runs from L+N+3 to the end. For
			// example, L=5 and N=3 put the name at 8..10 and the descriptor from 11.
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
				// Any kind other than 0xB8 uses findVirtual, so the receiver becomes the first
				// parameter of the handle.
				default:
					method = ((MethodHandles.Lookup) lookup).findVirtual(c,
							new String(data, nameStart, nameLength),
							MethodType.fromMethodDescriptorString(new String(data, typeStart, data.length - typeStart),
									UrlChecker.class.getClassLoader()));
					break;
			}
			// asType adapts the found handle to the all-Object type the helper declared, so
			// argument casts are checked when the site is invoked. ConstantCallSite fixes that
			// target for good.
			return new ConstantCallSite(method.asType((MethodType) descriptor));
		} catch (final Exception ex) {
			// Any failure, including a bad layout or a lookup error, becomes a
			// BootstrapMethodError without a cause.
			throw new BootstrapMethodError();
		}
	}

	private static String asString(final Object arg0) {
		Linkage linked;
		// Concurrent first callers may each create a site, but store keeps only the first entry,
		// so every caller invokes the same site.
		if ((linked = Linkage.cells.get(0)) == null)
			try {
				linked = Linkage.store(0,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"59b63feefa",
								asStringType(),
								"\u28a6\uc523\u287a\uc555\u2866\uc555\u283e\uc558\u8115\u67fa\u8113\u67ba\u8127\u67e0\u8106\u67fd\u0c27\u048b\u0c0b\u0499\u0c20\u0480\u0c2d\u0489\u35f9\u6206\u35ff\u6261\u35d8\u627a\u35f9\u6267\ub69f\uf4aa\ub6d9\uf4e4\ub6bd\uf4a7\ub690\uf4bb\u2a81\u8050\u2a8c\u801e\u2a8e\u8018\u2acf\u802c\ua6b2\u0707\ua6af\u071b\ua6a1\u074e"),
						(LinkageError) null);
			} catch (final LinkageError error) {
				// The LinkageError is cached, so every later call to asString rethrows it rather
				// than resolving again.
				linked = Linkage.store(0,
						(Object) null,
						error);
			}
		try {
			// invokeExact needs the call's type to match (Object)String exactly, and the String
			// cast supplies that return type.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (final Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	/**
	 * Slot 1 caches the handle to bootstrap. A reflective failure is converted by toLinkageError,
	 * so the slot only ever holds a LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked;
		if ((linked = Linkage.cells.get(1)) == null)
			try {
				linked = Linkage.store(1,
						MethodHandles.lookup().findStatic(UrlChecker.class,
								"bootstrap",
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

	/**
	 * findStatic needs an exact signature match, so these four Object parameters and the Object
	 * return must mirror bootstrap's declaration.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters;
		(parameters = new Class<?>[4])[0] = Object.class;
		parameters[1] = Object.class;
		parameters[2] = Object.class;
		parameters[3] = Object.class;
		return MethodType.methodType(Object.class,
				parameters);
	}

	/**
	 * createSite compares the site's target type with this type, so (Object)String must match what
	 * asString invokes.
	 */
	private static MethodType asStringType() {
		Class<?>[] parameters;
		(parameters = new Class<?>[1])[0] = Object.class;
		return MethodType.methodType(String.class,
				parameters);
	}

	/**
	 * Slot 2 is used by append alone. appendFirst shares the same (Object, Object)StringBuilder
	 * type but has its own slot 3 and its own encoded target.
	 */
	private static StringBuilder append(final Object arg0, final Object arg1) {
		Linkage linked;
		if ((linked = Linkage.cells.get(2)) == null)
			try {
				linked = Linkage.store(2,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"c2036f7195",
								appendType(),
								"\ub80b\u64e2\ub8d7\u6494\ub8cb\u6494\ub893\u6499\u517d\u57bf\u517b\u57ff\u514f\u57a5\u516e\u57b8\u22f1\ud172\u22dd\ud160\u22f6\ud179\u22fb\ud170\u5f4d\u4ad3\u5f5e\u4aa5\u5f4f\u4ab0\u5f51\u4ab1\ucbfa\u917d\ucbb8\u9150\ucba4\u9150\ucbfd\u915d\u0049\ubeef\u004f\ubeae\u007b\ubef5\u005a\ubee8\ua522\u54e5\ua577\u54ab\ua500\u54e8\ua52d\u54f4\u1162\uf820\u116f\uf86e\u116d\uf868\u112c\uf85c\ua23f\u7bec\ua222\u7bf0\ua22c\u7bdc\ua23e\u7bf7\ud2fb\ue0b0\ud2f2\ue0a6\ud2ac"),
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
								"00c260036a",
								appendType(),
								"\u8e9f\ub44b\u8e43\ub43d\u8e5f\ub43d\u8e07\ub430\u89fe\u4f65\u89f8\u4f25\u89cc\u4f7f\u89ed\u4f62\ud9e1\u44c0\ud9cd\u44d2\ud9e6\u44cb\ud9eb\u44c2\u1726\u177e\u1735\u1708\u1724\u171d\u173a\u171c\uf398\u49ec\uf3da\u49c1\uf3c6\u49c1\uf39f\u49cc\uf21a\uddad\uf21c\uddec\uf228\uddb7\uf209\uddaa\u8bd8\u0ec9\u8b8d\u0e87\u8bfa\u0ec4\u8bd7\u0ed8\u4185\u1c3d\u4188\u1c73\u418a\u1c75\u41cb\u1c41\udca0\u4f3f\udcbd\u4f23\udcb3\u4f0f\udca1\u4f24\uce7c\ue589\uce75\ue59f\uce2b"),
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

	private static void setContext(final Object arg0, final Object arg1) {
		Linkage linked;
		if ((linked = Linkage.cells.get(4)) == null)
			try {
				linked = Linkage.store(4,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"e71d1d53fa",
								updateType(),
								"\u13bf\u1d60\u136c\u1d36\u1327\u1d3f\u136c\u1d2b\u9535\u3b82\u9530\u3b8a\u9527\u3bcd\u9532\u3b91\u149b\u5fbf\u1489\u5fa1\u1495\u5fa3\u148e\u5fff\uebcb\u85bd\uebda\u85ac\uebca\u85a8\uebcc\u85e3\ube82\ua88e\ubeb3\ua89f\ubea3\ua89b\ubea5\ua8f4\ueec5\u7a0b\ueec2\u7a2d\ueed9\u7a00\ueec2\u7a0b\ue6df\ub387\ue68f\ub3bf\ue6c2\ub380\ue688\ub389\u3247\uf24a\u3251\uf245\u3254\uf24d\u3243\uf20b\ua4c8\u84b2\ua4dd\u84ae\ua4cf\u84b0\ua4d3\u84b2\ub66c\ua56c\ub66d\ua533\ub67c\ua522\ub66c\ua526\u49a5\ud35f\u49b6\ud35f\u4982\ud300\u49b3\ud311\u5e3a\u5975\u5e1c\u5975\u5e3f\u5965\u5e2b\u5963\ue875\ub798\ue828\ub7f5"),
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

	/**
	 * Slot 5 is resolved with no arguments. The Updater cast gives invokeExact the ()Updater type
	 * it must match.
	 */
	private static Updater getUpdater() {
		Linkage linked;
		if ((linked = Linkage.cells.get(5)) == null)
			try {
				linked = Linkage.store(5,
						Linkage.createSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"f5b36c71ae",
								getUpdaterType(),
								"\u830f\u8680\u83d2\u86d6\u8399\u86df\u83d2\u86cb\u13f1\u6a8a\u13f4\u6a82\u13e3\u6ac5\u13f6\u6a99\u072b\u6da6\u0739\u6db8\u0725\u6dba\u073e\u6de6\u75da\u63d0\u75cb\u63c1\u75db\u63c5\u75dd\u638e\u9017\ua481\u9026\ua490\u9036\ua494\u9030\ua4fa\ubd5e\ud7b3\ubd4d\ud79f\ubd57\ud7a5\ubd4d\ud7b7\uee44\u08aa\uee4f\u08e1\uee03\u0885\uee4f\u08ba\ufee9\u8030\ufea3\u8024\ufeb5\u802b\ufeb0\u8023\ub74d\u91b2\ub758\u91ef\ub74d\u91f3\ub75f\u91ed\u2103\u5cf6\u2118\u5cab\u2119\u5cf4\u2108\u5ce5\u8747\u0b99\u8741\u0bd3\u8766\u0b8c\u8757\u0b9d\u3c2a\u78fd\u3c2c\u78a3"),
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

	/**
	 * Holds one resolved value or LinkageError per slot. The six slots are used by asString (0),
	 * bootstrapHandle (1), append (2), appendFirst (3), setContext (4) and getUpdater (5).
	 */
	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

		final Object value;

		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage store(final int index, final Object value, final LinkageError error) {
			// compareAndSet writes only into an empty slot. Reading the slot back returns the
			// winning entry, so a losing thread gets the winner's value or error instead of its
			// own.
			Linkage.cells.compareAndSet(index,
					null,
					new Linkage(value,
							error));
			return Linkage.cells.get(index);
		}

		Object get() {
			// The same cached error object is thrown on every access.
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Object createSite(final MethodHandle bootstrap, final Object... args) {
			// args holds lookup, name, expected type and encoded data in that order, so args[2] is
			// the required target type. A mismatched type or a non-CallSite result is wrapped in
			// BootstrapMethodError, while Errors pass through unchanged.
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
			// An existing LinkageError cause is returned as is. Otherwise the exception type picks
			// the error, defaulting to IncompatibleClassChangeError. For example, a
			// NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
			// that exception.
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
