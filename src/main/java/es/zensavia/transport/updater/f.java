package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.a;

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

public class f extends TimerTask {

    private final a target;
    private final h helper;

    private static final Logger log = LoggerFactory.getLogger(f.class);

    public f(a target) {
        this.target = target;
        this.helper = new h();
    }

    @Override
    public void run() {
        log.info("Timer run starts");

        try {
            final a copy = (a) SerializationUtils.clone(this.target);
            invokeFirst(this.helper, copy);
            log.info("Package pipeline ended");
            log.info("Single-file pipeline starts");
            invokeSecond(this.helper, copy);
            log.info("Timer run ends");
        } catch (Throwable t) {
            log.error("Timer run failed", t);
        }
    }

    // Decodes an encoded method reference and binds it into a constant call site.
    private static Object iJ(Object lookup, Object keyData, Object callType, Object encoded) {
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
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + (keyWords[round % 4] + round);
                            stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + (keyWords[round % 4] + round);
                            stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + (keyWords[round % 4] + round);
                            stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + (keyWords[round % 4] + round);
                        }
                    }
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
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                switch (chars[0]) {
                    case 184: {
                        methodHandle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), f.class.getClassLoader()));
                        break;
                    }
                    default: {
                        methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), f.class.getClassLoader()));
                        break;
                    }
                }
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
        if ((site = Linkage.cells.get(0)) == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1e323da3c9", siteType(), "\u4d80\u7fc0\u4d53\u7fac\u4d18\u7fa5\u4d53\u7fb1\ub16b\ue15c\ub16e\ue154\ub179\ue113\ub16c\ue14f\u83e8\u66f0\u83fa\u66ee\u83e6\u66ec\u83fd\u66b0\u50a2\u8005\u50b3\u8014\u50a3\u8010\u50a5\u805b\u4f4a\uc0af\u4f43\uc086\u4f6e\uc0cb\u4f51\uc081\u7032\u63e5\u7026\u63f3\u7029\u63f6\u7021\u63e1\u1835\ue434\u1868\ue421\u1874\ue433\u186a\ue42f\u0f66\ufd90\u0f3b\ufd91\u0f64\ufd80\u0f75\ufd90\u930e\u6202\u9344\u6211\u9344\u6211\u9350\u6259\u666c"), null);
            } catch (LinkageError linkageError) {
                site = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(helper, data);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage constant;
        if ((constant = Linkage.cells.get(1)) == null) {
            try {
                constant = Linkage.keep(1, MethodHandles.lookup().findStatic(f.class, "iJ", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                constant = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                constant = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) constant.get();
    }

    private static MethodType bootstrapType() {
        final Class[] parameterTypes = new Class[4];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = Object.class;
        parameterTypes[2] = Object.class;
        parameterTypes[3] = Object.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType siteType() {
        final Class[] parameterTypes = new Class[2];
        parameterTypes[0] = Object.class;
        parameterTypes[1] = Object.class;
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static void invokeSecond(Object helper, Object data) {
        Linkage site;
        if ((site = Linkage.cells.get(2)) == null) {
            try {
                site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "0f5fff464e", siteType(), "\u7d57\u3eef\u7d84\u3e83\u7dcf\u3e8a\u7d84\u3e9e\ud7f4\uf362\ud7f1\uf36a\ud7e6\uf32d\ud7f3\uf371\ubc0b\uc436\ubc19\uc428\ubc05\uc42a\ubc1e\uc476\uc488\uad6c\uc499\uad7d\uc489\uad79\uc48f\uad32\ua358\ue74a\ua352\ue763\ua37c\ue72e\ua343\ue764\u02d5\u3974\u02c1\u3962\u02ce\u3967\u02c6\u3970\ua5a3\u6a07\ua5fe\u6a12\ua5e2\u6a00\ua5fc\u6a1c\u25d9\u55fe\u2584\u55ff\u25db\u55ee\u25ca\u55fe\u5394\u5099\u53de\u508a\u53de\u508a\u53ca\u50c2\ue402"), null);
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

        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object site;
        final LinkageError linkageError;

        Linkage(Object value, LinkageError error) {
            this.site = value;
            this.linkageError = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            if (this.linkageError != null) {
                throw this.linkageError;
            }
            return this.site;
        }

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
                if (!(methodHandle.type().parameterCount() >= 2) || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)((Class)args[2])).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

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
            throw (T) throwable;
        }
    }
}
