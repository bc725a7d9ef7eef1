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

public class b implements es.zensavia.transport.updater.g {

	private static final Logger logger = LoggerFactory.getLogger(b.class);

	@Override
	public final boolean a(es.zensavia.transport.updater.a.a updUnit) {
		try {
			logger.debug(p$k.V(""));
			File fileToVerify = updUnit.w();
			Path pathFile = resolvePath(fileName(fileToVerify),
					new String[] { p$k.V(""), p$k.V("") });
			updUnit.a(pathFile.toFile());
			String md5;
			try {
				InputStream mdInputStream = openStream(pathFile, new OpenOption[0]);
				Throwable primary = null;
				try {
					try {
						md5 = DigestUtils.md5Hex(mdInputStream);
					} catch (Throwable t) {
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
					closeStream(mdInputStream);
				}
			} catch (IOException e) {
				logger.error(p$k.V(""), e);
				return false;
			}
			logger.debug(p$k.V(""), md5);
			updUnit.c(md5);
			if (!es.zensavia.transport.a.b.a().c())
				throw new IOException(p$k.V(""));
			String pathString = es.zensavia.transport.updater.util.d.b(updUnit);
			logger.debug(p$k.V(""), pathString);

			if (StringUtils.isBlank(pathString))
				return false;

			updUnit.a(new URL(pathString));
			return true;
		} catch (IOException e) {
			throw new es.zensavia.transport.updater.i(this, e);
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
				encChars = (char[]) invokedName;
			} catch (ClassCastException e) {
				encChars = ((String) invokedName).toCharArray();
			}
			keyX = new int[4];
			keyX[0] = (encChars[1] << 16) ^ (encChars[0]);
			keyX[1] = (encChars[3] << 16) ^ (encChars[2]);
			keyX[2] = (encChars[5] << 16) ^ (encChars[4]);
			keyX[3] = (encChars[7] << 16) ^ (encChars[6]);
			try {
				encChars = (char[]) args;
			} catch (ClassCastException e) {
				encChars = ((String) args).toCharArray();
			}
			for (int i = 0, len = encChars.length; i < len; ++i) {
				if ((i % 8) == 0) {
					for (int j = 0; j <= 47; ++j) {
						xorDecrypted = xorDecrypted + (xorKey + ((xorKey << 6) ^ (xorKey >> 8)) + (keyX[j % 4] + j));
						xorKey = xorKey + (xorDecrypted + ((xorDecrypted << 6) ^ (xorDecrypted >> 8)) + (keyX[j % 4] + j));
						xorSeed = xorSeed + (xorMagic + ((xorMagic << 6) ^ (xorMagic >> 8)) + (keyX[j % 4] + j));
						xorMagic = xorMagic + (xorSeed + ((xorSeed << 6) ^ (xorSeed >> 8)) + (keyX[j % 4] + j));
					}
				}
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
			String p1 = new String(encChars, 2, encChars[1]);
			Class<?> c = Class.forName(p1);
			int encSwitch = encChars[0];
			switch (encSwitch) {
			case 184:
				p1 = new String(encChars, encChars[1] + 3, encChars[encChars[1] + 2]);
				String mtDesc = new String(encChars, encChars[1] + encChars[encChars[1] + 2] + 3,
						encChars.length - (encChars[1] + encChars[encChars[1] + 2] + 3));
				handle = ((MethodHandles.Lookup) lookup).findStatic(c, p1,
						MethodType.fromMethodDescriptorString(mtDesc, b.class.getClassLoader()));
				break;
			default:
				p1 = new String(encChars, encChars[1] + 3, encChars[encChars[1] + 2]);
				String nmtDesc = new String(encChars, encChars[1] + encChars[encChars[1] + 2] + 3,
						encChars.length - (encChars[1] + encChars[encChars[1] + 2] + 3));
				handle = ((MethodHandles.Lookup) lookup).findVirtual(c, p1,
						MethodType.fromMethodDescriptorString(nmtDesc, b.class.getClassLoader()));
			}
			handle = handle.asType((MethodType) invokedType);
			return new ConstantCallSite(handle);
		} catch (Exception e) {
			// any resolution failure ends in the BootstrapMethodError below
		}
		throw new BootstrapMethodError();
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
	
	private static Path resolvePath(Object u, String[] data) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolvePathType(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}
		try {
			return (Path) ((CallSite) linkage.get()).getTarget().invokeExact(u, data);
		} catch (Throwable e1) {
			throw sneakyThrow(e1);
		}
	}
	
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1,
						MethodHandles.lookup().findStatic(b.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType resolvePathType() {
		return MethodType.methodType(Path.class, new Class[] {Object.class, String[].class});
	}

	private static String fileName(Object u) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileNameType(), ""), null);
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
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", openStreamType(), ""), null);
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

	private static void closeSuppressing(Object mdInputStream) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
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

	private static void addSuppressed(Object primary, Object suppressed) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", addSuppressedType(), ""), null);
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
				linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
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
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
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

	private static final class Linkage {

		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
		static Linkage keep(int idx, Object value, LinkageError error) {
			cells.compareAndSet(idx, null, new Linkage(value, error));
			return cells.get(idx);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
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
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
