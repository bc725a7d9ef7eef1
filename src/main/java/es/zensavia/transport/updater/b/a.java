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

public class a extends Thread {
    private final Socket socket;
    private static final Logger logger = LoggerFactory.getLogger(a.class);
    private final c handler;

    public a(Socket socket, c handler) {
        this.socket = socket;
        this.handler = handler;
        this.setDaemon(true);
    }

    @Override
    public void run() {
        try {
            try {
                InputStream in = getInput(this.socket);
                Throwable inError = null;
                try {
                    try {
                        OutputStream out = getOutput(this.socket);
                        Throwable outError = null;
                        try {
                            try {
                                InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
                                BufferedReader br = new BufferedReader(isr, 8192);

                                // read the request line: at most 8192 characters, up to CR or LF
                                StringBuilder reqBuilder = new StringBuilder();
                                int ch;
                                for (int count = 0; count < 8192 && (ch = read(br)) != -1 && ch != 13 && ch != 10; count++) {
                                    append(reqBuilder, (char) ch);
                                }

                                String requestLine = toText(reqBuilder);
                                String req = normalize(requestLine);
                                logger.debug(a$a.A(""), req);

                                PrintStream p = new PrintStream(out, false, a$a.A(""));
                                switch (hashCodeOf(req)) {
                                    case -838846263: {
                                        if (!matchesSecond(req, a$a.A(""))) break;
                                        handleThird(p, this.socket);
                                        break;
                                    }
                                    case -2078018607: {
                                        if (!matchesFirst(req, a$a.A(""))) break;
                                        handleSecond(p);
                                        break;
                                    }
                                    case 351608024: {
                                        if (!matchesThird(req, a$a.A(""))) break;
                                        handleFirst(p);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                closeSocket(this.socket);
                            } catch (Throwable t) {
                                outError = t;
                                throw t;
                            }
                        } catch (Throwable t) {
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
                            closeOutput(out);
                        }
                    } catch (Throwable t) {
                        inError = t;
                        throw t;
                    }
                } catch (Throwable t) {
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
                if (in == null) {
                    return;
                }
                closeInput(in);
            } catch (Exception e) {
                logger.debug(a$a.A(""), e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Bootstrap for the call sites below: decrypts owner class, member name and descriptor
    // from the encrypted data with the given key and links a static or virtual method.
    private static Object cC(Object lookup, Object keyArg, Object callType, Object dataArg) {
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
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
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
                int length = data.length;
                for (int pos = 0; pos < length; pos++) {
                    // remix the key state every 8 characters
                    if (pos % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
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
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // first character holds the invoke opcode: 0xB8 is invokestatic
                switch (data[0]) {
                    case '\u00b8':
                        found = ((MethodHandles.Lookup) lookup)
                                .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), a.class.getClassLoader()));
                        break;
                    default:
                        found = ((MethodHandles.Lookup) lookup)
                                .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), a.class.getClassLoader()));
                        break;
                }
                target = found.asType((MethodType) callType);
            } catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(target);
        }
        throw new BootstrapMethodError();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static InputStream getInput(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", inputStreamType(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.store(0, null, error);
            }
        }
        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.BY_INDEX.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(a.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.store(1, null, Linkage.normalize(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType inputStreamType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    private static OutputStream getOutput(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", outputStreamType(),
                        ""),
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

    private static MethodType outputStreamType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(OutputStream.class, parameters);
    }

    private static int read(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(3);
        if (linked == null) {
            try {
                linked = Linkage.store(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(),
                        ""),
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

    private static MethodType intType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static StringBuilder append(Object arg0, char arg1) {
        Linkage linked = Linkage.BY_INDEX.get(4);
        if (linked == null) {
            try {
                linked = Linkage.store(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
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

    private static MethodType appendType() {
        Class<?>[] parameters = {Object.class, char.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static String normalize(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(5);
        if (linked == null) {
            try {
                linked = Linkage.store(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(),
                        ""),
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

    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String toText(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(6);
        if (linked == null) {
            try {
                linked = Linkage.store(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(),
                        ""),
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

    private static int hashCodeOf(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(7);
        if (linked == null) {
            try {
                linked = Linkage.store(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(),
                        ""),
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

    private static boolean matchesFirst(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(8);
        if (linked == null) {
            try {
                linked = Linkage.store(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(),
                        ""),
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

    private static MethodType booleanType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean matchesSecond(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(9);
        if (linked == null) {
            try {
                linked = Linkage.store(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(),
                        ""),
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

    private static boolean matchesThird(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(10);
        if (linked == null) {
            try {
                linked = Linkage.store(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(),
                        ""),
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

    private static void handleFirst(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(11);
        if (linked == null) {
            try {
                linked = Linkage.store(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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

    private static MethodType voidType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void handleSecond(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(12);
        if (linked == null) {
            try {
                linked = Linkage.store(12,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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

    private static void handleThird(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(13);
        if (linked == null) {
            try {
                linked = Linkage.store(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoArgVoidType(),
                        ""),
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

    private static MethodType twoArgVoidType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void closeSocket(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(14);
        if (linked == null) {
            try {
                linked = Linkage.store(14,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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

    private static void closeOutputSuppressed(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(15);
        if (linked == null) {
            try {
                linked = Linkage.store(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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

    private static void addSuppressedOutput(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(16);
        if (linked == null) {
            try {
                linked = Linkage.store(16,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoArgVoidType(),
                        ""),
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

    private static void closeOutputOnError(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(17);
        if (linked == null) {
            try {
                linked = Linkage.store(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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

    private static void closeOutput(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(18);
        if (linked == null) {
            try {
                linked = Linkage.store(18,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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

    private static void closeInputSuppressed(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(19);
        if (linked == null) {
            try {
                linked = Linkage.store(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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

    private static void addSuppressedInput(Object arg0, Object arg1) {
        Linkage linked = Linkage.BY_INDEX.get(20);
        if (linked == null) {
            try {
                linked = Linkage.store(20,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoArgVoidType(),
                        ""),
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

    private static void closeInputOnError(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(21);
        if (linked == null) {
            try {
                linked = Linkage.store(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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

    private static void closeInput(Object arg0) {
        Linkage linked = Linkage.BY_INDEX.get(22);
        if (linked == null) {
            try {
                linked = Linkage.store(22,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(),
                        ""),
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
        static final AtomicReferenceArray<Linkage> BY_INDEX = new AtomicReferenceArray<>(23);

        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) { value = v; error = e; }

        static Linkage store(int index, Object v, LinkageError e){BY_INDEX.compareAndSet(index, null, new Linkage(v, e));return BY_INDEX.get(index);}

        Object get(){if(error != null)throw error;return value;}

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

        static LinkageError normalize(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
