/*
 * Tells a file server that a downloaded file, identified by its MD5, has been replaced, as one
 * step of an update run. execute builds the notice URL through appendSecond, append and resolve.
 * Each of those links on first use to a method handle described by an encoded spec, and caches the
 * call site, or the LinkageError it hit, in a slot of Linkage.cells. bootstrap turns a spec into a
 * ConstantCallSite through the caller's Lookup, and bootstrapHandle caches the handle to bootstrap
 * in slot 1. Network failures are logged, not thrown.
 */
package es.zensavia.transport.updater.c;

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

public class Updater implements es.zensavia.transport.updater.Step {

    private static final Logger LOG = LoggerFactory.getLogger(Updater.class);

    @Override
    public final boolean execute(final es.zensavia.transport.updater.a.UpdateRequest request) {
        final String md5 = request.getDownloadedMd5();
        final String server = request.getFileServer();

        // The server goes into an empty builder first and the md5 path second, and resolve then
        // turns the builder into a String. This line sits outside the try, so a linking failure
        // here propagates out of execute instead of being logged.
        final String u = resolve(append(appendSecond(new StringBuilder(), server),
                es.zensavia.transport.updater.util.StepUtils.url("/replaced?md5=%s",
                        new String[]{md5})));
        LOG.debug("Notifying the replacement: {}", u);
        try {
            // When the check fails, an IOException is thrown on purpose so it takes the same
            // logging path as a failed request.
            if (es.zensavia.transport.a.b.a().c()) {
                // The whole response body is read as UTF-8 and only logged at debug level.
                final String result = IOUtils.toString(new URL(u), "UTF-8");
                LOG.debug(result);
            } else {
                throw new IOException("The network cannot be used");
            }
        } catch (Exception e) {
            LOG.error("The server was not told of the replacement: {}", u, e);
        }
        // Returns true even when the server could not be told, so the update run goes on either
        // way.
        return true;
    }

