/*
 * Asks the update server whether the pending update should be applied now, and returns the
 * server's yes or no as the step result. execute builds a check address from the request's server
 * value and a query made of package version, installed version and name. It fetches that address
 * as UTF-8 text and parses it into a CheckAnswer. Several calls go through private call-site
 * helpers that link lazily through bootstrap, which decrypts a target descriptor. Linked sites and
 * linkage errors are cached per slot in Linkage.cells, so later calls reuse them.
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

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ProceedChecker
implements es.zensavia.transport.updater.Step {
    private static final Logger log = LoggerFactory.getLogger(ProceedChecker.class);

    /**
     * Returns the proceed flag of the parsed answer. An IO, SAX or parser-configuration failure,
     * including a closed network gate, is wrapped in a StepException naming this step, so a failed
     * fetch throws rather than returning false.
     */
    @Override
    public final boolean execute(es.zensavia.transport.updater.a.UpdateRequest info) {
        try {
            log.debug("Asking the server whether to update now");
            String thirdPart = info.getName();
            String firstPart = info.getPackageVersion();
            String secondPart = info.getInstalledVersion();
            log.debug("Update to {} from {}", firstPart, secondPart);
            // The server value and the query pass through three linked call sites in turn, and the
            // last one yields the String used as the URL. The query values go to StepUtils.url in
            // the order package version, installed version, name, which is the order the query
            // template lists them.
            String address = stringSite(nextBuilderSite(firstBuilderSite(new StringBuilder(), info.getServer()), es.zensavia.transport.updater.util.StepUtils.url("/check?version=%s&installed=%s&name=%s", new String[]{firstPart, secondPart, thirdPart})));
            log.debug("Check: {}", address);
            // The fetch happens only when this gate returns true. Otherwise control falls to the
            // IOException below, which the catch turns into a StepException.
            if (es.zensavia.transport.a.b.a().c()) {
                URL url = new URL(address);
                String response = IOUtils.toString(url, "UTF-8");
                es.zensavia.transport.updater.d.CheckAnswer result = es.zensavia.transport.updater.util.StepUtils.parseCheck(response);
                boolean outcome = result.isProceed();
                // The flag goes through booleanSite only for the log argument; the method returns
                // the primitive outcome.
                log.debug("Update now: {}", booleanSite(outcome));
                return outcome;
            }
            throw new IOException("The network cannot be used");
        }
        catch (IOException | SAXException | ParserConfigurationException e) {
            throw new es.zensavia.transport.updater.StepException(this, e);
        }
    }

    // Decrypts the target descriptor carried in ARG with a key taken from STR and links it as a constant call site.
    private static Object bootstrap(
          Object LOOKUP
        , Object STR
        , Object TYPE
        , Object ARG
        )
    {
        char[] key = (char[]) null;
        int unusedCount = 0;
        int unusedIndex = 0;
        Object unusedValue = null;
        // attempt is set to 2 as the first step inside the try, so the outer loop runs once. A
        // success returns, and any exception is caught, ends the loop and leads to the
        // BootstrapMethodError at the end.
        int attempt=0;
        Exception ex = null;
        while (attempt == 0)
            try {
                attempt=2;
                int rounds = 48;
                int mixA = 0, mixB = 0, mixC = 0, mixD = 0;
                int[] keyWords = new int[4];
                int state = 0;
                Exception ex1 = null;
                char[] keyChars;
                // This two-state loop first tries STR as a char[]. If the cast throws, state is
                // already 2, so the next pass reads STR as a String. The loop for ARG below works
                // the same way.
                while (true) {
                    if (state == 0)
                        try {
                            state = 2;
                            keyChars = (char[]) STR;
                            break;
                        }
                        catch (Exception e) {
                            ex1 = e;
                        }
                    else {
                        keyChars = ((String) STR).toCharArray();
                        break;
                    }
                }
                // The first eight key chars pack into four 32-bit words, with the odd-indexed char
                // in the high half; for example, chars 0x61 then 0x62 give 0x00620061. A STR
                // shorter than eight chars throws here and ends in BootstrapMethodError.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                int state2 = 0;
                Exception ex2 = null;
                char[] descriptor;
                while (true) {
                    if (state2 == 0)
                        try {
                            state2 += 2;
                            descriptor = (char[]) ARG;
                            break;
                        }
                        catch (Exception e) {
                            ex2 = e;
                        }
                    else {
                        descriptor = ((String) ARG).toCharArray();
                        break;
                    }
                }
                // Decrypts descriptor in place. Before each block of eight chars, 48 mixing rounds
                // advance the four mix words, which are never reset, so each block's keystream
                // depends on every earlier round.
                int length = descriptor.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int i = 0; i <= rounds - 1; i++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[i % 4] + i);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[i % 4] + i);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[i % 4] + i);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[i % 4] + i);
                        }
                    }
                    // Each char is XORed with 16 bits of one mix word. Positions 0, 2, 4 and 6 of
                    // a block use the high half of mixA or mixC. Positions 1, 3, 5 and 7 use the
                    // low half of mixB or mixD, which the char cast keeps.
                    switch (index % 8) {
                        case 0 :
                            descriptor[index] = (char) (mixA >> 16 ^ descriptor[index]);
                            break;
                        case 1 :
                            descriptor[index] = (char) (mixB ^ descriptor[index]);
                            break;
                        case 2 :
                            descriptor[index] = (char) (mixC >> 16 ^ descriptor[index]);
                            break;
                        case 3 :
                            descriptor[index] = (char) (mixD ^ descriptor[index]);
                            break;
                        case 4 :
                            descriptor[index] = (char) (mixA >> 16 ^ descriptor[index]);
                            break;
                        case 5 :
                            descriptor[index] = (char) (mixB ^ descriptor[index]);
                            break;
                        case 6 :
                            descriptor[index] = (char) (mixC >> 16 ^ descriptor[index]);
                            break;
                        case 7 :
                            descriptor[index] = (char) (mixD ^ descriptor[index]);
                    }
                }
                // The decrypted layout is: char 0 a kind code, char 1 the owner class name length
                // n, chars 2 to n+1 the class name, char n+2 the member name length m, then the
                // member name from n+3. The rest is a method descriptor, resolved with this
                // class's loader.
                Class<?> owner = Class.forName(new String(descriptor, 2, (int) descriptor[1]));
                MethodType methodType = MethodType.fromMethodDescriptorString(new String(descriptor, descriptor[1] + descriptor[descriptor[1] + 2] + 3, descriptor.length - (descriptor[1] + descriptor[descriptor[1] + 2] + 3)), ProceedChecker.class.getClassLoader());
                MethodHandle handle = null;
                // Kind 184 resolves a static method; any other kind resolves a virtual method on
                // the owner, through the caller's lookup.
                switch (descriptor[0]) {
                    case 184 :
                        handle = ((MethodHandles.Lookup)LOOKUP).findStatic(owner, new String(descriptor, (int) descriptor[1] + 3, (int) descriptor[descriptor[1] + 2]), methodType);
                        break;
                    default :
                        handle = ((MethodHandles.Lookup)LOOKUP).findVirtual(owner, new String(descriptor, (int) descriptor[1] + 3, (int) descriptor[descriptor[1] + 2]), methodType);
                }
                // asType adapts the handle to the call-site type passed in TYPE, so the helpers
                // can call invokeExact with Object parameters. The ConstantCallSite keeps that
                // target fixed.
                handle = handle.asType((MethodType)TYPE);
                return new ConstantCallSite(handle);
            }
            catch (Exception e) {
                ex = e;
            }
        Exception lastFailure = ex;
        BootstrapMethodError error = new BootstrapMethodError();
        throw error;
    }

    /**
     * Links slot 0 on first use and invokes its target with the exact type (Object)String. A
     * LinkageError raised while linking is cached in the slot, so later calls rethrow it instead
     * of retrying. A Throwable from the target is rethrown unchanged through Linkage.pass.
     */
    private static String stringSite(Object p0) {
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                value = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2336faa0c0", stringFromObjectType(),
                        "\ua0e1\u0cab\ua03d\u0cdd\ua021\u0cdd\ua079\u0cd0\u9020\ue3fa\u9026\ue3ba\u9012\ue3e0\u9033\ue3fd\uba07\uaaf2\uba2b\uaae0\uba00\uaaf9\uba0d\uaaf0\ue59d\u6dfd\ue59b\u6d9a\ue5bc\u6d81\ue59d\u6d9c\u63af\u63b1\u63e9\u63ff\u638d\u63bc\u63a0\u63a0\u6c19\uf7f9\u6c14\uf7b7\u6c16\uf7b1\u6c57\uf785\u3f0c\u99e1\u3f11\u99fd\u3f1f\u99a8"),
                        null);
            } catch (LinkageError e) {
                // Storing the error fills the slot either way, so once an entry is kept, no later
                // call attempts linking again.
                value = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern as stringSite, using slot 2 and an (Object, Object)StringBuilder
     * site.
     */
    private static StringBuilder nextBuilderSite(Object p0, Object p1) {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "fdaffac362", appendType(),
                        "\u38cb\uae5f\u3817\uae29\u380b\uae29\u3853\uae24\ucd24\u3ae0\ucd22\u3aa0\ucd16\u3afa\ucd37\u3ae7\u79db\ub161\u79f7\ub173\u79dc\ub16a\u79d1\ub163\u4b3b\uc3c7\u4b28\uc3b1\u4b39\uc3a4\u4b27\uc3a5\u8856\uac49\u8814\uac64\u8808\uac64\u8851\uac69\u0306\u3857\u0300\u3816\u0334\u384d\u0315\u3850\u42e1\ua88b\u42b4\ua8c5\u42c3\ua886\u42ee\ua89a\u12c0\u07c8\u12cd\u0786\u12cf\u0780\u128e\u07b4\u4444\u4f0c\u4459\u4f10\u4457\u4f3c\u4445\u4f17\u6551\ude46\u6558\ude50\u6506"),
                        null);
            } catch (LinkageError e) {
                value = Linkage.keep(2, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) value.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern, using slot 3. In execute this is the innermost call, and it
     * receives a new StringBuilder and the server value.
     */
    private static StringBuilder firstBuilderSite(Object p0, Object p1) {
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "81c49bc9a7", appendType(),
                        "\u10da\ue5bb\u1006\ue5cd\u101a\ue5cd\u1042\ue5c0\ud6c9\ueee3\ud6cf\ueea3\ud6fb\ueef9\ud6da\ueee4\udcab\u520f\udc87\u521d\udcac\u5204\udca1\u520d\udcd6\ufd81\udcc5\ufdf7\udcd4\ufde2\udcca\ufde3\u4ab1\u4174\u4af3\u4159\u4aef\u4159\u4ab6\u4154\ua147\uae79\ua141\uae38\ua175\uae63\ua154\uae7e\udc53\uf0c5\udc06\uf08b\udc71\uf0c8\udc5c\uf0d4\u6a3c\uc8a9\u6a31\uc8e7\u6a33\uc8e1\u6a72\uc8d5\u6fcb\uf15a\u6fd6\uf146\u6fd8\uf16a\u6fca\uf141\u779a\ub473\u7793\ub465\u77cd"),
                        null);
            } catch (LinkageError e) {
                value = Linkage.keep(3, null, e);
            }
        }
        try {
            return (StringBuilder) ((CallSite) value.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Follows the same pattern, using slot 4 and a (boolean)Boolean site.
     */
    private static Boolean booleanSite(boolean p0) {
        Linkage value = Linkage.cells.get(4);
        if (value == null) {
            try {
                value = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "8fc2d18323", booleanBoxType(),
                        "\u1e99\u8413\u1e4b\u8463\u1e57\u8463\u1e0f\u846e\u329f\ub9d8\u3299\ub998\u32bc\ub9d9\u3291\ub9da\u7c0c\u7430\u7c07\u7456\u7c1f\u7430\u7c05\u7424\u8655\ua595\u8656\ua5f2\u866a\ua5f3\u867c\ua5b0\u51df\u8e0f\u51df\u8e56\u51d2\u8e18\u51d0\u8e1e\u1c00\u5817\u1c40\u583a\u1c43\u5830\u1c4e\u583b\u482d"),
                        null);
            } catch (LinkageError e) {
                value = Linkage.keep(4, null, e);
            }
        }
        try {
            return (Boolean) ((CallSite) value.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the private bootstrap method once and caches the handle in slot 1. Linkage.failure
     * converts a reflective failure into a LinkageError, which is cached, so get rethrows it on
     * every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage value = Linkage.cells.get(1);
        
        if (value == null) {
            try {
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(ProceedChecker.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                value = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                value = Linkage.keep(1, null, e);
            }
        }
        
        return (MethodHandle)value.get();
    }

    /**
     * bootstrap takes and returns plain Object, so it is found with this four-Object type and
     * invoked through invokeWithArguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        parameters[2] = Object.class;
        parameters[3] = Object.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringFromObjectType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType appendType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static MethodType booleanBoxType() {
        Class<?>[] parameters = new Class[1];
        // Boolean.TYPE is the primitive boolean class, which matches booleanSite's parameter.
        parameters[0] = Boolean.TYPE;
        return MethodType.methodType(Boolean.class, parameters);
    }

    /**
     * Holds the outcome of one lazy linkage, either a value or the LinkageError that stopped it.
     * cells has one slot, indices 0 to 4, for each site helper and for the bootstrap handle.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot. When threads race, the first stored entry wins,
         * and every caller gets that entry back, not necessarily the one it built.
         */
        private static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each call, as the same instance every time.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments are lookup, name, type and descriptor in that order, so arguments[2] is the
         * expected type. A result that is not a CallSite, or whose target has another type, is
         * rejected. Any non-Error failure is wrapped in a BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that has at least two parameters, the first being a Lookup. Its
         * result then goes through an identity handle for the class in arguments[2], which casts
         * it to that class.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching exceptions,
         * else IncompatibleClassChangeError. The original cause, or the exception itself if there
         * is none, is attached.
         */
        private static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
         * The unchecked cast to T lets a checked Throwable leave without being declared. The
         * RuntimeException return type lets callers write throw pass(...), which tells the
         * compiler the path ends there.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
