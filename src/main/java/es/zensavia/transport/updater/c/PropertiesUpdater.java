/*
 * Checks the properties file of an update package against the installation's own properties before
 * the package is applied. execute builds the conf/myoffice.properties path inside the installation
 * and inside the first File that locate returns for the package folder. When isPresent rejects the
 * package-side path it reports success at once; otherwise check decides, given both paths and the
 * key "update.always". locate, isPresent and check are not plain calls: each links its target on
 * first use through bootstrap, which decodes a description string with a key, and keeps the call
 * site or the linking error in one shared four-slot Linkage table.
 */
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

import es.zensavia.transport.updater.Step;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.a.UpdateRequest;

public class PropertiesUpdater implements Step {


    private static final Logger log = LoggerFactory.getLogger(PropertiesUpdater.class);

    /**
     * Returns true when the package side has no properties file; otherwise returns whatever check
     * answers. Only ConfigurationException is wrapped; any other exception from the linked targets
     * propagates unchanged.
     */
    @Override
    public final boolean execute(UpdateRequest input) {

        File inputDir = input.getInstallation();
        // locate's result must really be a File[] with at least one element, or this line throws
        // ClassCastException or ArrayIndexOutOfBoundsException.
        File currentDir = ((File[]) locate(input.getPackageFolder()))[0];

        // The installation-side path is only built here, never tested for existence; check
        // receives it as it is.
        File inputMyoffice = resolveDir(inputDir);
        File currentMyoffice;

        // nothing to check against when the current installation lacks the directory
        if (!isPresent(currentMyoffice = resolveDir(currentDir))) {
            log.debug("The package has no properties to merge");
            return true;
        }

        try {
            // The three arguments travel as Object, and the linked target has been adapted to
            // (Object, Object, Object)boolean.
            return check(inputMyoffice, currentMyoffice, "update.always");
        } catch (ConfigurationException e) {
            throw new StepException(this, e);
        }

    }

    /**
     * Only composes a path and never touches the file system, so the result may not exist; for
     * example /opt/app gives /opt/app/conf/myoffice.properties.
     */
    private static File resolveDir(File dir) {
        File myofficeDir;
        myofficeDir = new File(dir, "conf");
        myofficeDir = new File(myofficeDir, "myoffice.properties");
        return myofficeDir;
    }

