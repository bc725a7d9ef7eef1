/*
 * Supplies a fixed username and password to java.net authentication requests. The stored password
 * string first goes through a method handle that is resolved lazily on first use. The handle comes
 * from bootstrap, which turns an encoded character string into an owner class, method name and
 * descriptor using a keystream derived from a key. It looks that method up and wraps it in a
 * ConstantCallSite. The Linkage nest caches both the bootstrap handle and the built call site in
 * an atomic array, and only the first stored result is ever used. A linking failure is stored and
 * rethrown on every later use.
 */
package es.zensavia.transport.updater;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class CredentialAuthenticator extends Authenticator {
    /**
     * Both credentials are kept exactly as given to the constructor and handed back on every
     * authentication request; nothing in this class reassigns them.
     */
    private String username;

    private String password;

    CredentialAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication() {
        // The password goes through toPasswordChars, whose target is typed (Object)Object. The
        // cast to char[] relies on that target returning a char array; any other result fails here
        // with ClassCastException.
        return new PasswordAuthentication(this.username, (char[]) toPasswordChars(this.password));
    }

    // Builds a call site from encoded data: the key is mixed into a keystream that
    // decodes the owner class, the method name and the method descriptor.
    private static Object bootstrap(Object lookup, Object keySource, Object siteType, Object siteData) {
        char[] unusedChars = (char[]) null;
        int unusedFirst = 0;
        int unusedSecond = 0;
        Object unusedObject = null;
        // The top of the try sets attempt to 2, so the loop body runs only once. Any exception
        // from casting, decoding, class loading or lookup reaches the catch, and the continue then
        // fails the attempt == 0 test. The method then throws a BootstrapMethodError with no cause
        // attached.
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
                // The first pass tries a cast to char[]. A ClassCastException marks keyTries, and
                // the second pass reads the key from a String instead. A key of any other type
                // also fails that String cast, which ends in BootstrapMethodError.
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

                // Packs the first eight key chars into four ints, with the odd-indexed char in the
                // high half: chars 'a', 'b' give 0x00620061. A key shorter than eight chars throws
                // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError; chars after
                // the eighth are ignored.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];

                int dataTries = 0;
                Exception dataFailure = null;
                char[] data;
                // Uses the same cast-then-String fallback as the key. A char[] argument is decoded
                // in place and so changed for the caller, while String.toCharArray yields a
                // private copy.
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

                // The four mix words start at zero and carry over from block to block. The mask
                // for any position therefore depends on every earlier block, and decoding must run
                // from index 0 upwards with the same key.
                for (int index = 0; index < length; ++index) {
                    if (index % 8 == 0) {
                        // At the start of each 8-char block, 48 rounds stir the mix words, cycling
                        // through key[0] to key[3] and adding the round number. Int overflow wraps
                        // silently and is part of the keystream.
                        for (int round = 0; round <= 47; ++round) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }

                    // Positions 0 and 4 take bits 16-31 of mixA, and 2 and 6 take them from mixC,
                    // since the shift moves them down and the char cast keeps them. Positions 1
                    // and 5 use mixB, and 3 and 7 use mixD, where the cast keeps only the low 16
                    // bits. XOR with the same mask restores the original char.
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
                // Decoded layout: data[0] selects the lookup kind, data[1] is the class name
                // length, and the name starts at index 2. The char after the name gives the method
                // name length, and the rest is the descriptor. With data[1] = 3 the class name is
                // at 2..4 and its method length at 5. If data[5] = 4, the method name is 6..9 and
                // the descriptor runs from 10 to the end.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // The value 184 resolves a static method, and every other value resolves a virtual
                // one, whose handle takes the receiver as an extra first parameter. The descriptor
                // is parsed against this class's loader.
                switch (data[0]) {
                case 184:
                    found = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CredentialAuthenticator.class.getClassLoader()));
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CredentialAuthenticator.class.getClassLoader()));
                    break;
                }
                // asType adapts the found handle to the requested site type, or throws
                // WrongMethodTypeException if no conversion exists. The call site therefore
                // carries exactly the type that Linkage.site compares against.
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
     * Resolves cell 0 on the first call and then invokes its target with the password. Parameter
     * and result are both typed Object, so the invokeExact call type is (Object)Object, matching
     * linkSiteType; any other static type would throw WrongMethodTypeException. A LinkageError
     * from linking is cached, so later calls rethrow it instead of retrying.
     */
    private static Object toPasswordChars(Object password) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "41e54fff69", linkSiteType(), "\uaa7e\u1c6a\uaaa2\u1c1b\uaabe\u1c1b\uaae6\u1c16\u4723\ud946\u4725\ud906\u4711\ud95c\u4730\ud941\u1e96\u58f1\u1ef3\u58e2\u1e97\u58d5\u1e90\u58f7\u0a27\u5f34\u0a27\u5f07\u0a34\u5f0c\u0a7d\u5f5c\u5c90\u62dc"), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, (Object) null, error);
            }
        }

        try {
            CallSite callsite = ((CallSite) linked.get());
            MethodHandle methodhandle = callsite.getTarget();
            return (Object) methodhandle.invokeExact(password);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds bootstrap with the four-Object type and caches the handle in cell 1. Reflective
     * exceptions become the matching LinkageError through Linkage.failure and are cached as well.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CredentialAuthenticator.class, "bootstrap", linkHandleType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object) null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, (Object) null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's declared signature exactly, four Object parameters returning Object,
     * or findStatic fails with NoSuchMethodException.
     */
    private static MethodType linkHandleType() {
        Class<?>[] parameters = {
                Object.class, Object.class, Object.class, Object.class
            };

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This is the call type of the password conversion site, and Linkage.site checks the built
     * target against it.
     */
    private static MethodType linkSiteType() {
        Class<?>[] parameters = {
                Object.class
            };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * A write-once cache slot that holds either a resolved value or the LinkageError met while
     * resolving it.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Cell 0 holds the password call site and cell 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell. When two threads race, both return the
         * Linkage stored first, and the other result is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link stays failed for the life of the
         * class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with lookup, key, site type and data, and accepts only a CallSite
         * whose target type equals arguments[2], the site type. Errors pass through unchanged; any
         * other Throwable is wrapped in BootstrapMethodError.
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
         * A cause that is already a LinkageError is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, and each later matching check replaces it with the error
         * of the same kind. The new error's cause is the original cause, or the exception itself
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
         * The cast to T is erased, so any Throwable, checked ones included, leaves without being
         * declared. The RuntimeException return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
