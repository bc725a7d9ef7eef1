/*
 * Gathers routines an updater uses: it builds the list of rollback steps from an UpdateRequest's
 * flags, extracts a zip archive into a folder while refusing entries whose canonical path falls
 * outside it, joins the absolute paths of folder entries matched against "start.sh", and picks a
 * --config argument naming an existing file. Most operations in these routines go through private
 * helpers that each link a call site on first use. A helper passes a hex key and an encoded text
 * to resolve through Linkage.site, stores the CallSite or the LinkageError in its own slot of
 * Linkage.cells, and invokes the cached target with invokeExact. Checked exceptions from those
 * targets are rethrown unchanged through sneakyThrow and Linkage.pass, so they escape methods that
 * declare none.
 */
package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateRequest;
import es.zensavia.transport.updater.c.DownloadCleaner;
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

/**
 * Holds no instance state; every public entry point is static, and the per-helper link caches live
 * in the nested Linkage class.
 */
public class UpdaterUtils {

	public UpdaterUtils(String value) {}

	// get the list of enabled updaters
	public static List rollbackSteps(UpdateRequest updates) {

		// A new list is built on every call, so a caller may modify it freely; with no flag set it
		// comes back empty rather than null.
		List updaters = new ArrayList<>();

		// Steps are added in a fixed order: DirectoryReplacer first, RestartUpdater second,
		// DownloadCleaner third. Each flag adds at most one step, so the list holds zero to three
		// entries. A null request fails here with a NullPointerException.
		if (updates.isChanged())
			updaters.add(new DirectoryReplacer());

		if (updates.isStopped())
			updaters.add(new RestartUpdater());

		if (updates.isRollbackClean())
			updaters.add(new DownloadCleaner());

		return updaters;
	}