    // Bootstrap method: decodes the target description with the given key and links a static or virtual handle
    private static Object bootstrap(Object l, Object name, Object type2, Object info) {
        // The body runs once: the counter is set to 2 before any work, so a caught exception's
        // continue finds the loop condition false and falls through to the BootstrapMethodError
        // below, which carries no cause.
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
                    // On the first pass the char[] cast is tried with the counter already set, so
                    // a ClassCastException sends the second pass into the String branch.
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
                // Packs the first eight key chars into four ints, the odd-indexed char in the
                // upper 16 bits; for example s[0]=0x0001 and s[1]=0x0002 give 0x00020001. A key
                // shorter than eight chars fails here and ends in BootstrapMethodError.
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
                // Decoding is in place; when info was a char[], the caller's array itself is
                // overwritten.
                int length = array2.length;
                for (int n11 = 0; n11 < length; n11++) {
                    // At the start of every eight-char block, 48 mixing rounds advance the four
                    // int states from the key words; the states are never reset, so each block
                    // depends on all earlier rounds.
                    if (n11 % 8 == 0) {
                        for (int n12 = 0; n12 <= 47; ++n12) {
                            n8 += n7 + (n7 << 6 ^ n7 >> 8) + (array[n12 % 4] + n12);
                            n7 += n8 + (n8 << 6 ^ n8 >> 8) + (array[n12 % 4] + n12);
                            n10 += n9 + (n9 << 6 ^ n9 >> 8) + (array[n12 % 4] + n12);
                            n9 += n10 + (n10 << 6 ^ n10 >> 8) + (array[n12 % 4] + n12);
                        }
                    }
                    // Each char is XORed with 16 bits of state: positions 0 and 4 with the high
                    // half of n7, 1 and 5 the low half of n8, 2 and 6 the high half of n9, 3 and 7
                    // the low half of n10.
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
                // Decoded layout: char 0 selects the lookup kind, char 1 is the class-name length
                // L, the name follows from index 2, char L+2 is the method-name length M, the name
                // starts at L+3 and the method descriptor fills the rest; with L=3 and M=4 the
                // descriptor starts at index 10.
                final Class<?> lookupClass = Class.forName(new String(array2, 2, array2[1]));
                // The value 184 selects a static lookup; every other value selects a virtual one.
                switch (array2[0]) {
                    case 184: {
                        mh = ((MethodHandles.Lookup) l).findStatic(lookupClass, new String(array2, array2[1] + 3, array2[array2[1] + 2]), MethodType.fromMethodDescriptorString(new String(array2, array2[1] + array2[array2[1] + 2] + 3, array2.length - (array2[1] + array2[array2[1] + 2] + 3)), PropertiesUpdater.class.getClassLoader()));
                        break;
                    }
                    default: {
                        mh = ((MethodHandles.Lookup) l).findVirtual(lookupClass, new String(array2, array2[1] + 3, array2[array2[1] + 2]), MethodType.fromMethodDescriptorString(new String(array2, array2[1] + array2[array2[1] + 2] + 3, array2.length - (array2[1] + array2[array2[1] + 2] + 3)), PropertiesUpdater.class.getClassLoader()));
                        break;
                    }
                }
                // Adapts the found handle to the call-site type passed in; a type that cannot be
                // converted throws here and is turned into BootstrapMethodError.
                mh = mh.asType((MethodType) type2);
            }
            catch (Exception ex3) {
                continue;
            }
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Caches the handle for bootstrap in slot 1; a lookup failure is cached as a LinkageError and
     * rethrown by get on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);

        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(PropertiesUpdater.class, "bootstrap", bootstrapType()), null);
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

    /**
     * First use links slot 0 and later calls reuse the stored call site, so decoding happens at
     * most once per slot unless threads race.
     */
    private static Object locate(Object name) {
        Linkage linkage = Linkage.cells.get(0);

        if (linkage == null) {
            try {
                // The arguments follow bootstrap's parameter order: lookup, key, expected type,
                // encoded description; only the key's first eight chars are read.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "c5f33dcb51", locateType(), "\u09ff\u6d84\u0923\u6de9\u093f\u6de9\u0967\u6de1\ua850\ufed9\ua879\ufe9e\ua853\ufe92\ua836\ufe9b\u153c\u1d67\u1521\u1d52\u153c\u1d78\u1530\u1d67\u5242\ufe2e\u5231\ufe4b\u5200\ufe66\u521c\ufe66\u7c2d\u7986\u7c6d\u79c0\u7c44\u7986\u7c6e\u798a\u6c4f"), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (Object)Object type, hence the cast on the result even
            // though it is already Object.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(name);
        } catch (Throwable invokeExactFailed) {
            // pass rethrows the original throwable unwrapped, so checked exceptions from the
            // target reach the caller unchanged.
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
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4794948e52", isPresentType(), "\u1562\u269a\u15be\u26f7\u15a2\u26f7\u15fa\u26ff\u187f\uef6e\u1856\uef29\u187c\uef25\u1816\uef25\uda9d\u9f63\uda96\u9f7e\uda96\u9f22\udacc\u9f50"), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }    
        }

        try {
            // The boolean cast makes the symbolic type (Object)boolean, matching the type the call
            // site was checked against.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(name);
        } catch (Throwable invokeExactFailed) {
            throw Linkage.pass(invokeExactFailed);
        }

    }
    private static MethodType isPresentType() {
        Class<?>[] ptypes = {Object.class};
        return MethodType.methodType(boolean.class, ptypes);
    }

    /**
     * Declares ConfigurationException so that execute can catch it when pass rethrows it from the
     * linked target.
     */
    private static boolean check(Object name, Object name2, Object name3) throws ConfigurationException {       
        
        Linkage linkage = Linkage.cells.get(3);
      
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "44bed76af7", checkType(), "\u27b7\u703c\u276a\u707f\u2721\u7076\u276a\u7062\u4f96\u9a88\u4f93\u9a80\u4f84\u9ac7\u4f91\u9a9b\u90ad\u22e0\u90bf\u22fe\u90a3\u22fc\u90b8\u22a0\uba10\ude76\uba01\ude67\uba11\ude63\uba17\ude28\u6971\u94b1\u6942\u94ed\u697d\u94ef\u6977\u94ed\uce87\u1738\uce96\u1722\ucebe\u1734\uce81\u1736\u12d4\u3d05\u12b4\u3d1a\u12d4\u3d05\u12d6\u3d12\u97b8\ufae9\u97fa\ufac4\u97e6\ufac4\u97bf\ufacc\u6cf9\ufa11\u6cd0\ufa57\u6cfa\ufa5b\u6cad\ufa72\ub987\u0d99\ub99b\u0d99\ub9c2\u0d91\ub982\u0dd7\u0dfe\u71db\u0dd4\u71d7\u0d83\u71fe\u0dd2\u71d3\uda08\udba4\uda51\udba9\uda1f\udbab\uda19\udbea\u7f95\u71d6\u7fb4\u71cb\u7fa8\u71c5\u7ffd\u718b\u7dd7"), null);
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

    /**
     * Holds either a linked value or the error from linking; the slots are 0 locate, 1 the
     * bootstrap handle, 2 isPresent and 3 check.
     */
    private static final class Linkage {
        final LinkageError error;

        final Object value;

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;

        }

        /**
         * compareAndSet installs an entry only into an empty slot; when threads race, the first
         * entry wins and every caller gets it back. Failures are stored too, so a failed link is
         * never retried.
         */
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

        /**
         * Runs the bootstrap with args and accepts only a CallSite whose target type equals
         * args[2]; Errors pass through as they are, anything else is wrapped in
         * BootstrapMethodError.
         */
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

        /**
         * Demands at least two parameters with a Lookup first, then passes the bootstrap result
         * through an identity handle of type args[2], which casts it to that class.
         */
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

        /**
         * Maps a reflective exception to the matching LinkageError unless its cause already is
         * one; for example a NoSuchMethodException without a cause becomes a NoSuchMethodError
         * caused by that exception, and an unmatched type such as ClassNotFoundException becomes
         * IncompatibleClassChangeError.
         */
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

        /**
         * The unchecked cast to T erases to Throwable, so t is thrown as it is without wrapping;
         * the RuntimeException return type lets callers write throw pass(...) so the compiler sees
         * the method end there.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
