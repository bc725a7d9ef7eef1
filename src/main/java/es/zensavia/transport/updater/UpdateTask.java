/*
 * Runs as a timer task that deep-copies a stored update request by serialization and passes the
 * copy to two operations on a shared Pipelines helper, one after the other, logging around each
 * step. Neither operation is called directly: each goes through a call site built on first use by
 * a bootstrap method, which turns an encoded char string and a key into a class, method name and
 * descriptor, looks the method up and adapts it to an (Object, Object) void type. The nested
 * Linkage class caches built call sites and the bootstrap handle in a shared atomic array,
 * together with any linkage error, so a failed link is rethrown on later runs rather than retried.
 * The second operation starts only after the first returns, and run logs and swallows any
 * throwable from either.
 */
package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateRequest;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTask extends TimerTask {

    /**
     * Never modified by run; each run works on a fresh clone, so changes the pipelines make do not
     * carry over to the next run.
     */
    private final UpdateRequest target;
    /**
     * Created once per task, so every run of this task uses the same helper instance.
     */
    private final Pipelines helper;

    private static final Logger log = LoggerFactory.getLogger(UpdateTask.class);

    public UpdateTask(UpdateRequest target) {
        this.target = target;
        this.helper = new Pipelines();
    }

    @Override
    public void run() {
        log.info("Timer run starts");

        try {
            // Both calls get the same copy, so the second pipeline sees whatever the first one
            // changed in it.
            final UpdateRequest copy = (UpdateRequest) SerializationUtils.clone(this.target);
            invokeFirst(this.helper, copy);
            log.info("Package pipeline ended");
            log.info("Single-file pipeline starts");
            invokeSecond(this.helper, copy);
            log.info("Timer run ends");
        } catch (Throwable t) {
            // Catching Throwable keeps the exception inside the task; an exception escaping a
            // java.util.Timer task would end the timer thread and cancel all its later tasks.
            log.error("Timer run failed", t);
        }
    }

    // Decodes an encoded method reference and binds it into a constant call site.
    private static Object bootstrap(Object lookup, Object keyData, Object callType, Object encoded) {
        // The loop body runs once: attempted becomes 2 before anything can throw, so after a
        // caught exception the continue fails the loop test and the method ends in
        // BootstrapMethodError.
        int attempted = 0;
        Exception failure = null;
        while (attempted == 0) {
            MethodHandle methodHandle;
            try {
                attempted = 2;
                int stateA = 0;
                int stateB = 0;
                int stateC = 0;
                int stateD = 0;
                int[] keyWords = new int[4];
                int keyCastTried = 0;
                Exception keyCastFailure = null;
                char[] keyChars;
                // The key may be a char[] or a String: the char[] cast is tried first, and on
                // ClassCastException the loop goes round once more to the String branch; any other
                // type fails that cast too and ends in the outer catch.
                while (true) {
                    if (keyCastTried == 0) {
                        try {
                            keyCastTried = 2;
                            keyChars = (char[]) keyData;
                            break;
                        } catch (Exception ex) {
                            keyCastFailure = ex;
                            continue;
                        }
                    } else {
                        keyChars = ((String) keyData).toCharArray();
                        break;
                    }
                }
                // Packs the first eight key chars into four 32-bit words, odd index in the high
                // half; chars 0x0001 then 0x0002 give 0x00020001. A key shorter than eight chars
                // throws here, and chars past the eighth are ignored.
                keyWords[0] = (keyChars[1] << 16) | keyChars[0];
                keyWords[1] = (keyChars[3] << 16) | keyChars[2];
                keyWords[2] = (keyChars[5] << 16) | keyChars[4];
                keyWords[3] = (keyChars[7] << 16) | keyChars[6];
                int dataCastTried = 0;
                Exception dataCastFailure = null;
                char[] chars;
                while (true) {
                    if (dataCastTried == 0) {
                        try {
                            dataCastTried += 2;
                            // When the encoded data is a char[], the decoding below overwrites
                            // that array in place.
                            chars = (char[]) encoded;
                            break;
                        } catch (Exception ex) {
                            dataCastFailure = ex;
                            continue;
                        }
                    } else {
                        chars = ((String) encoded).toCharArray();
                        break;
                    }
                }
                int length = chars.length;
                // Every eight chars the four state words are advanced through 48 mixing rounds
                // driven by the key words, and the state carries on from block to block, so chars
                // must be decoded front to back. The keystream depends only on the key, so the
                // same key always gives the same stream and applying it twice restores the input.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + (keyWords[round % 4] + round);
                            stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + (keyWords[round % 4] + round);
                            stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + (keyWords[round % 4] + round);
                            stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + (keyWords[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block use the high 16 bits of stateA, 1 and 5 the
                    // low 16 of stateB (the char cast drops the rest), 2 and 6 the high 16 of
                    // stateC, 3 and 7 the low 16 of stateD.
                    switch (index % 8) {
                        case 0: {
                            chars[index] = (char) (chars[index] ^ (stateA >> 16));
                            break;
                        }
                        case 1: {
                            chars[index] = (char) (chars[index] ^ stateB);
                            break;
                        }
                        case 2: {
                            chars[index] = (char) (chars[index] ^ (stateC >> 16));
                            break;
                        }
                        case 3: {
                            chars[index] = (char) (chars[index] ^ stateD);
                            break;
                        }
                        case 4: {
                            chars[index] = (char) (chars[index] ^ (stateA >> 16));
                            break;
                        }
                        case 5: {
                            chars[index] = (char) (chars[index] ^ stateB);
                            break;
                        }
                        case 6: {
                            chars[index] = (char) (chars[index] ^ (stateC >> 16));
                            break;
                        }
                        case 7: {
                            chars[index] = (char) (chars[index] ^ stateD);
                            break;
                        }
                    }
                }
                // Decoded layout: chars[0] is a kind code, chars[1] is the class name length n
                // with the name at 2..n+1, chars[n+2] is the method name length m with the name
                // from n+3, and the descriptor fills the rest; for n=5 the name starts at 8 and
                // the descriptor at 8+m.
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                // A kind code of 184 selects a static lookup; every other value selects a virtual
                // one, where the receiver becomes the first parameter.
                switch (chars[0]) {
                    case 184: {
                        methodHandle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UpdateTask.class.getClassLoader()));
                        break;
                    }
                    default: {
                        methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), UpdateTask.class.getClassLoader()));
                        break;
                    }
                }
                // Adapts the found handle to the call site type, inserting reference casts, so
                // arguments of the wrong class fail with ClassCastException when called.
                methodHandle = methodHandle.asType((MethodType) callType);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }

    private static void invokeFirst(Object helper, Object data) {
        Linkage site;
        // Slot 0 holds this call site; racing first callers may both link, but keep stores only
        // the first result and both then use it.
        if ((site = Linkage.cells.get(0)) == null) {
            try {
                // The short name string doubles as the bootstrap key, since site passes its
                // arguments in the order lookup, name, type, data.
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1e323da3c9", siteType(), "\u4d80\u7ff8\u4d53\u7fac\u4d18\u7fa5\u4d53\u7fb1\ub16b\ue15c\ub16e\ue154\ub179\ue113\ub16c\ue14f\u83e8\u66f0\u83fa\u66ee\u83e6\u66ec\u83fd\u66b0\u50a2\u8005\u50b3\u8014\u50a3\u8010\u50a5\u805b\u4f72\uc0c7\u4f52\uc0cb\u4f4e\uc0c7\u4f4c\uc0cb\u703b\u638d\u703d\u63f0\u702c\u63e1\u703c\u63e5\u184a\ue421\u1879\ue42b\u187b\ue427\u187f\ue468\u0f58\ufd81\u0f67\ufdcb\u0f6e\ufd81\u0f7a\ufd97\u930a\u6206\u9302\u6211\u9344\u6204\u9319\u6211\u6654\u3ee1\u664a\u3efd\u6648\u3ee6\u6615\u3ee7\uc8d1\u558c\uc8c0\u559c\uc8c4\u559a\uc88e\u5589\ua7fb\uc7d1\ua7a4\uc7e0\ua7b5\uc7f0\ua7b1\uc7d6\ua285\u0bad\ua295\u0bb9\ua293\u0ba8\ua2db\u0bf5\u3760"), null);
            } catch (LinkageError linkageError) {
                site = Linkage.keep(0, null, linkageError);
            }
        }
        // The call's static types are exactly (Object, Object) void, which site has already
        // checked the target matches, so invokeExact accepts it.
        try {
            ((CallSite) site.get()).getTarget().invokeExact(helper, data);
        } catch (Throwable t) {
            // Rethrows the pipeline's own throwable unchanged, checked ones included; pass never
            // returns, and the throw only satisfies the compiler.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrap; a lookup failure is turned into a LinkageError so it
     * can be cached and rethrown like a failed call site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage constant;
        if ((constant = Linkage.cells.get(1)) == null) {
            try {
                constant = Linkage.keep(1, MethodHandles.lookup().findStatic(UpdateTask.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                constant = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                constant = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) constant.get();
    }

    /**
     * Four Object parameters and an Object return, matching bootstrap's declared signature exactly
     * as findStatic requires.
     */
    private static MethodType bootstrapType() {
        final Class[] parameterTypes = new Class[4];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = Object.class;
        parameterTypes[2] = Object.class;
        parameterTypes[3] = Object.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Both call sites must end up with this type; site compares the bootstrapped target against
     * it.
     */
    private static MethodType siteType() {
        final Class[] parameterTypes = new Class[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = Object.class;
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Works like invokeFirst but caches in slot 2 with its own key and data, sharing the bootstrap
     * handle in slot 1.
     */
    private static void invokeSecond(Object helper, Object data) {
        Linkage site;
        if ((site = Linkage.cells.get(2)) == null) {
            try {
                site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "0f5fff464e", siteType(), "\u7d57\u3ed7\u7d84\u3e83\u7dcf\u3e8a\u7d84\u3e9e\ud7f4\uf362\ud7f1\uf36a\ud7e6\uf32d\ud7f3\uf371\ubc0b\uc436\ubc19\uc428\ubc05\uc42a\ubc1e\uc476\uc488\uad6c\uc499\uad7d\uc489\uad79\uc48f\uad32\ua360\ue722\ua340\ue72e\ua35c\ue722\ua35e\ue72e\u02dc\u391b\u02da\u3961\u02cb\u3970\u02db\u3974\ua5ca\u6a1a\ua5e0\u6a16\ua5a4\u6a3f\ua5e9\u6a00\u2584\u55f0\u25ce\u55e4\u25d8\u55eb\u25dd\u55e3\u5390\u50c4\u5385\u5099\u5390\u5085\u5382\u509b\ue43b\u387b\ue420\u3826\ue421\u3879\ue430\u3868\u677e\u7462\u6778\u7428\u676b\u7428\u675f\u7477\u9756\u5fca\u9746\u5fce\u9760\u5fce\u9743\u5fde\u96d9\u7740\u96c8\u7708\u9695\u7765"), null);
            } catch (LinkageError linkageError) {
                site = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(helper, data);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked call sites and handles, cached per slot together with any linkage failure.
    private static final class Linkage {

        /**
         * Slot 0 is the first call site, slot 1 the bootstrap handle, slot 2 the second call site;
         * each slot is set once and never replaced.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object site;
        final LinkageError linkageError;

        Linkage(Object value, LinkageError error) {
            this.site = value;
            this.linkageError = error;
        }

        /**
         * The compareAndSet only fills an empty slot, and the re-read returns whatever was stored
         * first, so all callers agree on one value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, so a slot that failed to link keeps
         * failing.
         */
        Object get() {
            if (this.linkageError != null) {
                throw this.linkageError;
            }
            return this.site;
        }

        /**
         * Requires a CallSite whose target type equals args[2]; Errors pass through as they are
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object invoke = bootstrap.invokeWithArguments(args);
                if (!(invoke instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invoke).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return invoke;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                // Accepts only a handle taking at least two parameters with a Lookup first, and
                // checks its result against the class in args[2] through an identity handle.
                if (!(methodHandle.type().parameterCount() >= 2) || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the exception
         * type picks the error, defaulting to IncompatibleClassChangeError, with the message kept
         * and the cause set to the inner cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so no check happens at run time and the throwable leaves as
            // it is, even when checked.
            throw (T) throwable;
        }
    }
}