    // Decodes the encoded call-site spec with the given key and links it to a constant call site.
    private static Object bootstrap(Object t$caller, Object key, Object t$type, Object spec) {
        // Any exception below, including a key shorter than eight chars or a bad spec layout, ends
        // as a BootstrapMethodError with no cause.
        try {
            int[] seed = new int[4];
            int j = 0;
            int k = 0;
            int l = 0;
            int m = 0;
            char[] chars;
            // Key and spec may arrive as char[] or String, and the failed cast falls back to
            // String. A char[] spec is overwritten in place, while a String is copied by
            // toCharArray.
            try {
                chars = (char[]) key;
            } catch (Exception e) {
                chars = ((String) key).toCharArray();
            }
            // Each seed int packs two key chars, the odd one in the high half. For example
            // chars[0]=0x0041 and chars[1]=0x0002 give 0x00020041. Only the first eight key chars
            // are used.
            seed[0] = (chars[1] << 16) | chars[0];
            seed[1] = (chars[3] << 16) | chars[2];
            seed[2] = (chars[5] << 16) | chars[4];
            seed[3] = (chars[7] << 16) | chars[6];
            try {
                chars = (char[]) spec;
            } catch (Exception e) {
                chars = ((String) spec).toCharArray();
            }
            int length = chars.length;
            // Before every block of eight chars, the accumulators j, k, l and m advance through 48
            // mixing rounds. They carry over from block to block, so chars must be handled in
            // order from index 0.
            for (int index = 0; index < length; ++index) {
                if (index % 8 == 0) {
                    for (int slot = 0; slot <= 47; ++slot) {
                        j += k + ((k << 6) ^ (k >> 8)) + (seed[slot % 4] + slot);
                        k += j + ((j << 6) ^ (j >> 8)) + (seed[slot % 4] + slot);
                        m += l + ((l << 6) ^ (l >> 8)) + (seed[slot % 4] + slot);
                        l += m + ((m << 6) ^ (m >> 8)) + (seed[slot % 4] + slot);
                    }
                }
                // Positions repeat every four chars, XORing with k>>16, j, l>>16 and m. The char
                // cast keeps only the low 16 bits of each.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (chars[index] ^ (k >> 16));
                        break;
                    case 1:
                        chars[index] = (char) (chars[index] ^ j);
                        break;
                    case 2:
                        chars[index] = (char) (chars[index] ^ (l >> 16));
                        break;
                    case 3:
                        chars[index] = (char) (chars[index] ^ m);
                        break;
                    case 4:
                        chars[index] = (char) (chars[index] ^ (k >> 16));
                        break;
                    case 5:
                        chars[index] = (char) (chars[index] ^ j);
                        break;
                    case 6:
                        chars[index] = (char) (chars[index] ^ (l >> 16));
                        break;
                    case 7:
                        chars[index] = (char) (chars[index] ^ m);
                        break;
                    default:
                        break;
                }
            }
            // The decoded layout is kind at [0], class-name length n at [1], the class name from
            // [2], the method-name length at [n+2], then the name, and the rest is the descriptor.
            // For n=5 the class spans 2..6, the name length sits at 7 and the name starts at 8.
            Class<?> refc = Class.forName(new String(chars, 2, chars[1]));
            String nameStr = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
            int typeStart = chars[1] + chars[chars[1] + 2] + 3;
            String typeStr = new String(chars, typeStart, chars.length - typeStart);
            MethodHandle lookup;
            // 0xB8 selects a static lookup. Any other kind does a virtual lookup, whose receiver
            // becomes the handle's first parameter.
            switch (chars[0]) {
                case 0xB8:    //INVOKESTATIC
                    lookup = ((MethodHandles.Lookup) t$caller).findStatic(refc, nameStr,
                            MethodType.fromMethodDescriptorString(typeStr, Updater.class.getClassLoader()));
                    break;
                default:
                    lookup = ((MethodHandles.Lookup) t$caller).findVirtual(refc, nameStr,
                            MethodType.fromMethodDescriptorString(typeStr, Updater.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the call type, for example (Object)String for
            // resolve. The target of a ConstantCallSite cannot change later.
            return new ConstantCallSite(lookup.asType((MethodType) t$type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    private static String resolve(Object t$receiver) {
        // Slot 0 belongs to resolve. Two threads may both link here, but keep stores only the
        // first result and both go on with the stored one.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The args reach bootstrap as caller lookup, key, type and spec, and site checks
                // the result against the type passed third. BootstrapMethodError is a
                // LinkageError, so failures from bootstrap are cached too.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "c18994c3b7", resolveType(), "\ua9cf\u6fae\ua913\u6fd8\ua90f\u6fd8\ua957\u6fd5\u940d\ubffd\u940b\ubfbd\u943f\ubfe7\u941e\ubffa\uaa74\u792d\uaa58\u793f\uaa73\u7926\uaa7e\u792f\u7175\u07ac\u7173\u07cb\u7154\u07d0\u7175\u07cd\u35f2\u9e7b\u35b4\u9e35\u35d0\u9e76\u35fd\u9e6a\uc452\ud711\uc45f\ud75f\uc45d\ud759\uc41c\ud76d\ud099\u3b83\ud084\u3b9f\ud08a\u3bca"), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact static types (Object)String, hence the String cast.
            return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(t$receiver));
        } catch (Throwable e) {
            // pass rethrows any Throwable as it is, checked ones included, without wrapping.
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to bootstrap, or the error from looking it up.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Updater.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // and rethrown by get.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }

        return ((MethodHandle) linkage.get());
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's four Object parameters exactly, or findStatic fails.
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType resolveType() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static StringBuilder append(Object t$receiver, Object t$string) {
        // Same linking pattern as resolve, using slot 2 and its own spec. It shares appendType
        // with appendSecond.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "8104c06b03", appendType(), "\u01f1\ub085\u012d\ub0f3\u0131\ub0f3\u0169\ub0fe\u7d51\ue7f8\u7d57\ue7b8\u7d63\ue7e2\u7d42\ue7ff\u348d\u1aa6\u34a1\u1ab4\u348a\u1aad\u3487\u1aa4\ua2d5\ucb87\ua2c6\ucbf1\ua2d7\ucbe4\ua2c9\ucbe5\u27de\u821f\u279c\u8232\u2780\u8232\u27d9\u823f\u1ff5\ud3aa\u1ff3\ud3eb\u1fc7\ud3b0\u1fe6\ud3ad\ua17a\u4eaf\ua12f\u4ee1\ua158\u4ea2\ua175\u4ebe\u7ad4\ud229\u7ad9\ud267\u7adb\ud261\u7a9a\ud255\u0c46\u7250\u0c5b\u724c\u0c55\u7260\u0c47\u724b\u30fa\u55b6\u30f3\u55a0\u30ad"), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }

        try {
            return ((StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(t$receiver, t$string));
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    private static StringBuilder appendSecond(Object t$receiver, Object t$string) {
        // Differs from append only in slot 3 and its spec, so the two can link to different
        // targets.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4e205dc1f3", appendType(), "\ud19d\u81ff\ud141\u8189\ud15d\u8189\ud105\u8184\u706c\ud4f0\u706a\ud4b0\u705e\ud4ea\u707f\ud4f7\u4406\u3fa5\u442a\u3fb7\u4401\u3fae\u440c\u3fa7\u8532\u4a93\u8521\u4ae5\u8530\u4af0\u852e\u4af1\u200d\u0f02\u204f\u0f2f\u2053\u0f2f\u200a\u0f22\udb13\u39f1\udb15\u39b0\udb21\u39eb\udb00\u39f6\u67a7\ue40c\u67f2\ue442\u6785\ue401\u67a8\ue41d\u5d92\ua23f\u5d9f\ua271\u5d9d\ua277\u5ddc\ua243\ud02a\u7544\ud037\u7558\ud039\u7574\ud02b\u755f\u6844\u09eb\u684d\u09fd\u6813"), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }

        try {
            return ((StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(t$receiver, t$string));
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Holds one link result, either a value or the error met while making it. Slots are 0 resolve,
     * 1 bootstrap handle, 2 append and 3 appendSecond.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int key, Object value, LinkageError e) {
            // compareAndSet from null keeps only the first result. The return is what the slot
            // holds, which may be another thread's Linkage.
            cells.compareAndSet(key, null, new Linkage(value, e));
            return cells.get(key);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // Checks that bootstrap returned a CallSite whose target type equals args[2]
                // exactly. Errors pass through, and any other Throwable is wrapped in a
                // BootstrapMethodError.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                MethodType type = ((CallSite) site).getTarget().type();
                if (!type.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("all")
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the error type is chosen by the
            // exception class, with IncompatibleClassChangeError as the default.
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

                // The new error's cause is the underlying cause, or the exception itself when it
                // has none.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * The cast to T is erased at runtime, so t is thrown unchanged. The RuntimeException
         * return type lets callers write throw for flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            //noinspection unchecked
            throw (T) t;
        }
    }
}