	// extract files from a zip package
	public static void unzip(File origin, File destination) {
		// Hand-expanded try-with-resources over three nested resources: the file stream, the zip
		// stream wrapping it, and one output stream per file entry. Any Throwable leaving the body
		// is rethrown through sneakyThrow, so an IOException escapes although none is declared. A
		// catch clause for IOException around a call to unzip alone does not compile; callers must
		// catch Exception or a wider type.
		try {

			FileInputStream fileInputStream = new FileInputStream(origin);
			Throwable inputError = null;
			try {
				try {

					ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
					Throwable zipError = null;
					try {
						try {

							// The first entry comes from getNextEntry and every later one from
							// nextEntry; each helper links its own cell and is handed only the zip
							// stream. The loop ends when a helper returns null.
							for (ZipEntry entry = getNextEntry(zipInputStream); entry != null; entry = nextEntry(zipInputStream)) {

								String name = entryName(entry);

								// The target path is built by feeding destination, File.separator
								// and the entry name, in that order, to the StringBuilder helpers,
								// then turning the builder into text with toText.
								File file = new File(toText(appendName(appendSeparator(appendDir(new StringBuilder(), destination), File.separator), name)));

								// The check runs before any folder is created or byte written, so
								// a rejected entry leaves nothing on disk for itself; entries
								// extracted earlier stay in place.
								if (!isWithin(new File(destination.getPath() + File.separator), file))
									throw new IOException("Entry is outside of the target folder: " + name);

								// This parent step must come before the FileOutputStream below,
								// which throws FileNotFoundException when the parent folder is
								// missing. It runs for every entry, directory entries included.
								mkdirs(new File(getParent(file)));

								// Only entries failing isDirectory get an output file.
								// FileOutputStream creates or truncates its target, so an existing
								// file with the same path is overwritten.
								if (!isDirectory(entry)) {

									FileOutputStream fileOutput = new FileOutputStream(file);
									Throwable outputError = null;
									try {
										try {
											// ZipInputStream reports end of data at each entry
											// boundary, so IOUtils.copy writes exactly the current
											// entry's bytes and leaves the stream at the next
											// entry.
											IOUtils.copy(zipInputStream, fileOutput);
										} catch (Throwable ex) {
											outputError = ex;
											throw ex;
										}
									} catch (Throwable ex) {
										// The copy failure stays the primary exception. A failure
										// while closing the output goes to addSuppressedOutput
										// together with it instead of replacing it, as
										// try-with-resources would do.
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
									// Normal-path close of this entry's output, reached only when
									// the copy finished without throwing.
									closeFileOutputAfter(fileOutput);
								}

								// closeEntry runs for every entry, directory entries included,
								// before the next entry is requested.
								closeEntry(zipInputStream);
							}
							closeZipStream(zipInputStream);

						} catch (Throwable ex) {
							zipError = ex;
							throw ex;
						}
					} catch (Throwable ex) {
						// Same primary-plus-suppressed handling one level out: zipError, set in
						// the inner catch, selects the path that hands a close failure to
						// addSuppressedZip.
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
				// Outermost level of the same pattern, for the file stream, so a failure while
				// closing it cannot hide an error from extraction.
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
			// sneakyThrow rethrows the caught Throwable itself, unwrapped. The throw keyword only
			// satisfies the compiler, because sneakyThrow never returns normally.
			throw sneakyThrow(ex);
		}
	}

	// list the paths of the matching entries of a folder
	public static String startScript(Path pathFile) {

		StringBuilder builder = new StringBuilder();

		// The result of listFiles is cast to File[] and passed to sort before the loop reads it. A
		// result that is not a File[] fails here with ClassCastException; a null one reaches the
		// for loop, which throws NullPointerException, unless sort throws first.
		File[] listFiles = (File[]) listFiles(pathFile.toFile()); sort(listFiles);

		// For each entry whose fileName passes equals against "start.sh", appendValue receives the
		// entry's absolute path and appendDelimiter then receives " ", in that order.
		for (File subfolder : listFiles)
			if (equals(fileName(subfolder), "start.sh"))
				appendDelimiter(appendValue(builder, getAbsolutePath(subfolder)), " ");

		return toContents(builder);
	}

	// check for an existing file given as argument
	public static String configPath(String[] args) {

		// Null and zero-length arrays short-circuit to null, the same value returned when no
		// argument matches, so callers cannot tell the two cases apart.
		if (args == null || args.length == 0)
			return null;

		for (int i = 0, n = args.length; i < n; i++) {

			File argument = null;

			// Each argument is passed to split with "=", and the result is cast to String[]. Only
			// parts[0] and parts[1] are read; any further elements are ignored.
			String[] parts = (String[]) split(args[i], "=");
			// The conditions are evaluated left to right and stop at the first false one.
			// equalsTag therefore sees only arguments with at least two parts, and argument is
			// created and checked by exists only after the tag matched.
			if (parts.length > 1 && equalsTag(parts[0], "--config") && exists(argument = new File(parts[1]))) {
				// A match failing isFile does not end the search; the loop goes on, so a later
				// argument can still win. The first argument that passes every check is returned.
				if (isFile(argument)) {
					return getPath(argument);
				}
			}
		}
		
		return null;
	}

	// resolve an encoded call site; any failure ends in a BootstrapMethodError
	private static Object resolve(Object caller, Object keySource, Object mType, Object encodedText) {
		// Bootstrap for every encoded call site. Linkage.site calls it with the caller's Lookup, a
		// short key string, the expected MethodType and the encoded text. Only Exception
		// subclasses become the bare BootstrapMethodError; an Error thrown while loading or
		// linking, such as one from Class.forName, propagates as it is.
		try {
			// Four 32-bit key words. Only characters 0 to 7 of the key are read, so a shorter key
			// raises an ArrayIndexOutOfBoundsException, which the outer catch turns into
			// BootstrapMethodError.
			int[] keys = new int[4];

			char[] key;
			try {
				// Accepts the key as a char[] or a String. Any other type fails the second cast
				// with a ClassCastException, which the outer catch converts.
				key = (char[]) keySource;
			} catch (ClassCastException ex) {
				key = ((String) keySource).toCharArray();
			}

			// build the key from pairs of characters
			keys[0] = (key[1] << 16) | key[0];
			// Each word packs two characters, with the odd-indexed one in the high half. Example:
			// key[0] = 0x0041 and key[1] = 0x0042 give keys[0] = 0x00420041.
			keys[1] = (key[3] << 16) | key[2];
			keys[2] = (key[5] << 16) | key[4];
			keys[3] = (key[7] << 16) | key[6];

			// A String text is copied by toCharArray, so decoding in place never touches the
			// caller's String; a char[] argument, by contrast, is overwritten.
			char[] text;
			try {
				text = (char[]) encodedText;
			} catch (ClassCastException ex) {
				text = ((String) encodedText).toCharArray();
			}

			// The four mixing registers start at zero on every call and are never reset between
			// blocks. Each block of eight characters therefore depends on all rounds run for
			// earlier blocks, and decoding must proceed in order from index 0.
			int mixA = 0, mixB = 0, mixC = 0, mixD = 0;

			int ofs = 0;
			// decode every character in place
			while (ofs < text.length) {

				// refresh the keystream every 8 characters
				if (ofs % 8 == 0) {
					// 48 rounds per refresh. The key words are cycled as round % 4, and the round
					// number is added in, so round 5 mixes keys[1] + 5. Sums wrap at 32 bits as
					// Java int arithmetic does, and >> is the signed shift, which fills the high
					// bits of negative values with ones.
					for (int round = 0; round <= 47; round++) {
						mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (keys[round % 4] + round);
						mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (keys[round % 4] + round);
						mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (keys[round % 4] + round);
						mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (keys[round % 4] + round);
					}
				}

				// code decoding
				switch (ofs % 8) {
					// Within a block, positions 0 and 4 take the high 16 bits of mixA, 1 and 5 the
					// low bits of mixB, 2 and 6 the high bits of mixC, and 3 and 7 the low bits of
					// mixD. The second half of a block reuses the first half's values, and the
					// char cast keeps only the low 16 bits of each XOR. Example: mixA = 0x12345678
					// gives mixA >> 16 = 0x1234, so text[0] is XORed with 0x1234.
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

			// Layout: text[0] selects the lookup, text[1] is the class-name length n, and the
			// class name fills indices 2 to n+1. text[n+2] is the method-name length m, the name
			// fills n+3 to n+m+2, and the descriptor runs from n+m+3 to the end. Example: n = 5
			// and m = 3 put the class name at 2-6, m at 7, the name at 8-10 and the descriptor
			// from 11.
			MethodHandle method;

			// get the method
			switch (text[0]) {
				// The value 184 gives a findStatic lookup; any other value gives findVirtual,
				// whose handle takes the receiver as an extra first parameter. The descriptor's
				// types are resolved with this class's loader.
				case 184:
					method = ((MethodHandles.Lookup) caller).findStatic(cls, new String(text, 3 + text[1], text[2 + text[1]]), MethodType.fromMethodDescriptorString(new String(text, text[1] + text[2 + text[1]] + 3, text.length - (text[1] + text[2 + text[1]] + 3)), UpdaterUtils.class.getClassLoader()));
					break;
				default:
					method = ((MethodHandles.Lookup) caller).findVirtual(cls, new String(text, 3 + text[1], text[2 + text[1]]), MethodType.fromMethodDescriptorString(new String(text, text[1] + text[2 + text[1]] + 3, text.length - (text[1] + text[2 + text[1]] + 3)), UpdaterUtils.class.getClassLoader()));
					break;
			}

			// cast the method type
			method = method.asType((MethodType) mType);

			// asType above adapts the found handle to the Object-based type the caller expects by
			// inserting casts. A handle that cannot be adapted throws WrongMethodTypeException,
			// which becomes BootstrapMethodError. The ConstantCallSite fixes the target
			// permanently.
			return new ConstantCallSite(method);
		} catch (Exception ex) {
			throw new BootstrapMethodError();
		}
	}

	/**
	 * Both paths are made canonical, which resolves .. segments and, where the system can,
	 * symbolic links; they are then compared as strings. Example: base /tmp/out and file
	 * /tmp/out/../x.txt give /tmp/x.txt, which does not start with /tmp/out/, so the result is
	 * false. A file equal to the base itself counts as inside. getCanonicalPath may throw
	 * IOException.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Canonical paths normally drop a trailing separator, but a root such as / keeps it, so
		// the separator is added only when missing. The separator keeps a sibling such as
		// /tmp/output/x from passing as inside /tmp/out.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the compiler needs no throws clause,
	 * while the erased cast throws the original checked Throwable unchanged. The RuntimeException
	 * return type only lets callers write throw sneakyThrow(ex).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Call-site helper for cell 0; every cell helper follows the same pattern. When the cell is
	 * empty, Linkage.site runs the bootstrap with the hex key, the expected type and the encoded
	 * text, and keep stores either the CallSite or the LinkageError thrown. The if guards only
	 * that try statement: the invokeExact line runs on every call, and get rethrows a stored error
	 * each time, so a failed link is never retried.
	 */
	private static ZipEntry getNextEntry(Object arg0) {
		Linkage boot = Linkage.cells.get(0);
		if (boot == null)
		try {		
			boot = Linkage.keep(0, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "0ac0df4179", entryType(), "\u2eea\u9d0a\u2e36\u9d77\u2e2a\u9d77\u2e72\u9d63\ud4b5\u9010\ud4ad\u9057\ud4bb\u9010\ud4b1\u9057\ud58b\u98d0\ud5a1\u98f0\ud5bf\u98c9\ud5a4\u98cd\uc955\u6e7d\uc974\u6e6c\uc967\u6e64\uc90a\u6e6e\u965d\u02c0\u9676\u02d1\u9640\u02c0\u967d\u02da\u82cd\u08bd\u82c0\u08e7\u8290\u0883\u82d3\u08ae\u98cf\u49a4\u9896\u49b0\u98cd\u49ac\u98d5\u49ea\ua559\u6667\ua553\u6621\ua579\u6667\ua553\u664b\ud77e\uc535\ud762\uc538\ud72b"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(0, null, ex); }
			// invokeExact needs the symbolic type to match the target exactly: Object in, ZipEntry
			// out, fixed by the declared parameter and the cast. Changing either throws
			// WrongMethodTypeException. Linkage.pass rethrows whatever the target throws, checked
			// exceptions included, without wrapping.
			try { return (ZipEntry)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 1 caches a handle to resolve, shared by every call-site helper as its bootstrap.
	 * Linkage.failure turns a lookup failure into a LinkageError, which is cached like any other.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage boot = Linkage.cells.get(1);
		if (boot == null)
		try {		
			boot = Linkage.keep(1, 
			MethodHandles.lookup().findStatic(UpdaterUtils.class, "resolve", bootstrapType()), 
			null); } catch (ReflectiveOperationException ex) { boot = Linkage.keep(1, null, Linkage.failure(ex)); } catch (LinkageError ex) { boot = Linkage.keep(1, null, ex); }
			return (MethodHandle)boot.get();
	}

	/**
	 * Four Object parameters and an Object result, matching resolve's signature. findStatic needs
	 * this exact type, so changing resolve's parameters requires changing this as well.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] argClasses = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, argClasses);
	}

	/**
	 * Expected shape for the getNextEntry and nextEntry sites. Linkage.site compares each call
	 * site's target type with this value, so it must equal the shape used at the invokeExact
	 * calls.
	 */
	private static MethodType entryType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(ZipEntry.class, argClasses);
	}

	/**
	 * Same linking pattern in cell 2, with its own encoded text; unzip uses it for every entry
	 * after the first.
	 */
	private static ZipEntry nextEntry(Object arg0) {
		Linkage boot = Linkage.cells.get(2);
		if (boot == null)
		try {		
			boot = Linkage.keep(2, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "c6bd782c01", entryType(), "\u2f2d\u4004\u2ff1\u4079\u2fed\u4079\u2fb5\u406d\u15bd\u736a\u15a5\u732d\u15b3\u736a\u15b9\u732d\ub090\u68f6\ub0ba\u68d6\ub0a4\u68ef\ub0bf\u68eb\ub181\u3453\ub1a0\u3442\ub1b3\u344a\ub1de\u3440\u3ef5\ubf38\u3ede\ubf29\u3ee8\ubf38\u3ed5\ubf22\u98cf\u3c4c\u98c2\u3c16\u9892\u3c72\u98d1\u3c5f\u1830\ub8da\u1869\ub8ce\u1832\ub8d2\u182a\ub894\udbd8\uc6fc\udbd2\uc6ba\udbf8\uc6fc\udbd2\uc6d0\udbc7\ueb31\udbdb\ueb3c\udb92"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(2, null, ex); }
			try { return (ZipEntry)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static String entryName(Object arg0) {
		Linkage boot = Linkage.cells.get(3);
		if (boot == null)
		try {		
			boot = Linkage.keep(3, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "7c9d415f9b", textType(), "\u5a4b\u16e5\u5a97\u1692\u5a8b\u1692\u5ad3\u1686\uebe9\u0e3c\uebf1\u0e7b\uebe7\u0e3c\uebed\u0e7b\u16bd\u67ff\u1697\u67d3\u1689\u67e2\u1695\u67ef\u1957\u58ec\u1935\u58ff\u191e\u58ea\u193d\u58ee\ud7e3\ud1aa\ud787\ud1e9\ud7aa\ud1f5\ud7aa\ud1ac\u0f3c\u8cd1\u0f3e\u8cd7\u0f7f\u8ce3\u0f24\u8cc2\u0315\u8d04\u031b\u8d51"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(3, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Shared by the seven helpers that return a String from one Object argument: entryName,
	 * toText, getParent, fileName, getAbsolutePath, toContents and getPath.
	 */
	private static MethodType textType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(String.class, argClasses);
	}

	/**
	 * Cell 4; unzip uses its result as the target path string.
	 */
	private static String toText(Object arg0) {
		Linkage boot = Linkage.cells.get(4);
		if (boot == null)
		try {		
			boot = Linkage.keep(4, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "b914bdf466", textType(), "\u5eb3\u9c5c\u5e6f\u9c2a\u5e73\u9c2a\u5e2b\u9c27\ue9c1\u1f52\ue9c7\u1f12\ue9f3\u1f48\ue9d2\u1f55\uf993\u51a1\uf9bf\u51b3\uf994\u51aa\uf999\u51a3\ue4c5\uac4b\ue4c3\uac2c\ue4e4\uac37\ue4c5\uac2a\ue071\u69a4\ue037\u69ea\ue053\u69a9\ue07e\u69b5\u1f86\ueacb\u1f8b\uea85\u1f89\uea83\u1fc8\ueab7\ub527\u9de6\ub53a\u9dfa\ub534\u9daf"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(4, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 5; the last of the three StringBuilder helpers in the unzip chain, receiving the entry
	 * name. Each helper returns a StringBuilder, which is what lets the calls nest.
	 */
	private static StringBuilder appendName(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(5);
		if (boot == null)
		try {		
			boot = Linkage.keep(5, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "3f53bd8994", builderType(), "\u45c7\u62c4\u451b\u62b2\u4507\u62b2\u455f\u62bf\u3fa3\uaff2\u3fa5\uafb2\u3f91\uafe8\u3fb0\uaff5\u1cd7\u8778\u1cfb\u876a\u1cd0\u8773\u1cdd\u877a\ufeae\uf6aa\ufebd\uf6dc\ufeac\uf6c9\ufeb2\uf6c8\uc757\u8faa\uc715\u8f87\uc709\u8f87\uc750\u8f8a\u9deb\u90b7\u9ded\u90f6\u9dd9\u90ad\u9df8\u90b0\u504e\u549e\u501b\u54d0\u506c\u5493\u5041\u548f\u51c6\u1979\u51cb\u1937\u51c9\u1931\u5188\u1905\u9752\uac51\u974f\uac4d\u9741\uac61\u9753\uac4a\udac1\uc72b\udac8\uc73d\uda96"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(5, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Two Object parameters and a StringBuilder result, shared by appendName, appendSeparator,
	 * appendDir, appendDelimiter and appendValue.
	 */
	private static MethodType builderType() {
		Class<?>[] argClasses = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, argClasses);
	}

	/**
	 * Cell 6; in unzip it receives File.separator, between the calls to appendDir and appendName.
	 */
	private static StringBuilder appendSeparator(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(6);
		if (boot == null)
		try {		
			boot = Linkage.keep(6, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "469fc361da", builderType(), "\u720a\u4c5e\u72d6\u4c28\u72ca\u4c28\u7292\u4c25\u2628\u91ac\u262e\u91ec\u261a\u91b6\u263b\u91ab\u6f36\u93d1\u6f1a\u93c3\u6f31\u93da\u6f3c\u93d3\u406a\ued2a\u4079\ued5c\u4068\ued49\u4076\ued48\u0618\u445d\u065a\u4470\u0646\u4470\u061f\u447d\u9e0c\ufcad\u9e0a\ufcec\u9e3e\ufcb7\u9e1f\ufcaa\ua2ec\u3805\ua2b9\u384b\ua2ce\u3808\ua2e3\u3814\u4ee5\u2204\u4ee8\u224a\u4eea\u224c\u4eab\u2278\u2a01\u2e5a\u2a1c\u2e46\u2a12\u2e6a\u2a00\u2e41\ud157\u1832\ud15e\u1824\ud100"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(6, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 7; called first in the unzip chain, with a fresh StringBuilder and the destination
	 * File.
	 */
	private static StringBuilder appendDir(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(7);
		if (boot == null)
		try {		
			boot = Linkage.keep(7, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "0751a15058", builderType(), "\ua4ab\u8e22\ua477\u8e54\ua46b\u8e54\ua433\u8e59\u458a\u6e50\u458c\u6e10\u45b8\u6e4a\u4599\u6e57\ufe8f\uedf0\ufea3\uede2\ufe88\uedfb\ufe85\uedf2\u6fe5\u7672\u6ff6\u7604\u6fe7\u7611\u6ff9\u7610\u1fa6\u489f\u1fe4\u48b2\u1ff8\u48b2\u1fa1\u48bf\ueec1\u3b25\ueec7\u3b64\ueeef\u3b29\ueeca\u3b2e\u513d\uffc3\u5165\uff9e\u5112\uffdd\u513f\uffc1\u001b\ucbe0\u0016\ucbae\u0014\ucba8\u0055\ucb9c\u0654\u66ab\u0649\u66b7\u0647\u669b\u0655\u66b0\u5621\ua4e3\u5628\ua4f5\u5676"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(7, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static boolean mkdirs(Object arg0) {
		Linkage boot = Linkage.cells.get(8);
		if (boot == null)
		try {		
			boot = Linkage.keep(8, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "cc19440374", testType(), "\u57a6\u21f8\u577a\u2195\u5766\u2195\u573e\u219d\u70eb\ub0ed\u70c2\ub0aa\u70e8\ub0a6\u7082\ub0ae\u9e4b\u66c1\u9e49\u66d7\u9e53\u668d\u9e09\u66ff"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(8, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Shared by the single-argument boolean helpers mkdirs, isDirectory, exists and isFile.
	 */
	private static MethodType testType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(boolean.class, argClasses);
	}

	/**
	 * Cell 9; unzip wraps its String result in a new File, so a null result fails in the File
	 * constructor with NullPointerException.
	 */
	private static String getParent(Object arg0) {
		Linkage boot = Linkage.cells.get(9);
		if (boot == null)
		try {		
			boot = Linkage.keep(9, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "aa7789b057", textType(), "\ufbc3\u55cd\ufb1f\u55a0\ufb03\u55a0\ufb5b\u55a8\u8e16\ufc05\u8e3f\ufc42\u8e15\ufc4e\u8e70\ufc4c\u8412\u654e\u8427\u655b\u8405\u655f\u8419\u654e\u39b0\u2ae1\u39d4\u2aa2\u39f9\u2abe\u39f9\u2ae7\ub138\u7104\ub13a\u7102\ub17b\u7136\ub120\u7117\u5326\ua91a\u5328\ua94f"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(9, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 10; its result decides in unzip whether the current entry gets an output file.
	 */
	private static boolean isDirectory(Object arg0) {
		Linkage boot = Linkage.cells.get(10);
		if (boot == null)
		try {		
			boot = Linkage.keep(10, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "970f4beee8", testType(), "\u6910\ub6ad\u69cc\ub6da\u69d0\ub6da\u6988\ub6ce\u7ea4\uf300\u7ebc\uf347\u7eaa\uf300\u7ea0\uf347\u7960\uf45e\u794a\uf472\u7954\uf443\u7948\uf44e\u52f7\u00d9\u528f\u00f4\u5295\u00c2\u5299\u00d3\u2093\u535e\u2095\u5348\u20cf\u5318\u20bd"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(10, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cells 11, 13 and 14 each link a separate site, one for each place unzip closes an output
	 * stream: after a failed copy, in the branch without a recorded error, and after a successful
	 * copy.
	 */
	private static void closeFileOutput(Object arg0) {
		Linkage boot = Linkage.cells.get(11);
		if (boot == null)
		try {		
			boot = Linkage.keep(11, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "287e14102d", actionType(), "\u2e1c\uf6e5\u2ec0\uf69c\u2edc\uf69c\u2e84\uf694\uf73d\u7b24\uf714\u7b63\uf73e\u7b6f\uf71d\u7b7f\ucbe9\ua520\ucbe8\ua524\ucbce\ua524\ucbef\ua535\ub998\uaf2c\ub9fc\uaf22\ub995\uaf2e\ub98a\uaf24\ubbfb\u51e0\ubb85"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(11, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Takes one Object and returns void; shared by every close helper and by closeEntry.
	 */
	private static MethodType actionType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(void.class, argClasses);
	}

	/**
	 * Cell 12; receives the primary exception first and the close failure second.
	 */
	private static void addSuppressedOutput(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(12);
		if (boot == null)
		try {		
			boot = Linkage.keep(12, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "a5e1f56ac5", pairActionType(), "\uf08e\u4205\uf052\u4277\uf04e\u4277\uf016\u427a\ucee1\u9584\ucee7\u95c4\uced4\u9582\ucef2\u9585\u1e37\uba7b\u1e22\uba76\u1e25\uba17\u1e21\uba7e\u02e1\u5cc6\u02f0\u5ce5\u02f5\u5ce7\u02e0\u5ce6\u17d3\u3397\u17c4\u33da\u17ec\u3398\u17c1\u3384\udc4a\ue3aa\udc47\ue3e4\udc45\ue3e2\udc04\ue3d1\uc511\u8a79\uc516\u8a7c\uc518\u8a69\uc515\u8a6e\u825b\uef06\u8236"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(12, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Takes two Objects and returns void; used by the three addSuppressed helpers.
	 */
	private static MethodType pairActionType() {
		Class<?>[] argClasses = {Object.class, Object.class};
		return MethodType.methodType(void.class, argClasses);
	}

	private static void closeFileOutputNow(Object arg0) {
		Linkage boot = Linkage.cells.get(13);
		if (boot == null)
		try {		
			boot = Linkage.keep(13, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "484ae7c483", actionType(), "\u9566\u02c5\u95ba\u02bc\u95a6\u02bc\u95fe\u02b4\u91bc\ucb01\u9195\ucb46\u91bf\ucb4a\u919c\ucb5a\uca10\u4fdc\uca11\u4fd8\uca37\u4fd8\uca16\u4fc9\u352e\u9743\u354a\u974d\u3523\u9741\u353c\u974b\u162d\u6af8\u1653"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(13, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileOutputAfter(Object arg0) {
		Linkage boot = Linkage.cells.get(14);
		if (boot == null)
		try {		
			boot = Linkage.keep(14, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "724a5e6a0b", actionType(), "\u8762\u26d4\u87be\u26ad\u87a2\u26ad\u87fa\u26a5\u643b\u291c\u6412\u295b\u6438\u2957\u641b\u2947\u70a1\ua288\u70a0\ua28c\u7086\ua28c\u70a7\ua29d\u8539\ucb9c\u855d\ucb92\u8534\ucb9e\u852b\ucb94\ucc41\u6de2\ucc3f"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(14, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 15; called once per entry in unzip, before the next entry is fetched.
	 */
	private static void closeEntry(Object arg0) {
		Linkage boot = Linkage.cells.get(15);
		if (boot == null)
		try {		
			boot = Linkage.keep(15, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "b3c02b054c", actionType(), "\u8f2d\u287b\u8ff1\u2806\u8fed\u2806\u8fb5\u2812\uc47c\ua9f0\uc464\ua9b7\uc472\ua9f0\uc478\ua9b7\uf63d\ua508\uf617\ua528\uf609\ua511\uf612\ua515\u08c5\udee9\u08e4\udef8\u08f7\udef0\u089c\udefe\ubc32\u0ebd\ubc2d\u0eb7\ubc1b\u0ebc\ubc2a\u0ea0\u0fb4\u1d0d\u0fe4\u1d73"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(15, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cells 16, 17, 19 and 20 each link a separate site for the zip stream, matching the four
	 * places unzip closes it. Cells 21, 23 and 24 do the same for the file input stream.
	 */
	private static void closeZipStream(Object arg0) {
		Linkage boot = Linkage.cells.get(16);
		if (boot == null)
		try {		
			boot = Linkage.keep(16, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "483f90bed1", actionType(), "\uc32e\u6bf2\uc3f2\u6b8f\uc3ee\u6b8f\uc3b6\u6b9b\uf17b\ub2f8\uf163\ub2bf\uf175\ub2f8\uf17f\ub2bf\u1ea3\u9784\u1e89\u97a4\u1e97\u979d\u1e8c\u9799\u0dad\ua103\u0d8c\ua112\u0d9f\ua11a\u0dfb\ua114\ub009\ubc34\ub016\ubc3e\ub04d\ubc72\ub033"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(16, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeZipStreamSafely(Object arg0) {
		Linkage boot = Linkage.cells.get(17);
		if (boot == null)
		try {		
			boot = Linkage.keep(17, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "97a47a5e52", actionType(), "\u4e96\u1b5e\u4e4a\u1b23\u4e56\u1b23\u4e0e\u1b37\ud762\u0415\ud77a\u0452\ud76c\u0415\ud766\u0452\ufa48\u04af\ufa62\u048f\ufa7c\u04b6\ufa67\u04b2\u833c\uad87\u831d\uad96\u830e\uad9e\u836a\uad90\ub0d7\u89ab\ub0c8\u89a1\ub093\u89ed\ub0ed"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(17, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 18; the zip-level counterpart of addSuppressedOutput, with the same argument order.
	 */
	private static void addSuppressedZip(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(18);
		if (boot == null)
		try {		
			boot = Linkage.keep(18, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "3da3dee1c2", pairActionType(), "\u327d\udd77\u32a1\udd05\u32bd\udd05\u32e5\udd08\uaac7\uf957\uaac1\uf917\uaaf2\uf951\uaad4\uf956\u6122\ub73f\u6137\ub732\u6130\ub753\u6134\ub73a\u3c27\ufcc6\u3c36\ufce5\u3c33\ufce7\u3c26\ufce6\uf2ff\u84c5\uf2e8\u8488\uf2c0\u84ca\uf2ed\u84d6\ub858\u52f7\ub855\u52b9\ub857\u52bf\ub816\u528c\ua3a1\u63f0\ua3a6\u63f5\ua3a8\u63e0\ua3a5\u63e7\u20d6\u156a\u20bb"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(18, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeZipStreamPlain(Object arg0) {
		Linkage boot = Linkage.cells.get(19);
		if (boot == null)
		try {		
			boot = Linkage.keep(19, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "e6209d39cc", actionType(), "\ubdf0\uf120\ubd2c\uf15d\ubd30\uf15d\ubd68\uf149\u6902\u4d3b\u691a\u4d7c\u690c\u4d3b\u6906\u4d7c\u5b0a\ue376\u5b20\ue356\u5b3e\ue36f\u5b25\ue36b\ufa8c\ue07a\ufaad\ue06b\ufabe\ue063\ufada\ue06d\u88f8\ua2d4\u88e7\ua2de\u88bc\ua292\u88c2"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(19, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeZipStreamAfter(Object arg0) {
		Linkage boot = Linkage.cells.get(20);
		if (boot == null)
		try {		
			boot = Linkage.keep(20, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "32a32ad4ac", actionType(), "\u78af\u413a\u7873\u4147\u786f\u4147\u7837\u4153\u020d\uc5a5\u0215\uc5e2\u0203\uc5a5\u0209\uc5e2\u958f\u8490\u95a5\u84b0\u95bb\u8489\u95a0\u848d\uc73e\u68b0\uc71f\u68a1\uc70c\u68a9\uc768\u68a7\ud5ab\u824c\ud5b4\u8246\ud5ef\u820a\ud591"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(20, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileInputSafely(Object arg0) {
		Linkage boot = Linkage.cells.get(21);
		if (boot == null)
		try {		
			boot = Linkage.keep(21, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "d95127d3f2", actionType(), "\u411d\u9ec9\u41c1\u9ebf\u41dd\u9ebf\u4185\u9eb7\u1bd3\u8817\u1bfa\u8850\u1bd0\u885c\u1bf5\u8857\u0635\u391b\u0631\u393d\u0631\u391c\u0620\u390f\u0e9e\u0c8c\u0e90\u0ce5\u0e9c\u0cfa\u0e96\u0ca1\u4e1a\u455d"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(21, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 22; the file-input counterpart, again with the primary exception first.
	 */
	private static void addSuppressedInput(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(22);
		if (boot == null)
		try {		
			boot = Linkage.keep(22, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "787b8ee0a0", pairActionType(), "\u99ec\uc5df\u9930\uc5ad\u992c\uc5ad\u9974\uc5a0\uaf23\u0c4a\uaf25\u0c0a\uaf16\u0c4c\uaf30\u0c4b\u4598\u8e0b\u458d\u8e06\u458a\u8e67\u458e\u8e0e\u436b\uc577\u437a\uc554\u437f\uc556\u436a\uc557\ua8dd\u1fc5\ua8ca\u1f88\ua8e2\u1fca\ua8cf\u1fd6\u074e\u5838\u0743\u5876\u0741\u5870\u0700\u5843\u6dfa\ua112\u6dfd\ua117\u6df3\ua102\u6dfe\ua105\u2e9c\ucb60\u2ef1"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(22, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileInputPlain(Object arg0) {
		Linkage boot = Linkage.cells.get(23);
		if (boot == null)
		try {		
			boot = Linkage.keep(23, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "de3fe835a0", actionType(), "\u3f57\u42a9\u3f8b\u42df\u3f97\u42df\u3fcf\u42d7\u2fe4\u7d3b\u2fcd\u7d7c\u2fe7\u7d70\u2fc2\u7d7b\u76f2\u68ab\u76f6\u688d\u76f6\u68ac\u76e7\u68bf\u516c\u2af6\u5162\u2a9f\u516e\u2a80\u5164\u2adb\ub6a4\u7246"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(23, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static void closeFileInput(Object arg0) {
		Linkage boot = Linkage.cells.get(24);
		if (boot == null)
		try {		
			boot = Linkage.keep(24, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "483beb6558", actionType(), "\u6dd6\uc664\u6d0a\uc612\u6d16\uc612\u6d4e\uc61a\u62a6\u2e47\u628f\u2e00\u62a5\u2e0c\u6280\u2e07\udeb7\u9f39\udeb3\u9f1f\udeb3\u9f3e\udea2\u9f2d\ue9ec\uf6ed\ue9e2\uf684\ue9ee\uf69b\ue9e4\uf6c0\u667c\u46e5"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(24, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 25. The parameter is declared Object[] and arrayActionType matches it, so startScript's
	 * File[] reaches invokeExact without adaptation.
	 */
	private static void sort(Object[] arg0) {
		Linkage boot = Linkage.cells.get(25);
		if (boot == null)
		try {		
			boot = Linkage.keep(25, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "e42195eefb", arrayActionType(), "\u53b2\u295b\u5360\u292a\u537c\u292a\u5324\u293e\u246a\uddc4\u2472\udd83\u245f\udddf\u246c\uddcc\u44ff\u8904\u4482\u8904\u44e9\u8905\u44f2\u895f\udc49\u6a53\udc78\u6a7e\udc64\u6a7e\udc3d\u6a73\uceaf\uec5a\ucea9\uec1b\uce81\uec56\ucea4\uec51\ua32b\ucb64\ua373\ucb39\ua31e"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(25, null, ex); }
			try { ((CallSite)boot.get()).getTarget().invokeExact(arg0); } catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static MethodType arrayActionType() {
		Class<?>[] argClasses = {Object[].class};
		return MethodType.methodType(void.class, argClasses);
	}

	/**
	 * Cell 26; returns Object, which startScript casts to File[].
	 */
	private static Object listFiles(Object arg0) {
		Linkage boot = Linkage.cells.get(26);
		if (boot == null)
		try {		
			boot = Linkage.keep(26, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "a83a7cde0f", objectType(), "\u86fd\u8726\u8621\u874b\u863d\u874b\u8665\u8743\u2253\ubeb8\u227a\ubeff\u2250\ubef3\u2235\ubefa\u6154\u21be\u6149\u218b\u6154\u21a1\u6158\u21be\ue633\ub29c\ue640\ub2f9\ue671\ub2d4\ue66d\ub2d4\u725b\ucd22\u721b\ucd64\u7232\ucd22\u7218\ucd2e\uea0b"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(26, null, ex); }
			try { return (Object)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Takes one Object and returns an Object; used only by listFiles.
	 */
	private static MethodType objectType() {
		Class<?>[] argClasses = {Object.class};
		return MethodType.methodType(Object.class, argClasses);
	}

	/**
	 * Cell 27. This is a static two-argument method, so it does not override
	 * Object.equals(Object); startScript calls it with a file name and "start.sh".
	 */
	private static boolean equals(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(27);
		if (boot == null)
		try {		
			boot = Linkage.keep(27, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "81528df2b2", pairTestType(), "\u5d62\u97c3\u5dbe\u97b2\u5da2\u97b2\u5dfa\u97bf\u1756\u4f12\u1750\u4f52\u1764\u4f08\u1745\u4f15\u8fc0\u59ff\u8fa8\u59fd\u8fdf\u59ed\u8fcf\u59f4\udbc0\u76c1\udbff\u7683\udbd2\u769f\udbd2\u76c6\u8cfa\u6cfc\u8cf8\u6cfa\u8cb9\u6cd2\u8cf4\u6cf7\u2db3\u6e37\u2da2\u6e6f\u2dff\u6e0e"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(27, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Takes two Objects and returns a boolean; shared by equals and equalsTag.
	 */
	private static MethodType pairTestType() {
		Class<?>[] argClasses = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, argClasses);
	}

	/**
	 * Cell 28; startScript passes each listed File.
	 */
	private static String fileName(Object arg0) {
		Linkage boot = Linkage.cells.get(28);
		if (boot == null)
		try {		
			boot = Linkage.keep(28, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "c5a848b008", textType(), "\uf922\u6936\uf9fe\u695b\uf9e2\u695b\uf9ba\u6953\u65c0\uad8e\u65e9\uadc9\u65c3\uadc5\u65a8\uadc7\u086d\u94c1\u0846\u94d4\u0865\u94d0\u0820\u949c\u6711\uc37a\u673c\uc366\u673c\uc33f\u6731\uc371\u13f6\u5ae7\u13b7\u5ad3\u13ec\u5af2\u13f1\u5aee\u9473\uac5c"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(28, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 29; startScript calls it after appendValue, handing it " ".
	 */
	private static StringBuilder appendDelimiter(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(29);
		if (boot == null)
		try {		
			boot = Linkage.keep(29, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "8396fa8b5e", builderType(), "\u600d\u0625\u60d1\u0653\u60cd\u0653\u6095\u065e\u8e23\uffee\u8e25\uffae\u8e11\ufff4\u8e30\uffe9\u839f\u0e1e\u83b3\u0e0c\u8398\u0e15\u8395\u0e1c\u6bca\u4ffe\u6bd9\u4f88\u6bc8\u4f9d\u6bd6\u4f9c\u3eb7\uc12b\u3ef5\uc106\u3ee9\uc106\u3eb0\uc10b\ua595\ud8d3\ua593\ud892\ua5a7\ud8c9\ua586\ud8d4\u301b\ud401\u304e\ud44f\u3039\ud40c\u3014\ud410\u2d62\u1b4b\u2d6f\u1b05\u2d6d\u1b03\u2d2c\u1b37\ue510\u0600\ue50d\u061c\ue503\u0630\ue511\u061b\u7a5f\ua843\u7a56\ua855\u7a08"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(29, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 30; receives the builder and the absolute path of a match.
	 */
	private static StringBuilder appendValue(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(30);
		if (boot == null)
		try {		
			boot = Linkage.keep(30, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "136bc97a0d", builderType(), "\u8ea5\u6ea4\u8e79\u6ed2\u8e65\u6ed2\u8e3d\u6edf\u531e\u6bd7\u5318\u6b97\u532c\u6bcd\u530d\u6bd0\u5f3a\u7aae\u5f16\u7abc\u5f3d\u7aa5\u5f30\u7aac\ua009\ue03d\ua01a\ue04b\ua00b\ue05e\ua015\ue05f\uadf2\u37af\uadb0\u3782\uadac\u3782\uadf5\u378f\u8b6c\u48f2\u8b6a\u48b3\u8b5e\u48e8\u8b7f\u48f5\u3059\u6bf4\u300c\u6bba\u307b\u6bf9\u3056\u6be5\ubace\ub8e4\ubac3\ub8aa\ubac1\ub8ac\uba80\ub898\uc680\u3bc5\uc69d\u3bd9\uc693\u3bf5\uc681\u3bde\ub753\u3619\ub75a\u360f\ub704"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(30, null, ex); }
			try { return (StringBuilder)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static String getAbsolutePath(Object arg0) {
		Linkage boot = Linkage.cells.get(31);
		if (boot == null)
		try {		
			boot = Linkage.keep(31, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1f1c0f2fab", textType(), "\ueff5\ubb00\uef29\ubb6d\uef35\ubb6d\uef6d\ubb65\u8b17\u10c0\u8b3e\u1087\u8b14\u108b\u8b77\u1089\ub15e\u313d\ub17a\u312b\ub148\u3126\ub157\u313c\u0410\uf695\u0434\uf691\u0410\uf698\u044c\uf6d9\u8d73\ue256\u8d5e\ue24a\u8d5e\ue213\u8d53\ue25d\ucd4f\uf0c3\ucd0e\uf0f7\ucd55\uf0d6\ucd48\uf0ca\ue004\u966b"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(31, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 32; produces startScript's return value from the builder.
	 */
	private static String toContents(Object arg0) {
		Linkage boot = Linkage.cells.get(32);
		if (boot == null)
		try {		
			boot = Linkage.keep(32, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "95b209e120", textType(), "\uce11\ufbaa\ucecd\ufbdc\uced1\ufbdc\uce89\ufbd1\ua3f7\u9c37\ua3f1\u9c77\ua3c5\u9c2d\ua3e4\u9c30\u703d\u6e85\u7011\u6e97\u703a\u6e8e\u7037\u6e87\uda48\u9545\uda4e\u9522\uda69\u9539\uda48\u9524\u6966\ud8ee\u6920\ud8a0\u6944\ud8e3\u6969\ud8ff\ub778\u3ce4\ub775\u3caa\ub777\u3cac\ub736\u3c98\u2ddd\ue9ff\u2dc0\ue9e3\u2dce\ue9b6"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(32, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 33; configPath compares the first split part against "--config" with it.
	 */
	private static boolean equalsTag(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(33);
		if (boot == null)
		try {		
			boot = Linkage.keep(33, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9d7b793fef", pairTestType(), "\ua5bc\u0a13\ua560\u0a62\ua57c\u0a62\ua524\u0a6f\ud9ba\u01b3\ud9bc\u01f3\ud988\u01a9\ud9a9\u01b4\u3de5\u4f48\u3d8d\u4f4a\u3dfa\u4f5a\u3dea\u4f43\uf7cc\u7701\uf7f3\u7743\uf7de\u775f\uf7de\u7706\u0c05\u2c7a\u0c07\u2c7c\u0c46\u2c54\u0c0b\u2c71\ub73c\ub3a0\ub72d\ub3f8\ub770\ub399"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(33, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 34; configPath casts its Object result to String[], so any other result type fails with
	 * ClassCastException.
	 */
	private static Object split(Object arg0, Object arg1) {
		Linkage boot = Linkage.cells.get(34);
		if (boot == null)
		try {		
			boot = Linkage.keep(34, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "40c5aacb73", pairObjectType(), "\uac0f\u0665\uacd3\u0614\uaccf\u0614\uac97\u0619\u438c\u4f01\u438a\u4f41\u43be\u4f1b\u439f\u4f06\u851d\ubfd4\u8576\ubfc0\u8503\ubfdf\u851a\ubfc7\u46f3\u367c\u46b1\u3651\u46ad\u3651\u46f4\u365c\u932e\u1941\u9328\u1900\u931c\u195b\u933d\u1946\u7b16\u2669\u7b43\u2627\u7b23\u2642\u7b12\u266f\u7dd7\u79a0\u7d8e\u79ad\u7dc0\u79af\u7dc6\u79ee\u490c\u4839\u492d\u4824\u4931\u482a\u4964"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(34, null, ex); }
			try { return (Object)((CallSite)boot.get()).getTarget().invokeExact(arg0, arg1);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Takes two Objects and returns an Object; used only by split.
	 */
	private static MethodType pairObjectType() {
		Class<?>[] argClasses = {Object.class, Object.class};
		return MethodType.methodType(Object.class, argClasses);
	}

	/**
	 * Cell 35. configPath checks exists before isFile (cell 36), and only for arguments whose tag
	 * matched.
	 */
	private static boolean exists(Object arg0) {
		Linkage boot = Linkage.cells.get(35);
		if (boot == null)
		try {		
			boot = Linkage.keep(35, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "5966cd37fb", testType(), "\u9146\udbfe\u919a\udb93\u9186\udb93\u91de\udb9b\ue511\u49f7\ue538\u49b0\ue512\u49bc\ue578\u49bc\u7b2c\ua8b3\u7b27\ua8ae\u7b27\ua8f2\u7b7d\ua880"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(35, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	private static boolean isFile(Object arg0) {
		Linkage boot = Linkage.cells.get(36);
		if (boot == null)
		try {		
			boot = Linkage.keep(36, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "e09b446e13", testType(), "\u9fc7\u24cf\u9f1b\u24a2\u9f07\u24a2\u9f5f\u24aa\uda13\u0a08\uda3a\u0a4f\uda10\u0a43\uda7a\u0a4f\u3051\uede1\u304b\uedcb\u3047\ued8f\u300b\uedfd"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(36, null, ex); }
			try { return (boolean)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Cell 37, the last of the 38 cells; its result is what configPath returns.
	 */
	private static String getPath(Object arg0) {
		Linkage boot = Linkage.cells.get(37);
		if (boot == null)
		try {		
			boot = Linkage.keep(37, 
			Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "19e6faa43a", textType(), "\uc9fb\uc66d\uc927\uc600\uc93b\uc600\uc963\uc608\ubfe8\uc425\ubfc1\uc462\ubfeb\uc46e\ubf80\uc46c\u5b12\u31a1\u5b27\u31b4\u5b03\u31bd\u5b5f\u31fc\u7e23\ub14b\u7e0e\ub157\u7e0e\ub10e\u7e03\ub140\u9cd4\u3c61\u9c95\u3c55\u9cce\u3c74\u9cd3\u3c68\u4612\ua563"),
			null); } catch (LinkageError ex) { boot = Linkage.keep(37, null, ex); }
			try { return (String)((CallSite)boot.get()).getTarget().invokeExact(arg0);} catch (Throwable ex) { throw Linkage.pass(ex); }
	}

	/**
	 * Per-cell link cache. Every keep call in this class passes either a resolved value or a
	 * LinkageError, with null for the other, so each slot records one outcome.
	 */
	private static final class Linkage {

		/**
		 * One slot per helper, indices 0 to 37. Cell 1 holds the bootstrap handle; the rest hold
		 * call sites. A new helper needs a new index and a larger array, or get throws
		 * IndexOutOfBoundsException.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(38);

		final Object value;
		final LinkageError error;

		Linkage(Object val, LinkageError err) { value = val; error = err; }
		
		/**
		 * compareAndSet installs the new entry only into an empty slot. When two threads link the
		 * same cell at once, the first result wins and both return it; the other thread's freshly
		 * linked value or error is dropped. Once set, a slot is never cleared.
		 */
		static Linkage keep(int n, Object val, LinkageError err) { cells.compareAndSet(n, null, new Linkage(val, err)); return cells.get(n); } 

        /**
         * Throws the stored error on every call, so a link failure repeats identically instead of
         * being retried.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * Runs a bootstrap handle with the argument list and checks the result: it must be a
         * CallSite whose target type equals args[2], the expected MethodType. Errors pass through
         * as they are. Any other Throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError, which keep can
         * then cache as a LinkageError.
         */
        static Object site(MethodHandle mh, Object... args) {
			try { Object obj = mh.invokeWithArguments(args);
            if (!(obj instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite)obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return obj; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }}

        /**
         * Bootstrap path for constant values. It requires a handle with at least two parameters,
         * the first a Lookup, invokes it, and passes the result through an identity handle of the
         * class in args[2], which casts the result to that type.
         */
        static Object constant(MethodHandle mh, Object... args) {
			try { if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }}

		/**
		 * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
		 * it is. Otherwise IllegalAccessException becomes IllegalAccessError,
		 * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
		 * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The cause is
		 * set to the original cause, or to the exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage()); if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage()); err.initCause(ex.getCause() == null ? ex : ex.getCause()); return err; }

		/**
		 * Same unchecked rethrow as sneakyThrow. Every helper uses it, so a target's checked
		 * exceptions reach unzip, startScript and configPath unchanged.
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; } }

}
