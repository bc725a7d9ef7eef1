/*
 * Runs one update step: it checks a network flag, hands the request to a downloader, checks that
 * the package folder holds a single entry, reads lib/version.txt from that entry, optionally sends
 * an HTTP GET to the server, and writes play.default.conf. Most helpers that execute calls hold no
 * logic of their own. On first use, each one resolves a method handle through the bootstrap method
 * from a key and an encoded data string. It then caches the call site, or the linkage error, in a
 * shared slot array so that every later call reuses it. An IOException from any step is wrapped in
 * a StepException.
 */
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

/**
 * A Step whose execute returns true or throws; no path through it returns false.
 */
public class UpdateFinisher implements es.zensavia.transport.updater.Step {

  private static final Logger log = LoggerFactory.getLogger(UpdateFinisher.class);

  @Override
  public final boolean execute(final es.zensavia.transport.updater.a.UpdateRequest pUpdateParams) {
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
      // This check runs before anything is created, so when the flag is false nothing is
      // downloaded or deleted; the IOException is turned into a StepException by the catch at the
      // end.
      if (!es.zensavia.transport.a.b.a().c()) {
        throw new IOException("The network cannot be used");
      }
      // The same Downloader instance is passed to download, targetDir and sourceDir, so all three
      // resolved calls work on the one object.
      final Downloader  downloader =  new Downloader(pUpdateParams);
      download(downloader);
      packageFile = pUpdateParams.getPackageFolder();
      targetDir = targetDir(downloader);
      sourceDir = sourceDir(downloader);
      // listFiles returns Object through its call site, which is why the result is cast back to
      // File[] here.
      paths = (File[]) listFiles(packageFile);
      // An empty package and a package with two or more entries both take this branch. For
      // example, a folder plus a stray file gives length 2, so the target directory is deleted and
      // the step fails.
      if (paths.length != 1) {
        // countOf boxes the int through its resolved call so it can fill the logger placeholder.
        log.debug(
          "The package holds {} entries, not one folder", countOf(paths.length));
        log.debug("Removing {}", targetDir);
        FileUtils.deleteDirectory(targetDir);
        throw new es.zensavia.transport.updater.StepException(this, "The package must hold exactly one folder");
      }
      // The only entry must contain lib/version.txt; if that file is missing, readFileToString
      // throws an IOException, which fails the step.
      developerDir = paths[0];
      version_file = new File(developerDir, "lib/version.txt");
      version_content = FileUtils.readFileToString(version_file, StandardCharsets.UTF_8);
      version = readVersion(version_content);
      log.info("Downloaded version {}", version);
      pUpdateParams.setPackageVersion(version);
      updater = getUpdater();
      // getUpdater takes no arguments; setContext receives the updater and this request, in that
      // order.
      setContext(updater, pUpdateParams);
      // The notification depends only on sourceDir, and the config write depends only on
      // targetDir, so either one can happen without the other.
      if (sourceDir != null) {
        // The server base is appended first and the formatted path second; the array order
        // (package version, installed version, name) matches the order of the template's three
        // placeholders.
        url =
          buildUrl(appendJoined(appendBase(new StringBuilder(), pUpdateParams.getServer()),
                   es.zensavia.transport.updater.util.StepUtils.url("/downloaded?version=%s&installed=%s&name=%s",
                        new String[]{pUpdateParams.getPackageVersion(), pUpdateParams.getInstalledVersion(), pUpdateParams.getName()})));
        log.debug("Notifying the download: {}", url);
        // Any failure to reach the server or parse the URL is logged and ignored, so notification
        // never fails the step; the response body is read fully as UTF-8 only so it can be logged.
        try {
          response = IOUtils.toString(new URL(url), "UTF-8");
          log.debug(response);
        } catch (Exception e) {
          log.error("The server was not told of the download: {}", url, e);
        }
      }
      if (targetDir != null) {
        // FileUtils.write replaces any existing play.default.conf with the text that toText
        // produces from the request's play configuration.
        play_default_conf_file = new File(targetDir, "play.default.conf");
        FileUtils.write(play_default_conf_file, toText(pUpdateParams.getPlayConfiguration()), StandardCharsets.UTF_8);
      }
      ok = true;
    } catch (IOException e) {
      throw new es.zensavia.transport.updater.StepException(this, e);
    }
    return ok;
  }

  /**
   * Resolves an encoded call site: the data is decoded with the key into the owner class,
   * the method name and the method descriptor.
   */
  private static Object bootstrap(Object lookup, Object key, Object mthType,
                                  Object executionData) {
    // Decodes the data with a keystream derived from the key, parses the result as owner class,
    // method name and descriptor, and looks up the matching handle.
    MethodHandle handle;
    try {
      int sum1 = 0, sum2 = 0, sum3 = 0, sum4 = 0;
      final int[] key_pieces = new int[4];
      char[] conv;
      // The key may be a char[] or a String; only its first eight characters are used, and a
      // shorter key throws an index exception, which ends as a BootstrapMethodError.
      try {
        conv = (char[]) key;
      } catch (ClassCastException e) {
        conv = ((String) key).toCharArray();
      }
      // Characters are packed in pairs into four ints, with the even character in the low 16 bits;
      // for example, chars c0 and c1 give (c1 << 16) | c0.
      key_pieces[0] = (conv[1] << 16) | conv[0];
      key_pieces[1] = (conv[3] << 16) | conv[2];
      key_pieces[2] = (conv[5] << 16) | conv[4];
      key_pieces[3] = (conv[7] << 16) | conv[6];
      char[] transformedQuery;
      // A char[] argument is decoded in place and so gets changed, while a String is first copied
      // by toCharArray.
      try {
        transformedQuery = (char[]) executionData;
      } catch (ClassCastException e) {
        transformedQuery = ((String) executionData).toCharArray();
      }
      int len = transformedQuery.length;
      // At every eighth index (0, 8, 16, ...) the four sums go through 48 more mixing rounds. The
      // sums are never reset, so each block's keystream depends on all earlier rounds. int
      // arithmetic wraps silently.
      for (int idx = 0; idx < len; idx++) {
        if (idx % 8 == 0) {
          for (int i = 0; i <= 47; i++) {
            sum2 += sum1 + (sum1 << 6 ^ sum1 >> 8) + (key_pieces[i % 4] + i);
            sum1 += sum2 + (sum2 << 6 ^ sum2 >> 8) + (key_pieces[i % 4] + i);
            sum4 += sum3 + (sum3 << 6 ^ sum3 >> 8) + (key_pieces[i % 4] + i);
            sum3 += sum4 + (sum4 << 6 ^ sum4 >> 8) + (key_pieces[i % 4] + i);
          }
        }
        // Within a block, positions 0 and 4 are XORed with the upper half of sum1, positions 1 and
        // 5 with the low 16 bits of sum2 (the char cast truncates), positions 2 and 6 with the
        // upper half of sum3, and positions 3 and 7 with the low half of sum4.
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
      // Decoded layout: char 0 is a kind tag and char 1 is the length of the class name, which
      // starts at index 2. For example, if char 1 is 5, the class name covers indexes 2 to 6, the
      // method-name length is at index 7, the name starts at 8, and everything after the name is
      // the descriptor.
      Class<?> owner = Class.forName(new String(transformedQuery, 2, transformedQuery[1]));
      int methodNameLenIndex = 2 + transformedQuery[1];
      int methodNameLen = transformedQuery[methodNameLenIndex];
      int methodNameStart = methodNameLenIndex + 1;
      int methodNameEnd = methodNameStart + methodNameLen;
      int methodTypeLen = transformedQuery.length - methodNameEnd;
      String str2 = new String(transformedQuery, methodNameStart, methodNameLen);
      String str3 = new String(transformedQuery, methodNameEnd, methodTypeLen);
      // The descriptor is resolved with this class's loader, so its types must be visible to that
      // loader.
      MethodType descriptor =
        MethodType.fromMethodDescriptorString(str3, UpdateFinisher.class.getClassLoader());
      MethodHandle found;
      // Only the tag 0xB8 selects a static lookup; any other tag selects a virtual lookup, whose
      // handle takes the receiver as an extra first parameter.
      switch (transformedQuery[0]) {
        // 0xB8 is the invokestatic opcode
        case '\u00b8':
          found = ((MethodHandles.Lookup) lookup).findStatic(owner, str2, descriptor);
          break;
        default:
          found = ((MethodHandles.Lookup) lookup).findVirtual(owner, str2, descriptor);
          break;
      }
      // asType adapts the found handle to the type requested for the call site, for example
      // casting Object parameters to the real types, so the site matches the exact type its helper
      // invokes.
      handle = found.asType((MethodType) mthType);
    } catch (Exception e) {
      throw new BootstrapMethodError();
    }
    // A ConstantCallSite keeps this target for good; the site is never relinked.
    return new ConstantCallSite(handle);
  }

  private static void download(Object p0) {
    // Slot 0 is filled on first use. A LinkageError from resolving is stored too, so every later
    // call rethrows the same error and never retries.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      // bootstrapHandle is evaluated inside this try, so a LinkageError stored in slot 1 is also
      // caught here and recorded in slot 0.
      try {
        linked = Linkage.store(
          0,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "0ef040bca6", voidObjectType(), "\u7e99\ub297\u7e4a\ub2ce\u7e01\ub2c7\u7e4a\ub2d3\ucd49\u9073\ucd4c\u907b\ucd5b\u903c\ucd4e\u9060\ufaf1\u4dab\ufae3\u4db5\ufaff\u4db7\ufae4\u4deb\ue103\u1584\ue112\u1595\ue102\u1591\ue104\u15da\u1625\u8d95\u1602\u8dd4\u1631\u8dd5\u162a\u8dd4\u0375\u7c62\u0371\u7c74\u031c\u7c62\u037b\u7c71\ud87f\u5a2e\ud87e\u5a23\ud875\u5a6a\ud838\u5a14"),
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
    // Slot 1 holds the handle to bootstrap itself and is shared by every helper's resolution.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.store(
          1,
          MethodHandles.lookup().findStatic(
            UpdateFinisher.class, "bootstrap",
            fourObjectsType()),
          null);
      } catch (ReflectiveOperationException e) {
        // The reflective lookup failure is converted to a LinkageError so it can be stored and
        // rethrown like the other slots' errors.
        linked = Linkage.store(1, null, Linkage.toError(e));
      } catch (LinkageError e) {
        linked = Linkage.store(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType fourObjectsType() {
    // The type must match bootstrap's signature of four Object parameters returning Object; if it
    // drifts, findStatic fails and slot 1 holds a NoSuchMethodError for good.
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
    // Same lazy pattern in slot 2; the File result is cast straight after invokeExact so the
    // call's type is (Object)File.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.store(
          2,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "7e629e4d18",
                             fileObjectType(),
                             "\ua088\u3076\ua05b\u302f\ua010\u3026\ua05b\u3032\ua5fd\u4e4e\ua5f8\u4e46\ua5ef\u4e01\ua5fa\u4e5d\uc10e\uef53\uc11c\uef4d\uc100\uef4f\uc11b\uef13\ua032\ub14e\ua023\ub15f\ua033\ub15b\ua035\ub110\u0ecc\uf1bf\u0eeb\uf1fe\u0ed8\uf1ff\u0ec3\uf1fe\ue297\ub3d1\ue293\ub3c7\ue2e7\ub3d2\ue293\ub3c1\u9b8f\uca05\u9bbc\uca04\u9ba7\uca05\u9baa\uca0e\u7cd5\ub5c3\u7cff\ub5c8\u7cf6\ub5de\u7cbb\ub585\u6a66\u7959\u6a4b\u7945\u6a4b\u791c\u6a43\u795c\ud560\u2edf\ud526\u2ef5\ud52a\u2ea2"),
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
    // Same lazy pattern in slot 3, with the same (Object)File site type as targetDir.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.store(
          3,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "1b32cf4629",
                             fileObjectType(),
                             "\u0b4a\u298a\u0b99\u29d3\u0bd2\u29da\u0b99\u29ce\u2a1a\u03aa\u2a1f\u03a2\u2a08\u03e5\u2a1d\u03b9\u9204\u4290\u9216\u428e\u920a\u428c\u9211\u42d0\ue41b\u4529\ue40a\u4538\ue41a\u453c\ue41c\u4577\ue398\u8402\ue3bf\u8443\ue38c\u8442\ue397\u8443\u726a\ua0d9\u726e\ua0cf\u721b\ua0da\u726e\ua0c9\u4e92\u38f3\u4ea1\u38f9\u4ea3\u38f5\u4ea7\u38d4\u1c0e\u518c\u1c05\u5185\u1c13\u51c8\u1c48\u51ac\ua02e\u0913\ua032\u0913\ua06b\u091b\ua02b\u095d\ucf5d\uc3b7\ucf77\uc3bb\ucf20"),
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
    // Same lazy pattern in slot 4; the result is Object, and the caller casts it to the array
    // type.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.store(
          4,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "d40976e4a4",
                             objectObjectType(),
                             "\u64c4\uf5d6\u6418\uf5bb\u6404\uf5bb\u645c\uf5b3\u80b8\u64d6\u8091\u6491\u80bb\u649d\u80de\u6494\ue602\u03b7\ue61f\u0382\ue602\u03a8\ue60e\u03b7\udebb\ud7c8\udec8\ud7ad\udef9\ud780\udee5\ud780\u0230\u13f8\u0270\u13be\u0259\u13f8\u0273\u13f4\ue580"),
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
    // Slot 5; the site type is (int)Integer, so p0 keeps its primitive type at the invokeExact
    // call.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.store(
          5,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "9b1e3c6a18",
                             integerIntType(),
                             "\u2561\u199c\u25b3\u19ec\u25af\u19ec\u25f7\u19e1\u6790\u09db\u6796\u099b\u67b8\u09db\u6785\u09d0\u538f\u333f\u539a\u335d\u539e\u333b\u5384\u332f\u0b8f\u9501\u0b8c\u9566\u0ba3\u9567\u0ba6\u9524\u21b1\uf892\u21b1\uf8cb\u21bc\uf885\u21be\uf883\u9a29\u5263\u9a68\u525e\u9a63\u524d\u9a63\u5258\u0ecf"),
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
    // Slot 6; takes the raw file content as Object and returns a String.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.store(
          6,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "10391f9183",
                             stringObjectType(),
                             "\u9bf6\u9e8b\u9b2a\u9efa\u9b36\u9efa\u9b6e\u9ef7\u32bd\ua8b7\u32bb\ua8f7\u328f\ua8ad\u32ae\ua8b0\ue9d8\u5388\ue9b2\u539b\ue9c4\u5386\ue9db\u53c7\u4460\u237f\u4423\u2352\u443f\u2352\u4466\u235f\ubfea\u9f66\ubfec\u9f27\ubfd8\u9f7c\ubff9\u9f61\u2006\u5cea\u2053"),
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

  private static void setContext(Object p0, Object p1) {
    // Slot 7; a two-argument void site, invoked with both Object parameters in declared order.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.store(
          7,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "6c4c993664",
                             voidTwoObjectsType(),
                             "\u1126\u6ea6\u11f5\u6ef0\u11be\u6ef9\u11f5\u6eed\u207d\u2d32\u2078\u2d3a\u206f\u2d7d\u207a\u2d21\u8f14\u1524\u8f06\u153a\u8f1a\u1538\u8f01\u1564\ud7ed\udff3\ud7fc\udfe2\ud7ec\udfe6\ud7ea\udfad\ua270\u9b29\ua241\u9b38\ua251\u9b3c\ua257\u9b53\u090f\u3890\u0908\u38b6\u0913\u389b\u0908\u3890\u946f\u295d\u943f\u2965\u9472\u295a\u9438\u2953\u3c03\u0aa0\u3c15\u0aaf\u3c10\u0aa7\u3c07\u0ae1\uf5ff\u72ce\uf5ea\u72d2\uf5f8\u72cc\uf5e4\u72ce\u3a41\ue4d1\u3a40\ue48e\u3a51\ue49f\u3a41\ue49b\u7c3b\u936e\u7c28\u936e\u7c1c\u9331\u7c2d\u9320\uc256\u5821\uc270\u5821\uc253\u5831\uc247\u5837\ue2d8\u3431\ue285\u345c"),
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

  private static Updater getUpdater() {
    // Slot 8; takes no arguments, so the site type is ()Updater.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.store(
          8,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "3938f8c66d",
                             updaterNoArgsType(),
                             "\u0b71\u9ae6\u0bac\u9ab0\u0be7\u9ab9\u0bac\u9aad\uba23\u81fb\uba26\u81f3\uba31\u81b4\uba24\u81e8\uc123\ue46e\uc131\ue470\uc12d\ue472\uc136\ue42e\ub992\u4e8d\ub983\u4e9c\ub993\u4e98\ub995\u4ed3\ub71f\u8a03\ub72e\u8a12\ub73e\u8a16\ub738\u8a78\ub5c9\uc3e4\ub5da\uc3c8\ub5c0\uc3f2\ub5da\uc3e0\u7153\u21d3\u7158\u2198\u7114\u21fc\u7158\u21c3\uf515\u3557\uf55f\u3543\uf549\u354c\uf54c\u3544\u2568\u6df3\u257d\u6dae\u2568\u6db2\u257a\u6dac\u4bd4\u3bb1\u4bcf\u3bec\u4bce\u3bb3\u4bdf\u3ba2\u3f47\u0c2a\u3f41\u0c60\u3f66\u0c3f\u3f57\u0c2e\u7f3c\u53d8\u7f3a\u5386"),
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
    // Slot 9; turns the builder produced by the two append helpers into the URL string.
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.store(
          9,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "104b4c9bee",
                             stringObjectType(),
                             "\u6df8\ud1ae\u6d24\ud1d8\u6d38\ud1d8\u6d60\ud1d5\uf2ec\u1a14\uf2ea\u1a54\uf2de\u1a0e\uf2ff\u1a13\ue522\u5984\ue50e\u5996\ue525\u598f\ue528\u5986\u7aaf\ua09f\u7aa9\ua0f8\u7a8e\ua0e3\u7aaf\ua0fe\uf49f\uff52\uf4d9\uff1c\uf4bd\uff5f\uf490\uff43\uc3a4\u0cc5\uc3a9\u0c8b\uc3ab\u0c8d\uc3ea\u0cb9\u7cb7\u13b5\u7caa\u13a9\u7ca4\u13fc"),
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
    // Slot 10; takes the builder and the formatted path and returns a StringBuilder, so calls can
    // be chained.
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.store(
          10,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "9e4f21b1c9",
                             stringBuilderTwoObjectsType(),
                             "\ud26a\udcbc\ud2b6\udcca\ud2aa\udcca\ud2f2\udcc7\u2721\ubb6f\u2727\ubb2f\u2713\ubb75\u2732\ubb68\ue840\ud4cb\ue86c\ud4d9\ue847\ud4c0\ue84a\ud4c9\uef92\u50ae\uef81\u50d8\uef90\u50cd\uef8e\u50cc\u5e4f\u628d\u5e0d\u62a0\u5e11\u62a0\u5e48\u62ad\u103d\u643d\u103b\u647c\u100f\u6427\u102e\u643a\u1cb3\udc0f\u1ce6\udc41\u1c91\udc02\u1cbc\udc1e\ufd41\ue8b0\ufd4c\ue8fe\ufd4e\ue8f8\ufd0f\ue8cc\ucf15\u5d81\ucf08\u5d9d\ucf06\u5db1\ucf14\u5d9a\ua8cc\u206a\ua8c5\u207c\ua89b"),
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
    // Slot 11; same two-Object-to-StringBuilder type as appendJoined, used first in the chain with
    // the server base.
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.store(
          11,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "08ad9547e5",
                             stringBuilderTwoObjectsType(),
                             "\u2fcd\u26d8\u2f11\u26ae\u2f0d\u26ae\u2f55\u26a3\ub3b4\uefc3\ub3b2\uef83\ub386\uefd9\ub3a7\uefc4\u0caf\u181d\u0c83\u180f\u0ca8\u1816\u0ca5\u181f\ud064\u8f98\ud077\u8fee\ud066\u8ffb\ud078\u8ffa\uc907\u1b8a\uc945\u1ba7\uc959\u1ba7\uc900\u1baa\u37af\u43f0\u37a9\u43b1\u379d\u43ea\u37bc\u43f7\ud4f6\ufeae\ud4a3\ufee0\ud4d4\ufea3\ud4f9\ufebf\u7d03\u15a6\u7d0e\u15e8\u7d0c\u15ee\u7d4d\u15da\ua748\u3a29\ua755\u3a35\ua75b\u3a19\ua749\u3a32\u7153\u2c40\u715a\u2c56\u7104"),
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
    // Slot 12, the last slot; returns the text written into play.default.conf.
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.store(
          12,
          Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "1c0cd0ed7c",
                             stringObjectType(),
                             "\u22b5\u3471\u2262\u3420\u226a\u347c\u226c\u3422\ue48f\u522e\ue486\u5228\ue4c0\u522e\ue481\u5220\u8d2f\u16d0\u8d2c\u16cc\u8d6c\u16d3\u8d23\u16d1\u7c42\ubad4\u7c76\uba8e\u7c57\uba93\u7c4b\uba9d\u59cd\u10b5\u59f1\u10ad\u59eb\u10cc\u59fc\u10a4\u8856\ue401\u8845\ue40c\u8844\ue433\u8844\ue412\uba47\u2bc9\uba49\u2b8f\uba62\u2bcd\uba4f\u2bd1\u8574\ue40b\u8579\ue445\u857b\ue443\u853a\ue477\u09aa\uf969\u09b7\uf975\u09b9\uf920\u09f7\uf957\u2448\udefd\u2454\udefd\u240d\udef0\u2443\udef2\ucc21\u9b72\ucc15\u9b29\ucc34\u9b34\ucc28\u9b3a\udfaf"),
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

  /**
   * One cached resolution result: a value or a LinkageError, never replaced once stored.
   */
  private static final class Linkage {
    /**
     * Size 13 covers slots 0 to 12, one per helper; a new helper needs an unused index and a
     * larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage store(int index, Object value, LinkageError error) {
      // compareAndSet lets only the first entry win when threads race; reading the slot back makes
      // every caller use that same entry, even one another thread stored.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored error is rethrown on every access, so a failed resolution stays failed for the
      // life of the class.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args follow bootstrap's parameter order (lookup, key, type, data), so args[2] is the type
     * the caller expects.
     */
    static Object createSite(MethodHandle target, Object... args) {
      try {
        Object callsite = target.invokeWithArguments(args);
        if (!(callsite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The check rejects a site whose target type differs from the requested one, before it can
        // be stored.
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
      // A LinkageError cause is returned as is. Otherwise the exception type picks the matching
      // error, with IncompatibleClassChangeError as the default; the exception types are disjoint,
      // so at most one override applies.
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
      // The cause is the underlying cause when one exists, and otherwise the reflective exception
      // itself.
      linked.initCause(pCause.getCause() == null ? pCause : pCause.getCause());
      return linked;
    }

    /**
     * The unchecked cast is erased, so any throwable, checked or not, leaves unchanged; the method
     * never returns, and the declared return type lets callers write throw in front of it.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
    }
  }
}
