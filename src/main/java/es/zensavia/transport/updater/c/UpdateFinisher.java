package es.zensavia.transport.updater.c;

import es.zensavia.transport.updater.Updater;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFinisher implements es.zensavia.transport.updater.g {

  private static final Logger log = LoggerFactory.getLogger(UpdateFinisher.class);

  @Override
  public final boolean a(final es.zensavia.transport.updater.a.a pUpdateParams) {
    boolean ok;
    try {
      final File packageFile;
      File targetDir, sourceDir;
      final File[] paths;
      File developerDir;
      String version;
      File version_file;
      String version_content;
      Updater updater;
      File play_default_conf_file;
      String url, response;
      if (!es.zensavia.transport.a.b.a().c()) {
        throw new IOException(p$k.V(""));
      }
      final g  params =  new g(pUpdateParams);
      initWrapper(params);
      packageFile = pUpdateParams.u();
      targetDir = targetDir(params);
      sourceDir = sourceDir(params);
      paths = (File[]) listFiles(packageFile);
      if (paths.length != 1) {
        log.debug(
          p$k.V(""), countOf(paths.length));
        log.debug(p$k.V(""), targetDir);
        FileUtils.deleteDirectory(targetDir);
        throw new es.zensavia.transport.updater.i(this, p$k.V(""));
      }
      developerDir = paths[0];
      version_file = new File(developerDir, p$k.V(""));
      version_content = FileUtils.readFileToString(version_file, StandardCharsets.UTF_8);
      version = readVersion(version_content);
      log.info(p$k.V(""), version);
      pUpdateParams.h(version);
      updater = newHandler();
      runUpdate(updater, pUpdateParams);
      if (sourceDir != null) {
        url =
          buildUrl(appendJoined(appendBase(new StringBuilder(), pUpdateParams.A()),
                   es.zensavia.transport.updater.util.e.a(p$k.V(""),
                        new String[]{pUpdateParams.B(), pUpdateParams.C(), pUpdateParams.p()})));
        log.debug(p$k.V(""), url);
        try {
          response = IOUtils.toString(new URL(url), p$k.V(""));
          log.debug(response);
        } catch (Exception e) {
          log.error(p$k.V(""), url, e);
        }
      }
      if (targetDir != null) {
        play_default_conf_file = new File(targetDir, p$k.V(""));
        FileUtils.write(play_default_conf_file, toText(pUpdateParams.s()), StandardCharsets.UTF_8);
      }
      ok = true;
    } catch (IOException e) {
      throw new es.zensavia.transport.updater.i(this, e);
    }
    return ok;
  }

  /**
   * Resolves an encoded call site: the data is decoded with the key into the owner class,
   * the method name and the method descriptor.
   */
  private static Object bootstrap(Object lookup, Object key, Object mthType,
                                  Object executionData) {
    MethodHandle handle;
    try {
      int sum1 = 0, sum2 = 0, sum3 = 0, sum4 = 0;
      final int[] key_pieces = new int[4];
      char[] conv;
      try {
        conv = (char[]) key;
      } catch (ClassCastException e) {
        conv = ((String) key).toCharArray();
      }
      key_pieces[0] = (conv[1] << 16) | conv[0];
      key_pieces[1] = (conv[3] << 16) | conv[2];
      key_pieces[2] = (conv[5] << 16) | conv[4];
      key_pieces[3] = (conv[7] << 16) | conv[6];
      char[] transformedQuery;
      try {
        transformedQuery = (char[]) executionData;
      } catch (ClassCastException e) {
        transformedQuery = ((String) executionData).toCharArray();
      }
      int len = transformedQuery.length;
      for (int idx = 0; idx < len; idx++) {
        if (idx % 8 == 0) {
          for (int i = 0; i <= 47; i++) {
            sum2 += sum1 + (sum1 << 6 ^ sum1 >> 8) + (key_pieces[i % 4] + i);
            sum1 += sum2 + (sum2 << 6 ^ sum2 >> 8) + (key_pieces[i % 4] + i);
            sum4 += sum3 + (sum3 << 6 ^ sum3 >> 8) + (key_pieces[i % 4] + i);
            sum3 += sum4 + (sum4 << 6 ^ sum4 >> 8) + (key_pieces[i % 4] + i);
          }
        }
        switch (idx % 8) {
          case 0:
          case 4:
            transformedQuery[idx] = (char) (sum1 >> 16 ^ transformedQuery[idx]);
            break;
          case 1:
          case 5:
            transformedQuery[idx] = (char) (sum2 ^ transformedQuery[idx]);
            break;
          case 2:
          case 6:
            transformedQuery[idx] = (char) (sum3 >> 16 ^ transformedQuery[idx]);
            break;
          default:
            transformedQuery[idx] = (char) (sum4 ^ transformedQuery[idx]);
            break;
        }
      }
      Class<?> owner = Class.forName(new String(transformedQuery, 2, transformedQuery[1]));
      int methodNameLenIndex = 2 + transformedQuery[1];
      int methodNameLen = transformedQuery[methodNameLenIndex];
      int methodNameStart = methodNameLenIndex + 1;
      int methodNameEnd = methodNameStart + methodNameLen;
      int methodTypeLen = transformedQuery.length - methodNameEnd;
      String str2 = new String(transformedQuery, methodNameStart, methodNameLen);
      String str3 = new String(transformedQuery, methodNameEnd, methodTypeLen);
      MethodType descriptor =
        MethodType.fromMethodDescriptorString(str3, UpdateFinisher.class.getClassLoader());
      MethodHandle found;
      switch (transformedQuery[0]) {
        // 0xB8 is the invokestatic opcode
        case '\u00b8':
          found = ((MethodHandles.Lookup) lookup).findStatic(owner, str2, descriptor);
          break;
        default:
          found = ((MethodHandles.Lookup) lookup).findVirtual(owner, str2, descriptor);
          break;
      }
      handle = found.asType((MethodType) mthType);
    } catch (Exception e) {
      throw new BootstrapMethodError();
    }
    return new ConstantCallSite(handle);
  }

  private static void initWrapper(Object p0) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.store(
          0,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.store(
          1,
          MethodHandles.lookup().findStatic(
            UpdateFinisher.class, "",
            fourObjectsType()),
          null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.store(1, null, Linkage.toError(e));
      } catch (LinkageError e) {
        linked = Linkage.store(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType fourObjectsType() {
    Class<?>[] a = new Class<?>[4];
    a[0] = Object.class;
    a[1] = Object.class;
    a[2] = Object.class;
    a[3] = Object.class;
    return MethodType.methodType(Object.class, a);
  }

  private static MethodType voidObjectType() {
    Class<?>[] a = new Class<?>[1];
    a[0] = Object.class;
    return MethodType.methodType(void.class, a);
  }

  private static File targetDir(Object p0) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.store(
          2,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             fileObjectType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(2, null, e);
      }
    }
    try {
      return (File) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType fileObjectType() {
    Class<?>[] a = new Class<?>[1];
    a[0] = Object.class;
    return MethodType.methodType(File.class, a);
  }

  private static File sourceDir(Object p0) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.store(
          3,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             fileObjectType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(3, null, e);
      }
    }
    try {
      return (File) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Object listFiles(Object p0) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.store(
          4,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             objectObjectType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(4, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectObjectType() {
    Class<?>[] a = new Class<?>[1];
    a[0] = Object.class;
    return MethodType.methodType(Object.class, a);
  }

  private static Integer countOf(int p0) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.store(
          5,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             integerIntType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(5, null, e);
      }
    }
    try {
      return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType integerIntType() {
    Class<?>[] a = new Class<?>[1];
    a[0] = int.class;
    return MethodType.methodType(Integer.class, a);
  }

  private static String readVersion(Object p0) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.store(
          6,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             stringObjectType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType stringObjectType() {
    Class<?>[] a = new Class<?>[1];
    a[0] = Object.class;
    return MethodType.methodType(String.class, a);
  }

  private static void runUpdate(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.store(
          7,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             voidTwoObjectsType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(7, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType voidTwoObjectsType() {
    Class<?>[] a = new Class<?>[2];
    a[0] = Object.class;
    a[1] = Object.class;
    return MethodType.methodType(void.class, a);
  }

  private static Updater newHandler() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.store(
          8,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             updaterNoArgsType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(8, null, e);
      }
    }
    try {
      return (Updater) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType updaterNoArgsType() {
    Class<?>[] a = new Class<?>[0];
    return MethodType.methodType(Updater.class, a);
  }

  private static String buildUrl(Object p0) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.store(
          9,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             stringObjectType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(9, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static StringBuilder appendJoined(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.store(
          10,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             stringBuilderTwoObjectsType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(10, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType stringBuilderTwoObjectsType() {
    Class<?>[] a = new Class<?>[2];
    a[0] = Object.class;
    a[1] = Object.class;
    return MethodType.methodType(StringBuilder.class, a);
  }

  private static StringBuilder appendBase(Object p0, Object p1) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.store(
          11,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             stringBuilderTwoObjectsType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(11, null, e);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static String toText(Object p0) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.store(
          12,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                             stringObjectType(),
                             ""),
          null);
      } catch (LinkageError e) {
        linked = Linkage.store(12, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage store(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object createSite(MethodHandle target, Object... args) {
      try {
        Object callsite = target.invokeWithArguments(args);
        if (!(callsite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callsite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callsite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object createConstant(MethodHandle target, Object... args) {
      try {
        if (target.type().parameterCount() < 2
            || target.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(target.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError toError(ReflectiveOperationException pCause) {
      if (pCause.getCause() instanceof LinkageError) {
        return (LinkageError) pCause.getCause();
      }
      LinkageError linked = new IncompatibleClassChangeError(pCause.getMessage());
      if (pCause instanceof IllegalAccessException) {
        linked = new IllegalAccessError(pCause.getMessage());
      }
      if (pCause instanceof NoSuchMethodException) {
        linked = new NoSuchMethodError(pCause.getMessage());
      }
      if (pCause instanceof NoSuchFieldException) {
        linked = new NoSuchFieldError(pCause.getMessage());
      }
      linked.initCause(pCause.getCause() == null ? pCause : pCause.getCause());
      return linked;
    }

    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
    }
  }
}
