/*
 * Runs as a thread that logs its start, calls g on the object returned by b.a(), and logs any
 * Throwable that ends that call. Its three loggers come from separate method handles, each
 * resolved lazily on first use. To build each one, bootstrap decodes an encoded string with a
 * key-derived keystream into an owner class, method name and descriptor, then returns a
 * ConstantCallSite. Cell 1 of Linkage.cells holds the bootstrap handle shared by all three; cells
 * 0, 2 and 3 hold the sites behind infoLogger, debugLogger and errorLogger. A failed link is
 * cached and rethrown on each later use.
 */
package es.zensavia.transport.updater;

import es.zensavia.transport.a.b;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;

final class UpdaterThread extends Thread {

    UpdaterThread(Main owner) {}

    @Override
    public final void run() {
        // infoLogger is resolved outside the try, so a failure to link it propagates out of run
        // and ends the thread without any error log.
        infoLogger().info("Network monitor starts");

        try {
            debugLogger().debug("Watching the network");
            // Any Throwable from here on is caught, including a failure to link debugLogger, and
            // after logging it run returns and the thread ends. If errorLogger itself cannot be
            // linked, that error leaves run instead.
            b instance = b.a();
            instance.g();
        } catch (Throwable e) {
            errorLogger().error("The network monitor stopped", e);
        }
    }

