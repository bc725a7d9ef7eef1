/*
 * Builds version strings from the classpath resources /version.properties and /build.properties,
 * sending every library call through a call site that is resolved once and then cached.
 * readSetting passes the loaded properties, the key "version" and the default "0" to one call
 * site. buildSetting does the same through another call site, reads "build.number" (default "0"),
 * left-pads it to six characters and chains both values with a dot through StringBuilder-typed
 * call sites. Each forwarding helper owns one fixed slot in Linkage.cells; on first use it asks
 * bootstrap to decode an encoded string into a class, a method name and a descriptor, then caches
 * the resulting call site or the LinkageError. A cached error is rethrown on every later call
 * instead of retrying resolution.
 */
package es.zensavia.transport.updater;

import java.io.BufferedInputStream;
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

/**
 * All members are static; the only mutable state is the Linkage.cells array, shared by every
 * forwarding helper and filled lazily from any thread.
 */
public class VersionInfo {
    
    /**
     * Forwards to the three-argument overload with the key and default as plain values. When the
     * resource is absent or unreadable, loadProperties hands over an empty or partly filled
     * Properties rather than failing.
     */
    public static String readSetting() {
        Properties properties = loadProperties("/version.properties");
        return readSetting(properties, "version", "0");
    }
    
    /**
     * The order matters: the version value is read before the properties variable is rebound to
     * the build resource. The chain starts from a fresh StringBuilder, and formatResult turns the
     * finished builder into the returned String.
     */
    public static String buildSetting() {
        Properties properties = loadProperties("/version.properties");
        String string = readKey(properties, "version", "0");
        properties = loadProperties("/build.properties");
        // StringUtils.leftPad pads on the left and never truncates. A build number of "42" becomes
        // "000042", while "1234567" already exceeds six characters and is returned unchanged.
        String string2 = StringUtils.leftPad(readCounter(properties, "build.number", "0"), 6, '0');
        return formatResult(appendSuffix(appendPart(appendText(new StringBuilder(), string), "."), string2));
    }
    
