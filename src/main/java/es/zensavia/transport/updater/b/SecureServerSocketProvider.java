/*
 * Builds the server socket for a command port: when the static flag is on, it assembles a TLS
 * server socket from a PKCS12 key store carried inline as Base64 text and requires clients to
 * present a certificate; otherwise it opens a plain ServerSocket. Each platform step (key store,
 * factories, context, socket, logging argument) goes through a private static helper that, on
 * first use, links a call site through the private bootstrap method and caches it in its own slot
 * of Linkage.cells, so later calls reuse the same target. The port field is read as it stands when
 * create runs, so setPort has to come first. Failures from the helpers reach the caller unchanged
 * through sneakyThrow and Linkage.pass, apart from the key and certificate exceptions that create
 * wraps itself.
 */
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

/**
 * Keeps one port per instance, while the SSL flag, the logger and every linked call site are
 * static and shared by all instances and threads.
 */
public class SecureServerSocketProvider {
    private static final Logger LOG;
    /**
     * Written only by the static initializer in this class; create reads it on each call to choose
     * between the TLS branch and the plain socket.
     */
    private static boolean useSsl;
    /**
     * Stays 0 until setPort runs, and is passed unchanged to either the plain ServerSocket
     * constructor or the factory helper.
     */
    private int port;

    /**
     * Returns a new socket on every call, which the caller then owns and must close. In the TLS
     * branch the order matters: the store is loaded before the key manager factory is initialized
     * from it, both factories are initialized before their manager arrays are read, and the
     * context is initialized before its server socket factory is taken; moving a step earlier
     * would hand an uninitialized object to the next one.
     */
    public final ServerSocket create() {
        try {
            ServerSocket socket = null;
            if (useSsl) {
                try {
                    // Obtén el password de la llave privada
                    char[] password = (char[]) toObject("zensavia-updater");
                    // The type string is passed through unchanged; the result is already typed as
                    // KeyStore by the helper.
                    final KeyStore keyStore = getKeyStore("PKCS12");
                    // The Base64 text goes through getEncodedKey first, and the cast demands a
                    // byte[] back; decodeBase64 turns that into raw store bytes, which are read
                    // from memory rather than from a file.
                    final InputStream input = new ByteArrayInputStream(Base64.decodeBase64((byte[]) getEncodedKey("MIINhgIBAzCCDTAGCSqGSIb3DQEHAaCCDSEEgg0dMIINGTCCBbAGCSqGSIb3DQEHAaCCBaEEggWdMIIFmTCCBZUGCyqGSIb3DQEMCgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFARTpFMs1p/RMFKyVZXs8JXUvKqQAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQWtMfSLitsVnihXCaXBwWEgSCBNBsHdPEKsSWft6pFs4Nh4YrT4bJf6ss54aC1x3JyIKCs9/K6EsnJGmNveCeQqUgtU2/o3c8LTuE4TEANg9KozFM8ECYyJ+jW3/kJz9Di16/tbEpwWJHMn9c5ML9fByyurZH9H7DL+FXAhkdzEk/tVojikXiCgnSLcGz22/ZJmaJjxscw5cx1HX81tGqz9CeEqikiCYFP8cmmIZ2KBVZeT4ho3uTVF7yXeuWlFbGt3aj88O5DgSU443QaNYLbTELw0lLMxxalmYL9Tj/9luA0dL949W3dys9hBCUlP4JhLzyiYhXapIFqRNH14aCi/8Qu2SgJp1ODpeDkwChyF6CknA7UT8CNPRVbJARWSCNpDQI8rtTpMVHF0oq7LxvXPVh0gRt+/ZwVagn6hpD4VxBV5G9yRcLTGePEKK7CPc9W4nLQDO010fQ5Y/wWWUGUXnYDxUnzmBu036/1fVQ0WIZYy+Pyenj/dJdF94Lj4dgOcCEfH4pCn+BuyRwxdU9Uz2tPGAW5iuTwMDx9EBeTqOA164TFUU07KroRjoF7LmvXfwRJhTHT18mUmidNcSqKk3JBRsyb5Nck21H39kpS/3k6KLl59/SIzNsb4Lv/YeF/8T12JX/syeTzOFHbblcEReEKapwpF5zTDzyHo/UoBV2lkSh6zAanxCXNH+3uOas8AkVw6FNxekDO9S9JkNz+RWSedHCtgh4c0NoiVkBunybNtmQ/7UQMxLwF1oKr5G2L0rvON5qt2fSsg2PQh+icn9QQFpqC3TMHm4EG3yH4ZG/ZU+ZITY/GA8OtMg6fiqz8dgINJDzhQoSL+fB0Bls/1hOIbEH69u/i7jVGsiFjtU5DucFXIXYHGhTJ8dBr7WuuQtbSOHXL5+Reh1BQewvLwbyJO4ZYr/wrVNeyp+Ybyj8hDVXM5iaa+fmbhNnQDosGUmAAnepDJziqHtn6BbeMCjByBXpALUfnPi9FJtWLZ4fiDCnrN/j06fS7bcq8C8ShMd9fEoA7y6Yo4C/9rrLEv2/cb01a3shZFFN4Uc0v2hrLgp9rx+ZpzI82Ew2kvhUjZjL9xp2NW16soxEzaPyQxV3Nc4lW81Nn2z2KJVa4FdamoCuTMZpZ4RXFnh2+rZQc80n0WsdVLUQjxAX10et8uqoJLAr9KwqEUfJMGL9AeVfaIOpf8CqXvWA1eggBIOQt6qJfgYl7XP5ktRvBsDi0BM3kmsRzqdH9jn4axLgNHlijJcjqU/DoXcgv+ou7rYCxRNs0Ru95IV6MIxbDFe3bUwwR/Yg0QXF6a0T0Wji0rieeJCKto+BKRrm996lMMKXUTA5wxxkOOYEUkd/m8pcesJ1ZQvXUhDLYm0TjfLP0N3/u5G0k8TLIZUFoZWWu5OVlBtHYmzrbZ8bZ+VcapLWiKrX3N45dYJsJsZTbz9G+DNH2u5GSaQO+WS1gWc7eXHXeuje1nvVbiKoGbY68nlinN30eBeDdUdebsUMNbHJG4CjxUr0NfOthCwbJkVm02NTDdmPRb1g8xiYQYjgdHXVQRAEuyjLa7t988FWu2vlqyoLUymwhixfn0aRGZmxmlxqkKMild6KGoAXgaTFXxlXnpWQWnyVAsNVJTNnYJiZPM7KZgasvKw+jPP0nJ+tPzr0AT/U1TFCMB0GCSqGSIb3DQEJFDEQHg4AdQBwAGQAYQB0AGUAcjAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk2OTQ0NzUyOTYwMIIHYQYJKoZIhvcNAQcGoIIHUjCCB04CAQAwggdHBgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFOVQKfjpMYlUiQ3qpypDwt6XMFFwAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQguUUWd7e7KTAAro0cQA6O4CCBtA2wlzR7xfPMUqWT4H5gyOz9pZa3rGgVHBKssaSkEwQxmUjx4ooSYXDw7t6/59dAG6xAwyp4fN1srAYwuxp+Ls9XPmskbuhNO+YGecl74pF0YqCaEDSdw/GaXZbZfmWIlG1qfKoqphQjK6QpFPwCkO2zhrvITglMNxUbYB+8v1rDfTGLf/pfL/3UkuuEYMp84PxRi49cGwHQSgC6hLFU6GyKL7W+ijxXvGt2BI/Ze36zbwEkC7uItXIL956dUkYASuQZOd7MPtX1RzeNeaotx/S1nP6jC8puERGAOlPPZJHCKrPpA/R7JZbYkP127hbNB6nURSEHRcSk1cL6/sHHSqfPMWK1jNhtcD40qPBJsKX6jCVudEq4OMHZwtBvsap+pEINuYtLfdLOI0eRmQFZIxWz1yZDpycIpbIr92lHC0F6Pt/zEvuv14diwTVsy/9P/dZkZgsp9UnUNxkmMKBeZCI51N/UxJHdVBkf28ODYJhK5Z4nWxBSHVDiLS1gqRQfP7rcBUQTicr+WUF0nal31Wc8K1whEARuncyPN90hDHv61vhc7SkOGnJMV7L+RSu9RiirAbLs+I+ASe6AWtstiC2zmy8N0AQI6aWTA4uSB9aFhFNFHBZwfW5Sc6KGo+Pvb6j+Uzgcs6CVSALU/4QztetNhxKk2KDWLGLlbvhpTJVlL3HsKJoQ4vAYyNkS+qW/tMszzn/wu9yEPVFk4xRxWCPe0C/4N4cgY2gjH1XPUGADq1PyX1SpSAM+14UCaJCuLNMQaAkOgi+N2q4dZYw1jBk+ir06WewMqlenf+reXKT7t3AZQ2wqyxmRPgjy2xIXsAnDN5ZTL/mLXFTkakvU73HBw4+s6JsNb7wy1eke0BgrBw1FqPP8f35K6mEsusrq6CZuTTpTtxnvjShVL1gM2B3PHOXOa+kJVXlEwYIW30eW/PPy8rYn6noM2ENcI4QqrssaPDtSlhSJkNjxDSBj67Kq9Pc7zLMYR7bMvY8cmr/QEWBgY7+tI3PD/SZxsjoYzuY000dilxkCMdLEfBB0oSlXZM9kISkCYSguPCwKxKQYEKn/RCtwDobimnZ02YRmaIygCkHO31AWpk+GbkAqHtWA8O8S8xHJcrrC/hXb910G01aqunoOLxoouyPhIPs537Jms/xA7sBh8IaPRQWgasFz1phyY+dBV+e7X51z3cq8dtIBJB7XWjivftLWT7b+PD9RcdAhAgs9kT9e5wo/ZZ0fIw6wXJkOYPvj0kvG22+7fDB8khnsMDNo6zq6bao1hElmBJmlmjKpW7kPszE2mhs+TLRHpOtKROv+PnTSO5eDjSGQDSGwnL1DHHtEdiMtsrjCmbLXggHJnpL40oQnhh9BtNwXg+ou1glXEY2KhEhz933kNgaDgCJA8PwbW5heAbpDsZ3xBf3Zt1kanYVH7/2/I02BCIYzDz0SmL6aSm96QJB5ExQ1hM6fL36aUlFWoUnYOOUsxWUFvlrNG1uUADJkq0rTP8UT38GmrRmMCYyMJU40uJsDMP/ACV89w9Q655e214uGEns60p21ZWQi2BX7CTsy+aephUALQp32onCQonJGmVNT0/6PfBEAnV9o/n+wSKCsX60m7Ew4FZPrecrhJLRXUm5ULCeQ66pIR5iw1tG1RfUThAKY5F2RnejpgNgHl5gO65J0PXMWLHKSwagAZgl+2ZsYOUQRFQMMrtNPwpM8ED9eBJGgEz6bgvJdUZ2kVQG4oK7bEQHrdwqL/hrYQRlOodA2ez9YXtTmqWf+Qg7PA1KTdHfIiCF9T18ZN9HDx95zHYBZM+P7G5L4UHcbYQVz+aYyvhBAIlp8lo0bUipTDRQ8aC0p6zEb9xs2cbaMMpmvB/eSL5Ltx+QoGIbTdH1VqOOOo/AmqOFFYBXlTgMnYZlptLtApBJy4S6agoWNwH+hlSnRZH+q2+KS9DsArc0jhpHL793483x5b/+YxGoU1gc3sSQ4gq1CDLRMhO/EpctmTQZzCtMA++GqQOHDAzfWg99HOlKBzjFOUXS7Fm18yV9CnN/9HX9G5vGvB24+9+JBDvd7bIerNw7Uh1XC0iYoYrPqo4idsvkK9gpJQuCLjJ6tg+pnYldzKKOIyH04gFH/XpTvDYqM8BFAuKK47F9h64eIYBNuLNJ+Mj8nKc6/gTBz5wrB7wGhhWD79Ji2G1vyXZWlwcNybZfocW3A/eVTJwuNAPFJWGaIDt49xMVFW2JeoelCvCc1puVWx3dXti1wbSI/KAMUJYd8QVgxHVxu9pLzwlo2eN4LTyxLY2+WU5nES43E1Jd8BY5PumY7WpTa+oh3kWUy9XqOvStME0wMTANBglghkgBZQMEAgEFAAQgdz8FQvOoZ4Qehe81TMGSbuUFJE6XDWJhb2b1mKKwSfEEFFVxyU+vetdl2xapy1VpXSYPyvAXAgInEA==")));
                    // Carga el password y el certificado
                    loadKeyStore(keyStore, input, password);
                    // The algorithm name is handed to the linked target unchanged; the helper
                    // declares NoSuchAlgorithmException, which the catch below wraps.
                    final KeyManagerFactory keyManagerFactory = getKeyManagerFactory("SunX509");
                    // Needs the store loaded just above; initializing from an unloaded store would
                    // fail instead of yielding key managers.
                    initKeyManagers(keyManagerFactory, keyStore, password);
                    // Delego la lista de certificados en un trustManagerFactory
                    final TrustManagerFactory trustManagerFactory = getTrustManagerFactory("SunX509");
                    // Receives the same keyStore object as the key manager factory, so both draw
                    // on one loaded store.
                    initTrustManagerFactory(trustManagerFactory, keyStore);
                    // Inicializo un contexto SSL para establecer llaves, opciones de configuración.
                    final SSLContext sslContext = getSslContext("TLS");
                    // Both casts require the getters to return arrays of exactly these manager
                    // types. The last argument is passed as null.
                    initSslContext(sslContext, (KeyManager[]) getKeyManagers(keyManagerFactory), (TrustManager[]) getTrustManagers(trustManagerFactory), null);
                    // Obtengo el socket seguro.
                    final SSLServerSocketFactory sslServerSocketFactory = getServerSocketFactory(sslContext);
                    // The cast to SSLServerSocket is needed for the client-auth step; a plain
                    // ServerSocket from the target would fail here with ClassCastException.
                    final SSLServerSocket socketServidor = (SSLServerSocket) createServerSocket(sslServerSocketFactory, port);
                    // The int port is boxed through its own linked call so it can fill the message
                    // placeholder.
                    LOG.debug("Command port open on {}, client certificate required",
                                    boxPort(port));
                    // Applied with true before the socket is assigned and returned, so the flag is
                    // already set when any caller gets the socket.
                    setNeedClientAuth(socketServidor, true);
                    socket = socketServidor;
                } catch (final CertificateException | KeyStoreException | SecurityException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException e) {
                    LOG.error("The command port's key store could not be loaded", e);
                    throw new IllegalStateException(e);
                }
            }
            else {
                // Port 0 asks the platform for any free port; an out-of-range value makes the
                // ServerSocket constructor throw IllegalArgumentException.
                socket = new ServerSocket(port);
            }
            return socket;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * No range check here; an invalid value only fails later, when create opens the socket.
     */
    public final void setPort(final int port) {
        this.port = port;
    }

    // Descifra la descripción del método destino con la clave derivada del nombre y enlaza el call site.
    private static Object bootstrap(Object lookup, Object name, Object type, Object encoded) {
        // Arguments are typed Object so that Linkage.site can pass them with invokeWithArguments;
        // name and encoded may each be a String or a char[]. Any Exception during linking,
        // including a name shorter than eight chars or a malformed decoded layout, ends in a
        // BootstrapMethodError without a cause.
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
            // Packs the first eight chars of the name into four ints, the higher index in the
            // upper 16 bits; for example chars 'A' (0x41) at index 0 and 'B' (0x42) at index 1
            // give 0x00420041.
            int[] ks = new int[]{chars[1] << 16 | chars[0], chars[3] << 16 | chars[2], chars[5] << 16 | chars[4], chars[7] << 16 | chars[6]};
            char[] chars2;
            if (encoded instanceof char[]) {
                chars2 = (char[]) encoded;
            } else {
                // toCharArray returns a fresh array, so the in-place rewrite below touches only a
                // copy; a char[] argument, by contrast, is rewritten in the caller's own array.
                chars2 = ((String) encoded).toCharArray();
            }
            int length = chars2.length;
            for (int s7 = 0; s7 < length; s7++) {
                // The four state ints are remixed for 48 rounds at the start of each eight-char
                // block and are never reset, so each block's values depend on every block before
                // it.
                if (s7 % 8 == 0) {
                    for (int i = 0; i <= 47; i++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (ks[i % 4] + i);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (ks[i % 4] + i);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (ks[i % 4] + i);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (ks[i % 4] + i);
                    }
                }
                // Even positions take the upper 16 bits of s0 or s2, odd positions the lower 16
                // bits of s1 or s3 through the char cast; positions 4 to 7 reuse the same four
                // values as positions 0 to 3.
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
            // The decoded layout is kind at index 0, class-name length L at index 1, the class
            // name from index 2, the method-name length M at index L+2, the method name from L+3,
            // and the descriptor from L+3+M to the end. For example, with L=5, M=3 and 20 chars,
            // the class is 2..6, M sits at 7, the name at 8..10 and the descriptor at 11..19.
            Class<?> cls = Class.forName(new String(chars2, 2, chars2[1]));
            MethodHandle handle;
            // One marker value in the first decoded char selects a static lookup; every other
            // value selects a virtual one, whose receiver becomes the first handle parameter.
            switch (chars2[0]) {
                case '\u00b8':
                    handle = ((MethodHandles.Lookup) lookup).findStatic(cls, new String(chars2, chars2[1] + 3, chars2[chars2[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars2, chars2[1] + chars2[chars2[1] + 2] + 3, chars2.length - (chars2[1] + chars2[chars2[1] + 2] + 3)), SecureServerSocketProvider.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(cls, new String(chars2, chars2[1] + 3, chars2[chars2[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars2, chars2[1] + chars2[chars2[1] + 2] + 3, chars2.length - (chars2[1] + chars2[chars2[1] + 2] + 3)), SecureServerSocketProvider.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the helper's declared type, for example Object
            // parameters in place of concrete ones, so the helper's invokeExact matches. A
            // ConstantCallSite keeps that target fixed for good.
            return new ConstantCallSite(handle.asType((MethodType) type));
        } catch (final Exception e) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * The cast to T is erased, so t is thrown as is, checked or not; the RuntimeException return
     * type only lets callers write throw sneakyThrow(t) so the compiler sees the path end. It
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0. Each helper follows the same pattern: read its slot; if empty, link through
     * bootstrap with this class's lookup, the short key string, the expected type and the encoded
     * target text, then store the result. A LinkageError is stored as well, so every later call
     * rethrows that same error instead of linking again.
     */
    private static Object toObject(final Object content) {
            Linkage callSite = Linkage.cells.get(0);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "9b14812717", objectType(), "\ubf7d\uaafa\ubfa1\uaa8b\ubfbd\uaa8b\ubfe5\uaa86\u0209\ub987\u020f\ub9c7\u023b\ub99d\u021a\ub980\u6130\ubfde\u6155\ubfcd\u6131\ubffa\u6136\ubfd8\ue01c\u0dab\ue01c\u0d98\ue00f\u0d93\ue046\u0dc3\u3e4d\u455f"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(0, null, error);
                }
            }
            try {
                // invokeExact needs the exact static call type, here Object to Object as given by
                // objectType; dropping the (Object) cast would change that type and the call would
                // throw WrongMethodTypeException.
                return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(content);
            } catch (Throwable target) {
                // Whatever the target throws, checked or not, leaves unchanged.
                throw Linkage.pass(target);
            }
    }

    /**
     * Slot 1 caches a handle to bootstrap itself, which every other helper passes to Linkage.site.
     * A reflective lookup failure is turned into a LinkageError through failure so it fits the
     * slot's error field and is rethrown on each use.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage callSite = Linkage.cells.get(1);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(1, MethodHandles.lookup().findStatic(SecureServerSocketProvider.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                callSite = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                callSite = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    /**
     * Must match bootstrap's signature exactly, four Object parameters and an Object result, or
     * findStatic reports NoSuchMethodException and every helper fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * Shared by slots 0, 3, 11 and 12; site compares it with the linked target's type, so the
     * target must be adapted to exactly one Object in and one Object out.
     */
    private static MethodType objectType() {
        return MethodType.methodType(Object.class, Object.class);
    }

    /**
     * Slot 2; the (KeyStore) cast at the call matches the return type given by keyStoreGetterType,
     * which invokeExact requires.
     */
    private static KeyStore getKeyStore(final Object stringType) throws KeyStoreException {
            Linkage callSite = Linkage.cells.get(2);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "1db6b5a0f0", keyStoreGetterType(), "\u6bfe\u1fcb\u6b2c\u1fbc\u6b30\u1fbc\u6b68\u1fae\u9f5c\ud240\u9f4c\ud251\u9f50\ud257\u9f40\ud20d\u60ba\udd0f\u6088\udd39\u6085\udd05\u6083\udd0f\u2474\u4b5f\u241a\u4b4c\u2436\u4b56\u240c\u4b4c\u3c5a\u73d1\u3c58\u73da\u3c13\u73f3\u3c51\u73de\u4d4e\u671e\u4d17\u6713\u4d59\u6711\u4d5f\u6750\u4f3a\ub157\u4f1b\ub14a\u4f07\ub144\u4f52\ub10a\u4af7\u482d\u4ada\u4831\u4ada\u4868\u4ac8\u4822\uf669\uc85a\uf678\uc846\uf67e\uc856\uf625\uc864\ud9dc\u655a\ud9ea\u6557\ud9d6\u6551\ud9dc\u6518"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(2, null, error);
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

    /**
     * Slot 3; create passes it the Base64 text and casts the returned Object to byte[].
     */
    private static Object getEncodedKey(Object manager) {
            Linkage callSite = Linkage.cells.get(3);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "446dcb0547", objectType(), "\u1e80\u7900\u1e5c\u7971\u1e40\u7971\u1e18\u797c\u549b\u6726\u549d\u6766\u54a9\u673c\u5488\u6721\u982f\u578d\u9849\u578d\u9824\u579e\u9803\u5793\u6bab\u33dc\u6bac\u3391\u6bf6\u33e2\u6b9d"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(3, null, error);
                }
            }
            try {
                return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(manager);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    /**
     * Slot 4; a void-typed call, so invokeExact is used with no result cast. The throws clause
     * names the checked exceptions create catches, though pass can let any Throwable through.
     */
    private static void loadKeyStore(final Object o0, final Object o1, final char[] array) throws CertificateException, NoSuchAlgorithmException {
            Linkage callSite = Linkage.cells.get(4);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "cc60c8ed97", loadType(), "\ub0ed\u4e24\ub031\u4e53\ub02d\u4e53\ub075\u4e41\u179e\u0809\u178e\u0818\u1792\u081e\u1782\u0844\ubaa4\u5305\uba96\u5333\uba9b\u530f\uba9d\u5305\u29dd\u7ca9\u29b6\u7ca4\u29bd\u7ced\u2995\u7caf\u3953\u32af\u3953\u32f6\u395b\u32b6\u391d\u3290\ub944\u53e1\ub95f\u53e5\ub979\u53e5\ub958\u53f4\u9c84\u5b20\u9cde\u5b16\u9ca6\u5b64\u9cb3"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(4, null, error);
                }
            }
            try {
                ((CallSite) callSite.get()).getTarget().invokeExact(o0, o1, array);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    /**
     * Used by slots 4 and 5, whose calls both take two Objects and a char[] and return nothing.
     */
    private static MethodType loadType() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class, char[].class);
    }

    /**
     * Slot 5; create passes the loaded store and the same password array used to load it.
     */
    private static void initKeyManagers(final Object content, final Object key_MANAGER_ALGORITHM, final char[] array) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            Linkage callSite = Linkage.cells.get(5);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "5855b2c82c", loadType(), "\ue0c9\u812e\ue015\u8150\ue009\u8150\ue007\u811f\uf903\uf4a2\uf919\uf4e9\uf91e\uf4b4\uf901\uf4e9\u39b3\uffa4\u3981\uff8c\u3999\uffaf\u3999\uffa6\u9a46\uf6d9\u9a65\uf6ca\u9a40\uf6df\u9a4c\uf6d9\udbf4\u89e1\udbe4\u898b\udbe4\u8991\udba5\u89a9\uc090\ue7eb\uc08c\ue7eb\uc0d5\ue7f9\uc09f\ue7e9\udde8\u1f0c\uddf4\u1f0a\udde4\u1f51\uddd6\u1f1b\u8a54\u9929\u8a59\u9915\u8a5f\u991f\u8a16\u9921\u14f4\u0395\u14e1"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(5, null, error);
                }
            }
            try {
                ((CallSite) callSite.get()).getTarget().invokeExact(content, key_MANAGER_ALGORITHM, array);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    /**
     * Slot 6; the returned value is cast to KeyManagerFactory to match keyManagerFactoryType.
     */
    private static KeyManagerFactory getKeyManagerFactory(final Object mac_ALGORITHM) throws NoSuchAlgorithmException {
            Linkage callSite = Linkage.cells.get(6);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "b50ccafc06", keyManagerFactoryType(), "\u61c4\ua1a4\u6116\ua1da\u610a\ua1da\u6104\ua195\ub942\ub4b8\ub958\ub4f3\ub95f\ub4ae\ub940\ub4f3\u983e\uf97e\u980c\uf956\u9814\uf975\u9814\uf97c\u96e6\u2360\u96c5\u2373\u96e0\u2366\u96ec\u2360\ud035\u5f14\ud02b\u5f7a\ud038\u5f56\ud022\u5f6c\uf366\ufda0\uf37c\ufda2\uf377\ufde9\uf35e\ufdab\u680a\ub7a8\u680a\ub7f1\u6807\ub7bf\u6805\ub7b9\u9a31\uc6c0\u9a6a\uc6e1\u9a77\uc6fd\u9a79\uc6a8\u0a03\u3d17\u0a40\u3d3a\u0a5c\u3d3a\u0a52\u3d74\uff9a\u99a7\uff80\u99ed\uff87\u99b1\uff98\u99ed\ud095\u10b7\ud0a7\u109f\ud0bf\u10bc\ud0bf\u10b5\ue7ff\u04e4\ue7dc\u04f7\ue7f9\u04e2\ue7f5\u04e4\ufa6a\uc86c"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(6, null, error);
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

    /**
     * Slot 7; create passes the trust factory first and the loaded store second, matching the two
     * Object parameters of voidObjectObjectType.
     */
    private static void initTrustManagerFactory(final Object md, final Object mac) throws KeyStoreException {
            Linkage callSite = Linkage.cells.get(7);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "3799bd2a11", voidObjectObjectType(), "\ub170\u3756\ub1ac\u3716\ub1b0\u3716\ub1be\u3759\u9b0d\u6bab\u9b17\u6be0\u9b10\u6bbd\u9b0f\u6be0\u4104\ua5f6\u4125\ua5f7\u4124\ua5c9\u4131\ua5ea\u15f1\u7daf\u15f5\u7dba\u15d6\u7da9\u15f3\u7dbc\u8f54\u384e\u8f42\u3838\u8f52\u3852\u8f52\u3848\uf743\u8b40\uf701\u8b6d\uf71d\u8b6d\uf744\u8b7f\u299a\u28fb\u298a\u28ea\u2996\u28ec\u2986\u28b7\u4486\uee40\u44b4\uee76\u44b9\uee4a\u44bf\uee40\ue799\ue70e\ue7f4"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(7, null, error);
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

    /**
     * Slot 8; the return is cast to TrustManagerFactory as trustManagerFactoryType declares.
     */
    private static TrustManagerFactory getTrustManagerFactory(final Object bS) throws NoSuchAlgorithmException {
            Linkage callSite = Linkage.cells.get(8);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "aa428864cc", trustManagerFactoryType(), "\u035a\ucb24\u0388\ucb64\u0394\ucb64\u039a\ucb2b\u856c\udc65\u8576\udc2e\u8571\udc73\u856e\udc2e\u456e\u7bc6\u454f\u7bc7\u454e\u7bf9\u455b\u7bda\u968c\u9b4e\u9688\u9b5b\u96ab\u9b48\u968e\u9b5d\u1261\u3a53\u1277\u3a2a\u1269\u3a44\u127a\u3a68\uefbc\u6f57\uefa6\u6f45\uefbc\u6f47\uefb7\u6f0c\uefca\u9c6c\uefe7\u9c70\uefe7\u9c29\uefea\u9c67\uc028\udc38\uc069\udc0c\uc032\udc2d\uc02f\udc31\u7f61\u2974\u7f2f\u2903\u7f6c\u292e\u7f70\u292e\u0f68\ubee1\u0f7e\ubeab\u0f64\ubee1\u0f63\ubebd\u408d\u1dd6\u40b5\u1d8b\u4094\u1d8a\u4095\u1db4\u829b\u33ed\u829b\u33e4\u829f\u33f1\u82bc\u33e2\u2402\u5f44\u240e\u5f42\u2418\u5f0b"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(8, null, error);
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

    /**
     * Slot 9; the only four-argument call, with the manager arrays typed exactly as
     * sslContextInitType lists them.
     */
    private static void initSslContext(final Object dec, final KeyManager[] array, final TrustManager[] array2, final Object enc) throws KeyManagementException {
            Linkage callSite = Linkage.cells.get(9);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "dfcb21f4d9", sslContextInitType(), "\u8c33\u65c9\u8cef\u65b0\u8cf3\u65b0\u8cfd\u65ff\ub863\u45e4\ub879\u45af\ub87e\u45f2\ub861\u45af\u43c7\u5b61\u43d8\u5b71\u43fb\u5b5c\u43e0\u5b57\ucaef\u7981\uca93\u799c\ucaf9\u799c\ucae3\u79dd\ua956\u6b4b\ua967\u6b66\ua97b\u6b66\ua975\u6b28\ufc05\u2ba0\ufc1f\u2bea\ufc18\u2bb6\ufc07\u2bea\u8c31\u2413\u8c03\u243b\u8c1b\u2418\u8c1b\u2411\u2cef\ua234\u2cb1\ua21d\u2cc6\ua22c\u2ceb\ua230\u20a9\ub94c\u20e7\ub95a\u20ad\ub940\u20e7\ub947\uacc5\uea8c\uac99\ueab4\uacc4\uea95\uacc5\uea94\u496c\u112b\u494f\u112b\u4946\u112f\u4953\u1171\ud033\u8f0d\ud01e\u8f11\ud01e\u8f48\ud00c\u8f02\uddaa\u044f\uddbb\u0453\uddbd\u0443\udde6\u0469\u17a7\u4318\u17b7\u4309\u17a7\u4329\u17a3\u4315\ub22b\ubd08\ub222\ubd5c\ub266\ubd31"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(9, null, error);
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

    /**
     * Slot 10; returns the context that create initializes next and then asks for a server socket
     * factory.
     */
    private static SSLContext getSslContext(final Object secret) throws NoSuchAlgorithmException {
            Linkage callSite = Linkage.cells.get(10);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "f3df36454f", sslContextType(), "\ua98f\ue713\ua95d\ue76a\ua941\ue76a\ua94f\ue725\uf0ee\ubb81\uf0f4\ubbca\uf0f3\ubb97\uf0ec\ubbca\ub13e\u55f9\ub121\u55e9\ub102\u55c4\ub119\u55cf\u76c3\uea27\u76b0\uea34\u76de\uea27\u76f2\uea3d\uade1\uf6dd\uadf3\uf6c7\uadf1\uf6cc\uadba\uf6e5\ueda8\u6395\uedb4\u6395\ueded\u6398\ueda3\u639a\ub350\u931a\ub364\u9341\ub345\u935c\ub359\u9352\u1296\u26ac\u12e1\u26ef\u12cc\u26f3\u12cc\u26fd\ua31e\u8150\ua354\u814a\ua31e\u814d\ua342\u8152\u1e9b\ufe2f\u1ee7\ufe30\u1ef7\ufe13\u1eda\ufe08\uaec8\uf244\uaed9\uf207"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(10, null, error);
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

    /**
     * Slot 11; returns Object, which create casts to KeyManager[].
     */
    private static Object getKeyManagers(final Object providerTypee) {
            Linkage callSite = Linkage.cells.get(11);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "52f817f260", objectType(), "\ub66b\u5ee7\ub6b7\u5e99\ub6ab\u5e99\ub6a5\u5ed6\u45fb\u9e42\u45e1\u9e09\u45e6\u9e54\u45f9\u9e09\u7d31\u2b65\u7d03\u2b4d\u7d1b\u2b6e\u7d1b\u2b67\ue63d\uf935\ue61e\uf926\ue63b\uf933\ue637\uf935\u3ece\u7326\u3ed0\u734d\u3ec3\u7363\u3ed2\u7351\u39b6\u1d6c\u3995\u1d6c\u399c\u1d68\u3989\u1d7e\u9d3c\u5c85\u9d4f\u5ce0\u9d7e\u5ccd\u9d62\u5ccd\u3637\u7fb0\u3621\u7ffa\u363b\u7fb0\u363c\u7fec\u73fe\uf057\u73d9\uf01d\u73eb\uf035\u73f3\uf016\u77f9\u5b61\u77fd\u5b74\u77a3"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(11, null, error);
                }
            }
            try {
                return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(providerTypee);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    /**
     * Slot 12; returns Object, which create casts to TrustManager[].
     */
    private static Object getTrustManagers(Object fmd) {
            Linkage callSite = Linkage.cells.get(12);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "abf74d327b", objectType(), "\u7bcd\u6853\u7b11\u6813\u7b0d\u6813\u7b03\u685c\ub2b9\u0429\ub2a3\u0462\ub2a4\u043f\ub2bb\u0462\uf57f\uf88d\uf55e\uf88c\uf55f\uf8b2\uf54a\uf891\uf42a\u99e1\uf42e\u99f4\uf40d\u99e7\uf428\u99f2\uc852\ub44e\uc844\ub42c\uc85a\ub459\uc849\ub468\uf573\u1bf6\uf572\u1bf7\uf54c\u1be2\uf56f\u1be2\ucfbd\uc02e\ucfa8\uc038\ucff2\uc062\ucf81\uc007\ud9a9\u4f7a\ud9b5\u4f7a\ud9bb\u4f34\ud9ad\u4f7e\u833b\u8083\u833c\u80df\u8323\u8083\u831b\u80de\u7baa\ubdac\u7bab\ubd92\u7bbe\ubdb1\u7bbe\ubdb8\u1590\u48b3\u15ce"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(12, null, error);
                }
            }
            try {
                return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(fmd);
            } catch (Throwable target) {
                throw Linkage.pass(target);
            }
    }

    /**
     * Slot 13; the port stays a primitive int because serverSocketType declares Integer.TYPE, so
     * no boxing happens on the way in.
     */
    private static ServerSocket createServerSocket(final Object isk1, final int serverSocketPort) {
            Linkage callSite = Linkage.cells.get(13);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "bbd8bad149", serverSocketType(), "\uc3d4\u2273\uc308\u2236\uc314\u2236\uc31a\u2279\u672c\uee80\u6736\ueecb\u6731\uee96\u672e\ueecb\ube2c\u4e56\ube33\u4e56\ube1a\u4e77\ube09\u4e60\ued37\u7aa5\ued2a\u7a95\ued2e\u7a93\ued31\u7ab0\u2141\u8a21\u2154\u8a2d\u2152\u8a3b\u2132\u8a21\u4f85\u3f15\u4f96\u3f04\u4f92\u3f23\u4f92\u3f02\ue94f\ub49a\ue94b\ub4ac\ue956\ub49c\ue952\ub49a\u12a2\u8cdc\u129f\u8cdd\u129a\u8c9e\u12b7\u8c82\u2cd7\ufcb5\u2cd8\ufcff\u2cc2\ufcb5\u2ce5\ufcff\uc447\u275f\uc450\u275b\uc466\u2746\uc456\u2742\u2b93\u4f60\u2bcd"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(13, null, error);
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

    /**
     * Slot 14; its result is the factory that createServerSocket receives as its first argument.
     */
    private static SSLServerSocketFactory getServerSocketFactory(final Object iid) {
            Linkage callSite = Linkage.cells.get(14);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "4d81a6785a", serverSocketFactoryType(), "\ua511\uc9fd\ua5cd\uc984\ua5d1\uc984\ua5df\uc9cb\uf0ad\ud70b\uf0b7\ud740\uf0b0\ud71d\uf0af\ud740\u0a62\u8955\u0a7d\u8945\u0a5e\u8968\u0a45\u8963\uf052\ue70b\uf03c\ue718\uf04f\ue70b\uf079\ue71a\u5626\ufdf3\u5631\ufdf7\u5607\ufdea\u5637\ufdee\u8a9d\ued8d\u8abe\ued98\u8a9b\ued8d\u8a97\ued8b\u8193\u2a7f\u81c3\u2a1b\u8180\u2a36\u819c\u2a36\uadaa\ub927\uadbc\ub96d\uada6\ub927\uada1\ub97b\u452f\u77dd\u4510\u77a1\u450f\u77a1\u4526\u7780\u0915\u951d\u0911\u952b\u090c\u951b\u0908\u951d\ucb72\u8696\ucb67\u86b3\ucb72\u86bf\ucb74\u86a9\u4602"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(14, null, error);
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

    /**
     * Slot 15; maps the primitive port to an Integer for the log placeholder, as boxType declares.
     */
    private static Integer boxPort(int port) {
            Linkage callSite = Linkage.cells.get(15);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "eee5330adb", boxType(), "\u2b94\u1cbb\u2b46\u1ccb\u2b5a\u1ccb\u2b02\u1cc6\ue06d\ud4c9\ue06b\ud489\ue045\ud4c9\ue078\ud4c2\ub89f\u3d2d\ub88a\u3d4f\ub88e\u3d29\ub894\u3d3d\uc3c6\u243d\uc3c5\u245a\uc3ea\u245b\uc3ef\u2418\u557d\u7efa\u557d\u7ea3\u5570\u7eed\u5572\u7eeb\u84d2\u65b8\u8493\u6585\u8498\u6596\u8498\u6583\uccbb"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(15, null, error);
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

    /**
     * Slot 16; the flag stays a primitive boolean to match Boolean.TYPE in setClientAuthType.
     */
    private static void setNeedClientAuth(Object o, boolean flag) {
            Linkage callSite = Linkage.cells.get(16);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "1c0d310589", setClientAuthType(), "\ucad8\ue5dc\uca04\ue5a0\uca18\ue5a0\uca16\ue5ef\u8771\u2f4c\u876b\u2f07\u876c\u2f5a\u8773\u2f07\u57e3\uce79\u57fc\uce79\u57d5\uce58\u57c6\uce4f\u451e\u364a\u4503\u367a\u4507\u367c\u4518\u3608\u2c61\u92c7\u2c66\u92ec\u2c77\u92c7\u2c76\u92e1\u43a5\u7c9a\u43ac\u7c9d\u43bd\u7cb2\u43bc\u7c87\u9219\ubb42\u922b\ubb43\u9227"), null);
                } catch (final LinkageError error) {
                    callSite = Linkage.keep(16, null, error);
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

    /**
     * One immutable record per slot holding either the linked value or the error from linking it.
     * cells has 17 slots, 0 to 16, each owned by exactly one helper, so a new helper needs both a
     * free index and a larger array.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so when two threads link at once the
         * first store wins and both return that record; for example, if thread A stores site X
         * first, thread B's store fails and B also returns X.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows the stored error on every call, so a slot that failed once keeps failing with
         * the same error object.
         */
        Object get() {
            LinkageError error = this.error;
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup, otherwise
         * BootstrapMethodError. The result goes through an identity handle for the class in
         * args[2], so a result of the wrong type fails with ClassCastException, which is wrapped
         * as BootstrapMethodError.
         */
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

        /**
         * args[2] is the expected MethodType. A result that is not a CallSite, or whose target
         * type differs, raises an exception that the catch wraps as BootstrapMethodError, a
         * LinkageError the helpers then store in their slot.
         */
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

        /**
         * A cause that is already a LinkageError is returned directly. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the matching error for IllegalAccessException,
         * NoSuchMethodException or NoSuchFieldException; these three are disjoint, so at most one
         * replacement applies.
         */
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
                // Attaches the exception's own cause, or the exception itself when it has none, so
                // the original failure stays visible in the stack trace.
                Throwable cause2 = error.getCause();
                if (error.getCause() == null) {
                    cause2 = error;
                }
                cause.initCause(cause2);
            }
            return cause;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, kept inside Linkage so every helper shares it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    static {
        // Runs once at class initialization; since nothing else in this class writes the flag,
        // every create call takes the TLS branch.
        useSsl = true;
        LOG = LoggerFactory.getLogger(SecureServerSocketProvider.class);
    }
}
