/*
 * Checks an installed update unit. It derives a path from the request's installation file plus the
 * segments "lib" and "transport.jar", and records that file and its MD5 hex digest on the request.
 * Then, if the network is usable, it stores the server location as a URL. Path derivation,
 * file-name extraction, stream opening and the stream cleanup calls in execute all go through
 * private helpers. Each helper links a method handle on first use through bootstrap and caches it
 * in Linkage.cells, one cell per helper, with cell 1 holding the bootstrap handle itself. Linking
 * failures are cached as well, so a helper that failed once rethrows the same error on every later
 * call.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChecker implements es.zensavia.transport.updater.Step {

	private static final Logger logger = LoggerFactory.getLogger(FileChecker.class);

	/**
	 * Returns true only when a digest was computed and a non-blank server location was stored, and
	 * false when the installed file can't be read or the location is blank. A missing network or a
	 * malformed location URL raises IOException inside the outer try, so both surface as a
	 * StepException instead.
	 */
	@Override
	public final boolean execute(es.zensavia.transport.updater.a.UpdateRequest updUnit) {
		try {
			logger.debug("Computing the installed file's md5");
			File fileToVerify = updUnit.getInstallation();
			Path pathFile = resolvePath(fileName(fileToVerify),
					new String[] { "lib", "transport.jar" });
			// The file is recorded before it is read, so the request keeps it even when hashing
			// fails and false is returned.
			updUnit.setInstalledFile(pathFile.toFile());
			String md5;
			try {
				InputStream mdInputStream = openStream(pathFile, new OpenOption[0]);
				Throwable primary = null;
				try {
					try {
						md5 = DigestUtils.md5Hex(mdInputStream);
					} catch (Throwable t) {
						// Keeping the hashing failure lets a failing close below be attached to it
						// as suppressed, so the error rethrown is the hashing error rather than
						// the close error.
						primary = t;
						throw t;
					}
				} catch (Throwable t) {
					if (mdInputStream != null) {
						if (primary != null) {
							try {
								closeSuppressing(mdInputStream);
							} catch (Throwable closeError) {
								addSuppressed(primary, closeError);
							}
						} else {
							closeOnError(mdInputStream);
						}
					}
					throw t;
				}
				if (mdInputStream != null) {
					// Reached only after hashing succeeded; an IOException from this call still
					// falls to the catch below.
					closeStream(mdInputStream);
				}
			} catch (IOException e) {
				logger.error("The installed file cannot be read", e);
				return false;
			}
			logger.debug("Installed md5: {}", md5);
			updUnit.setInstalledMd5(md5);
			// The network is checked only after the digest is stored, so the request carries the
			// md5 even when the network is down.
			if (!es.zensavia.transport.a.b.a().c())
				throw new IOException("The network cannot be used");
			String pathString = es.zensavia.transport.updater.util.ServerLocations.fileLocation(updUnit);
			logger.debug("Replacement: {}", pathString);

			// A null or whitespace-only location ends the step with false and leaves the file
			// location unset.
			if (StringUtils.isBlank(pathString))
				return false;

			updUnit.setFileLocation(new URL(pathString));
			return true;
		} catch (IOException e) {
			throw new es.zensavia.transport.updater.StepException(this, e);
		}
	}

	// Builds the call-site target: the key comes from the site name, the site data is decoded
	// in place and then read as class name, member name and method descriptor.
	private static Object bootstrap(Object lookup, Object invokedName, Object invokedType, Object args) {
		MethodHandle handle = null;
		int keyX[] = null;
		char encChars[];
		int xorKey = 0, xorDecrypted = 0, xorMagic = 0, xorSeed = 0;
		try {
			try {
				// The site name may arrive as a char array or as a String; only its first eight
				// chars feed the key.
				encChars = (char[]) invokedName;
			} catch (ClassCastException e) {
				encChars = ((String) invokedName).toCharArray();
			}
			keyX = new int[4];
			// Each key word packs two chars with the odd-indexed one in the high half; for
			// example, chars 0x0001 at index 0 and 0x0002 at index 1 give 0x00020001.
			keyX[0] = (encChars[1] << 16) ^ (encChars[0]);
			keyX[1] = (encChars[3] << 16) ^ (encChars[2]);
			keyX[2] = (encChars[5] << 16) ^ (encChars[4]);
			keyX[3] = (encChars[7] << 16) ^ (encChars[6]);
			try {
				encChars = (char[]) args;
			} catch (ClassCastException e) {
				encChars = ((String) args).toCharArray();
			}
			// Decoding happens in place. At every eighth char, the four running values are
			// advanced by 48 mixing rounds over the key words, and each char is then XORed with
			// one of them.
			for (int i = 0, len = encChars.length; i < len; ++i) {
				if ((i % 8) == 0) {
					for (int j = 0; j <= 47; ++j) {
						xorDecrypted = xorDecrypted + (xorKey + ((xorKey << 6) ^ (xorKey >> 8)) + (keyX[j % 4] + j));
						xorKey = xorKey + (xorDecrypted + ((xorDecrypted << 6) ^ (xorDecrypted >> 8)) + (keyX[j % 4] + j));
						xorSeed = xorSeed + (xorMagic + ((xorMagic << 6) ^ (xorMagic >> 8)) + (keyX[j % 4] + j));
						xorMagic = xorMagic + (xorSeed + ((xorSeed << 6) ^ (xorSeed >> 8)) + (keyX[j % 4] + j));
					}
				}
				// Positions 0 and 4 use the high half of xorKey, and 2 and 6 the high half of
				// xorMagic; the other positions use the low 16 bits of xorDecrypted or xorSeed,
				// which the char cast keeps.
				switch (i % 8) {
				case 0:
					encChars[i] = (char) (encChars[i] ^ (xorKey >> 16));
					break;
				case 1:
					encChars[i] = (char) (encChars[i] ^ (xorDecrypted));
					break;
				case 2:
					encChars[i] = (char) (encChars[i] ^ (xorMagic >> 16));
					break;
				case 3:
					encChars[i] = (char) (encChars[i] ^ (xorSeed));
					break;
				case 4:
					encChars[i] = (char) (encChars[i] ^ (xorKey >> 16));
					break;
				case 5:
					encChars[i] = (char) (encChars[i] ^ (xorDecrypted));
					break;
				case 6:
					encChars[i] = (char) (encChars[i] ^ (xorMagic >> 16));
					break;
				case 7:
					encChars[i] = (char) (encChars[i] ^ (xorSeed));
					break;
				}
			}
			// In the decoded layout, char 0 picks the lookup kind, char 1 is the class-name
			// length, and the class name starts at index 2. With a length of 5, the name spans
			// indices 2 to 6, the member-name length sits at index 7 and the member name starts at
			// index 8; everything after it is the method descriptor.
			String p1 = new String(encChars, 2, encChars[1]);
			Class<?> c = Class.forName(p1);
			int encSwitch = encChars[0];
			switch (encSwitch) {
			// Only a kind value of 184 looks up a static method; every other value looks up a
			// virtual method on the decoded class.
			case 184:
				p1 = new String(encChars, encChars[1] + 3, encChars[encChars[1] + 2]);
				String mtDesc = new String(encChars, encChars[1] + encChars[encChars[1] + 2] + 3,
						encChars.length - (encChars[1] + encChars[encChars[1] + 2] + 3));
				handle = ((MethodHandles.Lookup) lookup).findStatic(c, p1,
						MethodType.fromMethodDescriptorString(mtDesc, FileChecker.class.getClassLoader()));
				break;
			default:
				p1 = new String(encChars, encChars[1] + 3, encChars[encChars[1] + 2]);
				String nmtDesc = new String(encChars, encChars[1] + encChars[encChars[1] + 2] + 3,
						encChars.length - (encChars[1] + encChars[encChars[1] + 2] + 3));
				handle = ((MethodHandles.Lookup) lookup).findVirtual(c, p1,
						MethodType.fromMethodDescriptorString(nmtDesc, FileChecker.class.getClassLoader()));
			}
			// Adapting to the call site's declared type is what lets the equality check in
			// Linkage.site pass.
			handle = handle.asType((MethodType) invokedType);
			return new ConstantCallSite(handle);
		} catch (Exception e) {
			// any resolution failure ends in the BootstrapMethodError below
		}
		throw new BootstrapMethodError();
	}

	/**
	 * The unchecked cast is erased, so any checked throwable leaves without being declared. The
	 * RuntimeException return type only lets callers write "throw sneakyThrow(...)"; the method
	 * never returns.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
	
	private static Path resolvePath(Object u, String[] data) {
		// Cell 0 holds either the linked call site or its LinkageError. On a race, keep stores
		// only the first result, and every thread uses that one.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4af57d1ab9", resolvePathType(), "\u6a32\ua7b8\u6ae0\ua7ca\u6afc\ua7ca\u6aa4\ua7c5\u982c\ub1ef\u986b\ub1e6\u982c\ub1ec\u9820\ub1ae\u2ec7\u2dfb\u2ee3\u2df2\u2ee4\u2d99\u2ef0\u2dff\uc8e6\u2214\uc8de\u2256\uc8f3\u224a\uc8f3\u2213\u7676\uef25\u7674\uef23\u7635\uef17\u766e\uef36\u4429\ud7d5\u4427\ud780\u441b\ud7f7\u442a\ud7da\u2f13\u12c7\u2f4a\u12ca\u2f04\u12c8\u2f02\u1289\u881c\ubee5\u883d\ubef8\u8821\ubef6\u8874\ubeb8\u4786\u8a05\u47ab\u8a19\u47ab\u8a40\u47a4\u8a06\u3ca6\ueeab\u3caf\ueeed\u3ca5\ueee1\u3ce6\ueed4\ua943\u9929\ua94a\u9966"), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the static call shape (Object, String[]) returning Path to match
			// resolvePathType exactly. Anything the target throws, checked or not, is rethrown
			// unchanged.
			return (Path) ((CallSite) linkage.get()).getTarget().invokeExact(u, data);
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
	}
	
	private static MethodHandle bootstrapHandle() {
		// The handle to bootstrap is itself cached in cell 1. A failed lookup is stored as a
		// LinkageError, so every later helper that links a new site fails the same way.
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1,
						MethodHandles.lookup().findStatic(FileChecker.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		// The type must match bootstrap's signature exactly, four Objects returning Object, or
		// findStatic fails.
		Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType resolvePathType() {
		return MethodType.methodType(Path.class, new Class[] {Object.class, String[].class});
	}

	private static String fileName(Object u) {
		// Cell 2 caches the site whose target maps one Object to a String; its result is the first
		// argument of resolvePath in execute.
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "cdcd58e147", fileNameType(), "\u81d0\u69e0\u810c\u698d\u8110\u698d\u8148\u6985\uac25\ucf40\uac0c\ucf07\uac26\ucf0b\uac45\ucf09\u02db\u3744\u02ff\u3752\u02cd\u375f\u02d2\u3745\u5224\u2030\u5200\u2034\u5224\u203d\u5278\u207c\u62cb\uffc1\u62e6\uffdd\u62e6\uff84\u62eb\uffca\ua454\u0ebd\ua415\u0e89\ua44e\u0ea8\ua453\u0eb4\u6de3\u0e98"), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(u);
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
	}
	
	private static MethodType fileNameType() {
		return MethodType.methodType(String.class, new Class[] {Object.class});
	}

	private static InputStream openStream(Object path, OpenOption[] options) {
		// Cell 3 caches the site that turns the path and options into the InputStream that md5Hex
		// reads.
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "395d99d899", openStreamType(), "\ue4c9\u87bc\ue41b\u87ce\ue407\u87ce\ue45f\u87c1\u0bd8\ua27b\u0b9f\ua272\u0bd8\ua278\u0bd4\ua23a\u5052\u6adc\u5078\u6ad0\u5067\u6abb\u507a\u6ad0\u9f96\u7ea6\u9f8f\u7e9f\u9f94\u7e9b\u9fb2\u7e9b\u06ec\u8f2a\u06ff\u8f22\u06b6\u8f03\u06f4\u8f2e\uc4bc\u2062\uc4e5\u206d\uc4a3\u206c\uc4e5\u2065\uc434\ufb02\uc438\ufb41\uc40d\ufb0f\uc429\ufb06\uf0c0\uc905\uf0b7\uc934\uf09a\uc928\uf09a\uc971\u652f\u927f\u652e\u9239\u6527\u927f\u652d\u9273\ua57f\ub9a1\ua520\ub98b\ua53e\ub9a1\ua520\ub99a\u1b74\u7ff4\u1b73\u7fa0\u1b34\u7fd7\u1b77\u7ffa\ufb7c\u3c76\ufb25\u3c7e\ufb65\u3c38\ufb43\u3c79\ub60e\uae3c\ub60a\uae1a\ub60a\uae3b\ub61b\uae28\u4ae4\u7b96"), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(3, null, e);
			}
		}
		try {
			return (InputStream) ((CallSite) linkage.get()).getTarget().invokeExact(path, options);
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
	}
	
	private static MethodType openStreamType() {
		return MethodType.methodType(InputStream.class, new Class[] {Object.class, OpenOption[].class});
	}

	/**
	 * Cell 4 is used only when hashing already failed; a throwable from its target is added to
	 * that failure as suppressed.
	 */
	private static void closeSuppressing(Object mdInputStream) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "8af7578230", closeType(), "\ucad3\u6cd1\uca0f\u6ca3\uca13\u6ca3\uca4b\u6cab\u80ab\u8c60\u808d\u8c20\u80b4\u8c3b\u80b0\u8c1d\uc04d\u6ebe\uc05c\u6ead\uc054\u6ec9\uc05a\u6ea0\ua953\ud21a\ua959\ud241\ua915\ud23f"), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(mdInputStream);
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
		
	}
	
	private static MethodType closeType() {
		return MethodType.methodType(void.class, new Class[] {Object.class});
	}

	/**
	 * Cell 5 takes the primary throwable first and the later one second, matching the call order
	 * in execute.
	 */
	private static void addSuppressed(Object primary, Object suppressed) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "922503ee5d", addSuppressedType(), "\u887e\uf22f\u88a2\uf25d\u88be\uf25d\u88e6\uf250\u2117\ueba7\u2111\uebe7\u2122\ueba1\u2104\ueba6\ud67f\u6232\ud66a\u623f\ud66d\u625e\ud669\u6237\uf381\u303d\uf390\u301e\uf395\u301c\uf380\u301d\uf7f4\u841f\uf7e3\u8452\uf7cb\u8410\uf7e6\u840c\uee1b\u80a1\uee16\u80ef\uee14\u80e9\uee55\u80da\u4258\ue5de\u425f\ue5db\u4251\ue5ce\u425c\ue5c9\ue308\u8558\ue365"), null);
			} catch (LinkageError e1) {
				linkage = Linkage.keep(5, null, e1);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(primary, suppressed);
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
	}
	
	private static MethodType addSuppressedType() {
		return MethodType.methodType(void.class, new Class[] {Object.class, Object.class});
	}

	private static void closeOnError(Object mdInputStream) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "50ddbd6e74", closeType(), "\u6b29\u66e4\u6bf5\u6696\u6be9\u6696\u6bb1\u669e\u2444\u10d6\u2462\u1096\u245b\u108d\u245f\u10ab\u7146\u8b5f\u7157\u8b4c\u715f\u8b28\u7151\u8b41\u3ead\ucafc\u3ea7\ucaa7\u3eeb\ucad9"), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(6, null, e);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(mdInputStream);
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
		
	}

	private static void closeStream(Object mdInputStream) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "571b787a8b", closeType(), "\u240d\u3211\u24d1\u3263\u24cd\u3263\u2495\u326b\u6dc2\u8354\u6de4\u8314\u6ddd\u830f\u6dd9\u8329\u87a4\u19dc\u87b5\u19cf\u87bd\u19ab\u87b3\u19c2\ud6be\ufaee\ud6b4\ufab5\ud6f8\ufacb"), null);
			} catch (LinkageError e1) {
				linkage = Linkage.keep(7, null, e1);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(mdInputStream);
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
	}

	/**
	 * Holds one linking outcome: either a value or the error that prevented it, never replaced
	 * once stored in its cell.
	 */
	private static final class Linkage {

		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * Eight cells, indices 0 to 7, one for each helper and one for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
		static Linkage keep(int idx, Object value, LinkageError error) {
			// compareAndSet only fills an empty cell, so the returned entry may be another
			// thread's result rather than the one built here.
			cells.compareAndSet(idx, null, new Linkage(value, error));
			return cells.get(idx);
		}
		Object get() {
			// A cached error is thrown again on every call, so a failed link is never retried.
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * args are lookup, site name, expected MethodType and data, in the order bootstrap takes
		 * them. The target type is compared with args[2] so a site of the wrong shape is rejected
		 * before invokeExact.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object returned = bootstrap.invokeWithArguments(args);
				if (!(returned instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) returned).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return returned;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * Requires a bootstrap whose first of at least two parameters is a Lookup. It invokes the
		 * bootstrap and passes the result through an identity handle of the class in args[2],
		 * converting it to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * A LinkageError cause is returned as is. Otherwise the exception kind picks the error,
		 * with IncompatibleClassChangeError as the default; for example, a NoSuchMethodException
		 * with no cause becomes a NoSuchMethodError whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
		/**
		 * Throws any throwable unchecked through an erased cast, in the same way as sneakyThrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
