package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.c.l;
import es.zensavia.transport.updater.c.DirectoryReplacer;
import es.zensavia.transport.updater.c.RestartUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class UpdaterUtils {

	public UpdaterUtils(String value) {}

	// get the list of enabled updaters
	public static List a(a updates) {

		List updaters = new ArrayList<>();

		if (updates.r())
			updaters.add(new DirectoryReplacer());

		if (updates.q())
			updaters.add(new RestartUpdater());

		if (updates.a())
			updaters.add(new l());

		return updaters;
	}

	// extract files from a zip package
	public static void a(File origin, File destination) {
		try {

			FileInputStream fileInputStream = new FileInputStream(origin);
			Throwable inputError = null;
			try {
				try {

					ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
					Throwable zipError = null;
					try {
						try {

							for (ZipEntry entry = getNextEntry(zipInputStream); entry != null; entry = nextEntry(zipInputStream)) {

								String name = entryName(entry);

								File file = new File(toText(appendName(appendSeparator(appendDir(new StringBuilder(), destination), File.separator), name)));

								if (!isWithin(new File(destination.getPath() + File.separator), file))
									throw new IOException("Entry is outside of the target folder: " + name);

								mkdirs(new File(getParent(file)));

								if (!isDirectory(entry)) {

									FileOutputStream fileOutput = new FileOutputStream(file);
									Throwable outputError = null;
									try {
										try {
											IOUtils.copy(zipInputStream, fileOutput);
										} catch (Throwable ex) {
											outputError = ex;
											throw ex;
										}
									} catch (Throwable ex) {
										if (outputError != null) {
											try {
												closeFileOutput(fileOutput);
											} catch (Throwable closeEx) {
												addSuppressedOutput(outputError, closeEx);
											}
										} else {
											closeFileOutputNow(fileOutput);
										}
										throw ex;
									}
									closeFileOutputAfter(fileOutput);
								}

								closeEntry(zipInputStream);
							}
							closeZipStream(zipInputStream);

						} catch (Throwable ex) {
							zipError = ex;
							throw ex;
						}
					} catch (Throwable ex) {
						if (zipError != null) {
							try {
								closeZipStreamSafely(zipInputStream);
							} catch (Throwable closeEx) {
								addSuppressedZip(zipError, closeEx);
							}
						} else {
							closeZipStreamPlain(zipInputStream);
						}
						throw ex;
					}
					closeZipStreamAfter(zipInputStream);

				} catch (Throwable ex) {
					inputError = ex;
					throw ex;
				}
			} catch (Throwable ex) {
				if (inputError != null) {
					try {
						closeFileInputSafely(fileInputStream);
					} catch (Throwable closeEx) {
						addSuppressedInput(inputError, closeEx);
					}
				} else {
					closeFileInputPlain(fileInputStream);
				}
				throw ex;
			}
			closeFileInput(fileInputStream);

		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// list the paths of the matching entries of a folder
	public static String a(Path pathFile) {

		StringBuilder builder = new StringBuilder();

		File[] listFiles = (File[]) listFiles(pathFile.toFile()); sort(listFiles);

		for (File subfolder : listFiles)
			if (equals(fileName(subfolder), a$h.q("")))
				appendDelimiter(appendValue(builder, getAbsolutePath(subfolder)), a$h.q(""));

		return toContents(builder);
	}

	// check for an existing file given as argument
	public static String a(String[] args) {

		if (args == null || args.length == 0)
			return null;

		String[] arguments = (String[]) args;

		for (int i = 0, n = arguments.length; i < n; i++) {

			File argument = null;

			String[] parts = (String[]) split((String) arguments[i], d$b.Jf(""));
			if (equalsTag(parts[0], d$b.Jf("")) && exists(argument = new File(parts[1]))) {
				if (isFile(argument)) {
					return getPath(argument);
				}
			}
		}
		
		return null;
	}

	// resolve an encoded call site; any failure ends in a BootstrapMethodError
	private static Object resolve(Object caller, Object keySource, Object mType, Object encodedText) {
		try {
			int[] keys = new int[4];

			char[] key;
			try {
				key = (char[]) keySource;
			} catch (ClassCastException ex) {
				key = ((String) keySource).toCharArray();
			}

			// build the key from pairs of characters
			keys[0] = (key[1] << 16) | key[0];
			keys[1] = (key[3] << 16) | key[2];
			keys[2] = (key[5] << 16) | key[4];
			keys[3] = (key[7] << 16) | key[6];

			char[] text;
			try {
				text = (char[]) encodedText;
			} catch (ClassCastException ex) {
				text = ((String) encodedText).toCharArray();
			}

			int mixA = 0, mixB = 0, mixC = 0, mixD = 0;

			int ofs = 0;
			// decode every character in place
			while (ofs < text.length) {

				// refresh the keystream every 8 characters
				if (ofs % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (keys[round % 4] + round);
						mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (keys[round % 4] + round);
						mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (keys[round % 4] + round);
						mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (keys[round % 4] + round);
					}
				}

				// code decoding
				switch (ofs % 8) {
					case 0:
						text[ofs] = (char)(text[ofs] ^ (mixA >> 16)); 
						break;
					case 1:
						text[ofs] = (char)(text[ofs] ^ mixB); 
						break;
					case 2:
						text[ofs] = (char)(text[ofs] ^ (mixC >> 16)); 
						break;
					case 3:
						text[ofs] = (char)(text[ofs] ^ mixD); 
						break;
					case 4:
						text[ofs] = (char)(text[ofs] ^ (mixA >> 16)); 
						break;
					case 5:
						text[ofs] = (char)(text[ofs] ^ mixB); 
						break;
					case 6:
						text[ofs] = (char)(text[ofs] ^ (mixC >> 16)); 
						break;
					default:
						text[ofs] = (char)(text[ofs] ^ mixD); 
						break;
				}

				ofs += 1;
			}

			// the decoded text holds the call kind, the class name, the method name and its descriptor
			Class<?> cls = Class.forName(new String(text, 2, text[1]));

			MethodHandle method;

			// get the method
			switch (text[0]) {
				case 184:
					method = ((MethodHandles.Lookup) caller).findStatic(cls, new String(text, 3 + text[1], text[2 + text[1]]), MethodType.fromMethodDescriptorString(new String(text, text[1] + text[2 + text[1]] + 3, text.length - (text[1] + text[2 + text[1]] + 3)), UpdaterUtils.class.getClassLoader()));
					break;
				default:
					method = ((MethodHandles.Lookup) caller).findVirtual(cls, new String(text, 3 + text[1], text[2 + text[1]]), MethodType.fromMethodDescriptorString(new String(text, text[1] + text[2 + text[1]] + 3, text.length - (text[1] + text[2 + text[1]] + 3)), UpdaterUtils.class.getClassLoader()));
					break;
			}

			// cast the method type
			method = method.asType((MethodType) mType);

			return new ConstantCallSite(method);
		} catch (Exception ex) {
			throw new BootstrapMethodError();
		}
	}

	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	private static ZipEntry getNextEntry(Object arg0) {
		Linkage boot = Linkage.cells.get(0);
		if (boot == null)
		try {		
			boot = Linkage.keep(0, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", entryType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(0, null, ex); }
			try { return (ZipEntry)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodHandle bootstrapHandle() {
		Linkage boot = Linkage.cells.get(1);
		if (boot == null)
		try {		
			boot = Linkage.keep(1, 
			MethodHandles.lookup().findStatic(UpdaterUtils.class, "", bootstrapType()), 
			null); } catch (ReflectiveOperationException ex) { boot = Linkage.keep(1, null, Linkage.failure(ex)); } catch (LinkageError ex) { boot = Linkage.keep(1, null, ex); }
			return (MethodHandle)boot.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] argClasses = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, argClasses);
	}

	private static MethodType entryType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(ZipEntry.class, argClasses);
	}

	private static ZipEntry nextEntry(Object arg0) {
		Linkage boot = Linkage.cells.get(2);
		if (boot == null)
		try {		
			boot = Linkage.keep(2, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", entryType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(2, null, ex); }
			try { return (ZipEntry)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static String entryName(Object arg0) {
		Linkage boot = Linkage.cells.get(3);
		if (boot == null)
		try {		
			boot = Linkage.keep(3, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(3, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType textType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(String.class, argClasses);
	}

	private static String toText(Object arg0) {
		Linkage boot = Linkage.cells.get(4);
		if (boot == null)
		try {		
			boot = Linkage.keep(4, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(4, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static StringBuilder appendName(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(5);
		if (boot == null)
		try {		
			boot = Linkage.keep(5, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(5, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType builderType() {
		Class<?>[] argClasses = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, argClasses);
	}

	private static StringBuilder appendSeparator(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(6);
		if (boot == null)
		try {		
			boot = Linkage.keep(6, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(6, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static StringBuilder appendDir(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(7);
		if (boot == null)
		try {		
			boot = Linkage.keep(7, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(7, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static boolean mkdirs(Object arg0) {
		Linkage boot = Linkage.cells.get(8);
		if (boot == null)
		try {		
			boot = Linkage.keep(8, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", testType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(8, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType testType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(boolean.class, argClasses);
	}

	private static String getParent(Object arg0) {
		Linkage boot = Linkage.cells.get(9);
		if (boot == null)
		try {		
			boot = Linkage.keep(9, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(9, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static boolean isDirectory(Object arg0) {
		Linkage boot = Linkage.cells.get(10);
		if (boot == null)
		try {		
			boot = Linkage.keep(10, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", testType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(10, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileOutput(Object arg0) {
		Linkage boot = Linkage.cells.get(11);
		if (boot == null)
		try {		
			boot = Linkage.keep(11, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(11, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType actionType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(void.class, argClasses);
	}

	private static void addSuppressedOutput(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(12);
		if (boot == null)
		try {		
			boot = Linkage.keep(12, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairActionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(12, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType pairActionType() {
		Class<?>[] argClasses = {Object.class, Object.class};
		return MethodType.methodType(void.class, argClasses);
	}

	private static void closeFileOutputNow(Object arg0) {
		Linkage boot = Linkage.cells.get(13);
		if (boot == null)
		try {		
			boot = Linkage.keep(13, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(13, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileOutputAfter(Object arg0) {
		Linkage boot = Linkage.cells.get(14);
		if (boot == null)
		try {		
			boot = Linkage.keep(14, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(14, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeEntry(Object arg0) {
		Linkage boot = Linkage.cells.get(15);
		if (boot == null)
		try {		
			boot = Linkage.keep(15, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(15, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeZipStream(Object arg0) {
		Linkage boot = Linkage.cells.get(16);
		if (boot == null)
		try {		
			boot = Linkage.keep(16, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(16, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeZipStreamSafely(Object arg0) {
		Linkage boot = Linkage.cells.get(17);
		if (boot == null)
		try {		
			boot = Linkage.keep(17, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(17, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void addSuppressedZip(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(18);
		if (boot == null)
		try {		
			boot = Linkage.keep(18, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairActionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(18, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeZipStreamPlain(Object arg0) {
		Linkage boot = Linkage.cells.get(19);
		if (boot == null)
		try {		
			boot = Linkage.keep(19, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(19, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeZipStreamAfter(Object arg0) {
		Linkage boot = Linkage.cells.get(20);
		if (boot == null)
		try {		
			boot = Linkage.keep(20, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(20, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileInputSafely(Object arg0) {
		Linkage boot = Linkage.cells.get(21);
		if (boot == null)
		try {		
			boot = Linkage.keep(21, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(21, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void addSuppressedInput(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(22);
		if (boot == null)
		try {		
			boot = Linkage.keep(22, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairActionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(22, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileInputPlain(Object arg0) {
		Linkage boot = Linkage.cells.get(23);
		if (boot == null)
		try {		
			boot = Linkage.keep(23, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(23, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileInput(Object arg0) {
		Linkage boot = Linkage.cells.get(24);
		if (boot == null)
		try {		
			boot = Linkage.keep(24, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", actionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(24, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void sort(Object[] arg0) {
		Linkage boot = Linkage.cells.get(25);
		if (boot == null)
		try {		
			boot = Linkage.keep(25, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", arrayActionType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(25, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType arrayActionType() {
		Class<?>[] argClasses = {Object[].class};
		return MethodType.methodType(void.class, argClasses);
	}

	private static Object listFiles(Object arg0) {
		Linkage boot = Linkage.cells.get(26);
		if (boot == null)
		try {		
			boot = Linkage.keep(26, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(26, null, ex); }
			try { return (Object)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType objectType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(Object.class, argClasses);
	}

	private static boolean equals(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(27);
		if (boot == null)
		try {		
			boot = Linkage.keep(27, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairTestType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(27, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType pairTestType() {
		Class<?>[] argClasses = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, argClasses);
	}

	private static String fileName(Object arg0) {
		Linkage boot = Linkage.cells.get(28);
		if (boot == null)
		try {		
			boot = Linkage.keep(28, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(28, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static StringBuilder appendDelimiter(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(29);
		if (boot == null)
		try {		
			boot = Linkage.keep(29, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(29, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static StringBuilder appendValue(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(30);
		if (boot == null)
		try {		
			boot = Linkage.keep(30, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(30, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static String getAbsolutePath(Object arg0) {
		Linkage boot = Linkage.cells.get(31);
		if (boot == null)
		try {		
			boot = Linkage.keep(31, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(31, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static String toContents(Object arg0) {
		Linkage boot = Linkage.cells.get(32);
		if (boot == null)
		try {		
			boot = Linkage.keep(32, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(32, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static boolean equalsTag(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(33);
		if (boot == null)
		try {		
			boot = Linkage.keep(33, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairTestType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(33, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static Object split(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(34);
		if (boot == null)
		try {		
			boot = Linkage.keep(34, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairObjectType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(34, null, ex); }
			try { return (Object)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType pairObjectType() {
		Class<?>[] argClasses = {Object.class, Object.class};
		return MethodType.methodType(Object.class, argClasses);
	}

	private static boolean exists(Object arg0) {
		Linkage boot = Linkage.cells.get(35);
		if (boot == null)
		try {		
			boot = Linkage.keep(35, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", testType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(35, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static boolean isFile(Object arg0) {
		Linkage boot = Linkage.cells.get(36);
		if (boot == null)
		try {		
			boot = Linkage.keep(36, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", testType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(36, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static String getPath(Object arg0) {
		Linkage boot = Linkage.cells.get(37);
		if (boot == null)
		try {		
			boot = Linkage.keep(37, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""),
			null); } catch (LinkageError ex) { boot = Linkage.keep(37, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(38);

		final Object value;
		final LinkageError error;

		Linkage(Object val, LinkageError err) { value = val; error = err; }
		
		static Linkage keep(int n, Object val, LinkageError err) { cells.compareAndSet(n, null, new Linkage(val, err)); return cells.get(n); } 

        Object get() { if (error != null) throw error; return value; }

        static Object site(MethodHandle mh, Object... args) {
			try { Object obj = mh.invokeWithArguments(args);
            if (!(obj instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite)obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return obj; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }}

        static Object constant(MethodHandle mh, Object... args) {
			try { if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }}

		static LinkageError failure(ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage()); if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage()); err.initCause(ex.getCause() == null ? ex : ex.getCause()); return err; }

		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; } }

}
