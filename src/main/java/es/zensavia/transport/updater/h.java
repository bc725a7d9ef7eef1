package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.c.b;
import es.zensavia.transport.updater.c.c;
import es.zensavia.transport.updater.c.d;
import es.zensavia.transport.updater.c.RestartUpdater;
import es.zensavia.transport.updater.c.UrlChecker;
import es.zensavia.transport.updater.c.CopyStep;
import es.zensavia.transport.updater.c.FileCopier;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class h {
	
	private static final Logger LOG = LoggerFactory.getLogger(h.class);
	
	private final ReentrantLock lock = newLock();
	
	public final void a(final a updaterRequest) {
		LOG.debug(a$h.q(""));
		if (!tryLock(this.lock)) {
			LOG.warn(a$h.q(""));
			return;
		}
		LOG.debug(a$h.q(""));
		try {
			final List<g> steps = new ArrayList<>();
			steps.add(new es.zensavia.transport.updater.c.Installer());
			steps.add(new d());
			steps.add(new es.zensavia.transport.updater.c.UpdateFinisher());
			steps.add(new c());
			steps.add(new CopyStep());
			steps.add(new es.zensavia.transport.updater.c.a());
			steps.add(new es.zensavia.transport.updater.c.SqlUpdater());
			steps.add(new es.zensavia.transport.updater.c.j());
			steps.add(new RestartUpdater());
			steps.add(new UrlChecker());
			
			try {
				for (g step : steps) {
					final String stepName = classNameOf(step.getClass());
					LOG.info(a$h.q(""), stepName);
					final boolean advance = step.a(updaterRequest);
					LOG.info(a$h.q(""), stepName);
					if (!advance) {
						LOG.info(a$h.q(""));
						break;
					}
				}
				LOG.info(a$h.q(""));
			} catch (i ex) {
				final g failed = failedStep(ex);
				LOG.error(toString(append(new StringBuilder(a$h.q("")), failed)), ex);
				if (updaterRequest.x()) {
					runRequestSteps(updaterRequest);
				}
			}
		} finally {
			unlock(this.lock);
			LOG.debug(a$h.q(""));
		}
	}
	
	private static void runRequestSteps(final a updaterRequest) {
		for (Object entry : stepsFor(updaterRequest)) {
			final g requestStep = (g) entry;
			final String stepName = classNameOf2(requestStep.getClass());
			LOG.info(a$h.q(""), stepName);
			final boolean advance = requestStep.a(updaterRequest);
			LOG.info(a$h.q(""), stepName);
			if (!advance) {
				LOG.info(a$h.q(""));
				break;
			}
		}
		LOG.info(a$h.q(""));
	}
	
	public final void b(final a updaterRequest) {
		LOG.debug(a$h.q(""));
		if (!tryLock2(this.lock)) {
			LOG.warn(a$h.q(""));
			return;
		}
		LOG.debug(a$h.q(""));
		final List<g> steps = new ArrayList<>();
		steps.add(new b());
		steps.add(new es.zensavia.transport.updater.c.Md5Checker());
		steps.add(new CopyStep());
		steps.add(new es.zensavia.transport.updater.c.a());
		steps.add(new FileCopier());
		steps.add(new RestartUpdater());
		steps.add(new es.zensavia.transport.updater.c.Updater());
		try {
			for (g step : steps) {
				final String stepName = classNameOf3(step.getClass());
				LOG.info(a$h.q(""), stepName);
				final boolean advance = step.a(updaterRequest);
				LOG.info(a$h.q(""), stepName);
				if (!advance) {
					LOG.info(a$h.q(""));
					break;
				}
			}
			LOG.info(a$h.q(""));
		} catch (i ex) {
			final g failed = failedStep2(ex);
			LOG.error(toString2(append2(new StringBuilder(a$h.q("")), failed)), ex);
			if (updaterRequest.i()) {
				runRequestSteps2(updaterRequest);
			}
		} finally {
			unlock2(this.lock);
			LOG.debug(a$h.q(""));
		}
	}
	
	private static void runRequestSteps2(final a updaterRequest) {
		for (Object entry : stepsFor2(updaterRequest)) {
			final g requestStep = (g) entry;
			final String stepName = classNameOf4(requestStep.getClass());
			LOG.info(a$h.q(""), stepName);
			final boolean advance = requestStep.a(updaterRequest);
			LOG.info(a$h.q(""), stepName);
			if (!advance) {
				LOG.info(a$h.q(""));
				break;
			}
		}
		LOG.info(a$h.q(""));
	}

// Decodes the encoded member reference in info with the key in invoked and binds it as a constant call site.
private static Object Cm(Object caller, Object invoked, Object type, Object info) {
  MethodHandle target;
  try {
    int first = 0, second = 0, third = 0, fourth = 0;
    int[] material = new int[4];
    char[] keyChars = invoked instanceof char[] ? (char[]) invoked : ((String) invoked).toCharArray();
    material[0] = keyChars[1] << 16 | keyChars[0];
    material[1] = keyChars[3] << 16 | keyChars[2];
    material[2] = keyChars[5] << 16 | keyChars[4];
    material[3] = keyChars[7] << 16 | keyChars[6];
    char[] delta = info instanceof char[] ? (char[]) info : ((String) info).toCharArray();
    int length = delta.length;
    for (int position = 0; position < length; position++) {
      if (position % 8 == 0) {
        for (int round = 0; round <= 47; round++) {
          second += first + (first << 6 ^ first >> 8) + (material[round % 4] + round);
          first += second + (second << 6 ^ second >> 8) + (material[round % 4] + round);
          fourth += third + (third << 6 ^ third >> 8) + (material[round % 4] + round);
          third += fourth + (fourth << 6 ^ fourth >> 8) + (material[round % 4] + round);
        }
      }
      switch (position % 8) {
        case 0: delta[position] = (char) (first >> 16 ^ delta[position]); break;
        case 1: delta[position] = (char) (second ^ delta[position]); break;
        case 2: delta[position] = (char) (third >> 16 ^ delta[position]); break;
        case 3: delta[position] = (char) (fourth ^ delta[position]); break;
        case 4: delta[position] = (char) (first >> 16 ^ delta[position]); break;
        case 5: delta[position] = (char) (second ^ delta[position]); break;
        case 6: delta[position] = (char) (third >> 16 ^ delta[position]); break;
        case 7: delta[position] = (char) (fourth ^ delta[position]); break;
      }
    }
    Class<?> owner = Class.forName(new String(delta, 2, delta[1]));
    MethodHandle found;
    switch (delta[0]) {
      case '\u00b8':
        found = ((MethodHandles.Lookup) caller).findStatic(owner, new String(delta, delta[1] + 3, delta[delta[1] + 2]), MethodType.fromMethodDescriptorString(new String(delta, delta[1] + delta[delta[1] + 2] + 3, delta.length - (delta[1] + delta[delta[1] + 2] + 3)), h.class.getClassLoader())); break;
      default: found = ((MethodHandles.Lookup) caller).findVirtual(owner, new String(delta, delta[1] + 3, delta[delta[1] + 2]), MethodType.fromMethodDescriptorString(new String(delta, delta[1] + delta[delta[1] + 2] + 3, delta.length - (delta[1] + delta[delta[1] + 2] + 3)), h.class.getClassLoader())); break;
    }
    target = found.asType((MethodType) type);
  } catch (Exception failure) {
    throw new BootstrapMethodError();
  }
  return new ConstantCallSite(target);
}

private static ReentrantLock newLock() {
  Linkage result;
  if ((result = Linkage.cells.get(0)) == null) {
    try { result = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", lockType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(0, null, error); }
  }
  try { return (ReentrantLock) ((CallSite) result.get()).getTarget().invokeExact(); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodHandle bootstrapHandle() {
  Linkage result;
  if ((result = Linkage.cells.get(1)) == null) {
    try { result = Linkage.keep(1, MethodHandles.lookup().findStatic(h.class, "", bootstrapType()), null); }
    catch (ReflectiveOperationException bootstrapFailure) { result = Linkage.keep(1, null, Linkage.failure(bootstrapFailure)); }
    catch (LinkageError error) { result = Linkage.keep(1, null, error); }
  }
  return (MethodHandle) result.get();
}

private static MethodType bootstrapType() {
  return MethodType.methodType(Object.class, new Class[] { Object.class, Object.class, Object.class, Object.class });
}

private static MethodType lockType() {
  return MethodType.methodType(ReentrantLock.class, new Class[] {});
}

private static boolean tryLock(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(2)) == null) {
    try { result = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(2, null, error); }
  }
  try { return (boolean) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType booleanType() {
  return MethodType.methodType(boolean.class, new Class[] { Object.class });
}

private static String classNameOf(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(3)) == null) {
    try { result = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(3, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType stringType() {
  return MethodType.methodType(String.class, new Class[] { Object.class });
}

private static g failedStep(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(4)) == null) {
    try { result = Linkage.keep(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stepType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(4, null, error); }
  }
  try { return (g) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType stepType() {
  return MethodType.methodType(g.class, new Class[] { Object.class });
}

private static String toString(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(5)) == null) {
    try { result = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(5, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static StringBuilder append(Object invoked, Object info) {
  Linkage result;
  if ((result = Linkage.cells.get(6)) == null) {
    try { result = Linkage.keep(6, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(6, null, error); }
  }
  try { return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(invoked, info); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType appendType() {
  return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
}

private static void unlock(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(7)) == null) {
    try { result = Linkage.keep(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(7, null, error); }
  }
  try { ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType voidType() {
  return MethodType.methodType(void.class, new Class[] { Object.class });
}

private static List stepsFor(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(8)) == null) {
    try { result = Linkage.keep(8, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", listType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(8, null, error); }
  }
  try { return (List) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType listType() {
  return MethodType.methodType(List.class, new Class[] { Object.class });
}

private static String classNameOf2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(9)) == null) {
    try { result = Linkage.keep(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(9, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static boolean tryLock2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(10)) == null) {
    try { result = Linkage.keep(10, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(10, null, error); }
  }
  try { return (boolean) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static String classNameOf3(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(11)) == null) {
    try { result = Linkage.keep(11, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(11, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static g failedStep2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(12)) == null) {
    try { result = Linkage.keep(12, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stepType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(12, null, error); }
  }
  try { return (g) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static String toString2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(13)) == null) {
    try { result = Linkage.keep(13, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(13, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static StringBuilder append2(Object invoked, Object info) {
  Linkage result;
  if ((result = Linkage.cells.get(14)) == null) {
    try { result = Linkage.keep(14, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(14, null, error); }
  }
  try { return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(invoked, info); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static void unlock2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(15)) == null) {
    try { result = Linkage.keep(15, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(15, null, error); }
  }
  try { ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static List stepsFor2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(16)) == null) {
    try { result = Linkage.keep(16, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", listType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(16, null, error); }
  }
  try { return (List) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static String classNameOf4(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(17)) == null) {
    try { result = Linkage.keep(17, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null); }
    catch (LinkageError error) { result = Linkage.keep(17, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

  // One lazily linked cell per call site; the first stored value or error wins.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object callSite(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable shared) {
        throw new BootstrapMethodError(shared);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable shared) {
        throw new BootstrapMethodError(shared);
      }
    }

    static LinkageError failure(ReflectiveOperationException original) {
      if (original.getCause() instanceof LinkageError) return (LinkageError) original.getCause();
      LinkageError failure = new IncompatibleClassChangeError(original.getMessage());
      if (original instanceof IllegalAccessException) failure = new IllegalAccessError(original.getMessage());
      if (original instanceof NoSuchMethodException) failure = new NoSuchMethodError(original.getMessage());
      if (original instanceof NoSuchFieldException) failure = new NoSuchFieldError(original.getMessage());
      failure.initCause(original.getCause() == null ? original : original.getCause());
      return failure;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable shared) throws T {
      throw (T) shared;
    }
  }

}
