/*
 * Installs the transport application unless the installation directory already holds it. The
 * request is pointed at the package location, the package is downloaded, and its transport folder
 * is copied into the installation directory. Selected keys are then carried over from the previous
 * installation's properties, and configuration runs either unattended or through the attended
 * path. Most helper calls go through private wrappers that, on first use, resolve a method handle
 * with the bootstrap method from a key and an encoded char string. Each wrapper then caches the
 * resulting call site, or the linkage error, in its own slot of Linkage.cells, and every later
 * call reuses that slot.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instalador: copia el plugin, conserva las propiedades de la instalacion anterior y lanza la configuracion.
 */
public class Installer implements es.zensavia.transport.updater.Step {
    private static final Logger logger = LoggerFactory.getLogger(Installer.class);
    /**
     * Property keys that copyProperties carries over from the previous installation; a key missing
     * from the previous file leaves the current value untouched.
     */
    private static final String[] keys = {"office.id", "office.name",
            "office.address", "server.user",
            "server.password", "printer.name",
            "terminal.id", "language"};

    /**
     * Returns true when the target is already installed or every step completes, and false only
     * when an IOException or ConfigurationException escapes a step; any other exception propagates
     * to the caller. Because Linkage.pass rethrows failures from the wrapped calls unchanged, an
     * IOException raised inside start, configure or another dynamically linked call is still
     * caught here at runtime.
     */
    @Override
    public final boolean execute(es.zensavia.transport.updater.a.UpdateRequest instData) {
        File installDir = instData.getInstallation();
        // The early return skips every step below, including the version lookup, so an existing
        // installation produces only this debug line.
        if (alreadyInstalled(installDir)) {
            logger.debug("Already installed in {}", installDir);
            return true;
        }
        try {
            info("Installing the transport application");
            // The recorded version is set to "0" before any file is touched, so a failure in a
            // later step leaves the request with that value as far as this method is concerned.
            instData.setInstalledVersion("0");
            // A malformed location string makes the URL constructor throw MalformedURLException,
            // which is an IOException and so ends the run with false.
            String srcURI = es.zensavia.transport.updater.util.ServerLocations.packageLocation(instData);
            instData.setPackageLocation(new URL(srcURI));
            // 1-Constructor
            info("1 - Preparing the download");
            // The Downloader is built after setPackageLocation; start then receives it as a plain
            // Object and invokes the target linked in cell 2 with it.
            Downloader excInst = new Downloader(instData);
            // 2-Bienvenida
            info("2 - Downloading the full package");
            start(excInst);
            // 3-Copiamos el Plugin
            info("3 - Copying the application");
            // copyPlugin reads from the package folder, so it follows the download step;
            // copyProperties then edits the conf file that this copy has just put in place.
            copyPlugin(instData);
            // 4-Copiamos las propierties
            info("4 - Keeping the previous installation's properties");
            copyProperties(instData);
            // 5-Configuramos
            info("5 - Configuring");
            // Unattended runs call prepare and then finish, both without arguments; otherwise
            // configure receives the whole request.
            if (instData.isUnattended()) {
                // Unattended
                prepare();
                finish();
            } else {
                // GUI
                configure(instData);
            }
            // 6-Acciones finales
            info("6 - Final actions");
            es.zensavia.transport.updater.util.StepUtils.pause();
            // The reported version comes from the installed application rather than from the "0"
            // stored on the request above.
            String output = es.zensavia.transport.updater.util.Application.installedVersion(instData);
            logger.debug("Installed version: {}", output);
            // append receives the builder and the version and returns a StringBuilder, and text
            // turns that builder into the String logged at info level.
            info(text(append(new StringBuilder("Installed version "), output)));
            return true;
        } catch (IOException | ConfigurationException e) {
            // The failure message is assembled the same way through errorText, appendError and
            // causeText and logged at info level, while the full exception goes to the error log.
            info(errorText(appendError(new StringBuilder("Installation failed: "), causeText(e))));
            logger.error("Installation failed", e);
            return false;
        }
    }