    // Builds a call site from encoded data: the key is mixed into a keystream that
    // decodes the owner class, the method name and the method descriptor.
    private static Object bootstrap(Object lookup, Object keySource, Object siteType, Object siteData) {
        char[] unusedChars = (char[]) null;
        int unusedFirst = 0;
        int unusedSecond = 0;
        Object unusedObject = null;
        // Setting attempt to 2 inside the try means the loop body runs only once. An exception
        // anywhere in decoding or lookup is caught, the loop test then fails, and a cause-less
        // BootstrapMethodError is thrown.
        int attempt = 0;
        Exception lastFailure = null;

        while (attempt == 0) {
            MethodHandle target;

            try {
                attempt = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];

                // The key arrives either as a char array or as a string.
                int keyTries = 0;
                Exception keyFailure = null;
                char[] keyChars;
                // Tries the key as a char[] first and falls back to String.toCharArray after a
                // ClassCastException. A key of neither type fails the String cast and ends in
                // BootstrapMethodError.
                while (true) {
                    if (keyTries != 0) {
                        Exception ignoredKeyFailure = keyFailure;
                        keyChars = ((String) keySource).toCharArray();
                        break;
                    }
                    try {
                        keyTries = 2;
                        keyChars = (char[]) keySource;
                    } catch (Exception castFailure) {
                        keyFailure = castFailure;
                        continue;
                    }
                    break;
                }

                // Only the first eight key chars are read, two per int with the odd-indexed char
                // in the high 16 bits: chars 'a', 'b' pack to 0x00620061. Fewer than eight chars
                // throws ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];

                int dataTries = 0;
                Exception dataFailure = null;
                char[] data;
                // Applies the same fallback to the data. A char[] argument would be overwritten in
                // place by the decoding below, while a String gives a fresh array.
                while (true) {
                    if (dataTries != 0) {
                        Exception ignoredDataFailure = dataFailure;
                        data = ((String) siteData).toCharArray();
                        break;
                    }
                    try {
                        dataTries += 2;
                        data = (char[]) siteData;
                    } catch (Exception castFailure) {
                        dataFailure = castFailure;
                        continue;
                    }
                    break;
                }

                int length = data.length;

                // The mix words are never reset between blocks, so the mask for each block depends
                // on all earlier ones. The data must be decoded in one pass from index 0 with the
                // same key.
                for (int index = 0; index < length; ++index) {
                    if (index % 8 == 0) {
                        // Every eighth char triggers 48 fresh rounds that fold key[round % 4] plus
                        // the round number into the four words; overflow wraps and is part of the
                        // result.
                        for (int round = 0; round <= 47; ++round) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Even positions take the upper 16 bits of mixA (0 and 4) or mixC (2 and 6),
                    // while odd positions take the lower 16 bits of mixB (1 and 5) or mixD (3 and
                    // 7), since the char cast keeps the low half. Each position is XORed with its
                    // 16-bit mask.
                    switch (index % 8) {
                    case 0:
                        data[index] = (char) (mixA >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (mixB ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (mixC >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (mixD ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (mixA >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (mixB ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (mixC >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (mixD ^ data[index]);
                        break;
                    default:
                        break;
                    }
                }
                // The class name starts at index 2 and is data[1] chars long. The char after it
                // holds the method name length, and everything after the method name is the
                // descriptor. Example: data[1] = 5 gives a class name at 2..6 and its method
                // length at 7; with data[7] = 3 the name is 8..10 and the descriptor starts at 11.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // The value 184 leads to findStatic, and every other value to findVirtual, whose
                // handle takes the receiver as its first argument. The descriptor's types are
                // loaded with this class's loader.
                switch (data[0]) {
                case 184:
                    found = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), UpdaterThread.class.getClassLoader()));
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), UpdaterThread.class.getClassLoader()));
                    break;
                }
                // Converts the handle to the requested site type, so the ConstantCallSite's target
                // has exactly the type Linkage.site expects. If no conversion applies,
                // WrongMethodTypeException is thrown, caught above, and ends in
                // BootstrapMethodError.
                target = found.asType((MethodType) siteType);
            } catch (Exception failure) {
                lastFailure = failure;
                continue;
            }

            return new ConstantCallSite(target);
        }

        throw new BootstrapMethodError();
    }

    /**
     * Resolves cell 0 on first use and invokes its target each time. Calling invokeExact with no
     * arguments and casting to Logger gives the call type ()Logger, which must equal the target's
     * type or WrongMethodTypeException is thrown. A cached LinkageError is rethrown on every call.
     */
    private static Logger infoLogger() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "97cf7b2049", linkSiteType(), "\uf86d\u29e1\uf8b0\u29b0\uf8fb\u29b9\uf8b0\u29ad\u0f8e\u5647\u0f8b\u564f\u0f9c\u5608\u0f89\u5654\u1d54\u32c1\u1d46\u32df\u1d5a\u32dd\u1d41\u3281\u9d18\u2c7b\u9d09\u2c6a\u9d19\u2c6e\u9d1f\u2c25\u335a\u1bb1\u337e\u1bbe\u3311\u1bbc\u3378\u1bb7\u1fe7\u0fc9\u1ff2\u0f84\u1fa9\u0fe0\u1fef\u0fde\u3732\uf13d\u3726\uf17e\u3733\uf126\u373f\uf13d\u297d\ufd9a\u2956\ufd92\u2954\ufd87\u290a"), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, (Object) null, error);
            }
        }

        try {
            CallSite callsite = ((CallSite) linked.get());
            MethodHandle methodhandle = callsite.getTarget();
            return (Logger) methodhandle.invokeExact();
        } catch (Throwable thrown) {
            // Passes the target's exception on unwrapped, whether checked or not.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks bootstrap up once and keeps the handle in cell 1 for all three logger sites.
     * Reflective exceptions are converted to the matching LinkageError, which is cached like a
     * success.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(UpdaterThread.class, "bootstrap", linkHandleType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object) null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, (Object) null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Must equal bootstrap's own signature, four Object parameters returning Object, for
     * findStatic to succeed.
     */
    private static MethodType linkHandleType() {
        Class<?>[] parameters = {
                Object.class, Object.class, Object.class, Object.class
            };

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * All three logger sites share this no-argument, Logger-returning type, and Linkage.site
     * compares each built target against it.
     */
    private static MethodType linkSiteType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Logger.class, parameters);
    }

    /**
     * Follows the same scheme as infoLogger, but with cell 2 and its own key and encoded data.
     */
    private static Logger debugLogger() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "34716dfd1a", linkSiteType(), "\u9da8\u7d2c\u9d75\u7d7d\u9d3e\u7d74\u9d75\u7d60\ueb23\u0fc2\ueb26\u0fca\ueb31\u0f8d\ueb24\u0fd1\u4b05\u6ea3\u4b17\u6ebd\u4b0b\u6ebf\u4b10\u6ee3\u273c\uf0dd\u272d\uf0cc\u273d\uf0c8\u273b\uf083\u9f35\u7598\u9f11\u7597\u9f7e\u7595\u9f17\u759e\u0b74\uc78c\u0b61\uc7c1\u0b3a\uc7a5\u0b7c\uc79b\uf427\ud7b1\uf433\ud7f2\uf426\ud7aa\uf42a\ud7b1\u11b1\uadc3\u119a\uadcb\u1198\uadde\u11c6"), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, (Object) null, error);
            }
        }

        try {
            CallSite callsite = ((CallSite) linked.get());
            MethodHandle methodhandle = callsite.getTarget();
            return (Logger) methodhandle.invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same scheme, using cell 3 with its own key and data.
     */
    private static Logger errorLogger() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "8133d366cd", linkSiteType(), "\u2c91\ua0a5\u2c4c\ua0f4\u2c07\ua0fd\u2c4c\ua0e9\uee1f\u5336\uee1a\u533e\uee0d\u5379\uee18\u5325\u41ba\u70ae\u41a8\u70b0\u41b4\u70b2\u41af\u70ee\u806d\uc0d1\u807c\uc0c0\u806c\uc0c4\u806a\uc08f\ufb56\u2736\ufb72\u2739\ufb1d\u273b\ufb74\u2730\u54cb\u5c29\u54de\u5c64\u5485\u5c00\u54c3\u5c3e\u2993\u9a2c\u2987\u9a6f\u2992\u9a37\u299e\u9a2c\u939f\u58fc\u93b4\u58f4\u93b6\u58e1\u93e8"), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, (Object) null, error);
            }
        }

        try {
            CallSite callsite = ((CallSite) linked.get());
            MethodHandle methodhandle = callsite.getTarget();
            return (Logger) methodhandle.invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches one resolved value or one LinkageError per cell, and a cell is never replaced once
     * filled.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Holds four cells: 0, 2 and 3 for the logger call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a cell survives. Racing threads may each build one, but
         * all get back the stored instance.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The stored error is thrown again on every access, so a broken link is not retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Rejects a result that is not a CallSite, or whose target type differs from arguments[2],
         * the expected site type. Errors pass through as they are, and any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof CallSite)) throw new ClassCastException();

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it starts from
         * IncompatibleClassChangeError, and each matching instanceof check replaces that with the
         * corresponding error. The cause set on the result is the original cause, or the exception
         * when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Erasure turns the cast to T into a no-op, so checked throwables escape undeclared; the
         * RuntimeException return type exists only so callers can write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
