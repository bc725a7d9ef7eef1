package es.zensavia.transport.updater.b;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureServerSocketProvider {
    private static final Logger LOG;
    private static boolean useSsl;
    private int port;

    public final ServerSocket create() {
        try {
            ServerSocket socket = null;
            if (useSsl) {
                try {
                    // Obtén el password de la llave privada
                    char[] password = (char[]) toObject(a$a.A(""));
                    final KeyStore keyStore = getKeyStore(a$a.A(""));
                    final InputStream input = new ByteArrayInputStream(Base64.decodeBase64((byte[]) getEncodedKey(a$a.A(""))));
                    // Carga el password y el certificado
                    loadKeyStore(keyStore, input, password);
                    final KeyManagerFactory keyManagerFactory = getKeyManagerFactory(a$a.A(""));
                    initKeyManagers(keyManagerFactory, keyStore, password);
                    // Delego la lista de certificados en un trustManagerFactory
                    final TrustManagerFactory trustManagerFactory = getTrustManagerFactory(a$a.A(""));
                    initTrustManagerFactory(trustManagerFactory, keyStore);
                    // Inicializo un contexto SSL para establecer llaves, opciones de configuración.
                    final SSLContext sslContext = getSslContext(a$a.A(""));
                    initSslContext(sslContext, (KeyManager[]) getKeyManagers(keyManagerFactory), (TrustManager[]) getTrustManagers(trustManagerFactory), null);
                    // Obtengo el socket seguro.
                    final SSLServerSocketFactory sslServerSocketFactory = getServerSocketFactory(sslContext);
                    final SSLServerSocket socketServidor = (SSLServerSocket) createServerSocket(sslServerSocketFactory, port);
                    LOG.debug(a$a.A(""),
                                    boxPort(port));
                    setNeedClientAuth(socketServidor, true);
                    socket = socketServidor;
                } catch (final CertificateException | KeyStoreException | SecurityException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException e) {
                    LOG.error(a$a.A(""), e);
                    throw new IllegalStateException(e);
                }
            }
            else {
                socket = new ServerSocket(port);
            }
            return socket;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void setPort(final int port) {
        this.port = port;
    }

    // Descifra la descripción del método destino con la clave derivada del nombre y enlaza el call site.
    private static Object bootstrap(Object lookup, Object name, Object type, Object encoded) {
        try {
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            char[] chars;
            if (name instanceof char[]) {
                chars = (char[]) name;
            } else {
                chars = ((String) name).toCharArray();
            }
            int[] ks = new int[]{chars[1] << 16 | chars[0], chars[3] << 16 | chars[2], chars[5] << 16 | chars[4], chars[7] << 16 | chars[6]};
            char[] chars2;
            if (encoded instanceof char[]) {
                chars2 = (char[]) encoded;
            } else {
                chars2 = ((String) encoded).toCharArray();
            }
            int length = chars2.length;
            for (int s7 = 0; s7 < length; s7++) {
                if (s7 % 8 == 0) {
                    for (int i = 0; i <= 47; i++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (ks[i % 4] + i);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (ks[i % 4] + i);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (ks[i % 4] + i);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (ks[i % 4] + i);
                    }
                }
                switch (s7 % 8) {
                    case 0:
                        chars2[s7] = (char) ((s0 >> 16) ^ chars2[s7]);
                        break;
                    case 1:
                        chars2[s7] = (char) (s1 ^ chars2[s7]);
                        break;
                    case 2:
                        chars2[s7] = (char) ((s2 >> 16) ^ chars2[s7]);
                        break;
                    case 3:
                        chars2[s7] = (char) (s3 ^ chars2[s7]);
                        break;
                    case 4:
                        chars2[s7] = (char) ((s0 >> 16) ^ chars2[s7]);
                        break;
                    case 5:
                        chars2[s7] = (char) (s1 ^ chars2[s7]);
                        break;
                    case 6:
                        chars2[s7] = (char) ((s2 >> 16) ^ chars2[s7]);
                        break;
                    case 7:
                        chars2[s7] = (char) (s3 ^ chars2[s7]);
                        break;
                    default:
                        break;
                }
            }
            Class<?> cls = Class.forName(new String(chars2, 2, chars2[1]));
            MethodHandle handle;
            switch (chars2[0]) {
                case '\u00b8':
                    handle = ((MethodHandles.Lookup) lookup).findStatic(cls, new String(chars2, chars2[1] + 3, chars2[chars2[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars2, chars2[1] + chars2[chars2[1] + 2] + 3, chars2.length - (chars2[1] + chars2[chars2[1] + 2] + 3)), SecureServerSocketProvider.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(cls, new String(chars2, chars2[1] + 3, chars2[chars2[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars2, chars2[1] + chars2[chars2[1] + 2] + 3, chars2.length - (chars2[1] + chars2[chars2[1] + 2] + 3)), SecureServerSocketProvider.class.getClassLoader()));
                    break;
            }
            return new ConstantCallSite(handle.asType((MethodType) type));
        } catch (final Exception e) {
            throw new BootstrapMethodError();
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static Object toObject(final Object content) {
            Linkage callSite = Linkage.cells.get(0);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", objectType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 0, null, error);
                }
            }
            try {
                return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(content);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage callSite = Linkage.cells.get(1);
        if (callSite == null) {
            try {
                callSite = Linkage.keep((int) 1, MethodHandles.lookup().findStatic(SecureServerSocketProvider.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                callSite = Linkage.keep((int) 1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                callSite = Linkage.keep((int) 1, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType objectType() {
        return MethodType.methodType(Object.class, Object.class);
    }

    private static KeyStore getKeyStore(final Object stringType) throws KeyStoreException {
            Linkage callSite = Linkage.cells.get(2);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", keyStoreGetterType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 2, null, error);
                }
            }
            try {
                return (KeyStore) ((CallSite) callSite.get()).getTarget().invokeExact(stringType);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType keyStoreGetterType() {
        return MethodType.methodType(KeyStore.class, Object.class);
    }

    private static Object getEncodedKey(Object manager) {
            Linkage callSite = Linkage.cells.get(3);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", objectType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 3, null, error);
                }
            }
            try {
                return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(manager);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static void loadKeyStore(final Object o0, final Object o1, final char[] array) throws CertificateException, NoSuchAlgorithmException {
            Linkage callSite = Linkage.cells.get(4);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", loadType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 4, null, error);
                }
            }
            try {
                ((CallSite) callSite.get()).getTarget().invokeExact(o0, o1, array);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType loadType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class, char[].class);
    }

    private static void initKeyManagers(final Object content, final Object key_MANAGER_ALGORITHM, final char[] array) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            Linkage callSite = Linkage.cells.get(5);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", loadType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 5, null, error);
                }
            }
            try {
                ((CallSite) callSite.get()).getTarget().invokeExact(content, key_MANAGER_ALGORITHM, array);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static KeyManagerFactory getKeyManagerFactory(final Object mac_ALGORITHM) throws NoSuchAlgorithmException {
            Linkage callSite = Linkage.cells.get(6);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", keyManagerFactoryType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 6, null, error);
                }
            }
            try {
                return (KeyManagerFactory) ((CallSite) callSite.get()).getTarget().invokeExact(mac_ALGORITHM);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType keyManagerFactoryType() {
        return MethodType.methodType(KeyManagerFactory.class, Object.class);
    }

    private static void initTrustManagerFactory(final Object md, final Object mac) throws KeyStoreException {
            Linkage callSite = Linkage.cells.get(7);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", voidObjectObjectType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 7, null, error);
                }
            }
            try {
                ((CallSite) callSite.get()).getTarget().invokeExact(md, mac);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType voidObjectObjectType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }

    private static TrustManagerFactory getTrustManagerFactory(final Object bS) throws NoSuchAlgorithmException {
            Linkage callSite = Linkage.cells.get(8);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", trustManagerFactoryType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 8, null, error);
                }
            }
            try {
                return (TrustManagerFactory) ((CallSite) callSite.get()).getTarget().invokeExact(bS);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType trustManagerFactoryType() {
        return MethodType.methodType(TrustManagerFactory.class, Object.class);
    }

    private static void initSslContext(final Object dec, final KeyManager[] array, final TrustManager[] array2, final Object enc) throws KeyManagementException {
            Linkage callSite = Linkage.cells.get(9);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", sslContextInitType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 9, null, error);
                }
            }
            try {
                ((CallSite) callSite.get()).getTarget().invokeExact(dec, array, array2, enc);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType sslContextInitType() {
        return MethodType.methodType(Void.TYPE, Object.class, KeyManager[].class, TrustManager[].class, Object.class);
    }

    private static SSLContext getSslContext(final Object secret) throws NoSuchAlgorithmException {
            Linkage callSite = Linkage.cells.get(10);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", sslContextType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 10, null, error);
                }
            }
            try {
                return (SSLContext) ((CallSite) callSite.get()).getTarget().invokeExact(secret);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType sslContextType() {
        return MethodType.methodType(SSLContext.class, Object.class);
    }

    private static Object getKeyManagers(final Object providerTypee) {
            Linkage callSite = Linkage.cells.get(11);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", objectType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 11, null, error);
                }
            }
            try {
                return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(providerTypee);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static Object getTrustManagers(Object fmd) {
            Linkage callSite = Linkage.cells.get(12);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", objectType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 12, null, error);
                }
            }
            try {
                return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(fmd);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static ServerSocket createServerSocket(final Object isk1, final int serverSocketPort) {
            Linkage callSite = Linkage.cells.get(13);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", serverSocketType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 13, null, error);
                }
            }
            try {
                return (ServerSocket) ((CallSite) callSite.get()).getTarget().invokeExact(isk1, serverSocketPort);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType serverSocketType() {
        return MethodType.methodType(ServerSocket.class, Object.class, Integer.TYPE);
    }

    private static SSLServerSocketFactory getServerSocketFactory(final Object iid) {
            Linkage callSite = Linkage.cells.get(14);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", serverSocketFactoryType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 14, null, error);
                }
            }
            try {
                return (SSLServerSocketFactory) ((CallSite) callSite.get()).getTarget().invokeExact(iid);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType serverSocketFactoryType() {
        return MethodType.methodType(SSLServerSocketFactory.class, Object.class);
    }

    private static Integer boxPort(int port) {
            Linkage callSite = Linkage.cells.get(15);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", boxType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 15, null, error);
                }
            }
            try {
                return (Integer) ((CallSite) callSite.get()).getTarget().invokeExact(port);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType boxType() {
        return MethodType.methodType(Integer.class, Integer.TYPE);
    }

    private static void setNeedClientAuth(Object o, boolean flag) {
            Linkage callSite = Linkage.cells.get(16);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep((int) 16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "", setClientAuthType(), ""), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep((int) 16, null, error);
                }
            }
            try {
                ((CallSite) callSite.get()).getTarget().invokeExact(o, flag);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    private static MethodType setClientAuthType() {
        return MethodType.methodType(Void.TYPE, Object.class, Boolean.TYPE);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            LinkageError error = this.error;
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodHandle mh = bootstrap;
                if (bootstrap.type().parameterCount() >= 2 && mh.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> cls = (Class<?>) args[2];
                    MethodHandle identity = MethodHandles.identity(cls);
                    Object invoked = mh.invokeWithArguments(args);
                    return identity.invoke(invoked);
                }
                throw new BootstrapMethodError();
            } catch (final Error e) {
                throw e;
            } catch (final Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if ((((CallSite) site).getTarget()).type().equals(args[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (final Error e) {
                throw e;
            } catch (final Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError cause;
            if (error.getCause() instanceof LinkageError) {
                cause = (LinkageError) error.getCause();
            } else {
                cause = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    cause = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    cause = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    cause = new NoSuchFieldError(error.getMessage());
                }
                Throwable cause2 = error.getCause();
                if (error.getCause() == null) {
                    cause2 = error;
                }
                cause.initCause(cause2);
            }
            return cause;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    static {
        useSsl = true;
        LOG = LoggerFactory.getLogger(SecureServerSocketProvider.class);
    }
}