    /**
     * Copies the first directory in the package folder that matches the name "transport" into the
     * installation directory, then on Linux marks bin/start.sh executable. It throws IOException
     * when no entry qualifies, and the copy itself can throw IOException too; both reach execute's
     * catch.
     */
    private static void copyPlugin(es.zensavia.transport.updater.a.UpdateRequest instData) throws IOException {
        // Buscamos el directorio origen.
        File[] files = (File[]) listDirs(instData.getPackageFolder());
        File srcDir = null;
        // Entries are checked in the order listDirs returns them and the loop stops at the first
        // hit, so with two qualifying directories the earlier one wins.
        for (File file : files) {
            // isDir is checked first, so a plain file with the matching name is skipped.
            if (isDir(file) && matches(nameOf(file), "transport")) {
                srcDir = file;
                break;
            }
        }
        if (srcDir == null) {
            logger.error("The package holds no transport folder");
            throw new IOException("The package holds no transport folder");
        } else {
            logger.debug("Copying the application from {}", directoryPath(srcDir));
        }
        // Directorio destino
        File destDir = instData.getInstallation();
        // Copiamos el plugin
        FileUtils.copyDirectory(srcDir, destDir);

        // Establecemos los permisos de los scripts
        if (SystemUtils.IS_OS_LINUX) {
            // Only the Linux branch touches permissions, and the boolean returned by
            // makeExecutable is not checked, so the install goes on whatever it returns.
            File scriptDir = new File(destDir, "bin");
            File script = new File(scriptDir, "start.sh");
            makeExecutable(script, true);
        }
    }

    /**
     * Reads myoffice.properties from work/previous and from the installed conf directory, copies
     * each listed key that the previous file holds into the current one, and saves the current
     * file in place. Keys absent from the previous file keep the value shipped in the package. A
     * ConfigurationException from loading or saving reaches execute's catch.
     */
    private static void copyProperties(es.zensavia.transport.updater.a.UpdateRequest instData) throws ConfigurationException {
        logger.debug("Copying the previous installation's properties");

        // Leemos properties de la instalacion anterior
        File tmpDir = instData.getWork();
        File previousDir = new File(tmpDir, "previous");
        File previousPropertiesFile = new File(previousDir, "myoffice.properties");
        PropertiesConfiguration backProperties = new PropertiesConfiguration(previousPropertiesFile);

        // Leemos properties de la instalacion actual
        File installDir = instData.getInstallation();
        File configDir = new File(installDir, "conf");
        File currentPropertiesFile = new File(configDir, "myoffice.properties");
        PropertiesConfiguration actualProperties = new PropertiesConfiguration(currentPropertiesFile);

        // Volcamos los valores de las property
        for (String key : keys) {
            if (backProperties.containsKey(key)) {
                // getString yields a single string, so when the previous file holds several values
                // for a key only the first one is carried over.
                actualProperties.setProperty(key, backProperties.getString(key));
            }
        }
        // save writes back to the file this configuration was loaded from, the conf file under the
        // installation directory.
        actualProperties.save();
        logger.debug("Properties kept in {}", configPath(currentPropertiesFile));
    }

    /**
     * All progress messages go through this single info-level log call.
     */
    private static void info(String message) {
        logger.info(message);
    }

    //<editor-fold defaultstate="collapsed" desc="InvokeDynamic support">

