/*
 * Deletes the download folder of an update request as one step of an update chain, then calls two
 * further operations and returns true once they finish. The log text, the call that yields an
 * Updater and the call that receives it along with null are not bound directly: each is linked on
 * first use by bootstrap, which decodes its owner class, method name and descriptor from a char
 * payload. Linkage keeps each linked call site, or the error from linking it, in a numbered cell,
 * so later calls reuse it. Slots 0, 2 and 3 hold call sites and slot 1 holds the handle to
 * bootstrap itself.
 */
package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.Updater;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadCleaner implements es.zensavia.transport.updater.Step {

  private static final Logger logger = LoggerFactory.getLogger(DownloadCleaner.class);

  @Override
  public final boolean execute(es.zensavia.transport.updater.a.UpdateRequest item) {
    // Only IOException is caught, so a folder that cannot be deleted is logged and the step
    // carries on instead of failing.
    try {
            File folder = item.getDownloadFolder();
      logger.debug("Removing {}", describe(folder));
      FileUtils.deleteDirectory(folder);
      } catch (IOException e) {
      logger.error("The download folder could not be removed", e);
    }
    // Runs whether or not the deletion worked; the Updater from slot 3 and a null go to the target
    // linked in slot 2.
    setContext(getUpdater(), null);
    return true;
  }

    /**
     * Bootstrap for the call sites below: the key chars seed a mixer that decodes the
     * data chars into the target class, method name and descriptor.
     */
    private static Object bootstrap(Object lookup, Object key, Object callType, Object data) {
        // The loop runs at most once: state becomes 2 at the start of the try, so the continue
        // after any caught exception fails the state test and falls through to the
        // BootstrapMethodError at the end, which carries no cause.
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
                final int[] seed = new int[0x4];
                char[] keyChars;
                try {
                    // The key may come as a char[] or a String; a failed cast falls back to the
                    // String form.
                    keyChars = (char[]) key;
                } catch (Exception ex) {
                    keyChars = ((String) key).toCharArray();
                }
                // The first eight key chars are packed in pairs into four 32-bit seeds, with the
                // even-indexed char in the low half. A key shorter than eight chars throws and
                // ends as BootstrapMethodError. The ten-char keys passed here leave their last two
                // chars unused.
                seed[0] = keyChars[1] << 16 | keyChars[0];
                seed[1] = keyChars[3] << 16 | keyChars[2];
                seed[2] = keyChars[5] << 16 | keyChars[4];
                seed[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars;
                try {
                    // Decoding is done in place, so a char[] payload would be overwritten, while a
                    // String payload yields a fresh copy.
                    chars = (char[]) data;
                } catch (Exception ex) {
                    chars = ((String) data).toCharArray();
                }
                final int length = chars.length;
                for (int n = 0; n < length; n++) {
                    // Every eight chars the four accumulators are stirred for 48 more rounds. They
                    // are never reset, so each block's keystream depends on every block before it.
                    if (n % 8 == 0) {
                        for (int n2 = 0; n2 <= 47; n2++) {
                            h1 += h0 + ((h0 << 6) ^ (h0 >> 8)) + (seed[n2 % 4] + n2);
                            h0 += h1 + ((h1 << 6) ^ (h1 >> 8)) + (seed[n2 % 4] + n2);
                            h3 += h2 + ((h2 << 6) ^ (h2 >> 8)) + (seed[n2 % 4] + n2);
                            h2 += h3 + ((h3 << 6) ^ (h3 >> 8)) + (seed[n2 % 4] + n2);
                        }
                    }
                    // Cases 0, 2, 4 and 6 use the high 16 bits of h0 or h2, and the odd cases use
                    // the low 16 bits of h1 or h3 through the char cast.
                    switch (n % 8) {
                        case 0:
                            chars[n] = (char) (h0 >> 16 ^ chars[n]);
                            break;
                        case 1:
                            chars[n] = (char) (h1 ^ chars[n]);
                            break;
                        case 2:
                            chars[n] = (char) (h2 >> 16 ^ chars[n]);
                            break;
                        case 3:
                            chars[n] = (char) (h3 ^ chars[n]);
                            break;
                        case 4:
                            chars[n] = (char) (h0 >> 16 ^ chars[n]);
                            break;
                        case 5:
                            chars[n] = (char) (h1 ^ chars[n]);
                            break;
                        case 6:
                            chars[n] = (char) (h2 >> 16 ^ chars[n]);
                            break;
                        case 7:
                            chars[n] = (char) (h3 ^ chars[n]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[0] is the kind, chars[1] is the owner name length L with
                // the name at 2, chars[L+2] is the method name length M with the name at L+3, and
                // the descriptor runs from L+M+3 to the end. With L=5 and M=3, the name fills 8 to
                // 10 and the descriptor starts at 11.
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                final MethodHandle target;
                // 184 is the value of the invokestatic opcode and selects a static lookup; any
                // other kind is looked up as a virtual method.
                switch (chars[0]) {
                    case 184:
                        target = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), DownloadCleaner.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), DownloadCleaner.class.getClassLoader()));
                        break;
                }
                // asType adapts the found method to the Object-based shape the caller asked for; a
                // shape it cannot convert throws and ends as BootstrapMethodError.
                handle = target.asType((MethodType) callType);
            } catch (Exception e2) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static String describe(final Object o) {
        // Slot 0 is linked only on first use. Threads racing here may each link, but keep stores
        // only the first result and all of them use that one.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "a4aff61040", describeType(), "\uabbd\u1189\uab61\u11e4\uab7d\u11e4\uab25\u11ec\u57ed\uabfe\u57c4\uabb9\u57ee\uabb5\u578d\uabb7\u5ee6\ue9a2\u5ec2\ue9b4\u5ef0\ue9b9\u5eef\ue9a3\u0987\u35e1\u09a3\u35e5\u0987\u35ec\u09db\u35ad\uc205\u9602\uc228\u961e\uc228\u9647\uc225\u9609\u474a\udab7\u470b\uda83\u4750\udaa2\u474d\udabe\uad2b\u059b"), null);
            } catch (LinkageError error) {
                // The error is stored in place of a call site, so every later call rethrows the
                // same LinkageError without trying to link again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static shape (Object)String, which matches describeType, so
            // the argument and the cast must stay as written.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(o);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, including checked exceptions, instead of
            // wrapping it.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Finds bootstrap by its name and its four-Object signature; a
                // ReflectiveOperationException is turned into a LinkageError by failure before it
                // is cached.
                final MethodHandle bootstrap = MethodHandles.lookup().findStatic(DownloadCleaner.class, "bootstrap", bootstrapType());
                linkage = Linkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
    }

    private static MethodType describeType() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    private static void setContext(final Object first, final Object second) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "a83ac2d6d2", processType(), "\u24bb\ue628\u2468\ue67e\u2423\ue677\u2468\ue663\u9e49\u9cdf\u9e4c\u9cd7\u9e5b\u9c90\u9e4e\u9ccc\ub84b\udb6b\ub859\udb75\ub845\udb77\ub85e\udb2b\u1199\ucff8\u1188\ucfe9\u1198\ucfed\u119e\ucfa6\ud9b6\u96b9\ud987\u96a8\ud997\u96ac\ud991\u96c3\ua2e6\u6e2c\ua2e1\u6e0a\ua2fa\u6e27\ua2e1\u6e2c\u52b0\u080a\u52e0\u0832\u52ad\u080d\u52e7\u0804\ub1a2\u126d\ub1b4\u1262\ub1b1\u126a\ub1a6\u122c\u2648\ufae2\u265d\ufafe\u264f\ufae0\u2653\ufae2\u1d60\ue850\u1d61\ue80f\u1d70\ue81e\u1d60\ue81a\uad30\u0d33\uad23\u0d33\uad17\u0d6c\uad26\u0d7d\u4270\u8547\u4256\u8547\u4275\u8557\u4261\u8551\u4d09\u2a0e\u4d54\u2a63"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        // The call must match processType exactly: two Object arguments and a void result.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType processType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class});
    }

    private static Updater getUpdater() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "f3a215a7bf", providerType(), "\uc977\u6962\uc9aa\u6934\uc9e1\u693d\uc9aa\u6929\uab52\u1284\uab57\u128c\uab40\u12cb\uab55\u1297\u2ec2\uda5b\u2ed0\uda45\u2ecc\uda47\u2ed7\uda1b\uc3dc\u64a5\uc3cd\u64b4\uc3dd\u64b0\uc3db\u64fb\ua561\u8b51\ua550\u8b40\ua540\u8b44\ua546\u8b2a\u44ca\u91df\u44d9\u91f3\u44c3\u91c9\u44d9\u91db\u60e8\u4d48\u60e3\u4d03\u60af\u4d67\u60e3\u4d58\u1d3b\ufa31\u1d71\ufa25\u1d67\ufa2a\u1d62\ufa22\uc8dd\ub4c3\uc8c8\ub49e\uc8dd\ub482\uc8cf\ub49c\ufa53\u2cea\ufa48\u2cb7\ufa49\u2ce8\ufa58\u2cf9\ubdb2\uacd8\ubdb4\uac92\ubd93\uaccd\ubda2\uacdc\u2451\u4175\u2457\u412b"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The target must have the exact shape ()Updater given by providerType for invokeExact
            // to accept it.
            return (Updater) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType providerType() {
        return MethodType.methodType(Updater.class, new Class[0]);
    }

    /** Caches each linked call site, or the error from linking it, in its own cell. */
    private static final class Linkage {

        /**
         * Four slots, indexed 0 to 3, one for each lazily linked item in the outer class.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * Holds a CallSite or a MethodHandle; error is non-null only when linking failed, and then
         * value is null.
         */
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(4);
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so the first stored result wins and the caller
         * gets back whatever is stored, which may come from another thread.
         */
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the expected call type, so the site is rejected unless its target type
         * matches that type exactly.
         */
        static Object site(MethodHandle mh, Object... arguments) {
            try {
                Object site = mh.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error y) {
                throw y;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... arguments) {
            try {
                // Accepts only a bootstrap handle that takes at least two parameters with a Lookup
                // first. Its result is passed through an identity of the class in arguments[2],
                // whose invoke casts it and turns a wrong type into a wrapped ClassCastException.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, for example NoSuchMethodException becomes NoSuchMethodError, and anything
            // unmatched becomes IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
         * return type only lets callers write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
