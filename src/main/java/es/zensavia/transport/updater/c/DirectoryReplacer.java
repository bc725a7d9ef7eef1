/*
 * Replaces the contents of an installation directory with the request's backup directory as one
 * updater step. `execute` waits, deletes each `File` returned for the destination, then copies the
 * backup over it, turning an `IOException` into a `StepException`. Four helper calls inside
 * `execute` are not direct. Each is linked once, on first use, by running the private `bootstrap`
 * method on a packed argument string, and the resulting call site is cached in a shared slot of
 * `Linkage.cells`. `Linkage` keeps either the linked value or the `LinkageError`, so a failed link
 * fails the same way on every later call.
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

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directory replacer replaces a destination folder with a new one
 */
public class DirectoryReplacer implements es.zensavia.transport.updater.Step {

  private static final Logger LOG = LoggerFactory.getLogger(DirectoryReplacer.class);

  /**
   * Returns true only when the copy finishes. Deletion results are only logged, because
   * `deleteQuietly` reports false instead of throwing. A copy failure ends the step with a
   * `StepException` that carries this step.
   */
  @Override
  public final boolean execute(final es.zensavia.transport.updater.a.UpdateRequest request) {
    final File destination = request.getInstallation();
    // The backup directory is the source copied into the installation directory.
    final File newVersion = request.getBackup();

    try {
      LOG.debug("Putting {} back into {}", newVersion, destination);
      LOG.debug("Waiting {} seconds for the application to stop", siteInteger(30));

      // The pause comes before any deletion, so nothing in the destination is touched until it has
      // elapsed.
      es.zensavia.transport.updater.util.StepUtils.sleep(30);

      // The cast to `File[]` must match what the linked target returns. Otherwise a
      // `ClassCastException` escapes, and the `IOException` handler below does not catch it.
      final File[] existingDirectories = (File[]) siteFiles(destination);
      for (final File existingDirectory : existingDirectories) {
        LOG.debug("Deleting {}", siteString(existingDirectory));
        final boolean delete = FileUtils.deleteQuietly(existingDirectory);
        LOG.debug("Deleted: {}", siteBoolean(delete));
      }

      LOG.debug("Copying the backup");
      // The destination folder itself is not deleted, only the entries returned for it, so the
      // copy writes into the existing directory.
      FileUtils.copyDirectory(newVersion, destination);

      return true;
    } catch (final IOException e) {
      throw new es.zensavia.transport.updater.StepException(this, e);
    }
  }
  /**
   * Decodes the encoded target descriptor and links the call site to the resolved method.
   */
  private static Object bootstrap(Object lookup, Object dynamicMethodName, Object type, Object arg) {
    Throwable throwable = null;
    Object returnValue = null;
    boolean hasReturned = false;
    // The loop body runs once, because `hasReturned` is set before any work. Any `Exception` is
    // recorded and turned into a `BootstrapMethodError` after the loop.
    while (!hasReturned) {
      try {
        hasReturned = true;
        int intLstnr;
        int contLstnr;
        int ctrlLstnr;
        int cycleLstnr;
        int[] intKey;
        char[] dynamicMethodNameCharArray;
        char[] charArgument;
        int phrase;
        {
          intKey = new int[4];
          cycleLstnr = 0;
          intLstnr = 0;
          contLstnr = 0;
          ctrlLstnr = 0;
        }
        {
          char[] charKey = dynamicMethodName instanceof char[] ? (char[]) dynamicMethodName : ((String) dynamicMethodName).toCharArray();
          dynamicMethodNameCharArray = charKey;
        }
        // The first eight characters of the name form a four-int key, two characters per int with
        // the odd one in the high 16 bits. A name shorter than eight characters throws an index
        // exception, which ends as a `BootstrapMethodError`.
        intKey[0] = dynamicMethodNameCharArray[1] << 16 ^ dynamicMethodNameCharArray[0];
        intKey[1] = dynamicMethodNameCharArray[3] << 16 ^ dynamicMethodNameCharArray[2];
        intKey[2] = dynamicMethodNameCharArray[5] << 16 ^ dynamicMethodNameCharArray[4];
        intKey[3] = dynamicMethodNameCharArray[7] << 16 ^ dynamicMethodNameCharArray[6];
        {
          char[] charArgument2 = arg instanceof char[] ? (char[]) arg : ((String) arg).toCharArray();
          charArgument = charArgument2;
        }
        int charArgumentLength = charArgument.length;
        for (int k = 0; k < charArgumentLength; k++) {
          // Every eight characters, the four running state ints advance through 48 mixing rounds
          // using the key. They then supply the values XORed into the next block, so decoding
          // depends on processing characters strictly in order from index 0.
          if (k % 8 == 0) {
            phrase = 0;
            while (phrase <= 47) {
              intLstnr += cycleLstnr + (cycleLstnr << 6 ^ cycleLstnr >> 8) + (phrase + intKey[phrase % 4]);
              cycleLstnr += intLstnr + (intLstnr << 6 ^ intLstnr >> 8) + (phrase + intKey[phrase % 4]);
              contLstnr += ctrlLstnr + (ctrlLstnr << 6 ^ ctrlLstnr >> 8) + (phrase + intKey[phrase % 4]);
              ctrlLstnr += contLstnr + (contLstnr << 6 ^ contLstnr >> 8) + (phrase + intKey[phrase % 4]);
              phrase++;
            }
          }
          switch (k % 8) {
            case 0 : charArgument[k] = (char) (cycleLstnr >> 16 ^ (int) charArgument[k]); break;
            case 1 : charArgument[k] = (char) (intLstnr ^ (int) charArgument[k]); break;
            case 2 : charArgument[k] = (char) (ctrlLstnr >> 16 ^ (int) charArgument[k]); break;
            case 3 : charArgument[k] = (char) (contLstnr ^ (int) charArgument[k]); break;
            case 4 : charArgument[k] = (char) (cycleLstnr >> 16 ^ (int) charArgument[k]); break;
            case 5 : charArgument[k] = (char) (intLstnr ^ (int) charArgument[k]); break;
            case 6 : charArgument[k] = (char) (ctrlLstnr >> 16 ^ (int) charArgument[k]); break;
            case 7 : charArgument[k] = (char) (contLstnr ^ (int) charArgument[k]); break;
            default : break;
          }
        }
        // Layout of the decoded array: index 0 is the call kind and index 1 is the class-name
        // length n. The class name starts at index 2, index n+2 holds the method-name length m,
        // the method name starts at n+3, and the descriptor fills the rest. For example, n=5 and
        // m=4 put the length at 7, the name at 8–11 and the descriptor from 12.
        Class<?> javaClass = Class.forName(new String(charArgument, 2, charArgument[1]));
        MethodHandle handle;
        // Kind 184 resolves a static method. Every other kind value resolves a virtual method,
        // whose handle takes the receiver as its first argument.
        switch (charArgument[0]) {
          case 184 : handle = ((MethodHandles.Lookup) lookup).findStatic(javaClass, new String(charArgument, charArgument[1] + 3, charArgument[charArgument[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArgument, charArgument[1] + charArgument[charArgument[1] + 2] + 3, charArgument.length - (charArgument[1] + charArgument[charArgument[1] + 2] + 3)), DirectoryReplacer.class.getClassLoader()));
          break;
          default : handle = ((MethodHandles.Lookup) lookup).findVirtual(javaClass, new String(charArgument, charArgument[1] + 3, charArgument[charArgument[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArgument, charArgument[1] + charArgument[charArgument[1] + 2] + 3, charArgument.length - (charArgument[1] + charArgument[charArgument[1] + 2] + 3)), DirectoryReplacer.class.getClassLoader()));
          break;
        }
        // `asType` adapts the handle to the call-site type the caller requested. An incompatible
        // type throws here and becomes a `BootstrapMethodError`.
        returnValue = handle.asType((MethodType) type);
      } catch (final Exception throwableEx) {
        throwable = throwableEx;
      }
    }
    if (throwable != null) {
      throw new BootstrapMethodError();
    }
    return new ConstantCallSite((MethodHandle) returnValue);
  }
  /**
   * Slot 0 of `Linkage.cells` caches this call site. The cast to `Integer` and the `int` argument
   * must match `intSiteType` exactly, or `invokeExact` throws `WrongMethodTypeException`.
   */
  private static Integer siteInteger(int arg) {
    Linkage siteLinkage = Linkage.cells.get(0);
    if (siteLinkage == null) {
      try {
        siteLinkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "cf76da493a", intSiteType(), "\u81d7\u46e5\u8105\u4695\u8119\u4695\u8141\u4698\u5836\u5a96\u5830\u5ad6\u581e\u5a96\u5823\u5a9d\uca9e\u6eda\uca8b\u6eb8\uca8f\u6ede\uca95\u6eca\u5e72\udefe\u5e71\ude99\u5e5e\ude98\u5e5b\udedb\ud928\ua972\ud928\ua92b\ud925\ua965\ud927\ua963\uc169\u5c63\uc128\u5c5e\uc123\u5c4d\uc123\u5c58\u1000"), null);
      } catch (LinkageError linkageError) {
        siteLinkage = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      return (Integer) ((CallSite) siteLinkage.get()).getTarget().invokeExact(arg);
    }
    catch (final Throwable throwableEx) {
      // `pass` rethrows whatever the target threw, checked exceptions included, without wrapping.
      throw Linkage.pass(throwableEx);
    }
  }
  /**
   * Slot 1 caches the handle to `bootstrap`, shared by all four call sites. A lookup failure is
   * stored as a `LinkageError` and rethrown by every later `get`.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage handleLinkage = Linkage.cells.get(1);
    if (handleLinkage == null) {
      try {
        handleLinkage = Linkage.keep(1, MethodHandles.lookup().findStatic(DirectoryReplacer.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException invokeEx) {
        handleLinkage = Linkage.keep(1, null, Linkage.failure(invokeEx));
      } catch (LinkageError linkageError) {
        handleLinkage = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) handleLinkage.get();
  }
  private static MethodType bootstrapType() {
    // All four parameters are `Object`, so `Linkage.site` can pass the lookup, name, type and
    // packed string through `invokeWithArguments` unchanged.
    return MethodType.methodType(Object.class, new Class<?>[] {Object.class,Object.class,Object.class,Object.class});
  }
  private static MethodType intSiteType() {
    return MethodType.methodType(Integer.class, new Class<?>[] {int.class});
  }
  /**
   * Slot 2 caches this call site. As in `siteInteger`, its exact `(Object)Object` shape must equal
   * `objectSiteType`.
   */
  private static Object siteFiles(Object arg) {
    Linkage siteLinkage = Linkage.cells.get(2);
    if (siteLinkage == null) {
      try {
        siteLinkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "16f67326a9", objectSiteType(), "\u2a2c\u611e\u2af0\u6173\u2aec\u6173\u2ab4\u617b\ubaa7\uf706\uba8e\uf741\ubaa4\uf74d\ubac1\uf744\ufe92\u7dc1\ufe8f\u7df4\ufe92\u7dde\ufe9e\u7dc1\u5687\u6240\u56f4\u6225\u56c5\u6208\u56d9\u6208\u01eb\u2d67\u01ab\u2d21\u0182\u2d67\u01a8\u2d6b\u7937"), null);
      } catch (LinkageError linkageError) {
        siteLinkage = Linkage.keep(2, null, linkageError);
      }
    }
    try {
      return (Object) ((CallSite) siteLinkage.get()).getTarget().invokeExact(arg);
    }
    catch (final Throwable throwableEx) {
      throw Linkage.pass(throwableEx);
    }
  }
  private static MethodType objectSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {Object.class});
  }
  /**
   * Slot 3 caches this call site, with type `(Object)String`.
   */
  private static String siteString(Object arg) {
    Linkage siteLinkage = Linkage.cells.get(3);
    if (siteLinkage == null) {
      try {
        siteLinkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "7c15f9fed6", stringSiteType(), "\ud52e\ucbda\ud5f2\ucbb7\ud5ee\ucbb7\ud5b6\ucbbf\u6e8f\ud2e2\u6ea6\ud2a5\u6e8c\ud2a9\u6eef\ud2ab\u8847\u0dda\u8863\u0dcc\u8851\u0dc1\u884e\u0ddb\ud4c4\u5f65\ud4e0\u5f61\ud4c4\u5f68\ud498\u5f29\u38e4\ub3d4\u38c9\ub3c8\u38c9\ub391\u38c4\ub3df\ud54c\u4d4f\ud50d\u4d7b\ud556\u4d5a\ud54b\u4d46\u526f\ua7bb"), null);
      } catch (LinkageError linkageError) {
        siteLinkage = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(arg);
    }
    catch (final Throwable throwableEx) {
      throw Linkage.pass(throwableEx);
    }
  }
  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[] {Object.class});
  }
  /**
   * Slot 4 caches this call site, with type `(boolean)Boolean`.
   */
  private static Boolean siteBoolean(boolean arg) {
    Linkage siteLinkage = Linkage.cells.get(4);
    if (siteLinkage == null) {
      try {
        siteLinkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "ab3d0f4744", booleanSiteType(), "\uf60e\uc389\uf6dc\uc3f9\uf6c0\uc3f9\uf698\uc3f4\u7403\uc1e9\u7405\uc1a9\u7420\uc1e8\u740d\uc1eb\u1992\u185c\u1999\u183a\u1981\u185c\u199b\u1848\ub6e1\ue4de\ub6e2\ue4b9\ub6de\ue4b8\ub6c8\ue4fb\u35aa\uc374\u35aa\uc32d\u35a7\uc363\u35a5\uc365\u8b3d\u79c7\u8b7d\u79ea\u8b7e\u79e0\u8b73\u79eb\ub5ca"), null);
      } catch (LinkageError linkageError) {
        siteLinkage = Linkage.keep(4, null, linkageError);
      }
    }
    try {
      return (Boolean) ((CallSite) siteLinkage.get()).getTarget().invokeExact(arg);
    }
    catch (final Throwable throwableEx) {
      throw Linkage.pass(throwableEx);
    }
  }
  private static MethodType booleanSiteType() {
    return MethodType.methodType(Boolean.class, new Class<?>[] {boolean.class});
  }
  private static final class Linkage {
    /**
     * One slot per cached linkage, indexes 0 to 4. The array reference is shared by every thread,
     * and a null slot means not yet linked.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(5);
    final Object value;
    final LinkageError error;
    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * `compareAndSet` lets only the first stored `Linkage` win. A thread that lost a race gets the
     * winner's value back, so all callers use the same call site or the same error.
     */
    static Linkage keep(final int counter, final Object value, final LinkageError error) {
      cells.compareAndSet(counter, null, new Linkage(value, error));
      return cells.get(counter);
    }
    /**
     * A cached error is thrown again on every call, so a link that failed once is never retried.
     */
    Object get() {
      if(error != null) {
        throw error;
      }
      return value;
    }
    /**
     * `params` are passed as (lookup, name, type, packed string), so `params[2]` is the expected
     * type. The result must be a `CallSite` whose target has exactly that type. Errors pass
     * through, and any other throwable is wrapped in a `BootstrapMethodError`.
     */
    static Object site(final MethodHandle bootstrap, final Object... params) {
      try{
        Object object = bootstrap.invokeWithArguments(params);
        if(!(object instanceof CallSite)) {
          throw new ClassCastException();
        }else if(!((CallSite)object).getTarget().type().equals(params[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      } catch(final Error errorEx) {
        throw errorEx;
      } catch(final Throwable throwableEx) {
        throw new BootstrapMethodError(throwableEx);
      }
    }
    static Object constant(final MethodHandle bootstrap, final Object... params) {
      try{
        if((bootstrap.type().parameterCount() < 2)||(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) params[2]).invoke(bootstrap.invokeWithArguments(params));
      } catch(final Error errorEx) {
        throw errorEx;
      } catch(final Throwable throwableEx) {
        throw new BootstrapMethodError(throwableEx);
      }
    }
    /**
     * If the cause is already a `LinkageError`, it is returned as is. Otherwise the later checks
     * override the default `IncompatibleClassChangeError`, so the most specific matching subtype
     * wins. The cause is set to the original cause, or to the exception itself when there is none.
     */
    static LinkageError failure(final ReflectiveOperationException rootEx) {
      LinkageError error;
      if((rootEx.getCause()) instanceof LinkageError) {
        return (LinkageError) rootEx.getCause();
      }
      error = new IncompatibleClassChangeError(rootEx.getMessage());
      if(rootEx instanceof IllegalAccessException) {
        error = new IllegalAccessError(rootEx.getMessage());
      }
      if(rootEx instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(rootEx.getMessage());
      }
      if(rootEx instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(rootEx.getMessage());
      }
      error.initCause((rootEx.getCause() == null) ? rootEx : rootEx.getCause());
      return error;
    }
    /**
     * Never returns normally. Because `T` is inferred as an unchecked type at the call site, a
     * checked throwable is rethrown without being declared. The `RuntimeException` return type
     * only lets callers write `throw pass(...)`.
     */
    static <T extends Throwable> RuntimeException pass(final java.lang.Throwable errorEx) throws T{
      throw (T) errorEx;
    }
  }
}
