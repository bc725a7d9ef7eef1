/*
 * Checks a downloaded update by its MD5 hash and reports it: execute requires a network check to
 * pass, hands a Downloader built from the request to run, hashes the request's downloaded file as
 * lowercase hex MD5, stores that on the request, then sends the installed and downloaded hashes to
 * the request's file server. The private static helpers run, newInputStream, toPath, toText,
 * appendQuery and append each call a method handle that linkSite resolves on first use by decoding
 * a char string in bootstrap. The resolved call site, or the linkage failure, is cached per index
 * in Linkage.cells, so later calls skip decoding and a failed link keeps failing with the same
 * error.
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
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comprobador por md5
 *
 */
public class Md5Checker implements es.zensavia.transport.updater.Step {
    private static final Logger LOG = LoggerFactory.getLogger(Md5Checker.class);

    @Override
    public final boolean execute(final es.zensavia.transport.updater.a.UpdateRequest dato) {
        try {
            // A false result stops the step before any file or server access, and the outer catch
            // turns the IOException into a StepException.
            if (!es.zensavia.transport.a.b.a().c()) {
                throw new IOException("The network cannot be used");
            }

            run(new Downloader(dato));
            // The file is read only after run returns, so it comes from whatever the Downloader
            // left on the request.
            final File updateFile = dato.getDownloadedFile();

            // Obtiene el md5 real
            try (final InputStream in = newInputStream(toPath(updateFile), new OpenOption[0])) {
                // md5Hex consumes the whole stream, and the try-with-resources closes it even when
                // reading fails.
                final String md5Real = DigestUtils.md5Hex(in);
                LOG.debug("Downloaded md5: {}", md5Real);

                // Almacena el md5 real
                dato.setDownloadedMd5(md5Real);
            }

            // Consulta el servidor y registra su respuesta
            final String url = toText(appendQuery(append(new StringBuilder(), dato.getFileServer()),
                    es.zensavia.transport.updater.util.StepUtils.url("/md5?installed=%s&downloaded=%s", new String[]{dato.getInstalledMd5(), dato.getDownloadedMd5()})));
            // The downloaded hash must already be stored here, since the URL above reads it back
            // through getDownloadedMd5.
            LOG.debug("Reporting the md5: {}", url);
            // Reporting is best effort: any failure here, including a malformed URL or an
            // unreachable server, is only logged, and the step still returns true.
            try {
                final String respuesta = IOUtils.toString(new URL(url), "UTF-8");
                LOG.debug(respuesta);
            } catch (final Exception e) {
                LOG.error("The server was not told of the md5: {}", url, e);
            }

            return true;
        } catch (final IOException e) {
            // Only IOException from the network check, opening or hashing reaches here; unchecked
            // failures from the linked helpers pass through unchanged.
            throw new es.zensavia.transport.updater.StepException(this, e);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Invocaciones generadas">
    private static Object bootstrap(final Object lookup, final Object name, final Object type, final Object data) {
        // Serves as the bootstrap for every call site here: name supplies the key, data the
        // encoded target, and type the shape callers invoke with; the result is a
        // ConstantCallSite, so a site's target never changes after linking.
        final MethodHandle target;
        try {
            final char[] keyChars = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            // Only the first eight chars of name are used, packed in pairs with the higher-index
            // char in the upper 16 bits, so a name shorter than eight chars fails here.
            final int[] key = {
                keyChars[1] << 16 | keyChars[0],
                keyChars[3] << 16 | keyChars[2],
                keyChars[5] << 16 | keyChars[4],
                keyChars[7] << 16 | keyChars[6]};

            // Descifra en el sitio los datos de la invocación
            final char[] chars = data instanceof char[] ? (char[]) data : ((String) data).toCharArray();
            // The four state words start at zero for every call, so the same name and data always
            // decode to the same target.
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            for (int i = 0; i < chars.length; i++) {
                // The state is stirred for 48 rounds before each block of eight chars, giving
                // fresh key material per block.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Within a block, positions 0 and 4 take the upper half of s0, 1 and 5 the low 16
                // bits of s1, 2 and 6 the upper half of s2, 3 and 7 the low 16 bits of s3.
                switch (i % 8) {
                    case 0:
                    case 4:
                        chars[i] = (char) (s0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                    case 5:
                        chars[i] = (char) (s1 ^ chars[i]);
                        break;
                    case 2:
                    case 6:
                        chars[i] = (char) (s2 >> 16 ^ chars[i]);
                        break;
                    case 3:
                    case 7:
                        chars[i] = (char) (s3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }

            // Formato: tipo, longitud de la clase, clase, longitud del método, método, descriptor
            final int classLength = chars[1];
            // The decoded chars hold lengths inline; with a class length of 16 and a method length
            // of 4, the class name spans chars 2 to 17, the method length sits at 18, the name
            // spans 19 to 22 and the descriptor starts at 23.
            final Class<?> owner = Class.forName(new String(chars, 2, classLength));
            final int methodLength = chars[classLength + 2];
            final String methodName = new String(chars, classLength + 3, methodLength);
            final int descriptorStart = classLength + methodLength + 3;
            final MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart), Md5Checker.class.getClassLoader());

            // '\u00b8' es el código de operación invokestatic
            final MethodHandle found;
            if (chars[0] == '\u00b8') {
                found = ((MethodHandles.Lookup) lookup).findStatic(owner, methodName, methodType);
            } else {
                // Any other opcode char is looked up as an instance method, whose handle takes the
                // receiver as its first parameter.
                found = ((MethodHandles.Lookup) lookup).findVirtual(owner, methodName, methodType);
            }
            // asType adapts the found handle to the caller's Object-typed signature, so
            // invokeExact in the helpers matches, and a wrong argument fails with
            // ClassCastException at call time.
            target = found.asType((MethodType) type);
        } catch (final Exception e) {
            // Every decoding or lookup failure collapses into one BootstrapMethodError without a
            // cause.
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(target);
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle itself, which is why no call site uses that index.
        Linkage l = Linkage.cells.get(1);
        try {
            if (l == null) {
                l = Linkage.store(1, MethodHandles.lookup().findStatic(Md5Checker.class, "bootstrap", MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class, Object.class})), null);
            }
        } catch (final ReflectiveOperationException e) {
            // A failed lookup is cached as a LinkageError, so every later call rethrows it without
            // retrying.
            l = Linkage.store(1, null, Linkage.failure(e));
        } catch (final LinkageError e) {
            l = Linkage.store(1, null, e);
        }

        return (MethodHandle) l.get();
    }

    private static CallSite linkSite(final int index, final MethodType type, final String data) {
        Linkage l = Linkage.cells.get(index);
        if (l == null) {
            try {
                // All sites pass the same name, so they share one key; only data and type differ
                // per index.
                l = Linkage.store(index, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "ZsvUpdMd5x", type, data), null);
            } catch (final LinkageError e) {
                l = Linkage.store(index, null, e);
            }
        }

        return (CallSite) l.get();
    }

    private static void run(final Object d) {
        try {
            linkSite(0, MethodType.methodType(void.class, new Class<?>[]{Object.class}), "\ua614\u5a27\ua6c7\u5a7e\ua68c\u5a77\ua6c7\u5a63\u8193\u7c08\u8196\u7c00\u8181\u7c47\u8194\u7c1b\uf3e2\ue60d\uf3f0\ue613\uf3ec\ue611\uf3f7\ue64d\u1d8a\u66ca\u1d9b\u66db\u1d8b\u66df\u1d8d\u6694\u3e78\ud210\u3e5f\ud251\u3e6c\ud250\u3e77\ud251\ud288\u666c\ud28c\u667a\ud2e1\u666c\ud286\u667f\ua743\uf5e3\ua742\uf5ee\ua749\uf5a7\ua704\uf5d9").getTarget().invokeExact(d);
        } catch (final Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static InputStream newInputStream(final Object d, final OpenOption[] d2) {
        try {
            return (InputStream) linkSite(2, MethodType.methodType(InputStream.class, new Class<?>[]{Object.class, OpenOption[].class}), "\ua61a\u5a1e\ua6c8\u5a6c\ua6d4\u5a6c\ua68c\u5a63\u8189\u7c06\u81ce\u7c0f\u8189\u7c05\u8185\u7c47\uf3c5\ue60a\uf3ef\ue606\uf3f0\ue66d\uf3ed\ue606\u1d88\u66f3\u1d91\u66ca\u1d8a\u66ce\u1dac\u66ce\u3e69\ud25b\u3e7a\ud253\u3e33\ud272\u3e71\ud25f\ud29f\u6669\ud2c6\u6666\ud280\u6667\ud2c6\u666e\ua744\uf5e3\ua748\uf5a0\ua77d\uf5ee\ua759\uf5e7\uce25\u8e54\uce52\u8e65\uce7f\u8e79\uce7f\u8e20\udaa7\uc21e\udaa6\uc258\udaaf\uc21e\udaa5\uc212\u3f2c\u664c\u3f73\u6666\u3f6d\u664c\u3f73\u6677\u5647\ucdb3\u5640\ucde7\u5607\ucd90\u5644\ucdbd\u86ce\ubc01\u8697\ubc09\u86d7\ubc4f\u86f1\ubc0e\ub7ae\u2edb\ub7aa\u2efd\ub7aa\u2edc\ub7bb\u2ecf\u125d\uf7e5").getTarget().invokeExact(d, d2);
        } catch (final Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static Path toPath(final Object d) {
        try {
            return (Path) linkSite(3, MethodType.methodType(Path.class, new Class<?>[]{Object.class}), "\ua614\u5a01\ua6c8\u5a6c\ua6d4\u5a6c\ua68c\u5a64\u818f\u7c47\u81a6\u7c00\u818c\u7c0c\u81e6\u7c1d\uf3ec\ue633\uf3e2\ue617\uf3eb\ue64b\uf3aa\ue62f\u1d95\u66db\u1d89\u66db\u1dd0\u66d4\u1d96\u66d5\u3e34\ud258\u3e72\ud252\u3e7e\ud211\u3e4b\ud25f\ud29d\u6660\ud2d2").getTarget().invokeExact(d);
        } catch (final Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static String toText(final Object d) {
        try {
            return (String) linkSite(8, MethodType.methodType(String.class, new Class<?>[]{Object.class}), "\ua614\u5a1a\ua6c8\u5a6c\ua6d4\u5a6c\ua68c\u5a61\u8181\u7c07\u8187\u7c47\u81b3\u7c1d\u8192\u7c00\uf3ed\ue604\uf3c1\ue616\uf3ea\ue60f\uf3e7\ue606\u1d8d\u66b2\u1d8b\u66d5\u1dac\u66ce\u1d8d\u66d3\u3e75\ud259\u3e33\ud217\u3e57\ud254\u3e7a\ud248\ud288\u6627\ud285\u6669\ud287\u666f\ud2c6\u665b\ua759\uf5fd\ua744\uf5e1\ua74a\uf5b4").getTarget().invokeExact(d);
        } catch (final Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static StringBuilder appendQuery(final Object d, final Object d2) {
        try {
            // Passes the same type and data as append, so both resolve to one target while caching
            // it in separate cells.
            return (StringBuilder) linkSite(9, MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class}), "\ua614\u5a1a\ua6c8\u5a6c\ua6d4\u5a6c\ua68c\u5a61\u8181\u7c07\u8187\u7c47\u81b3\u7c1d\u8192\u7c00\uf3ed\ue604\uf3c1\ue616\uf3ea\ue60f\uf3e7\ue606\u1d8d\u66bc\u1d9e\u66ca\u1d8f\u66df\u1d91\u66de\u3e33\ud272\u3e71\ud25f\u3e6d\ud25f\u3e34\ud252\ud288\u6666\ud28e\u6627\ud2ba\u667c\ud29b\u6661\ua743\uf5e8\ua716\uf5a6\ua761\uf5e5\ua74c\uf5f9\uce7f\u8e20\uce72\u8e6e\uce70\u8e68\uce31\u8e5c\udabd\uc205\udaa0\uc219\udaae\uc235\udabc\uc21e\u3f6f\u6667\u3f66\u6671\u3f38").getTarget().invokeExact(d, d2);
        } catch (final Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    private static StringBuilder append(final Object d, final Object d2) {
        try {
            return (StringBuilder) linkSite(10, MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class}), "\ua614\u5a1a\ua6c8\u5a6c\ua6d4\u5a6c\ua68c\u5a61\u8181\u7c07\u8187\u7c47\u81b3\u7c1d\u8192\u7c00\uf3ed\ue604\uf3c1\ue616\uf3ea\ue60f\uf3e7\ue606\u1d8d\u66bc\u1d9e\u66ca\u1d8f\u66df\u1d91\u66de\u3e33\ud272\u3e71\ud25f\u3e6d\ud25f\u3e34\ud252\ud288\u6666\ud28e\u6627\ud2ba\u667c\ud29b\u6661\ua743\uf5e8\ua716\uf5a6\ua761\uf5e5\ua74c\uf5f9\uce7f\u8e20\uce72\u8e6e\uce70\u8e68\uce31\u8e5c\udabd\uc205\udaa0\uc219\udaae\uc235\udabc\uc21e\u3f6f\u6667\u3f66\u6671\u3f38").getTarget().invokeExact(d, d2);
        } catch (final Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Holds either a linked value or the error from linking it, one per slot of the shared cells
     * array.
     */
    private static final class Linkage {

        /**
         * Eleven slots cover indices 0 to 10; an index outside that range throws
         * IndexOutOfBoundsException.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        private final Object value;
        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage store(final int index, final Object value, final LinkageError error) {
            // compareAndSet keeps whichever entry lands first, so threads racing to link the same
            // index all get the same stored result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error wins over any value, so a cached failure is thrown again on every use.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        private static Object callSite(final MethodHandle bootstrapMethod, final Object... args) {
            final Object callSite;

            try {
                callSite = bootstrapMethod.invokeWithArguments(args);
                // Checks the bootstrap result against args[2], the MethodType linkSite passed,
                // before it is cached.
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }

            return callSite;
        }

        private static Object constant(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is reused directly; otherwise the exception type picks the
            // matching error, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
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

                // The new error's cause is the original's cause when present, else the original
                // exception itself.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * Throws the given throwable unchecked through the generic cast; the RuntimeException
         * return type lets callers write throw before it, though it never returns normally.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(final Throwable error) throws T {
            throw (T) error;
        }
    }
    // </editor-fold>
}
