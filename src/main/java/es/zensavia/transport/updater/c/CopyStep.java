package es.zensavia.transport.updater.c;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.Step;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.util.StepUtils;

/**
 * Step that copies the installation directory into a fresh subdirectory of the work directory.
 *
 */
public class CopyStep implements Step {

    private static final Logger log = LoggerFactory.getLogger(CopyStep.class);

    @Override
    public final boolean execute(final es.zensavia.transport.updater.a.UpdateRequest context) {
        final File workDirectory = context.getWork();
        final File temporalDirectory = new File(workDirectory, "backup");
        if (isDirectory(temporalDirectory)
                && ((File[]) listFiles(temporalDirectory)).length != 0) {
            try {
                FileUtils.cleanDirectory(temporalDirectory);
            } catch (final IOException ex) {
                log.error("The backup folder could not be emptied", ex);
            }
        }
        final String version = StepUtils.backupName();
        final File destinyDirectory = new File(temporalDirectory, version);
        if (exists(destinyDirectory)) {
            throw new StepException(this, build(append(new StringBuilder("The backup folder exists already: "), getAbsolutePath(destinyDirectory))));
        }
        mkdirs(destinyDirectory);
        context.setBackup(destinyDirectory); // control global del directorio de destino
        final File installationDirectory = context.getInstallation();
        try {
            log.debug("Copying {} into {}", installationDirectory, destinyDirectory);
            FileUtils.copyDirectory(installationDirectory, destinyDirectory);
        } catch (final IOException ioe) {
            throw new StepException(this, ioe);
        }
        return true;
    }

    /**
     * Bootstrap for the call sites below: decodes the encoded descriptor with a key derived
     * from the name and links the described static or virtual method.
     */
    private static Object bootstrap(Object lookup, Object name, Object type, Object encoded) {
        int state = 0;
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] keyWords = new int[4];
                int keyAttempt = 0;
                char[] keyChars;
                while (true) {
                    if (keyAttempt != 0) {
                        keyChars = ((String) name).toCharArray();
                        break;
                    }
                    try {
                        keyAttempt = 2;
                        keyChars = (char[]) name;
                    } catch (Exception castFailure) {
                        continue;
                    }
                    break;
                }
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                int dataAttempt = 0;
                char[] data;
                while (true) {
                    if (dataAttempt != 0) {
                        data = ((String) encoded).toCharArray();
                        break;
                    }
                    try {
                        dataAttempt += 2;
                        data = (char[]) encoded;
                    } catch (Exception castFailure) {
                        continue;
                    }
                    break;
                }
                int length = data.length;
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (keyWords[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (keyWords[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (keyWords[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (mix0 >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (mix1 ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (mix2 >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (mix3 ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (mix0 >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (mix1 ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (mix2 >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (mix3 ^ data[index]);
                            break;
                        default:
                            break;
                    }
                }
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                switch (data[0]) {
                    // invokestatic opcode
                    case '\u00b8':
                        target = ((MethodHandles.Lookup) lookup)
                                .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), CopyStep.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) lookup)
                                .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                data.length - (data[1] + data[data[1] + 2] + 3)), CopyStep.class.getClassLoader()));
                        break;
                }
                handle = target.asType((MethodType) type);
            } catch (Exception linkFailure) {
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    private static boolean isDirectory(Object arg0) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "e3956f81f9", predicateType(),
                        "\u96d1\uefea\u960d\uef87\u9611\uef87\u9649\uef8f\u3563\u105b\u354a\u101c\u3560\u1010\u3507\u101c\uad46\u7940\uad5c\u7976\uad50\u7967\uad41\u796b\u2d88\u0b69\u2dd2\u0b39\u2da0"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CopyStep.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType predicateType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static Object listFiles(Object arg0) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "5382fa62da", listFilesType(),
                        "\u2223\u7f26\u22ff\u7f4b\u22e3\u7f4b\u22bb\u7f43\u6cea\u5334\u6cc3\u5373\u6ce9\u537f\u6c8c\u5376\u00cd\u3407\u00d0\u3432\u00cd\u3418\u00c1\u3407\u28ca\ub1fa\u28b9\ub19f\u2888\ub1b2\u2894\ub1b2\uef0e\udea1\uef4e\udee7\uef67\udea1\uef4d\udead\udd62"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType listFilesType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static boolean exists(Object arg0) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "ca537d214c", predicateType(),
                        "\u4504\u71a3\u45d8\u71ce\u45c4\u71ce\u459c\u71c6\ue52f\u6efe\ue506\u6eb9\ue52c\u6eb5\ue546\u6eb5\u17d7\u12b4\u17dc\u12a9\u17dc\u12f5\u1786\u1287"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String build(Object arg0) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9e5fcd02d4", stringType(),
                        "\u830a\u7a9b\u83d6\u7aed\u83ca\u7aed\u8392\u7ae0\u674b\u9856\u674d\u9816\u6779\u984c\u6758\u9851\ua595\u2050\ua5b9\u2042\ua592\u205b\ua59f\u2052\u5c25\ud866\u5c23\ud801\u5c04\ud81a\u5c25\ud807\u2b41\uda65\u2b07\uda2b\u2b63\uda68\u2b4e\uda74\ud719\u3387\ud714\u33c9\ud716\u33cf\ud757\u33fb\ub53c\u34ac\ub521\u34b0\ub52f\u34e5"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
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

    private static StringBuilder append(Object arg0, Object arg1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "efdb268d00", appendType(),
                        "\ub97e\u481b\ub9a2\u486d\ub9be\u486d\ub9e6\u4860\ub9b5\u30a1\ub9b3\u30e1\ub987\u30bb\ub9a6\u30a6\uc789\uff02\uc7a5\uff10\uc78e\uff09\uc783\uff00\ua868\ub167\ua87b\ub111\ua86a\ub104\ua874\ub105\u4e5f\uc147\u4e1d\uc16a\u4e01\uc16a\u4e58\uc167\uf7a2\u651c\uf7a4\u655d\uf790\u6506\uf7b1\u651b\ua37a\ua403\ua32f\ua44d\ua358\ua40e\ua375\ua412\u7dc4\uf2f7\u7dc9\uf2b9\u7dcb\uf2bf\u7d8a\uf28b\u5fef\uffa7\u5ff2\uffbb\u5ffc\uff97\u5fee\uffbc\u743c\u295f\u7435\u2949\u746b"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType appendType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static String getAbsolutePath(Object arg0) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "05738cded2", stringType(),
                        "\uf4b9\uedc2\uf465\uedaf\uf479\uedaf\uf421\ueda7\uc189\u28fe\uc1a0\u28b9\uc18a\u28b5\uc1e9\u28b7\u6fd0\ud3a7\u6ff4\ud3b1\u6fc6\ud3bc\u6fd9\ud3a6\u6478\u0027\u645c\u0023\u6478\u002a\u6424\u006b\u450b\ua9e5\u4526\ua9f9\u4526\ua9a0\u452b\ua9ee\u1c57\u220f\u1c16\u223b\u1c4d\u221a\u1c50\u2206\u6f01\u497c"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean mkdirs(Object arg0) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "130cbbd96e", predicateType(),
                        "\uac70\ua84f\uacac\ua822\uacb0\ua822\uace8\ua82a\ud804\u88e1\ud82d\u88a6\ud807\u88aa\ud86d\u88a2\u8948\u1cb2\u894a\u1ca4\u8950\u1cfe\u890a\u1c8c"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites and handles, one cell per site; a linkage failure is cached and rethrown.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