    // Resuelve cada call site dinamico a partir de su descriptor cifrado
    private static Object bootstrap(Object lookup, Object key, Object type, Object data) {
        // Decodes data with a keystream seeded by key, then reads an owner class, a method name
        // and a method descriptor from the decoded chars. It looks the method up through the given
        // Lookup and returns a ConstantCallSite whose target is adapted to type. All four
        // parameters are Object so that Linkage.site can call it through invokeWithArguments with
        // a Lookup, a String key, a MethodType and a String.
        int state = 0;
        Exception failure = null;
        // state becomes 2 as the first statement of the try, so the body runs only once: success
        // returns from inside it, and any exception leaves the loop and reaches the
        // BootstrapMethodError at the end.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int mix0 = 0;
                int mix1 = 0;
                int mix2 = 0;
                int mix3 = 0;
                int[] seed = new int[4];
                int keyTries = 0;
                Exception keyError = null;
                char[] keyChars;
                // The first pass tries key as a char[]; a String key fails that cast, and because
                // keyTries is already 2 the second pass converts it with toCharArray.
                while (true) {
                    if (keyTries != 0) {
                        keyChars = ((String) key).toCharArray();
                        break;
                    }
                    try {
                        keyTries = 2;
                        keyChars = (char[]) key;
                    } catch (Exception ex) {
                        keyError = ex;
                        continue;
                    }
                    break;
                }
                // Each seed word packs two key chars, with the higher index in the upper 16 bits;
                // for example chars 'a' (0x61) at index 0 and 'b' (0x62) at index 1 give
                // 0x00620061. The key needs at least eight chars, or the index error ends in
                // BootstrapMethodError.
                seed[0] = keyChars[1] << 16 | keyChars[0];
                seed[1] = keyChars[3] << 16 | keyChars[2];
                seed[2] = keyChars[5] << 16 | keyChars[4];
                seed[3] = keyChars[7] << 16 | keyChars[6];
                int dataTries = 0;
                Exception dataError = null;
                char[] chars;
                // This is the same two-pass cast as for the key. With a String, decoding works on
                // the fresh array from toCharArray, while a char[] argument would be decoded in
                // place.
                while (true) {
                    if (dataTries != 0) {
                        chars = ((String) data).toCharArray();
                        break;
                    }
                    try {
                        dataTries += 2;
                        chars = (char[]) data;
                    } catch (Exception ex) {
                        dataError = ex;
                        continue;
                    }
                    break;
                }
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // At every eighth char (index 0, 8, 16, ...) the four accumulators run 48 more
                    // mixing rounds. They are never reset, so each block of eight chars gets
                    // keystream values that depend on all earlier rounds.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mix1 += mix0 + (mix0 << 6 ^ mix0 >> 8) + (seed[round % 4] + round);
                            mix0 += mix1 + (mix1 << 6 ^ mix1 >> 8) + (seed[round % 4] + round);
                            mix3 += mix2 + (mix2 << 6 ^ mix2 >> 8) + (seed[round % 4] + round);
                            mix2 += mix3 + (mix3 << 6 ^ mix3 >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Within a block, positions 0 and 4 take the high 16 bits of mix0 and
                    // positions 1 and 5 the low 16 bits of mix1, since the char cast drops the
                    // rest. Positions 2 and 6 take the high bits of mix2, and 3 and 7 the low bits
                    // of mix3. XOR undoes itself, so applying the same keystream twice restores
                    // the input.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mix3 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mix0 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mix1 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mix2 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mix3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // In the decoded layout, chars[0] selects the lookup kind and chars[1] is the
                // class name length, with the name starting at index 2. For a length of 5 the name
                // fills indexes 2 to 6 and index 7 holds the method name length n. The method name
                // then fills 8 to 7+n, and the descriptor runs from 8+n to the end.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                // A first char of 184 resolves a static method; any other value resolves a virtual
                // one, whose handle takes the receiver as its first parameter.
                switch (chars[0]) {
                    case 184:
                        target = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Installer.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Installer.class.getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the call-site type, for example casting the
                // Object parameters; an impossible conversion throws and also ends in
                // BootstrapMethodError.
                handle = target.asType((MethodType) type);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            // A ConstantCallSite fixes its target permanently, which is what lets the wrappers
            // keep it in Linkage.cells and reuse it.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use, then calls its target with argument and returns the boolean. The
     * (boolean) cast gives invokeExact the call type (Object)boolean, which must equal typeBoolObj
     * for both Linkage.site and invokeExact to accept it. A LinkageError while linking is stored
     * in the cell and rethrown by get on this and every later call.
     */
    private static boolean alreadyInstalled(Object argument) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "ba4c219cfe", typeBoolObj(), "\u053a\uaa11\u05e6\uaa7c\u05fa\uaa7c\u05a2\uaa74\u977f\u754d\u9756\u750a\u977c\u7506\u9716\u7506\u34e0\ud76a\u34eb\ud777\u34eb\ud72b\u34b1\ud759"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap itself, shared by every wrapper. A failed findStatic is
     * turned into a LinkageError by Linkage.failure, so it is cached like any linking error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Installer.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * This type must match bootstrap's four Object parameters and Object return, or findStatic
     * fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (Object)boolean type is shared by alreadyInstalled and isDir.
     */
    private static MethodType typeBoolObj() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 2; no result is used, so the call type is (Object)void, matching typeVoidObj, which
     * configure also uses.
     */
    private static void start(Object argument) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "5af5db2143", typeVoidObj(), "\uc57f\u2c47\uc5ac\u2c1e\uc5e7\u2c17\uc5ac\u2c03\ue0db\u3ada\ue0de\u3ad2\ue0c9\u3a95\ue0dc\u3ac9\ue97f\u3e33\ue96d\u3e2d\ue971\u3e2f\ue96a\u3e73\ua294\u84ec\ua285\u84fd\ua295\u84f9\ua293\u84b2\u57a7\uc46a\u5780\uc42b\u57b3\uc42a\u57a8\uc42b\u1b06\uc49d\u1b02\uc48b\u1b6f\uc49d\u1b08\uc48e\u10f4\uecc4\u10f5\uecc9\u10fe\uec80\u10b3\uecfe"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeVoidObj() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3; with no arguments the call type is ()void from typeVoid, which finish in cell 4
     * shares.
     */
    private static void prepare() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2cff136c04", typeVoid(), "\u4f8c\u4e1d\u4f51\u4e40\u4f1a\u4e49\u4f51\u4e5d\uad10\u7db9\uad15\u7db1\uad02\u7df6\uad17\u7daa\u7405\u8bc9\u7417\u8bd7\u740b\u8bd5\u7410\u8b89\u8ae0\ue40f\u8af1\ue41e\u8ae1\ue41a\u8ae7\ue451\u2ff4\u6a93\u2fe8\u6a8b\u2faf\u6aa6\u2ff1\u6a97\ud851\u43a6\ud85e\u43ae\ud849\u43a6\ud852\u43a1\u32c6\ubbab\u32b9\ubbb7\u32bd\ubb8b\u32a8\ubbaa\ue41b\u5403\ue40e\u540f\ue445\u5443\ue43b"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeVoid() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void finish() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "f78dc674d4", typeVoid(), "\uf0e8\ucdd0\uf035\ucd8d\uf07e\ucd84\uf035\ucd90\u4c42\ua4db\u4c47\ua4d3\u4c50\ua494\u4c45\ua4c8\ube41\u367f\ube53\u3661\ube4f\u3663\ube54\u363f\uc490\u682f\uc481\u683e\uc491\u683a\uc497\u6871\uab70\u904a\uab6c\u9052\uab2b\u907f\uab75\u904e\u07ce\u837a\u07c1\u8372\u07d6\u837a\u07cd\u837d\ua6ba\u6d39\ua6c2\u6d2b\ua6c4\u6d3e\ua6e5\u6d2f\u5120\u8a42\u513b\u8a57\u5137\u8a1c\u517b\u8a62"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; it receives the whole request in the attended branch of execute.
     */
    private static void configure(Object argument) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "f3520a7d5d", typeVoidObj(), "\uf8cb\ucbf7\uf816\ucbaa\uf85d\ucba3\uf816\ucbb7\u44ff\u4d47\u44fa\u4d4f\u44ed\u4d08\u44f8\u4d54\u3dd8\ud72e\u3dca\ud730\u3dd6\ud732\u3dcd\ud76e\u1325\u7cfd\u1334\u7cec\u1324\u7ce8\u1322\u7ca3\u6760\ucf7d\u677c\ucf65\u673b\ucf48\u6765\ucf79\u3b5b\ubbd8\u3b54\ubbd0\u3b43\ubbd8\u3b58\ubbdf\u39fc\u35b4\u398d\u35a6\u398b\u35b3\u39d1\u358b\u47b0\uc3a3\u47fa\uc3aa\u47b0\uc3be\u47a6\uc3b1\ue31f\ua7f6\ue308\ua7b0\ue31d\ua7ed\ue308\ua7f1\ud0f0\u7dd6\ud0ec\u7dd4\ud0f7\u7d89\ud0f6\u7dd6\u248f\u11bf\u249f\u11bb\u2499\u11f1\u248a\u11f1\u0d22\ua3eb\u0d13\ua3fa\u0d03\ua3fe\u0d25\ua3fe\u5120\ueba5\u5134\ueba3\u5125\uebeb\u5178\ueb86"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; the (String) cast makes the call type (Object)String, the typeStringObj also used by
     * errorText, causeText, nameOf, directoryPath and configPath.
     */
    private static String text(Object argument) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "e082414e7b", typeStringObj(), "\u08f0\u6398\u082c\u63ee\u0830\u63ee\u0868\u63e3\u5ffb\uc48a\u5ffd\uc4ca\u5fc9\uc490\u5fe8\uc48d\ue0b8\u8400\ue094\u8412\ue0bf\u840b\ue0b2\u8402\u4c9b\u8abb\u4c9d\u8adc\u4cba\u8ac7\u4c9b\u8ada\u445d\uc212\u441b\uc25c\u447f\uc21f\u4452\uc203\ucd98\u5351\ucd95\u531f\ucd97\u5319\ucdd6\u532d\u7f90\ufb60\u7f8d\ufb7c\u7f83\ufb29"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeStringObj() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 7 takes two Object parameters and returns a StringBuilder, as typeSbObjObj declares.
     * appendError in cell 9 has the same shape but its own encoded target.
     */
    private static StringBuilder append(Object builder, Object value) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "177241c4d2", typeSbObjObj(), "\ubd4e\ua3b9\ubd92\ua3cf\ubd8e\ua3cf\ubdd6\ua3c2\u5aca\u94c2\u5acc\u9482\u5af8\u94d8\u5ad9\u94c5\ubc63\ue178\ubc4f\ue16a\ubc64\ue173\ubc69\ue17a\ufab6\udf4a\ufaa5\udf3c\ufab4\udf29\ufaaa\udf28\ua4ae\u9acc\ua4ec\u9ae1\ua4f0\u9ae1\ua4a9\u9aec\u7c20\u75af\u7c26\u75ee\u7c12\u75b5\u7c33\u75a8\ubfe5\u6a85\ubfb0\u6acb\ubfc7\u6a88\ubfea\u6a94\u7250\u2792\u725d\u27dc\u725f\u27da\u721e\u27ee\u8bb9\u0e3e\u8ba4\u0e22\u8baa\u0e0e\u8bb8\u0e25\uf7f6\uda91\uf7ff\uda87\uf7a1"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeSbObjObj() {
        Class<?>[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 8 is reached only from execute's failure path, so it links on the first failed install.
     */
    private static String errorText(Object argument) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "03de136a0a", typeStringObj(), "\u3351\u84d6\u338d\u84a0\u3391\u84a0\u33c9\u84ad\u2c2b\u7a5f\u2c2d\u7a1f\u2c19\u7a45\u2c38\u7a58\u6ff2\u0ae8\u6fde\u0afa\u6ff5\u0ae3\u6ff8\u0aea\ue90c\ube2d\ue90a\ube4a\ue92d\ube51\ue90c\ube4c\u8f1e\u0efa\u8f58\u0eb4\u8f3c\u0ef7\u8f11\u0eeb\u058c\uca84\u0581\ucaca\u0583\ucacc\u05c2\ucaf8\udccd\u6c46\udcd0\u6c5a\udcde\u6c0f"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder appendError(Object builder, Object value) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4e6c3674d7", typeSbObjObj(), "\ub738\u185d\ub7e4\u182b\ub7f8\u182b\ub7a0\u1826\u956d\u7273\u956b\u7233\u955f\u7269\u957e\u7274\u1bad\uf509\u1b81\uf51b\u1baa\uf502\u1ba7\uf50b\u91dd\u542a\u91ce\u545c\u91df\u5449\u91c1\u5448\u0ac4\ubd24\u0a86\ubd09\u0a9a\ubd09\u0ac3\ubd04\u71d2\ufb69\u71d4\ufb28\u71e0\ufb73\u71c1\ufb6e\u5fe7\u81f5\u5fb2\u81bb\u5fc5\u81f8\u5fe8\u81e4\u6fcf\u6a7e\u6fc2\u6a30\u6fc0\u6a36\u6f81\u6a02\ubef2\u964c\ubeef\u9650\ubee1\u967c\ubef3\u9657\u1982\u5ab6\u198b\u5aa0\u19d5"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; it receives the caught exception as a plain Object.
     */
    private static String causeText(Object argument) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "42e05a2471", typeStringObj(), "\u5a03\ud98f\u5adf\ud9fd\u5ac3\ud9fd\u5a9b\ud9f0\u77be\u7afd\u77b8\u7abd\u778b\u7afb\u77ad\u7afc\u152f\u2e46\u153a\u2e4b\u153d\u2e2d\u153f\u2e42\u0581\uff7c\u0590\uff42\u0586\uff50\u0592\uff54\ucb35\u6671\ucb51\u6632\ucb7c\u662e\ucb7c\u6677\u9736\ubfa1\u9734\ubfa7\u9775\ubf93\u972e\ubfb2\ua6a6\u0e27\ua6a8\u0e72"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11 returns its result typed as Object, so copyPlugin casts it to File[], and any other
     * array type raises ClassCastException there.
     */
    private static Object listDirs(Object argument) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "849a099fc2", typeObjObj(), "\u8630\uc32a\u86ec\uc347\u86f0\uc347\u86a8\uc34f\ua207\ub61b\ua22e\ub65c\ua204\ub650\ua261\ub659\u8400\ueeb2\u841d\uee87\u8400\ueead\u840c\ueeb2\u110b\u9947\u1178\u9922\u1149\u990f\u1155\u990f\uba1d\uc3b4\uba5d\uc3f2\uba74\uc3b4\uba5e\uc3b8\u9364"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeObjObj() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 12; it has the same (Object)boolean type as alreadyInstalled.
     */
    private static boolean isDir(Object argument) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "a984e6c05b", typeBoolObj(), "\ue140\u89dd\ue19c\u89b0\ue180\u89b0\ue1d8\u89b8\ucc36\u1f73\ucc1f\u1f34\ucc35\u1f38\ucc52\u1f34\ufa15\u17e6\ufa0f\u17d0\ufa03\u17c1\ufa12\u17cd\u01c9\udc5a\u0193\udc0a\u01e1"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The (Object,Object)boolean type is used only by matches.
     */
    private static MethodType typeBoolObjObj() {
        Class<?>[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 13; copyPlugin passes the entry name first and the literal "transport" second.
     */
    private static boolean matches(Object value, Object expected) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "c829adcc5c", typeBoolObjObj(), "\u4e6d\u04a5\u4eb1\u04d4\u4ead\u04d4\u4ef5\u04d9\u2fcf\udf00\u2fc9\udf40\u2ffd\udf1a\u2fdc\udf07\u059f\u97ae\u05f7\u97ac\u0580\u97bc\u0590\u97a5\u5a86\u485f\u5ab9\u481d\u5a94\u4801\u5a94\u4858\u3aea\u09ea\u3ae8\u09ec\u3aa9\u09c4\u3ae4\u09e1\ufbf6\uc253\ufbe7\uc20b\ufbba\uc26a"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value, expected);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; its String result feeds matches in copyPlugin.
     */
    private static String nameOf(Object argument) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9230a42e4f", typeStringObj(), "\u7e36\u19be\u7eea\u19d3\u7ef6\u19d3\u7eae\u19db\u0929\ua6b8\u0900\ua6ff\u092a\ua6f3\u0941\ua6f1\u1f1b\udb91\u1f30\udb84\u1f13\udb80\u1f56\udbcc\ud355\u791b\ud378\u7907\ud378\u795e\ud375\u7910\u223b\ub613\u227a\ub627\u2221\ub606\u223c\ub61a\uceab\u260d"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; it is used only for the debug message before the copy.
     */
    private static String directoryPath(Object argument) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "c64b0c421f", typeStringObj(), "\ue687\u48e6\ue65b\u488b\ue647\u488b\ue61f\u4883\ua279\u550a\ua250\u554d\ua27a\u5541\ua219\u5543\u6e69\ud1a6\u6e4d\ud1b0\u6e7f\ud1bd\u6e60\ud1a7\ub168\u8fa1\ub14c\u8fa5\ub168\u8fac\ub134\u8fed\uf41d\u414a\uf430\u4156\uf430\u410f\uf43d\u4141\uc55f\ucd58\uc51e\ucd6c\uc545\ucd4d\uc558\ucd51\u82b7\u7bc0"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16 keeps the flag as a primitive boolean in the call type, as typeBoolObjBool declares,
     * so invokeExact passes it unboxed.
     */
    private static boolean makeExecutable(Object file, boolean flag) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4fc91e28fc", typeBoolObjBool(), "\ua702\u6418\ua7de\u6475\ua7c2\u6475\ua79a\u647d\u00b1\u4cb6\u0098\u4cf1\u00b2\u4cfd\u00d3\u4ceb\u9d99\u89b0\u9db9\u89bc\u9d99\u89a7\u9d89\u89b0\uf201\uf232\uf20c\uf235\uf248\uf20a\uf249\uf20a"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(file, flag);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typeBoolObjBool() {
        Class<?>[] parameters = new Class[]{Object.class, Boolean.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 17, the last of the 18 slots, is used for the debug line after the properties are
     * saved.
     */
    private static String configPath(Object argument) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "7b7955bbc4", typeStringObj(), "\ufdbf\u5f5c\ufd63\u5f31\ufd7f\u5f31\ufd27\u5f39\uee5d\u5437\uee74\u5470\uee5e\u547c\uee3d\u547e\u0be8\u0837\u0bcc\u0821\u0bfe\u082c\u0be1\u0836\u68e8\uc7e6\u68cc\uc7e2\u68e8\uc7eb\u68b4\uc7aa\u3563\u8cbc\u354e\u8ca0\u354e\u8cf9\u3543\u8cb7\u298c\u9265\u29cd\u9251\u2996\u9270\u298b\u926c\ud401\u9cea"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one linking outcome, either a value or a LinkageError, and the shared table of
     * outcomes indexed by cell number.
     */
    private static final class Linkage {
        /**
         * There are eighteen slots, one for each cell number 0 to 17 used by the wrappers; an
         * index outside this range throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when two threads link the same cell
            // at once the first stored outcome wins and both callers read it back here.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The cached error is rethrown on every call, so a cell that failed to link keeps failing
         * without retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap handle with the lookup, key, expected type and encoded data. The
         * result is returned only when it is a CallSite whose target type equals arguments[2], the
         * type the wrapper later uses with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first of type
         * MethodHandles.Lookup. Its result then goes through an identity handle for the class in
         * arguments[2], which converts it to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match
         * the exception type. Its cause is the original cause or, when there is none, the
         * exception itself; for example, a NoSuchMethodException without a cause becomes a
         * NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            }

            return error;
        }

        /**
         * The cast to T is erased, so the throwable leaves unchanged even when it is checked; the
         * RuntimeException return type only lets callers write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    //</editor-fold>
}