    /**
     * Returns a fresh Properties on every call, with no caching across calls. The stream is opened
     * through openResource, filled by readInto and closed on each exit path, while primary keeps
     * the first failure so a close failure cannot hide it.
     */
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
                    // The properties object goes first and the stream second. closeAfterRead sits
                    // inside the same try, so a failure while closing also counts as the primary
                    // error.
                    readInto(properties, input);
                    closeAfterRead(input);
                }
                catch (Throwable x0) {
                    // Rethrowing after recording lets the outer handler close the stream and
                    // attach any close failure to this throwable.
                    primary = x0;
                    throw x0;
                }
            }
            catch (Throwable x0) {
                if (input != null) {
                    if (primary != null) {
                        try {
                            // This close happens while an error is already propagating, so any
                            // failure it raises goes to addSuppressed and is not thrown.
                            closeAfterError(input);
                        }
                        catch (Throwable x1) {
                            // The primary throwable goes first and the close failure second, so
                            // the original error keeps its identity when rethrown below.
                            addSuppressed(primary, x1);
                        }
                    }
                    else {
                        closeOnError(input);
                    }
                }
                // The original throwable propagates and reaches the outer catch, which decides
                // whether it is swallowed.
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
            // A throwable that is not an IOException, checked or not, leaves unwrapped because
            // sneakyThrow's cast is erased at run time.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Buffers whatever openStream returns for the class and resource name; the BufferedInputStream
     * is created here and never null.
     */
    static InputStream openResource(final Class<?> cls, final String name) {
        return new BufferedInputStream(openStream(cls, name));
    }
    
    /**
     * Resolves one call site from the encoded data. attempted is set to 2 before any work, so an
     * exception anywhere in the body ends the loop after a single try and falls through to
     * BootstrapMethodError. name and data may each be a char[] or a String: the char[] cast is
     * tried first, and if it fails the flag is already non-zero, so the next pass takes the String
     * branch.
     */
    private static Object bootstrap(final Object lookup, final Object name, final Object type, final Object data) {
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
                        // toCharArray returns a new array, so a String name is never modified; a
                        // char[] name is read as is.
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
                        // A char[] data argument is decoded in place and the caller's array is
                        // overwritten. A String is copied first by toCharArray.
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
                        // The stir runs 48 rounds, each adding key[round % 4] plus the round
                        // index. Int overflow wraps silently, which the mixing relies on. The four
                        // state words are never reset, so each group of eight chars depends on
                        // every earlier stir.
                        for (int round = 0; round <= 47; ++round) {
                            second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 use the upper 16 bits of first, and 2 and 6 the upper 16
                    // bits of third. Positions 1, 5, 3 and 7 use second and fourth, whose upper
                    // bits the char cast drops.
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
                // The first decoded char picks the lookup kind. Any value other than 184 goes to
                // findVirtual, whose handle takes the receiver as its first parameter.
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
                // asType adapts the handle to the requested call-site type and inserts the casts
                // from Object. An incompatible signature throws WrongMethodTypeException, which is
                // caught and ends in BootstrapMethodError.
                methodHandle = found.asType((MethodType)type);
            }
            catch (Exception x4) {
                continue;
            }
            // A ConstantCallSite fixes the target permanently, which is why the helpers can cache
            // it and never relink.
            return new ConstantCallSite(methodHandle);
        }
        // Reached only after the single attempt has failed; the original exception is not
        // attached.
        throw new BootstrapMethodError();
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
    
    /**
     * Uses slot 0. The parameters are declared Object and the result is cast to String so that the
     * invokeExact symbolic type matches textType exactly. Changing either the parameter types or
     * the cast makes invokeExact throw WrongMethodTypeException. A cached LinkageError is rethrown
     * by linkage.get() on every call.
     */
    private static String readSetting(final Object o, final Object o2, final Object o3) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "0aa42c39fb", textType(), "\u7411\u4fab\u74cd\u4fde\u74d1\u4fde\u7489\u4fca\u64a7\uff91\u64bf\uffd6\u6483\uff8a\u64bc\uff88\u8cd3\ud9a3\u8cc2\ud9b8\u8cd3\ud9a2\u8cbd\ud9b6\ued5f\u91ca\ued6a\u91cc\ued55\u91ce\ued5f\u91cc\u1d04\ud363\u1d58\ud356\u1d1a\ud37b\u1d06\ud37b\uec31\u3b4e\uec7f\u3b4c\uec79\u3b0d\uec4d\u3b56\u471e\u206d\u4702\u2063\u4757\u2048\u4706\u2065\udfcb\uc437\udf92\uc43a\udfdc\uc438\udfda\uc479\u0f4e\u4221\u0f6f\u423c\u0f73\u4232\u0f26\u427c\u8326\u3c4f\u830b\u3c53\u830b\u3c0a\u8306\u3c44\u87b8\u192c\u87f9\u1918\u87a2\u1939\u87bf\u1925\u2170\u27de"), null);
            }
            catch (LinkageError linkageError) {
                // The failure is stored in the slot, so later calls rethrow the same error without
                // decoding again.
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(o, o2, o3);
        }
        catch (Throwable t) {
            // Whatever the target throws, including checked exceptions, propagates unwrapped.
            throw Linkage.rethrow(t);
        }
    }
    
    /**
     * Slot 1 caches the handle to the private bootstrap method, found by name and exact type.
     * Renaming bootstrap or changing its parameter list turns every resolution into a cached
     * NoSuchMethodError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(VersionInfo.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective exceptions are converted by toError so that the slot only ever holds
                // a LinkageError.
                linkage = Linkage.keep(1, null, Linkage.toError(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    /**
     * Four Object parameters and an Object result; this must stay identical to bootstrap's
     * declared signature for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }
    
    /**
     * This is the call-site type for the three-argument helpers, and Linkage.callSite checks the
     * resolved target against it.
     */
    private static MethodType textType() {
        return MethodType.methodType(String.class, Object.class, Object.class, Object.class);
    }
    
    /**
     * Uses slot 2 and follows the same pattern and type as readSetting. Its own slot and encoded
     * data may bind a different target.
     */
    private static String readKey(final Object o, final Object o2, final Object o3) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "6d4e02a68e", textType(), "\u95ad\ue4cf\u9571\ue4ba\u956d\ue4ba\u9535\ue4ae\u8ca8\u1d93\u8cb0\u1dd4\u8c8c\u1d88\u8cb3\u1d8a\u1d96\uba3a\u1d87\uba21\u1d96\uba3b\u1df8\uba2f\ue7f9\u2011\ue7cc\u2017\ue7f3\u2015\ue7f9\u2017\ue5fe\ue85b\ue5a2\ue86e\ue5e0\ue843\ue5fc\ue843\u796b\u99ea\u7925\u99e8\u7923\u99a9\u7917\u99f2\u2677\u6858\u266b\u6856\u263e\u687d\u266f\u6850\u2c00\u0416\u2c59\u041b\u2c17\u0419\u2c11\u0458\u695b\uf57f\u697a\uf562\u6966\uf56c\u6933\uf522\ubb5d\uf0e8\ubb70\uf0f4\ubb70\uf0ad\ubb7d\uf0e3\u8dab\u5994\u8dea\u59a0\u8db1\u5981\u8dac\u599d\udef4\ucf65"), null);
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
    
    /**
     * Uses slot 3 for the build number lookup in buildSetting, with the same argument shape as
     * readKey.
     */
    private static String readCounter(final Object o, final Object o2, final Object o3) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "751a603820", textType(), "\u659d\u8946\u6541\u8933\u655d\u8933\u6505\u8927\u0240\uca48\u0258\uca0f\u0264\uca53\u025b\uca51\u703e\u2c84\u702f\u2c9f\u703e\u2c85\u7050\u2c91\uc516\ufba4\uc523\ufba2\uc51c\ufba0\uc516\ufba2\u0cd0\uf142\u0c8c\uf177\u0cce\uf15a\u0cd2\uf15a\u76c4\u937c\u768a\u937e\u768c\u933f\u76b8\u9364\uf2f4\u1b6e\uf2e8\u1b60\uf2bd\u1b4b\uf2ec\u1b66\ud06a\u0376\ud033\u037b\ud07d\u0379\ud07b\u0338\u5669\u848f\u5648\u8492\u5654\u849c\u5601\u84d2\uada9\u1097\uad84\u108b\uad84\u10d2\uad89\u109c\u1aeb\uf828\u1aaa\uf81c\u1af1\uf83d\u1aec\uf821\uba59\ua531"), null);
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
    
    /**
     * Uses slot 4 and takes a single Object, the builder produced by the append chain, returning a
     * String.
     */
    private static String formatResult(final Object o) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "4ee8af3b03", formatType(), "\u93e1\u5a00\u933d\u5a76\u9321\u5a76\u9379\u5a7b\u5283\ubf64\u5285\ubf24\u52b1\ubf7e\u5290\ubf63\u55cf\u3a0a\u55e3\u3a18\u55c8\u3a01\u55c5\u3a08\uee23\u8721\uee25\u8746\uee02\u875d\uee23\u8740\u02bd\u1b8b\u02fb\u1bc5\u029f\u1b86\u02b2\u1b9a\uffd0\u267f\uffdd\u2631\uffdf\u2637\uff9e\u2603\u876b\u563d\u8776\u5621\u8778\u5674"), null);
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
    
    /**
     * One Object parameter and a String result; formatResult's invokeExact call relies on this
     * exact shape.
     */
    private static MethodType formatType() {
        return MethodType.methodType(String.class, Object.class);
    }
    
    /**
     * Uses slot 7. Slot numbers do not follow declaration or call order, so any new helper needs
     * its own unused index in Linkage.cells.
     */
    private static StringBuilder appendText(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "8f927d7027", appendType(), "\u34ea\u6f1d\u3436\u6f6b\u342a\u6f6b\u3472\u6f66\u27d2\u8ad2\u27d4\u8a92\u27e0\u8ac8\u27c1\u8ad5\ua9c5\u5a5a\ua9e9\u5a48\ua9c2\u5a51\ua9cf\u5a58\u7c7d\uf13a\u7c6e\uf14c\u7c7f\uf159\u7c61\uf158\uc2b2\u4252\uc2f0\u427f\uc2ec\u427f\uc2b5\u4272\u8895\u936b\u8893\u932a\u88a7\u9371\u8886\u936c\ua3df\ud0c1\ua38a\ud08f\ua3fd\ud0cc\ua3d0\ud0d0\u5070\ue163\u507d\ue12d\u507f\ue12b\u503e\ue11f\ue909\u93bb\ue914\u93a7\ue91a\u938b\ue908\u93a0\u8d40\uaa36\u8d49\uaa20\u8d17"), null);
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
    
    /**
     * StringBuilder result with two Object parameters, shared by the three append helpers so their
     * results can be chained.
     */
    private static MethodType appendType() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }
    
    /**
     * Uses slot 6. In buildSetting it receives the builder returned by appendText and the literal
     * dot.
     */
    private static StringBuilder appendPart(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "0079d6ff3f", appendType(), "\uc91f\udc5c\uc9c3\udc2a\uc9df\udc2a\uc987\udc27\u2191\u15a6\u2197\u15e6\u21a3\u15bc\u2182\u15a1\u19f2\u2850\u19de\u2842\u19f5\u285b\u19f8\u2852\u13ef\uf8c8\u13fc\uf8be\u13ed\uf8ab\u13f3\uf8aa\u4e9a\ue48a\u4ed8\ue4a7\u4ec4\ue4a7\u4e9d\ue4aa\u0a2a\u9d6f\u0a2c\u9d2e\u0a18\u9d75\u0a39\u9d68\ud095\uebc8\ud0c0\ueb86\ud0b7\uebc5\ud09a\uebd9\u0c94\ueec2\u0c99\uee8c\u0c9b\uee8a\u0cda\ueebe\ue3cd\u7c28\ue3d0\u7c34\ue3de\u7c18\ue3cc\u7c33\u8637\u8492\u863e\u8484\u8660"), null);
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
    
    /**
     * Uses slot 5. It receives the builder after the dot and the padded build number, and its
     * result goes to formatResult.
     */
    private static StringBuilder appendSuffix(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "14e44cdfcc", appendType(), "\ue3a6\u6af8\ue37a\u6a8e\ue366\u6a8e\ue33e\u6a83\u8915\u8dc6\u8913\u8d86\u8927\u8ddc\u8906\u8dc1\u9fc0\ue360\u9fec\ue372\u9fc7\ue36b\u9fca\ue362\u4f53\u680f\u4f40\u6879\u4f51\u686c\u4f4f\u686d\ua61d\uec46\ua65f\uec6b\ua643\uec6b\ua61a\uec66\u24e1\u6ff8\u24e7\u6fb9\u24d3\u6fe2\u24f2\u6fff\uf13a\uf8f2\uf16f\uf8bc\uf118\uf8ff\uf135\uf8e3\ua6f2\uc668\ua6ff\uc626\ua6fd\uc620\ua6bc\uc614\u75de\ub7a9\u75c3\ub7b5\u75cd\ub799\u75df\ub7b2\u826f\u5679\u8266\u566f\u8238"), null);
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
    
    /**
     * Uses slot 8 and returns nothing. Its invokeExact call has an empty result so that it matches
     * closeType.
     */
    private static void closeStream(final Object o) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "20218ffae1", closeType(), "\uef1e\u4fa6\uefc2\u4fd4\uefde\u4fd4\uef86\u4fdc\u37bc\uff43\u379a\uff03\u37a3\uff18\u37a7\uff3e\u50d8\u11c6\u50c9\u11d5\u50c1\u11b1\u50cf\u11d8\u78eb\u75e2\u78e1\u75b9\u78ad\u75c7"), null);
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
    
    /**
     * void result with one Object parameter, shared by the five stream-closing helpers.
     */
    private static MethodType closeType() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }
    
    /**
     * Uses slot 9. loadProperties calls it with the Properties first and the stream second.
     */
    private static void readInto(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "b64757f1d6", readIntoType(), "\u59f1\u4091\u592d\u40e4\u5931\u40e4\u5969\u40f0\u73c4\ub98e\u73dc\ub9c9\u73e0\ub995\u73df\ub997\u5207\u1e59\u5216\u1e42\u5207\u1e58\u5266\u1e47\u0652\udd34\u0659\udd7d\u0671\udd3f\u065c\udd23\u0613\u2d18\u061b\u2d58\u065d\u2d7e\u061c\u2d47\u3453\u58ba\u3475\u58ba\u3454\u58ab\u3447\u58a3\u8076\u28c3\u801b"), null);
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
    
    /**
     * void result with two Object parameters; addSuppressed reuses it because it has the same
     * shape.
     */
    private static MethodType readIntoType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }
    
    /**
     * Uses slot 10. It runs inside loadProperties' inner try right after readInto succeeds.
     */
    private static void closeAfterRead(final Object o) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "f0e6bebd1e", closeType(), "\u1eec\u0eea\u1e30\u0e98\u1e2c\u0e98\u1e74\u0e90\ub080\ub5c6\ub0a6\ub586\ub09f\ub59d\ub09b\ub5bb\u456b\u6e09\u457a\u6e1a\u4572\u6e7e\u457c\u6e17\uc2c1\ub9c0\uc2cb\ub99b\uc287\ub9e5"), null);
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
    
    /**
     * Uses slot 11. It runs only while a primary throwable is pending, and its failure is routed
     * to addSuppressed.
     */
    private static void closeAfterError(final Object o) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "a0e2d111b3", closeType(), "\ue9bf\ue7d5\ue963\ue7a7\ue97f\ue7a7\ue927\ue7af\ud4fd\u3c55\ud4db\u3c15\ud4e2\u3c0e\ud4e6\u3c28\u309d\ud3b9\u308c\ud3aa\u3084\ud3ce\u308a\ud3a7\u0a39\u24a4\u0a33\u24ff\u0a7f\u2481"), null);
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
    
    /**
     * Uses slot 12, with the pending throwable first and the close failure second.
     */
    private static void addSuppressed(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "3b9724a750", readIntoType(), "\u6bc5\u4e7f\u6b19\u4e0d\u6b05\u4e0d\u6b5d\u4e00\ua792\u89c0\ua794\u8980\ua7a7\u89c6\ua781\u89c1\ufb4f\uf276\ufb5a\uf27b\ufb5d\uf21a\ufb59\uf273\ua521\ucf08\ua530\ucf2b\ua535\ucf29\ua520\ucf28\u1c4e\ufcdb\u1c59\ufc96\u1c71\ufcd4\u1c5c\ufcc8\ufa28\u38b3\ufa25\u38fd\ufa27\u38fb\ufa66\u38c8\u4945\ub95b\u4942\ub95e\u494c\ub94b\u4941\ub94c\u12f4\u6117\u1299"), null);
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
    
    /**
     * Uses slot 13 and follows the same single-argument void pattern as the other close helpers.
     */
    private static void closeOnError(final Object o) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "e014e98108", closeType(), "\u3770\ub64f\u37ac\ub63d\u37b0\ub63d\u37e8\ub635\ub27d\u849b\ub25b\u84db\ub262\u84c0\ub266\u84e6\u05b8\u34d3\u05a9\u34c0\u05a1\u34a4\u05af\u34cd\u2b09\u9d3a\u2b03\u9d61\u2b4f\u9d1f"), null);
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
    
    /**
     * Uses slot 14. loadProperties calls it after the try block completes normally.
     */
    private static void closeAtEnd(final Object o) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "37b8194502", closeType(), "\u9a4c\uf0d3\u9a90\uf0a1\u9a8c\uf0a1\u9ad4\uf0a9\u0ca5\u497d\u0c83\u493d\u0cba\u4926\u0cbe\u4900\u5902\ue62c\u5913\ue63f\u591b\ue65b\u5915\ue632\u2e23\ufea8\u2e29\ufef3\u2e65\ufe8d"), null);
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
    
    /**
     * Uses slot 15. It receives the Class object and the resource name from openResource, and the
     * stream it returns is wrapped there.
     */
    private static InputStream openStream(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "79e25442d7", openType(), "\u4487\uc60d\u445b\uc663\u4447\uc663\u441f\uc66e\uc753\uab2a\uc755\uab6a\uc771\uab28\uc753\uab37\u7ad1\ub76c\u7ac5\ub71a\u7ad6\ub72d\u7ac7\ub70c\u6c4b\uf16c\u6c56\uf17a\u6c41\uf158\u6c57\uf14a\u8cf1\u6a0e\u8ce0\u6a1d\u8ce8\u6a54\u8cc9\u6a16\u915f\ua453\u915f\ua40a\u9152\ua444\u9150\ua442\u7a9c\ube06\u7ac7\ube27\u7ada\ube3b\u7ad4\ube6e\u638a\u663c\u63c9\u6611\u63d5\u6611\u638c\u6619\u7ae4\u81a5\u7ac2\u81e4\u7afb\u81ff\u7aff\u81d9\u749a\ua09b\u748b\ua088\u7483\ua0d2"), null);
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
    
    /**
     * InputStream result with two Object parameters, matching openStream's invokeExact call.
     */
    private static MethodType openType() {
        return MethodType.methodType(InputStream.class, Object.class, Object.class);
    }
    
    /**
     * Holds either a resolved value or the error from resolving it. Exactly one of these is
     * expected to be meaningful, and get() checks the error first.
     */
    private static final class Linkage
    {
        /**
         * One slot per forwarding helper. A slot is written at most once, from null, and never
         * cleared.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null makes the first writer win when threads race. Reading the slot
         * back returns the stored entry, so a losing thread discards its own result and uses the
         * winner's.
         */
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }
        
        /**
         * A stored error is thrown again on every call, so a failed resolution stays failed for
         * the life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap handle with the given arguments and accepts the result only if it
         * is a CallSite whose target type equals array[2], the requested type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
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
        
        /**
         * Maps reflective exceptions to linkage errors, starting from
         * IncompatibleClassChangeError. Later checks override earlier ones: a
         * NoSuchMethodException becomes a NoSuchMethodError with the same message. A cause that is
         * already a LinkageError is returned directly. Otherwise the new error takes the cause, or
         * the exception itself when there is no cause.
         */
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
        
        /**
         * Same erasure trick as sneakyThrow: the throwable leaves unchanged, and the return type
         * exists only so that callers can write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // There are sixteen slots for indices 0 through 15, all of them assigned. A new helper
            // needs a larger array as well as a fresh index.
            cells = new AtomicReferenceArray<Linkage>(16);
        }
    }
}
