package es.zensavia.transport.updater;

import hrr.zmv.nd;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;

public class VersionInfo {
    
    public static String readSetting() {
        Properties properties = loadProperties(a$h.q(""));
        String string = readSetting(properties, a$h.q(""), a$h.q(""));
        return string;
    }
    
    public static String buildSetting() {
        Properties properties = loadProperties(d$b.Jf(""));
        String string = readKey(properties, d$b.Jf(""), d$b.Jf(""));
        properties = loadProperties(d$b.Jf(""));
        String string2 = StringUtils.leftPad(readCounter(properties, d$b.Jf(""), d$b.Jf("")), 6, '0');
        return formatResult(appendSuffix(appendPart(appendText(new StringBuilder(), string), d$b.Jf("")), string2));
    }
    
    private static Properties loadProperties(String fileName) {
        Properties properties = new Properties();
        try {
            InputStream input = openResource(VersionInfo.class, fileName);
            Throwable primary = null;
            if (input == null) {
                if (input != null) {
                    closeStream(input);
                }
                return properties;
            }
            try {
                try {
                    readInto(properties, input);
                    closeAfterRead(input);
                }
                catch (Throwable x0) {
                    primary = x0;
                    throw x0;
                }
            }
            catch (Throwable x0) {
                if (input != null) {
                    if (primary != null) {
                        try {
                            closeAfterError(input);
                        }
                        catch (Throwable x1) {
                            addSuppressed(primary, x1);
                        }
                    }
                    else {
                        closeOnError(input);
                    }
                }
                throw x0;
            }
            if (input != null) {
                closeAtEnd(input);
            }
            return properties;
        }
        catch (Throwable t) {
            // A missing or unreadable resource yields whatever was loaded so far
            if (t instanceof IOException) {
                return properties;
            }
            throw sneakyThrow(t);
        }
    }
    
    static InputStream openResource(final Class<?> cls, final String name) {
        return new nd(openStream(cls, name));
    }
    
    private static Object hY(final Object lookup, final Object name, final Object type, final Object data) {
        int attempted = 0;
        while (attempted == 0) {
            MethodHandle methodHandle;
            try {
                attempted = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                final int[] key = new int[4];
                int keyIsText = 0;
                char[] keyChars;
                while (true) {
                    if (keyIsText != 0) {
                        keyChars = ((String)name).toCharArray();
                        break;
                    }
                    try {
                        keyIsText = 2;
                        keyChars = (char[])name;
                    }
                    catch (Exception notChars) {
                        continue;
                    }
                    break;
                }
                // The first eight characters of the name form four 32-bit key words
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                int dataIsText = 0;
                char[] chars;
                while (true) {
                    if (dataIsText != 0) {
                        chars = ((String)data).toCharArray();
                        break;
                    }
                    try {
                        dataIsText += 2;
                        chars = (char[])data;
                    }
                    catch (Exception notChars) {
                        continue;
                    }
                    break;
                }
                final int n = chars.length;
                for (int i = 0; i < n; ++i) {
                    // Every eight characters the keystream state is stirred again
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; ++round) {
                            second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                        }
                    }
                    switch (i % 8) {
                        case 0:
                        case 4: {
                            chars[i] = (char)(first >> 16 ^ chars[i]);
                            break;
                        }
                        case 1:
                        case 5: {
                            chars[i] = (char)(second ^ chars[i]);
                            break;
                        }
                        case 2:
                        case 6: {
                            chars[i] = (char)(third >> 16 ^ chars[i]);
                            break;
                        }
                        case 3:
                        case 7: {
                            chars[i] = (char)(fourth ^ chars[i]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Decoded layout: kind, class name length, class name, method name length, method name, descriptor
                final Class<?> class1 = Class.forName(new String(chars, 2, chars[1]));
                final int nameStart = chars[1] + 3;
                final int nameLength = chars[chars[1] + 2];
                final int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
                final MethodHandle found;
                switch (chars[0]) {
                    case '\u00b8': {
                        // 184 is the invokestatic opcode
                        found = ((MethodHandles.Lookup)lookup).findStatic(class1, new String(chars, nameStart, nameLength), MethodType.fromMethodDescriptorString(new String(chars, descriptorStart, chars.length - descriptorStart), VersionInfo.class.getClassLoader()));
                        break;
                    }
                    default: {
                        found = ((MethodHandles.Lookup)lookup).findVirtual(class1, new String(chars, nameStart, nameLength), MethodType.fromMethodDescriptorString(new String(chars, descriptorStart, chars.length - descriptorStart), VersionInfo.class.getClassLoader()));
                        break;
                    }
                }
                methodHandle = found.asType((MethodType)type);
            }
            catch (Exception x4) {
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
    
    private static String readSetting(final Object o, final Object o2, final Object o3) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(o, o2, o3);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, (MethodHandle)MethodHandles.lookup().findStatic(VersionInfo.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.toError(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }
    
    private static MethodType textType() {
        return MethodType.methodType(String.class, Object.class, Object.class, Object.class);
    }
    
    private static String readKey(final Object o, final Object o2, final Object o3) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(o, o2, o3);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static String readCounter(final Object o, final Object o2, final Object o3) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(o, o2, o3);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static String formatResult(final Object o) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", formatType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType formatType() {
        return MethodType.methodType(String.class, Object.class);
    }
    
    private static StringBuilder appendText(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }
    
    private static StringBuilder appendPart(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static StringBuilder appendSuffix(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static void closeStream(final Object o) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType closeType() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }
    
    private static void readInto(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", readIntoType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType readIntoType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }
    
    private static void closeAfterRead(final Object o) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static void closeAfterError(final Object o) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static void addSuppressed(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", readIntoType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static void closeOnError(final Object o) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static void closeAtEnd(final Object o) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(14, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(o);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static InputStream openStream(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", openType(), ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(15, null, linkageError);
            }
        }
        try {
            return (InputStream)((CallSite)linkage.get()).getTarget().invokeExact(o, o2);
        }
        catch (Throwable t) {
            throw Linkage.rethrow(t);
        }
    }
    
    private static MethodType openType() {
        return MethodType.methodType(InputStream.class, Object.class, Object.class);
    }
    
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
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
        
        static Object callSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constantValue(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError toError(final ReflectiveOperationException ex) {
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
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<Linkage>(16);
        }
    }
}
