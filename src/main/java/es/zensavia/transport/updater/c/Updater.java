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

public class Updater implements es.zensavia.transport.updater.g {

    private static final Logger LOG = LoggerFactory.getLogger(Updater.class);

    @Override
    public final boolean a(final es.zensavia.transport.updater.a.a d2mes) {
        final String host = d2mes.h();
        final String pattern = d2mes.k();

        final String u = resolve(append(appendSecond(new StringBuilder(), pattern),
                es.zensavia.transport.updater.util.e.a(p$k.V(""),
                        new String[]{host})));
        LOG.debug(p$k.V(""), u);
        try {
            if (es.zensavia.transport.a.b.a().c()) {
                final String result = IOUtils.toString(new URL(u), p$k.V(""));
                LOG.debug(result);
            } else {
                throw new IOException(p$k.V(""));
            }
        } catch (Exception e) {
            LOG.error(p$k.V(""), u, e);
        }
        return true;
    }

    // Decodes the encoded call-site spec with the given key and links it to a constant call site.
    private static Object bootstrap(Object t$caller, Object key, Object t$type, Object spec) {
        try {
            int[] seed = new int[4];
            int j = 0;
            int k = 0;
            int l = 0;
            int m = 0;
            char[] chars;
            try {
                chars = (char[]) key;
            } catch (Exception e) {
                chars = ((String) key).toCharArray();
            }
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
            for (int index = 0; index < length; ++index) {
                if (index % 8 == 0) {
                    for (int slot = 0; slot <= 47; ++slot) {
                        j += k + ((k << 6) ^ (k >> 8)) + (seed[slot % 4] + slot);
                        k += j + ((j << 6) ^ (j >> 8)) + (seed[slot % 4] + slot);
                        m += l + ((l << 6) ^ (l >> 8)) + (seed[slot % 4] + slot);
                        l += m + ((m << 6) ^ (m >> 8)) + (seed[slot % 4] + slot);
                    }
                }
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
            Class<?> refc = Class.forName(new String(chars, 2, chars[1]));
            String nameStr = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
            int typeStart = chars[1] + chars[chars[1] + 2] + 3;
            String typeStr = new String(chars, typeStart, chars.length - typeStart);
            MethodHandle lookup;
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
            return new ConstantCallSite(lookup.asType((MethodType) t$type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    private static String resolve(Object t$receiver) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }

        try {
            return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(t$receiver));
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Updater.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }

        return ((MethodHandle) linkage.get());
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType resolveType() {
        return MethodType.methodType(String.class, Object.class);
    }

    private static StringBuilder append(Object t$receiver, Object t$string) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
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
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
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

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int key, Object value, LinkageError e) {
            cells.compareAndSet(key, null, new Linkage(value, e));
            return cells.get(key);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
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

                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            //noinspection unchecked
            throw (T) t;
        }
    }
}
