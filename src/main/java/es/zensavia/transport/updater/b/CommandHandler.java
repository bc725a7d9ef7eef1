/*
 * Serves one client connection per thread. run reads a single request line of at most 8192
 * characters and normalizes it. It then dispatches it to one of three handlers, writing through a
 * UTF-8 PrintStream on the socket output, and closes the socket and both streams. Every stream,
 * string and close operation goes through a private static wrapper that links a call site on first
 * use: bootstrapHandle (slot 1) supplies bootstrap, which decodes a target class, member name and
 * descriptor from the wrapper's key and data strings. Linkage caches each linked site, or its
 * failure, per slot in one shared array, so all handler threads reuse the first result. Each
 * wrapper's static types must match the MethodType it passes.
 */
package es.zensavia.transport.updater.b;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles only the socket given to its constructor; instances share nothing but the
 * static Linkage cache.
 */
public class CommandHandler extends Thread {
    /**
     * The connection this thread reads from and writes to; closeSocket is reached only when
     * request handling finishes without throwing.
     */
    private final Socket socket;
    /**
     * Used only at debug level: for the normalized command received and for any Exception that
     * ends the connection.
     */
    private static final Logger logger = LoggerFactory.getLogger(CommandHandler.class);
    private final Commands handler;

    public CommandHandler(Socket socket, Commands handler) {
        this.socket = socket;
        this.handler = handler;
        // Daemon status must be set before the thread starts; setting it at construction means a
        // handler blocked on a read never keeps the JVM from exiting.
        this.setDaemon(true);
    }

