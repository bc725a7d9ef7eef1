package es.zensavia.transport.updater.c;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.i;
import es.zensavia.transport.updater.a.a;

public class j implements g {


    private static final Logger log = LoggerFactory.getLogger(j.class);

    @Override
    public final boolean a(a input) {

        File inputDir = input.w();
        File currentDir = ((File[]) locate(input.u()))[0];

        File inputMyoffice = resolveDir(inputDir);
        File currentMyoffice;

        // nothing to check against when the current installation lacks the directory
        if (!isPresent(currentMyoffice = resolveDir(currentDir))) {
            log.debug(r$l.d(""));
            return true;
        }

        try {
            return check(inputMyoffice, currentMyoffice, r$l.d(""));
        } catch (ConfigurationException e) {
            throw new i(this, e);
        }

    }

    private static File resolveDir(File dir) {
        File myofficeDir;
        myofficeDir = new File(dir, p$k.V(""));
        myofficeDir = new File(myofficeDir, p$k.V(""));
        return myofficeDir;
    }

    // Bootstrap method: decodes the target description with the given key and links a static or virtual handle
    private static Object zn(Object l, Object name, Object type2, Object info) {
        int deobfIterations = 0;
        MethodHandle mh;

        while (deobfIterations == 0) {
            try {
                deobfIterations = 2;
                int n7 = 0;
                int n8 = 0;
                int n9 = 0;
                int n10 = 0;
                int[] array = new int[4];
                int keyAttempts = 0;
                char[] s;
                // the key arrives either as a char[] or as a String
                while (true) {
                    if (keyAttempts != 0) {
                        s = ((String) name).toCharArray();
                        break;
                    }
                    try {
                        keyAttempts = 2;
                        s = (char[]) name;
                    } catch (Exception ex4) {
                        continue;
                    }
                    break;
                }
                array[0] = ((int) s[1] << 16 | (int) s[0]);
                array[1] = ((int) s[3] << 16 | (int) s[2]);
                array[2] = ((int) s[5] << 16 | (int) s[4]);
                array[3] = ((int) s[7] << 16 | (int) s[6]);
                int infoAttempts = 0;
                char[] array2;
                // the encoded description arrives either as a char[] or as a String
                while (true) {
                    if (infoAttempts != 0) {
                        array2 = ((String) info).toCharArray();
                        break;
                    }
                    try {
                        infoAttempts += 2;
                        array2 = (char[]) info;
                    } catch (Exception cause) {
                        continue;
                    }
                    break;
                }
                int length = array2.length;
                for (int n11 = 0; n11 < length; n11++) {
                    if (n11 % 8 == 0) {
                        for (int n12 = 0; n12 <= 47; ++n12) {
                            n8 += n7 + (n7 << 6 ^ n7 >> 8) + (array[n12 % 4] + n12);
                            n7 += n8 + (n8 << 6 ^ n8 >> 8) + (array[n12 % 4] + n12);
                            n10 += n9 + (n9 << 6 ^ n9 >> 8) + (array[n12 % 4] + n12);
                            n9 += n10 + (n10 << 6 ^ n10 >> 8) + (array[n12 % 4] + n12);
                        }
                    }
                    switch (n11 % 8) {
                        case 0:
                        case 4: {
                            array2[n11] = (char) (array2[n11] ^ (char) (n7 >> 16));
                            break;
                        }
                        case 1:
                        case 5: {
                            array2[n11] = (char) ((char) n8 ^ array2[n11]);
                            break;
                        }
                        case 2:
                        case 6: {
                            array2[n11] = (char) (array2[n11] ^ (char) (n9 >> 16));
                            break;
                        }
                        case 3:
                        case 7: {
                            array2[n11] = (char) ((char) n10 ^ array2[n11]);
                            break;
                        }
                        default:
                            break;
                    }
                }
                final Class<?> lookupClass = Class.forName(new String(array2, 2, array2[1]));
                switch (array2[0]) {
                    case 184: {
                        mh = ((MethodHandles.Lookup) l).findStatic(lookupClass, new String(array2, array2[1] + 3, array2[array2[1] + 2]), MethodType.fromMethodDescriptorString(new String(array2, array2[1] + array2[array2[1] + 2] + 3, array2.length - (array2[1] + array2[array2[1] + 2] + 3)), j.class.getClassLoader()));
                        break;
                    }
                    default: {
                        mh = ((MethodHandles.Lookup) l).findVirtual(lookupClass, new String(array2, array2[1] + 3, array2[array2[1] + 2]), MethodType.fromMethodDescriptorString(new String(array2, array2[1] + array2[array2[1] + 2] + 3, array2.length - (array2[1] + array2[array2[1] + 2] + 3)), j.class.getClassLoader()));
                        break;
                    }
                }
                mh = mh.asType((MethodType) type2);
            }
            catch (Exception ex3) {
                continue;
            }
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);

        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(j.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex2) {
                linkage = Linkage.keep(1, null, ex2);
            }
        }

        return (MethodHandle) linkage.get();

    }

    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, ptypes);

    }

    private static Object locate(Object name) {
        Linkage linkage = Linkage.cells.get(0);

        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", locateType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }

        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(name);
        } catch (Throwable invokeExactFailed) {
            throw Linkage.pass(invokeExactFailed);
        }

    }

    private static MethodType locateType() {
        Class<?>[] ptypes = {Object.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static boolean isPresent(Object name) {
        Linkage linkage = Linkage.cells.get(2);

        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isPresentType(), ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }    
        }

        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(name);
        } catch (Throwable invokeExactFailed) {
            throw Linkage.pass(invokeExactFailed);
        }

    }
    private static MethodType isPresentType() {
        Class<?>[] ptypes = {Object.class};
        return MethodType.methodType(boolean.class, ptypes);
    }

    private static boolean check(Object name, Object name2, Object name3) throws ConfigurationException {       
        
        Linkage linkage = Linkage.cells.get(3);
      
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", checkType(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(3, null, ex);
            }
        }

        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(name, name2, name3);
        } catch (Throwable invokeExactFailed) {
            throw Linkage.pass(invokeExactFailed);
        }
    
    }

    private static MethodType checkType() {
        Class<?>[] ptypes = {Object.class, Object.class, Object.class};
         return MethodType.methodType(boolean.class, ptypes);
    }

    private static final class Linkage {
        final LinkageError error;

        final Object value;

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;

        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrapMethodHandle, Object... args) {
            try {
                Object invokeWithArguments;
                if (!((invokeWithArguments = bootstrapMethodHandle.invokeWithArguments(args)) instanceof CallSite)) {
                    throw (new ClassCastException());
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw (new WrongMethodTypeException());
                }
                return invokeWithArguments;
            } catch (Error builtInException) {
                throw builtInException;
            } catch (Throwable wrapperException) {
                throw (new BootstrapMethodError(wrapperException));
            }
        }

        static Object constant(MethodHandle constantBootstrapMethodHandle, Object... args) {
            try {
                if ((constantBootstrapMethodHandle.type().parameterCount() < 2) || (constantBootstrapMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw (new BootstrapMethodError());
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(constantBootstrapMethodHandle.invokeWithArguments(args));

    } catch (Error builtInException) {
        throw builtInException;
            } catch (Throwable wrapperException) {
                throw (new BootstrapMethodError(wrapperException));
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (!(ex.getCause() instanceof LinkageError)) {
                LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    le = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(ex.getMessage());
                }
                le.initCause((ex.getCause() == null) ? ex : ex.getCause());
                return le;
            }
            return (LinkageError) ex.getCause();
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