    /**
     * Exceptions from any step are logged and dropped, but Errors escape and end the thread. These
     * include the BootstrapMethodError or other LinkageError a wrapper throws when its slot cannot
     * be linked.
     */
    @Override
    public void run() {
        try {
            try {
                // Obtained before the output, so on the normal path the output is closed first and
                // the input last; if this call throws, nothing is open yet and the Exception is
                // simply logged.
                InputStream in = getInput(this.socket);
                // Set only when the input-scoped block fails, so the cleanup below can attach a
                // close failure to it as suppressed instead of losing the original.
                Throwable inError = null;
                try {
                    try {
                        // Opened inside the input's scope, so any failure from here on still leads
                        // to the input being closed.
                        OutputStream out = getOutput(this.socket);
                        // Set only when the body below fails, telling the cleanup to attach any
                        // close failure of out to this original error.
                        Throwable outError = null;
                        try {
                            try {
                                // Decoding is fixed to UTF-8 rather than the platform default, so
                                // clients must send UTF-8; the reader buffer is 8192 characters,
                                // the same size as the request-line limit.
                                InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
                                BufferedReader br = new BufferedReader(isr, 8192);

                                // read the request line: at most 8192 characters, up to CR or LF
                                StringBuilder reqBuilder = new StringBuilder();
                                int ch;
                                // Example: for input "version\r\n" the loop appends 7 characters
                                // and stops at the CR, and the LF is never consumed. A line longer
                                // than 8192 characters is cut to its first 8192, and an empty
                                // stream leaves the builder empty.
                                for (int count = 0; count < 8192 && (ch = read(br)) != -1 && ch != 13 && ch != 10; count++) {
                                    // -1 has already ended the loop, so only real character values
                                    // reach this cast to char.
                                    append(reqBuilder, (char) ch);
                                }

                                // The raw line is passed through normalize before matching, so
                                // both the dispatch and the debug log see the normalized form, not
                                // the bytes as sent.
                                String requestLine = toText(reqBuilder);
                                String req = normalize(requestLine);
                                logger.debug("Command: {}", req);

                                // Autoflush is off; p is handed to the chosen handler and is never
                                // closed here, so the socket output is closed through out, not
                                // through p.
                                PrintStream p = new PrintStream(out, false, "UTF-8");
                                // Two-stage dispatch: the int from hashCodeOf picks a case, and
                                // the case then confirms with a string match against its literal,
                                // so input that only shares a case value runs no handler.
                                // Unmatched input writes nothing, and the socket is still closed.
                                switch (hashCodeOf(req)) {
                                    case -838846263: {
                                        if (!matchesSecond(req, "update")) break;
                                        // Only this handler receives the socket itself in addition
                                        // to the print stream.
                                        handleThird(p, this.socket);
                                        break;
                                    }
                                    case -2078018607: {
                                        if (!matchesFirst(req, "isdownloaded")) break;
                                        handleSecond(p);
                                        break;
                                    }
                                    case 351608024: {
                                        if (!matchesThird(req, "version")) break;
                                        handleFirst(p);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Reached after every case, matched or not, so each connection
                                // carries exactly one request and is closed once it has been
                                // handled.
                                closeSocket(this.socket);
                            } catch (Throwable t) {
                                // Recorded before rethrowing so the enclosing catch knows a body
                                // failure happened and closes out with suppression.
                                outError = t;
                                throw t;
                            }
                        } catch (Throwable t) {
                            // Cleanup for a failed body: out is closed, and if that close throws,
                            // its failure is added as suppressed to the original, which is then
                            // rethrown unchanged.
                            if (out != null) {
                                if (outError != null) {
                                    try {
                                        closeOutputSuppressed(out);
                                    } catch (Throwable suppressed) {
                                        addSuppressedOutput(outError, suppressed);
                                    }
                                } else {
                                    closeOutputOnError(out);
                                }
                            }
                            throw t;
                        }
                        if (out != null) {
                            // Normal path: out is closed after the body completes, before in is
                            // closed below.
                            closeOutput(out);
                        }
                    } catch (Throwable t) {
                        // Any failure inside the input's scope, including a failed close of out,
                        // is recorded here so closing in can suppress onto it.
                        inError = t;
                        throw t;
                    }
                } catch (Throwable t) {
                    // Same cleanup as for out: in is closed, and a close failure is attached to
                    // the recorded error rather than replacing it.
                    if (in != null) {
                        if (inError != null) {
                            try {
                                closeInputSuppressed(in);
                            } catch (Throwable suppressed) {
                                addSuppressedInput(inError, suppressed);
                            }
                        } else {
                            closeInputOnError(in);
                        }
                    }
                    throw t;
                }
                // in is null only if getInput's target returned null; then no close is attempted.
                if (in == null) {
                    return;
                }
                closeInput(in);
            } catch (Exception e) {
                logger.debug("Command connection failed", e);
            }
        } catch (Throwable t) {
            // rethrow throws t itself, unwrapped; the throw statement only satisfies the
            // language's rule that the catch must end abruptly.
            throw rethrow(t);
        }
    }

    // Bootstrap for the call sites below: decrypts owner class, member name and descriptor
    // from the encrypted data with the given key and links a static or virtual method.
    private static Object bootstrap(Object lookup, Object keyArg, Object callType, Object dataArg) {
        // attempt becomes 2 at the top of the first pass, so a caught Exception's continue ends
        // the loop instead of retrying.
        int attempt = 0;
        while (attempt == 0) {
            MethodHandle target;
            try {
                attempt = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                // keyArg may be a char[] or a String: the first pass tries the char[] cast, and a
                // ClassCastException sends the loop round to the String branch.
                int keyTry = 0;
                char[] keyChars;
                while (true) {
                    if (keyTry != 0) {
                        keyChars = ((String) keyArg).toCharArray();
                        break;
                    }
                    try {
                        keyTry = 2;
                        keyChars = (char[]) keyArg;
                    } catch (Exception notChars) {
                        continue;
                    }
                    break;
                }
                // Packs the first eight key characters, two per int, with the odd-indexed one in
                // the high half. For example, characters 0x0061 then 0x0062 give key[0] =
                // 0x00620061. A key shorter than eight characters throws
                // ArrayIndexOutOfBoundsException, which ends in BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                // Same char[]-or-String handling as for the key; a char[] argument is decoded in
                // place, while a String yields a new array from toCharArray.
                int dataTry = 0;
                char[] data;
                while (true) {
                    if (dataTry != 0) {
                        data = ((String) dataArg).toCharArray();
                        break;
                    }
                    try {
                        dataTry += 2;
                        data = (char[]) dataArg;
                    } catch (Exception notChars) {
                        continue;
                    }
                    break;
                }
                // Each character is XORed with 16 bits of keystream that depend only on the key
                // and the position, so applying this loop twice to the same data restores it.
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    // remix the key state every 8 characters
                    if (pos % 8 == 0) {
                        // 48 rounds per block, cycling key[round % 4] through all four key ints
                        // twelve times. The mix ints wrap on overflow and carry over between
                        // blocks, so each block's keystream depends on every earlier block's
                        // rounds.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Even positions use the high 16 bits of mixA or mixC, and odd positions the
                    // low 16 bits of mixB or mixD kept by the char cast. Positions 0 and 4 thus
                    // use the same value within a block, as do 1 and 5, 2 and 6, and 3 and 7.
                    switch (pos % 8) {
                        case 0:
                            data[pos] = (char) (mixA >> 16 ^ data[pos]);
                            break;
                        case 1:
                            data[pos] = (char) (mixB ^ data[pos]);
                            break;
                        case 2:
                            data[pos] = (char) (mixC >> 16 ^ data[pos]);
                            break;
                        case 3:
                            data[pos] = (char) (mixD ^ data[pos]);
                            break;
                        case 4:
                            data[pos] = (char) (mixA >> 16 ^ data[pos]);
                            break;
                        case 5:
                            data[pos] = (char) (mixB ^ data[pos]);
                            break;
                        case 6:
                            data[pos] = (char) (mixC >> 16 ^ data[pos]);
                            break;
                        case 7:
                            data[pos] = (char) (mixD ^ data[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[0] is the opcode and data[1] the owner-name length n, with
                // the owner name from index 2. data[n+2] is the member-name length m, the member
                // name starts at n+3, and the method descriptor runs from n+3+m to the end. With n
                // = 4 and m = 3, the owner is at 2..5, m at 6, the name at 7..9 and the descriptor
                // from 10.
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // first character holds the invoke opcode: 0xB8 is invokestatic
                switch (data[0]) {
                    case '\u00b8':
                        found = ((MethodHandles.Lookup) lookup)
                                .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), CommandHandler.class.getClassLoader()));
                        break;
                    default:
                        // Any other opcode is looked up as a virtual method, so the receiver
                        // becomes the handle's first parameter; a wrapper's first Object argument
                        // fills it.
                        found = ((MethodHandles.Lookup) lookup)
                                .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), CommandHandler.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call type, for example casting a wrapper's
                // Object argument to the owner class at call time; an incompatible type throws
                // here and ends in BootstrapMethodError.
                target = found.asType((MethodType) callType);
            } catch (Exception e) {
                continue;
            }
            // The target of a ConstantCallSite never changes, so this decoding runs once per
            // cached slot.
            return new ConstantCallSite(target);
        }
        // Reached only after a caught Exception, because success returns from inside the loop; the
        // original exception is not attached as a cause.
        throw new BootstrapMethodError();
    }

    /**
     * The cast to an erased type variable does nothing at run time, so the original throwable,
     * checked or not, is thrown without wrapping or a throws clause naming it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0. Links on first call and caches the result, and a LinkageError from linking is cached
     * too, so every later call rethrows that same error. The site's type is (Object)InputStream,
     * and invokeExact needs it matched exactly: the Object argument and the InputStream cast must
     * stay as written.
     */
    private static InputStream getInput(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(0);
        // Threads racing here may each run the bootstrap, but store keeps only the first result
        // and every thread then uses that one.
        if (linked == null) {
            try {
                linked = Linkage.store(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "a9c66cfbe4", inputStreamType(),
                        "\u97c8\ue20e\u9714\ue260\u9708\ue260\u9750\ue26f\uc092\u9eee\uc0d9\u9ec9\uc098\u9ef9\uc09c\u9eff\u56b7\ufb50\u56a4\ufb3b\u56b7\ufb17\u56ad\ufb2e\u9cb7\uf2ae\u9c91\uf2ae\u9cb0\uf2bf\u9ca3\uf2b7\u676d\u7287\u6709\u72c4\u6724\u72d8\u6724\u7281\u434a\u3b12\u430c\u3b34\u434d\u3b0d\u4356\u3b09\uc27d\u5708\uc25c\u5719\uc24f\u5711\uc215"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(0, null, error);
            }
        }
        try {
            // get throws the cached LinkageError when linking failed; otherwise the target is
            // invoked with arg0.
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            // Whatever the target throws, including checked exceptions, passes through to the
            // caller unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds bootstrap's MethodHandle instead of a call site. Every other wrapper calls this
     * while linking its own slot, so a failure here is cached and blocks linking of all of them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.BY_INDEX.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(CommandHandler.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions from findStatic are turned into the matching LinkageError
                // so they can be cached and rethrown like other linkage failures.
                linked = Linkage.store(1, null, Linkage.normalize(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        // Rethrows the cached error, if any, on every call.
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters returning Object match bootstrap's declared signature exactly, which
     * findStatic requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call type for getInput only; it must agree with getInput's Object argument and its
     * InputStream cast.
     */
    private static MethodType inputStreamType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    /**
     * Slot 2, linked and cached the same way as getInput, with call type (Object)OutputStream.
     */
    private static OutputStream getOutput(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "f2c2614083", outputStreamType(),
                        "\u19a2\u4001\u197e\u406f\u1962\u406f\u193a\u4060\ue395\u945c\ue3de\u947b\ue39f\u944b\ue39b\u944d\u556c\u8ac4\u557f\u8aae\u556c\u8a84\u556d\u8abf\ufc9d\uc4a9\ufc99\uc48f\ufc99\uc4ae\ufc88\uc4bd\u5b7a\u33ec\u5b3e\u3388\u5b7d\u33a5\u5b61\u33a5\u7ddb\u444f\u7d9b\u4409\u7dbb\u4453\u7d80\u4456\ud801\u0b13\ud827\u0b13\ud806\u0b02\ud815\u0b0a\u5595"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(2, null, error);
            }
        }
        try {
            return (OutputStream) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call type for getOutput only.
     */
    private static MethodType outputStreamType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(OutputStream.class, parameters);
    }

    /**
     * Slot 3; run's request-line loop tests its int result against -1, 13 and 10.
     */
    private static int read(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(3);
        if (linked == null) {
            try {
                linked = Linkage.store(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "3d59a19974", intType(),
                        "\ufe00\u8379\ufedc\u830e\ufec0\u830e\ufe98\u8306\u8191\u05f2\u81bc\u05a9\u8198\u05ba\u819b\u05ae\u434b\ud5c8\u437c\ud5c9\u434f\ud5c8\u434b\ud5de\ub386\ua6e8\ub3e7\ua6fb\ub3e6\ua6b2\ub3ab\ua6d3"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by read and hashCodeOf, both of which take one Object and return int.
     */
    private static MethodType intType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 4, the only wrapper with a char parameter; its call type must keep char, not Object, in
     * second place. run ignores the returned StringBuilder.
     */
    private static StringBuilder append(Object arg0, char arg1) {
        Linkage linked = Linkage.BY_INDEX.get(4);
        if (linked == null) {
            try {
                linked = Linkage.store(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1683206bef", appendType(),
                        "\ubb80\ud2b1\ubb5c\ud2c7\ubb40\ud2c7\ubb18\ud2ca\udd7e\u9db4\udd78\u9df4\udd4c\u9dae\udd6d\u9db3\u12d8\u3669\u12f4\u367b\u12df\u3662\u12d2\u366b\u5f12\u4aee\u5f01\u4a98\u5f10\u4a8d\u5f0e\u4a8c\ud35b\ua13f\ud35a\ua130\ud319\ua11d\ud305\ua11d\u58eb\u699c\u58a5\u699e\u58a3\u69df\u5897\u6984\u81ba\u1edc\u81a6\u1ed2\u818a\u1ec0\u81a1\u1ed9\uc901\u87d7\uc917\u8789"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call type for append: (Object, char) returning StringBuilder.
     */
    private static MethodType appendType() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 5; run passes it the line built from the request characters and dispatches on the
     * string it returns.
     */
    private static String normalize(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(5);
        if (linked == null) {
            try {
                linked = Linkage.store(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "a1b972ea6e", stringType(),
                        "\udedd\u83eb\ude01\u839a\ude1d\u839a\ude45\u8397\uf5e2\u8d4c\uf5e4\u8d0c\uf5d0\u8d56\uf5f1\u8d4b\u36c8\uc5dc\u36a2\uc5cf\u36d4\uc5d2\u36cb\uc593\uf3b0\u1313\uf3f3\u133e\uf3ef\u133e\uf3b6\u1333\uead7\u06e8\uead1\u06a9\ueae5\u06f2\ueac4\u06ef\u7fd4\ufd7b\u7f81"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by normalize and toText, both of which take one Object and return String.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 6; run passes it the StringBuilder filled by the read loop.
     */
    private static String toText(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(6);
        if (linked == null) {
            try {
                linked = Linkage.store(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "d7968cadeb", stringType(),
                        "\ua1b4\u60cd\ua168\u60bb\ua174\u60bb\ua12c\u60b6\ucab2\u8e8b\ucab4\u8ecb\uca80\u8e91\ucaa1\u8e8c\ua88e\ub53a\ua8a2\ub528\ua889\ub531\ua884\ub538\u55f9\ufa98\u55ff\ufaff\u55d8\ufae4\u55f9\ufaf9\ucda6\u5555\ucde0\u551b\ucd84\u5558\ucda9\u5544\u0109\ub859\u0104\ub817\u0106\ub811\u0147\ub825\uc41e\ub366\uc403\ub37a\uc40d\ub32f"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7; its int result selects the case in run's switch.
     */
    private static int hashCodeOf(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(7);
        if (linked == null) {
            try {
                linked = Linkage.store(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4f1be270b9", intType(),
                        "\uf386\u8c56\uf35a\u8c27\uf346\u8c27\uf31e\u8c2a\u1d0a\ue8ea\u1d0c\ue8aa\u1d38\ue8f0\u1d19\ue8ed\u1ab1\u7c10\u1ad7\u7c1f\u1abe\u7c04\u1ab7\u7c34\u44bf\u8638\u44b5\u8674\u44f9\u8615"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8; run passes the request as arg0 and the literal "isdownloaded" as arg1, and a false
     * result skips that case's handler.
     */
    private static boolean matchesFirst(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(8);
        if (linked == null) {
            try {
                linked = Linkage.store(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "f82ba74029", booleanType(),
                        "\u70ab\ud034\u7077\ud045\u706b\ud045\u7033\ud048\u1755\ub5ac\u1753\ub5ec\u1767\ub5b6\u1746\ub5ab\uaf68\u9f6d\uaf00\u9f6f\uaf77\u9f7f\uaf67\u9f66\u7095\u4125\u70aa\u4167\u7087\u417b\u7087\u4122\u79a9\u2563\u79ab\u2565\u79ea\u254d\u79a7\u2568\uee7b\uf4bf\uee6a\uf4e7\uee37\uf486"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(8, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by the three matching wrappers, each taking two Objects and returning boolean.
     */
    private static MethodType booleanType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 9; guards the case that runs handleThird, with the literal "update" as arg1.
     */
    private static boolean matchesSecond(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(9);
        if (linked == null) {
            try {
                linked = Linkage.store(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4ad364a91f", booleanType(),
                        "\ub2ad\u894f\ub271\u893e\ub26d\u893e\ub235\u8933\ub558\u359c\ub55e\u35dc\ub56a\u3586\ub54b\u359b\u3998\u9de7\u39f0\u9de5\u3987\u9df5\u3997\u9dec\u8b65\uce38\u8b5a\uce7a\u8b77\uce66\u8b77\uce3f\u2d10\u9dfa\u2d12\u9dfc\u2d53\u9dd4\u2d1e\u9df1\u7388\u3225\u7399\u327d\u73c4\u321c"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10; guards the case that runs handleFirst, with the literal "version" as arg1.
     */
    private static boolean matchesThird(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(10);
        if (linked == null) {
            try {
                linked = Linkage.store(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "6cbc1e3e77", booleanType(),
                        "\u3bf1\ud8f8\u3b2d\ud889\u3b31\ud889\u3b69\ud884\u69b7\ua8c2\u69b1\ua882\u6985\ua8d8\u69a4\ua8c5\uc514\u0e00\uc57c\u0e02\uc50b\u0e12\uc51b\u0e0b\u06ec\ua2d6\u06d3\ua294\u06fe\ua288\u06fe\ua2d1\u0782\u78b9\u0780\u78bf\u07c1\u7897\u078c\u78b2\udeeb\u3adb\udefa\u3a83\udea7\u3ae2"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11, call type (Object)void; run passes it the UTF-8 PrintStream.
     */
    private static void handleFirst(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(11);
        if (linked == null) {
            try {
                linked = Linkage.store(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "854bf1e373", voidType(),
                        "\u369c\uf358\u3641\uf303\u360a\uf30a\u3641\uf31e\u1ec5\u3d9f\u1ec0\u3d97\u1ed7\u3dd0\u1ec2\u3d8c\u7aea\u23f9\u7af8\u23e7\u7ae4\u23e5\u7aff\u23b9\u1240\u72ac\u1251\u72bd\u1241\u72b9\u1247\u72f2\ua814\u9d73\ua835\u9d32\ua81b\u9d30\ua817\u9d33\u6973\u2cf4\u6910\u2cf1\u6972\u2cf5\u6964\u2cee\u187d\u0f31\u183a\u0f13\u1878\u0f3e\u1864\u0f3e\uecf7\ubcf4\uecb7\ubcb2\uec88\ubcef\uecb1\ubcf3\u58e7\u5fc0\u58e7\u5fe1\u58f6\u5ff2\u58fe\u5fa8\u5fe7\u99a5"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(11, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by handleFirst, handleSecond, closeSocket and the six input and output close
     * wrappers.
     */
    private static MethodType voidType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 12, call type (Object)void; run passes it the PrintStream.
     */
    private static void handleSecond(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(12);
        if (linked == null) {
            try {
                linked = Linkage.store(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2690d2c7df", voidType(),
                        "\uaf83\u9d77\uaf5e\u9d2c\uaf15\u9d25\uaf5e\u9d31\u0ecd\u483a\u0ec8\u4832\u0edf\u4875\u0eca\u4829\u1a65\u18fa\u1a77\u18e4\u1a6b\u18e6\u1a70\u18ba\ucf9b\u6578\ucf8a\u6569\ucf9a\u656d\ucf9c\u6526\ua4f0\u9e57\ua4d1\u9e16\ua4ff\u9e14\ua4f3\u9e17\u1de8\u1ad9\u1d80\u1ac3\u1dff\u1ace\u1de3\u1add\u47c8\u0166\u47c9\u016b\u47c2\u016f\u47c2\u0122\ub9f8\uc716\ub9d5\uc70a\ub9d5\uc753\ub9dd\uc713\u2705\uaa77\u2758\uaa4e\u2744\uaa53\u2779\uaa53\ufdd8\ue4a8\ufdcb\ue4a0\ufd91\ue4e4\ufdfc"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(12, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13, the only handler wrapper with two arguments: the PrintStream and then the socket.
     */
    private static void handleThird(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(13);
        if (linked == null) {
            try {
                linked = Linkage.store(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "f6fef4ce73", twoArgVoidType(),
                        "\u2153\u1065\u218e\u103e\u21c5\u1037\u218e\u1023\u8e63\ucbd5\u8e66\ucbdd\u8e71\ucb9a\u8e64\ucbc6\u453b\uabee\u4529\uabf0\u4535\uabf2\u452e\uabae\u01b8\u2bd2\u01a9\u2bc3\u01b9\u2bc7\u01bf\u2b8c\uf980\u7b93\uf9a1\u7bd2\uf98f\u7bd0\uf983\u7bd3\u706d\u633a\u700f\u633c\u7079\u632d\u7068\u633d\ucd94\u062d\ucdbd\u066f\ucd90\u0673\ucd90\u062a\u4f30\ufe07\u4f76\ufe38\u4f2b\ufe01\u4f37\ufe1c\u4185\u7795\u41a4\u7784\u41b7\u778c\u41ed\u77ad\u0557\u9270\u054b\u9270\u0512\u927f\u0558\u9265\ue709\ua3f1\ue749\ua3c1\ue74d\ua3c7\ue752\ua399\u1c0c\uec5b"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(13, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by handleThird, addSuppressedOutput and addSuppressedInput, each taking two Objects
     * and returning void.
     */
    private static MethodType twoArgVoidType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 14; run calls it once, after the switch, with the connection's socket.
     */
    private static void closeSocket(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(14);
        if (linked == null) {
            try {
                linked = Linkage.store(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "c444499b65", voidType(),
                        "\u789d\ue2cf\u7841\ue2a1\u785d\ue2a1\u7805\ue2ae\u9f6f\ufca1\u9f24\ufc86\u9f65\ufcb6\u9f61\ufcb0\u536c\u5175\u537b\u511c\u5377\u5103\u537d\u5158\uc302\u8c0c"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(14, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15; called only from run's failure cleanup, inside a try whose catch passes any failure
     * it throws to addSuppressedOutput.
     */
    private static void closeOutputSuppressed(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(15);
        if (linked == null) {
            try {
                linked = Linkage.store(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4234f51b0a", voidType(),
                        "\u7d05\u7a90\u7dd9\u7ae5\u7dc5\u7ae5\u7d9d\u7aed\uf001\u44c8\uf021\u4493\uf01a\u4496\uf01b\u4492\u35ac\u6e91\u358d\u6e80\u359e\u6e88\u35fa\u6e86\u5c6d\ud9c8\u5c72\ud9c2\u5c29\ud98e\u5c57"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(15, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 16; arg0 is the recorded body failure and arg1 the failure from closing out.
     */
    private static void addSuppressedOutput(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(16);
        if (linked == null) {
            try {
                linked = Linkage.store(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "0fe06a8ccf", twoArgVoidType(),
                        "\ue8a5\u9e0f\ue879\u9e7d\ue865\u9e7d\ue83d\u9e70\u045e\u0938\u0458\u0978\u046b\u093e\u044d\u0939\u7b07\ucf89\u7b12\ucf84\u7b15\ucfe5\u7b11\ucf8c\u3124\u434a\u3135\u4369\u3130\u436b\u3125\u436a\u9d59\u769b\u9d4e\u76d6\u9d66\u7694\u9d4b\u7688\ubc41\u1e61\ubc4c\u1e2f\ubc4e\u1e29\ubc0f\u1e1a\u4383\u6d90\u4384\u6d95\u438a\u6d80\u4387\u6d87\uef43\u7476\uef2e"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(16, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17, call type (Object)void; called from run's output cleanup in the branch where no
     * body failure was recorded.
     */
    private static void closeOutputOnError(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(17);
        if (linked == null) {
            try {
                linked = Linkage.store(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "fb6625da63", voidType(),
                        "\u3a69\uef1e\u3ab5\uef6b\u3aa9\uef6b\u3af1\uef63\u2ad3\u9415\u2af3\u944e\u2ac8\u944b\u2ac9\u944f\ub04c\u7d29\ub06d\u7d38\ub07e\u7d30\ub01a\u7d3e\u39c3\u6fae\u39dc\u6fa4\u3987\u6fe8\u39f9"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(17, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18; the normal-path close of out, called after the request was handled.
     */
    private static void closeOutput(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(18);
        if (linked == null) {
            try {
                linked = Linkage.store(18,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1eaaa06bc1", voidType(),
                        "\u9a00\u9dec\u9adc\u9d99\u9ac0\u9d99\u9a98\u9d91\udada\ue969\udafa\ue932\udac1\ue937\udac0\ue933\uc29a\u0ab4\uc2bb\u0aa5\uc2a8\u0aad\uc2cc\u0aa3\ue0ff\u248a\ue0e0\u2480\ue0bb\u24cc\ue0c5"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(18, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19; the input-side counterpart of closeOutputSuppressed, used only in failure cleanup.
     */
    private static void closeInputSuppressed(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(19);
        if (linked == null) {
            try {
                linked = Linkage.store(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "cb743f1d16", voidType(),
                        "\udc72\ub2e9\udcae\ub29b\udcb2\ub29b\udcea\ub293\u0f26\u0f46\u0f00\u0f06\u0f39\u0f1d\u0f3d\u0f3b\ue325\u7102\ue334\u7111\ue33c\u7175\ue332\u711c\u8609\uedef\u8603\uedb4\u864f\uedca"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(19, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20; arg0 is the recorded failure from the input's scope and arg1 the failure from
     * closing in.
     */
    private static void addSuppressedInput(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(20);
        if (linked == null) {
            try {
                linked = Linkage.store(20,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "6aee277408", twoArgVoidType(),
                        "\u5afc\ub209\u5a20\ub27b\u5a3c\ub27b\u5a64\ub276\ub44b\u5139\ub44d\u5179\ub47e\u513f\ub458\u5138\u48fe\u70cb\u48eb\u70c6\u48ec\u70a7\u48e8\u70ce\ud4d8\u480c\ud4c9\u482f\ud4cc\u482d\ud4d9\u482c\u8688\udde9\u869f\udda4\u86b7\udde6\u869a\uddfa\ua9c2\u51b9\ua9cf\u51f7\ua9cd\u51f1\ua98c\u51c2\u07e8\uaeea\u07ef\uaeef\u07e1\uaefa\u07ec\uaefd\u566e\u9671\u5603"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(20, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21, call type (Object)void; called from run's input cleanup in the branch where no
     * failure was recorded.
     */
    private static void closeInputOnError(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(21);
        if (linked == null) {
            try {
                linked = Linkage.store(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dab50e9a61", voidType(),
                        "\ucf18\u7a4c\ucfc4\u7a3e\ucfd8\u7a3e\ucf80\u7a36\ua824\udf82\ua802\udfc2\ua83b\udfd9\ua83f\udfff\u1cd4\u5cbf\u1cc5\u5cac\u1ccd\u5cc8\u1cc3\u5ca1\u5f88\u66be\u5f82\u66e5\u5fce\u669b"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(21, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 22, the last of the 23; the normal-path close of in, run last of all.
     */
    private static void closeInput(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(22);
        if (linked == null) {
            try {
                linked = Linkage.store(22,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "d9d08fb310", voidType(),
                        "\ufdd7\u220a\ufd0b\u2278\ufd17\u2278\ufd4f\u2270\ucf22\udb2d\ucf04\udb6d\ucf3d\udb76\ucf39\udb50\u9474\udc6b\u9465\udc78\u946d\udc1c\u9463\udc75\u5c9b\ua69e\u5c91\ua6c5\u5cdd\ua6bb"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(22, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site (or its linkage failure) by slot index.
    private static final class Linkage {
        /**
         * Indices 0 to 22: one per wrapper, with slot 1 for the bootstrap handle. A slot goes from
         * null to a Linkage at most once and keeps that entry afterwards.
         */
        static final AtomicReferenceArray<Linkage> BY_INDEX = new AtomicReferenceArray<>(23);

        /**
         * The CallSite, or for slot 1 the bootstrap MethodHandle; null whenever error is set.
         */
        final Object value;
        /**
         * The cached linking failure; when set, get rethrows this same object on every use.
         */
        final LinkageError error;

        Linkage(Object v, LinkageError e) { value = v; error = e; }

        /**
         * compareAndSet fills only an empty slot, so when threads race the first stored entry
         * wins, and the entry returned may not be the one just built.
         */
        static Linkage store(int index, Object v, LinkageError e){BY_INDEX.compareAndSet(index, null, new Linkage(v, e));return BY_INDEX.get(index);}

        Object get(){if(error != null)throw error;return value;}

        /**
         * Arguments reach bootstrap in order: lookup, key string, call type, data. The result must
         * be a CallSite whose target type equals the call type, arguments[2]; otherwise a
         * ClassCastException or WrongMethodTypeException is thrown here and then wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object identity(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 &&
                    bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
         */
        static LinkageError normalize(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            // The new error's cause is the original cause if there is one, else the exception
            // itself, so the reflective detail is kept.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow: the target's throwable reaches the wrapper's caller
         * unchanged, even when checked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
