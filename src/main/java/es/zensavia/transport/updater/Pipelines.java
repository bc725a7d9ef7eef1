/*
 * Runs one of two fixed step sequences over an UpdateRequest: a ten-step package update or a
 * seven-step single-file update. Each run first passes the shared ReentrantLock field to a check
 * helper and returns at once when it gets false. Steps run in list order until one returns false
 * or throws StepException. On StepException a rollback list runs, but only if the request's flag
 * allows it. Most helper calls go through call sites linked on first use. Each helper owns one
 * slot in Linkage.cells and links it through bootstrap, which rebuilds an owner class, a member
 * name and a descriptor from a keyed char string. The helper then invokes the cached target. A
 * link failure is stored in the slot and thrown again on every later call.
 */
package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateRequest;
import es.zensavia.transport.updater.c.FileChecker;
import es.zensavia.transport.updater.c.ProceedChecker;
import es.zensavia.transport.updater.c.VersionChecker;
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

public class Pipelines {
	
	/**
	 * One static logger shared by every instance. Step names come from the classNameOf helpers, so
	 * log lines show the resolved names rather than the list positions.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Pipelines.class);
	
	/**
	 * Holds whatever ReentrantLock the linked call site behind newLock returns. Both public
	 * pipelines pass this same field to their check and release helpers, so a package run and a
	 * single-file run on one instance are gated through the same object.
	 */
	private final ReentrantLock lock = newLock();
	
	/**
	 * The lock check runs before the try/finally. When the check returns false, this method
	 * returns without ever calling unlock. When it returns true, the finally always releases,
	 * including after a rollback or an unchecked exception from a step.
	 */
	public final void updatePackage(final UpdateRequest updaterRequest) {
		LOG.debug("Package pipeline: taking the lock");
		if (!tryLock(this.lock)) {
			LOG.warn("Another update is running: the package pipeline waits for the next run");
			return;
		}
		LOG.debug("Package pipeline: lock taken");
		try {
			// The list order is the execution order. Any later step can assume every earlier step
			// returned true.
			final List<Step> steps = new ArrayList<>();
			steps.add(new es.zensavia.transport.updater.c.Installer());
			steps.add(new VersionChecker());
			steps.add(new es.zensavia.transport.updater.c.UpdateFinisher());
			steps.add(new ProceedChecker());
			steps.add(new CopyStep());
			steps.add(new es.zensavia.transport.updater.c.ApplicationStopper());
			steps.add(new es.zensavia.transport.updater.c.SqlUpdater());
			steps.add(new es.zensavia.transport.updater.c.PropertiesUpdater());
			steps.add(new RestartUpdater());
			steps.add(new UrlChecker());
			
			try {
				for (Step step : steps) {
					final String stepName = classNameOf(step.getClass());
					LOG.info("Step {} starts", stepName);
					// A step reports true to continue or false to stop early. For example, if
					// ProceedChecker returns false, the steps from CopyStep onward never run.
					final boolean advance = step.execute(updaterRequest);
					LOG.info("Step {} ends", stepName);
					if (!advance) {
						LOG.info("The pipeline stops here");
						break;
					}
				}
				// This line is reached both after all ten steps and after an early false. An early
				// stop still logs "done" and does not roll back.
				LOG.info("Package pipeline done");
			} catch (StepException ex) {
				// The failing step is recovered from the exception through a linked helper, not
				// tracked by the loop. The log therefore names whatever the exception carries.
				final Step failed = failedStep(ex);
				// The error text is built by appending the step to the builder and then converting
				// it through two more linked helpers. The exception itself is passed as the
				// logger's last argument.
				LOG.error(toString(append(new StringBuilder("The package update failed in step "), failed)), ex);
				// Rollback happens only on StepException, never on an early false. It runs inside
				// the outer try, so it completes before the finally releases the lock.
				if (updaterRequest.isRollback()) {
					rollbackPackage(updaterRequest);
				}
			}
		} finally {
			unlock(this.lock);
			LOG.debug("Package pipeline: lock released");
		}
	}
	
	/**
	 * The rollback list comes from the request through stepsFor, not from the forward list. Its
	 * steps use the same continue-or-stop contract as the forward pipeline.
	 */
	private static void rollbackPackage(final UpdateRequest updaterRequest) {
		for (Object entry : stepsFor(updaterRequest)) {
			// The list is raw. An element that is not a Step fails here with ClassCastException,
			// and the steps before it have already run.
			final Step rollbackStep = (Step) entry;
			final String stepName = classNameOf2(rollbackStep.getClass());
			LOG.info("Rollback step {} starts", stepName);
			// This loop has no catch, so an exception from a rollback step leaves this method and
			// reaches the caller's finally.
			final boolean advance = rollbackStep.execute(updaterRequest);
			LOG.info("Rollback step {} ends", stepName);
			if (!advance) {
				LOG.info("The rollback stops here");
				break;
			}
		}
		LOG.info("Rollback done");
	}
	
	/**
	 * This method mirrors updatePackage with a seven-step list, separate linked helpers (tryLock2,
	 * classNameOf3, failedStep2 and the others) and the isFileRollback flag.
	 */
	public final void updateFile(final UpdateRequest updaterRequest) {
		LOG.debug("Single-file pipeline: taking the lock");
		if (!tryLock2(this.lock)) {
			LOG.warn("Another update is running: the single-file pipeline waits for the next run");
			return;
		}
		LOG.debug("Single-file pipeline: lock taken");
		// This list is built after the lock check and outside the try. Only the loop, the catch
		// and the rollback are covered by the finally that calls unlock2.
		final List<Step> steps = new ArrayList<>();
		steps.add(new FileChecker());
		steps.add(new es.zensavia.transport.updater.c.Md5Checker());
		steps.add(new CopyStep());
		steps.add(new es.zensavia.transport.updater.c.ApplicationStopper());
		steps.add(new FileCopier());
		steps.add(new RestartUpdater());
		steps.add(new es.zensavia.transport.updater.c.Updater());
		try {
			for (Step step : steps) {
				final String stepName = classNameOf3(step.getClass());
				LOG.info("Step {} starts", stepName);
				final boolean advance = step.execute(updaterRequest);
				LOG.info("Step {} ends", stepName);
				if (!advance) {
					LOG.info("The pipeline stops here");
					break;
				}
			}
			LOG.info("Single-file pipeline done");
		} catch (StepException ex) {
			final Step failed = failedStep2(ex);
			LOG.error(toString2(append2(new StringBuilder("The single-file update failed in step "), failed)), ex);
			// As in the package pipeline, this rollback runs under the lock before the finally,
			// and only for StepException.
			if (updaterRequest.isFileRollback()) {
				rollbackFile(updaterRequest);
			}
		} finally {
			unlock2(this.lock);
			LOG.debug("Single-file pipeline: lock released");
		}
	}
	
	private static void rollbackFile(final UpdateRequest updaterRequest) {
		// Rollback entries come from stepsFor2 and are cast one by one. An early false ends the
		// rollback loop.
		for (Object entry : stepsFor2(updaterRequest)) {
			final Step rollbackStep = (Step) entry;
			final String stepName = classNameOf4(rollbackStep.getClass());
			LOG.info("Rollback step {} starts", stepName);
			final boolean advance = rollbackStep.execute(updaterRequest);
			LOG.info("Rollback step {} ends", stepName);
			if (!advance) {
				LOG.info("The rollback stops here");
				break;
			}
		}
		LOG.info("Rollback done");
	}

// Decodes the encoded member reference in info with the key in invoked and binds it as a constant call site.
private static Object bootstrap(Object caller, Object invoked, Object type, Object info) {
  MethodHandle target;
  try {
    int first = 0, second = 0, third = 0, fourth = 0;
    int[] material = new int[4];
    // The key and data may arrive as a char array or a String. Any other type fails with
    // ClassCastException, which the catch below turns into a BootstrapMethodError.
    char[] keyChars = invoked instanceof char[] ? (char[]) invoked : ((String) invoked).toCharArray();
    // Only the first eight key chars are read. Each pair is packed into one int, high char over
    // low char. For example, chars 'a' (0x61) and 'b' (0x62) give 0x00620061. A key shorter than
    // eight chars throws here.
    material[0] = keyChars[1] << 16 | keyChars[0];
    material[1] = keyChars[3] << 16 | keyChars[2];
    material[2] = keyChars[5] << 16 | keyChars[4];
    material[3] = keyChars[7] << 16 | keyChars[6];
    char[] delta = info instanceof char[] ? (char[]) info : ((String) info).toCharArray();
    int length = delta.length;
    // The data is XORed in place. The four running ints carry over from block to block and are
    // never reset, so each position's result depends on every earlier block having been processed
    // in order.
    for (int position = 0; position < length; position++) {
      // Every eight positions, 48 rounds advance the four ints, mixing in material[round % 4] +
      // round. Positions 0, 8, 16 and so on therefore each start a fresh block of keystream.
      if (position % 8 == 0) {
        for (int round = 0; round <= 47; round++) {
          second += first + (first << 6 ^ first >> 8) + (material[round % 4] + round);
          first += second + (second << 6 ^ second >> 8) + (material[round % 4] + round);
          fourth += third + (third << 6 ^ third >> 8) + (material[round % 4] + round);
          third += fourth + (fourth << 6 ^ fourth >> 8) + (material[round % 4] + round);
        }
      }
      // Within a block, positions p and p+4 use the same keystream value. Slots 0 and 2 take the
      // high 16 bits of first and third; slots 1 and 3 take the low 16 bits of second and fourth
      // through the char cast.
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
    // Layout of the decoded array: [0] selects the kind of lookup, [1] is the class-name length,
    // and the class name starts at index 2. For example, with [1] = 5, the name occupies indices 2
    // to 6.
    Class<?> owner = Class.forName(new String(delta, 2, delta[1]));
    MethodHandle found;
    switch (delta[0]) {
      case '\u00b8':
        // The member-name length sits at index delta[1] + 2, and the name follows it. The
        // descriptor runs to the end. Continuing the example, a name length of 3 puts the name at
        // 8 to 10 and the descriptor from 11. The descriptor is resolved with this class's loader.
        found = ((MethodHandles.Lookup) caller).findStatic(owner, new String(delta, delta[1] + 3, delta[delta[1] + 2]), MethodType.fromMethodDescriptorString(new String(delta, delta[1] + delta[delta[1] + 2] + 3, delta.length - (delta[1] + delta[delta[1] + 2] + 3)), Pipelines.class.getClassLoader())); break;
      default: found = ((MethodHandles.Lookup) caller).findVirtual(owner, new String(delta, delta[1] + 3, delta[delta[1] + 2]), MethodType.fromMethodDescriptorString(new String(delta, delta[1] + delta[delta[1] + 2] + 3, delta.length - (delta[1] + delta[delta[1] + 2] + 3)), Pipelines.class.getClassLoader())); break;
    }
    // asType adapts the found handle to the type supplied by the helper, such as (Object)boolean.
    // Linkage.callSite then checks that this adapted type matches exactly.
    target = found.asType((MethodType) type);
  } catch (Exception failure) {
    // Any Exception becomes a BootstrapMethodError that carries no cause, including a bad class
    // name, member name or descriptor. Errors are not caught here and pass through unchanged.
    throw new BootstrapMethodError();
  }
  return new ConstantCallSite(target);
}

/**
 * Uses slot 0. The target takes no arguments, so invokeExact() with the ReentrantLock cast must
 * match lockType exactly.
 */
private static ReentrantLock newLock() {
  Linkage result;
  // Two threads may both see an empty slot and both link. Linkage.keep keeps only the first
  // result, and each thread uses the stored one.
  if ((result = Linkage.cells.get(0)) == null) {
    // Only a LinkageError is recorded in the slot. callSite turns other failures into
    // BootstrapMethodError, which is a LinkageError, so a failed link is remembered and never
    // retried.
    try { result = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "d5c47c96f9", lockType(), "\u23e7\u2350\u233a\u2309\u2371\u2300\u233a\u2314\ubccf\u4a72\ubcca\u4a7a\ubcdd\u4a3d\ubcc8\u4a61\uc237\ua1e9\uc225\ua1f7\uc239\ua1f5\uc222\ua1a9\u6a6b\ufa5f\u6a7a\ufa4e\u6a6a\ufa4a\u6a6c\ufa01\u56a8\ucfe1\u569a\ucffb\u569e\ucfed\u56b3\ucfe6\u269a\u480a\u2693\u481c\u26f2\u4802\u2699\u480d\ue4d8\u5d11\ue49a\u5d75\ue4d9\u5d58\ue4c5\u5d58\u906a\ud6d1\u9031\ud6cd\u9029\ud68b\u9026\ud6cb\u2cc1\u158b\u2cda\u159a\u2cdd\u158d\u2cc1\u159c\ue6bd\u400c\ue6fd\u4003\ue6f9\u4013\ue6bd\u4032\uef10\ucf8e\uef1b\ucf9f\uef07\ucf8a\uef1b\ucf9f\uf89c\u283d\uf8b3\u2839\uf8eb"), null); }
    catch (LinkageError error) { result = Linkage.keep(0, null, error); }
  }
  // invokeExact takes its expected type from the cast and the static argument types. Changing the
  // cast or the parameter type would raise WrongMethodTypeException.
  try { return (ReentrantLock) ((CallSite) result.get()).getTarget().invokeExact(); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

/**
 * Slot 1 caches the handle to bootstrap itself, shared by every other helper. A
 * ReflectiveOperationException is mapped to a matching LinkageError through Linkage.failure before
 * it is stored.
 */
private static MethodHandle bootstrapHandle() {
  Linkage result;
  if ((result = Linkage.cells.get(1)) == null) {
    try { result = Linkage.keep(1, MethodHandles.lookup().findStatic(Pipelines.class, "bootstrap", bootstrapType()), null); }
    catch (ReflectiveOperationException bootstrapFailure) { result = Linkage.keep(1, null, Linkage.failure(bootstrapFailure)); }
    catch (LinkageError error) { result = Linkage.keep(1, null, error); }
  }
  return (MethodHandle) result.get();
}

/**
 * The bootstrap signature is all Object. The lookup, key, type and data pass through
 * invokeWithArguments without a compile-time match.
 */
private static MethodType bootstrapType() {
  return MethodType.methodType(Object.class, new Class[] { Object.class, Object.class, Object.class, Object.class });
}

private static MethodType lockType() {
  return MethodType.methodType(ReentrantLock.class, new Class[] {});
}

/**
 * Slot 2. The call passes an Object and casts the result to boolean, producing the exact type
 * (Object)boolean that booleanType declares.
 */
private static boolean tryLock(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(2)) == null) {
    try { result = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "64c3a68ccc", booleanType(), "\ue9c2\u5832\ue91e\u587b\ue902\u587b\ue95a\u586f\ub847\ud79c\ub85f\ud7db\ub850\ud79a\ub85d\ud796\u63fb\u49e2\u63fc\u49f5\u63e0\u49e4\u63a0\u49fc\uefa5\u151b\uefa1\u150b\uefe4\u152a\uefaf\u151d\u6e63\ua8f4\u6e7f\ua8e1\u6e63\ua8f4\u6e41\ua8ef\u15fa\u6f70\u159e\u6f6f\u15eb\u6f62\u15d5\u6f74\u62e7\u49b3\u62ac\u49f1\u62de"), null); }
    catch (LinkageError error) { result = Linkage.keep(2, null, error); }
  }
  try { return (boolean) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType booleanType() {
  return MethodType.methodType(boolean.class, new Class[] { Object.class });
}

/**
 * Slot 3. Used only by updatePackage's forward loop. The other name lookups each have their own
 * slot, so linking one does not link the others.
 */
private static String classNameOf(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(3)) == null) {
    try { result = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "7eff8c41fe", stringType(), "\u2699\u9dc5\u2645\u9dab\u2659\u9dab\u2601\u9da6\u946d\u27ad\u946b\u27ed\u944f\u27af\u946d\u27b0\u60e1\u54f4\u60f5\u549c\u60e6\u54aa\u60fb\u5494\u9f05\ud51d\u9f10\ud53f\u9f14\ud51c\u9f10\ud559\u10c4\ud8b3\u1087\ud89e\u109b\ud89e\u10c2\ud893\u278f\u022e\u2789\u026f\u27bd\u0234\u279c\u0229\u54bb\u9462\u54ee"), null); }
    catch (LinkageError error) { result = Linkage.keep(3, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType stringType() {
  return MethodType.methodType(String.class, new Class[] { Object.class });
}

/**
 * Slot 4. The target must end up with type (Object)Step, matching the cast on the invoke line.
 */
private static Step failedStep(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(4)) == null) {
    try { result = Linkage.keep(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "3728952bd5", stepType(), "\ucad8\u6c6c\uca0b\u6c34\uca40\u6c3d\uca0b\u6c29\ud2cb\u6982\ud2ce\u698a\ud2d9\u69cd\ud2cc\u6991\ud559\u29aa\ud54b\u29b4\ud557\u29b6\ud54c\u29ea\u2eae\u1b7d\u2ebf\u1b6c\u2eaf\u1b68\u2ea9\u1b23\uf3b6\ub0a5\uf380\ub0a1\uf3a0\ub0a9\uf386\ub0b4\u0c10\u71a1\u0c09\u71ba\u0c0e\u71d2\u0c07\u71b0\u7dd6\u959b\u7dd6\u95ad\u7dd2\u95e0\u7d8b\u9584\ubde3\u6bbb\ubda9\u6bb2\ubde3\u6ba6\ubdf5\u6ba9\u5946\u131e\u5951\u1358\u5944\u1305\u5951\u1319\u8013\u976d\u800f\u976f\u8014\u9732\u8015\u976d\ueb01\u65b1\ueb11\u65b5\ueb17\u65ff\ueb36\u65a4\ub988\u1a11\ub9d6"), null); }
    catch (LinkageError error) { result = Linkage.keep(4, null, error); }
  }
  try { return (Step) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType stepType() {
  return MethodType.methodType(Step.class, new Class[] { Object.class });
}

/**
 * Slot 5. Called with the builder returned by append, and must yield a String for the log call.
 */
private static String toString(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(5)) == null) {
    try { result = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "9e84b970d1", stringType(), "\uca19\u226f\ucac5\u2219\ucad9\u2219\uca81\u2214\u9b88\u31d8\u9b8e\u3198\u9bba\u31c2\u9b9b\u31df\ud0a3\u67a3\ud08f\u67b1\ud0a4\u67a8\ud0a9\u67a1\u51aa\ue00d\u51ac\ue06a\u518b\ue071\u51aa\ue06c\u6474\u5d50\u6432\u5d1e\u6456\u5d5d\u647b\u5d41\u6143\u0b47\u614e\u0b09\u614c\u0b0f\u610d\u0b3b\ub092\u38f7\ub08f\u38eb\ub081\u38be"), null); }
    catch (LinkageError error) { result = Linkage.keep(5, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

/**
 * Slot 6. Takes two Objects, the builder and the failed step, and must yield a StringBuilder,
 * matching appendType.
 */
private static StringBuilder append(Object invoked, Object info) {
  Linkage result;
  if ((result = Linkage.cells.get(6)) == null) {
    try { result = Linkage.keep(6, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "0612e92008", appendType(), "\udd7b\uddf7\udda7\udd81\uddbb\udd81\udde3\udd8c\u14f7\uc010\u14f1\uc050\u14c5\uc00a\u14e4\uc017\u65bf\u2d18\u6593\u2d0a\u65b8\u2d13\u65b5\u2d1a\ueca2\ud65d\uecb1\ud62b\ueca0\ud63e\uecbe\ud63f\u9ed2\u9000\u9e90\u902d\u9e8c\u902d\u9ed5\u9020\ud43e\ua1da\ud438\ua19b\ud410\ua1d6\ud435\ua1d1\u64f7\u208b\u64af\u20d6\u64d8\u2095\u64f5\u2089\u38cd\u7f00\u38c0\u7f4e\u38c2\u7f48\u3883\u7f7c\u013e\ud0ff\u0123\ud0e3\u012d\ud0cf\u013f\ud0e4\u0599\u1556\u0590\u1540\u05ce"), null); }
    catch (LinkageError error) { result = Linkage.keep(6, null, error); }
  }
  try { return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(invoked, info); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType appendType() {
  return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
}

/**
 * Slot 7. The invoke line uses a statement without a cast, so its type is (Object)void, matching
 * voidType.
 */
private static void unlock(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(7)) == null) {
    try { result = Linkage.keep(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "118a82d04d", voidType(), "\u0c3b\u1571\u0ce7\u1538\u0cfb\u1538\u0ca3\u152c\u4190\ud1ad\u4188\ud1ea\u4187\ud1ab\u418a\ud1a7\u53a2\u201e\u53a5\u2009\u53b9\u2018\u53f9\u2000\u467b\u2015\u467f\u2005\u463a\u2024\u4671\u2013\u37d1\udad3\u37cd\udac6\u37d1\udad3\u37f3\udac8\u07ba\u9bb5\u07df\u9bab\u07b7\u9bb2\u07b6\u9bbd\ua30a\u0891\ua348\u08ef"), null); }
    catch (LinkageError error) { result = Linkage.keep(7, null, error); }
  }
  try { ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static MethodType voidType() {
  return MethodType.methodType(void.class, new Class[] { Object.class });
}

/**
 * Slot 8. Returns a raw List. The caller casts each element to Step.
 */
private static List stepsFor(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(8)) == null) {
    try { result = Linkage.keep(8, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "b3e34eb624", listType(), "\u4cda\ue90d\u4c07\ue954\u4c4c\ue95d\u4c07\ue949\ub578\ue226\ub57d\ue22e\ub56a\ue269\ub57f\ue235\ue33d\u7d1a\ue32f\u7d04\ue333\u7d06\ue328\u7d5a\udb37\u99d5\udb26\u99c4\udb36\u99c0\udb30\u998b\ude77\ub656\ude46\ub647\ude56\ub643\ude50\ub673\u56ac\u02d5\u56b4\u02cf\u56d5\u02ce\u56b7\u02d0\u3253\u0840\u325e\u0841\u3254\u0871\u324b\u0847\u5878\ub51d\u5820\ub522\u586d\ub51d\u5827\ub514\u490b\ue3f9\u491d\ue3f6\u4918\ue3fe\u490f\ue3b8\uf1cc\ued33\uf1d9\ued2f\uf1cb\ued31\uf1d7\ued33\u62b5\ube6a\u62b4\ube35\u62a5\ube24\u62b5\ube20\u16bd\ue0d2\u16ae\ue0d2\u169a\ue08d\u16ab\ue09c\u9a6a\uc937\u9a4c\uc937\u9a6f\uc927\u9a7b\uc921\u9673\u4fb6\u962e\u4fc1\u966d\u4fec\u9671\u4fec\u85f6\u43d1\u85ad\u43cd\u85b5\u438b\u8595\u43cd\u1e94\ua637\u1edc"), null); }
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
    try { result = Linkage.keep(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "5395d0d20c", stringType(), "\u251b\ue4e1\u25c7\ue48f\u25db\ue48f\u2583\ue482\u31fb\u6991\u31fd\u69d1\u31d9\u6993\u31fb\u698c\ua37e\u08fc\ua36a\u0894\ua379\u08a2\ua364\u089c\uadbe\u52a4\uadab\u5286\uadaf\u52a5\uadab\u52e0\ue728\u1eba\ue76b\u1e97\ue777\u1e97\ue72e\u1e9a\u3d0d\ub0e0\u3d0b\ub0a1\u3d3f\ub0fa\u3d1e\ub0e7\u90a5\u961a\u90f0"), null); }
    catch (LinkageError error) { result = Linkage.keep(9, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

/**
 * Slot 10. This is the single-file counterpart of tryLock, with the same (Object)boolean type in a
 * separate slot.
 */
private static boolean tryLock2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(10)) == null) {
    try { result = Linkage.keep(10, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "1536129e77", booleanType(), "\u8744\u032a\u8798\u0363\u8784\u0363\u87dc\u0377\u8563\uc11a\u857b\uc15d\u8574\uc11c\u8579\uc110\u0304\uc877\u0303\uc860\u031f\uc871\u035f\uc869\ua74b\ubd62\ua74f\ubd72\ua70a\ubd53\ua741\ubd64\ua3a6\u3df9\ua3ba\u3dec\ua3a6\u3df9\ua384\u3de2\ue3ed\u6634\ue389\u662b\ue3fc\u6626\ue3c2\u6630\ub951\u3c48\ub91a\u3c0a\ub968"), null); }
    catch (LinkageError error) { result = Linkage.keep(10, null, error); }
  }
  try { return (boolean) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static String classNameOf3(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(11)) == null) {
    try { result = Linkage.keep(11, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "e02862632d", stringType(), "\ud1c4\u51a1\ud118\u51cf\ud104\u51cf\ud15c\u51c2\u2d5b\ub7e4\u2d5d\ub7a4\u2d79\ub7e6\u2d5b\ub7f9\uf437\uc2d6\uf423\uc2be\uf430\uc288\uf42d\uc2b6\u4a3f\u78b0\u4a2a\u7892\u4a2e\u78b1\u4a2a\u78f4\u5733\u3cd9\u5770\u3cf4\u576c\u3cf4\u5735\u3cf9\u2e2a\u5f86\u2e2c\u5fc7\u2e18\u5f9c\u2e39\u5f81\u7a98\ua4ca\u7acd"), null); }
    catch (LinkageError error) { result = Linkage.keep(11, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

/**
 * Slot 12. The single-file counterpart of failedStep, with the same (Object)Step type.
 */
private static Step failedStep2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(12)) == null) {
    try { result = Linkage.keep(12, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "3534f437f8", stepType(), "\u5b12\u9504\u5bc1\u955c\u5b8a\u9555\u5bc1\u9541\uba47\u2fd7\uba42\u2fdf\uba55\u2f98\uba40\u2fc4\ua126\uc38d\ua134\uc393\ua128\uc391\ua133\uc3cd\ua276\u4b8f\ua267\u4b9e\ua277\u4b9a\ua271\u4bd1\u8bb2\ucb7f\u8b84\ucb7b\u8ba4\ucb73\u8b82\ucb6e\u619e\uff54\u6187\uff4f\u6180\uff27\u6189\uff45\u934d\uad82\u934d\uadb4\u9349\uadf9\u9310\uad9d\uf742\ue472\uf708\ue47b\uf742\ue46f\uf754\ue460\u665d\uae03\u664a\uae45\u665f\uae18\u664a\uae04\ued92\u79f8\ued8e\u79fa\ued95\u79a7\ued94\u79f8\u3cc9\ue192\u3cd9\ue196\u3cdf\ue1dc\u3cfe\ue187\u5b48\ua70b\u5b16"), null); }
    catch (LinkageError error) { result = Linkage.keep(12, null, error); }
  }
  try { return (Step) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

private static String toString2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(13)) == null) {
    try { result = Linkage.keep(13, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "89dc4f3ccd", stringType(), "\u809d\uf442\u8041\uf434\u805d\uf434\u8005\uf439\uaef8\uf8e9\uaefe\uf8a9\uaeca\uf8f3\uaeeb\uf8ee\ud76e\u5ad5\ud742\u5ac7\ud769\u5ade\ud764\u5ad7\u287b\uda16\u287d\uda71\u285a\uda6a\u287b\uda77\u0364\uabd9\u0322\uab97\u0346\uabd4\u036b\uabc8\u6b5b\u5157\u6b56\u5119\u6b54\u511f\u6b15\u512b\u4d55\uc6e7\u4d48\uc6fb\u4d46\uc6ae"), null); }
    catch (LinkageError error) { result = Linkage.keep(13, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

/**
 * Slot 14. The single-file counterpart of append, combining builder and step into a StringBuilder.
 */
private static StringBuilder append2(Object invoked, Object info) {
  Linkage result;
  if ((result = Linkage.cells.get(14)) == null) {
    try { result = Linkage.keep(14, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "2b6a9bfd0e", appendType(), "\u3537\u1e22\u35eb\u1e54\u35f7\u1e54\u35af\u1e59\u9e11\u038b\u9e17\u03cb\u9e23\u0391\u9e02\u038c\uc94d\u858f\uc961\u859d\uc94a\u8584\uc947\u858d\u2ed5\u5007\u2ec6\u5071\u2ed7\u5064\u2ec9\u5065\u0078\u5895\u003a\u58b8\u0026\u58b8\u007f\u58b5\u6ecb\u01de\u6ecd\u019f\u6ee5\u01d2\u6ec0\u01d5\u8c01\u854d\u8c59\u8510\u8c2e\u8553\u8c03\u854f\u7fd6\u7e0a\u7fdb\u7e44\u7fd9\u7e42\u7f98\u7e76\u1f26\u6ab0\u1f3b\u6aac\u1f35\u6a80\u1f27\u6aab\uf78e\u52d5\uf787\u52c3\uf7d9"), null); }
    catch (LinkageError error) { result = Linkage.keep(14, null, error); }
  }
  try { return (StringBuilder) ((CallSite) result.get()).getTarget().invokeExact(invoked, info); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

/**
 * Slot 15. Called from updateFile's finally. A failure here escapes through Linkage.rethrow after
 * the loop and rollback have finished.
 */
private static void unlock2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(15)) == null) {
    try { result = Linkage.keep(15, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "4e4b53294f", voidType(), "\u8ee8\uef8a\u8e34\uefc3\u8e28\uefc3\u8e70\uefd7\uafdb\u208c\uafc3\u20cb\uafcc\u208a\uafc1\u2086\u7547\u33b1\u7540\u33a6\u755c\u33b7\u751c\u33af\u27e3\u8b8d\u27e7\u8b9d\u27a2\u8bbc\u27e9\u8b8b\u3440\ud88a\u345c\ud89f\u3440\ud88a\u3462\ud891\u9535\u1e9e\u9550\u1e80\u9538\u1e99\u9539\u1e96\ued72\u32a1\ued30\u32df"), null); }
    catch (LinkageError error) { result = Linkage.keep(15, null, error); }
  }
  try { ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

/**
 * Slot 16. Supplies rollbackFile's list, with the same raw-List contract as stepsFor.
 */
private static List stepsFor2(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(16)) == null) {
    try { result = Linkage.keep(16, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "409b09c468", listType(), "\u32ad\u1ccf\u3270\u1c96\u323b\u1c9f\u3270\u1c8b\u1cc3\u6f05\u1cc6\u6f0d\u1cd1\u6f4a\u1cc4\u6f16\u9230\ue3d7\u9222\ue3c9\u923e\ue3cb\u9225\ue397\u709f\u92f6\u708e\u92e7\u709e\u92e3\u7098\u92a8\ufb05\u6c8a\ufb34\u6c9b\ufb24\u6c9f\ufb22\u6caf\u1ff1\ua023\u1fe9\ua039\u1f88\ua038\u1fea\ua026\u11bd\u6185\u11b0\u6184\u11ba\u61b4\u11a5\u6182\uf45b\u55ab\uf403\u5594\uf44e\u55ab\uf404\u55a2\u92d9\u4576\u92cf\u4579\u92ca\u4571\u92dd\u4537\u7912\u0794\u7907\u0788\u7915\u0796\u7909\u0794\u7ef7\u1c69\u7ef6\u1c36\u7ee7\u1c27\u7ef7\u1c23\u5535\uc479\u5526\uc479\u5512\uc426\u5523\uc437\u5222\u5240\u5204\u5240\u5227\u5250\u5233\u5256\u1b71\ue904\u1b2c\ue973\u1b6f\ue95e\u1b73\ue95e\uadee\ufc9b\uadb5\ufc87\uadad\ufcc1\uad8d\ufc87\ucb05\uae6d\ucb4d"), null); }
    catch (LinkageError error) { result = Linkage.keep(16, null, error); }
  }
  try { return (List) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

/**
 * Slot 17, the highest index. The cell array holds 18 entries, one per slot from 0 to 17, and each
 * slot belongs to exactly one helper.
 */
private static String classNameOf4(Object invoked) {
  Linkage result;
  if ((result = Linkage.cells.get(17)) == null) {
    try { result = Linkage.keep(17, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "f6f5cace2b", stringType(), "\u095a\u0ffb\u0986\u0f95\u099a\u0f95\u09c2\u0f98\uc357\ub81c\uc351\ub85c\uc375\ub81e\uc357\ub801\u7ed2\u3a1e\u7ec6\u3a76\u7ed5\u3a40\u7ec8\u3a7e\u95ed\u580e\u95f8\u582c\u95fc\u580f\u95f8\u584a\u4632\u86fe\u4671\u86d3\u466d\u86d3\u4634\u86de\ua1f6\u3e00\ua1f0\u3e41\ua1c4\u3e1a\ua1e5\u3e07\uc81c\uba85\uc849"), null); }
    catch (LinkageError error) { result = Linkage.keep(17, null, error); }
  }
  try { return (String) ((CallSite) result.get()).getTarget().invokeExact(invoked); }
  catch (Throwable shared) { throw Linkage.rethrow(shared); }
}

  // One lazily linked cell per call site; the first stored value or error wins.
  private static final class Linkage {
    /**
     * Sized to the 18 slot indices used by the helpers. A new helper needs a new, unused index and
     * a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);

    /**
     * Either the linked call site or the bootstrap method handle, depending on the slot. It is
     * null when error is set.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot. Re-reading the slot returns whichever entry
     * won, so callers never act on a losing duplicate.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored link error is thrown again on every call, so a slot that failed once keeps
      // failing the same way.
      if (error != null) throw error;
      return value;
    }

    /**
     * args[2] must be the expected MethodType. Returning something other than a CallSite, or a
     * target of a different type, is reported as an error rather than invoked.
     */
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
        // The bootstrap handle is accepted only if it has at least two parameters and a Lookup
        // first. The identity handle over the class in args[2] then checks the produced value
        // against that class.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable shared) {
        throw new BootstrapMethodError(shared);
      }
    }

    static LinkageError failure(ReflectiveOperationException original) {
      // A LinkageError cause is returned as-is. Otherwise the later checks override the default
      // IncompatibleClassChangeError: IllegalAccessException maps to IllegalAccessError,
      // NoSuchMethodException to NoSuchMethodError, and NoSuchFieldException to NoSuchFieldError.
      if (original.getCause() instanceof LinkageError) return (LinkageError) original.getCause();
      LinkageError failure = new IncompatibleClassChangeError(original.getMessage());
      if (original instanceof IllegalAccessException) failure = new IllegalAccessError(original.getMessage());
      if (original instanceof NoSuchMethodException) failure = new NoSuchMethodError(original.getMessage());
      if (original instanceof NoSuchFieldException) failure = new NoSuchFieldError(original.getMessage());
      // The cause is the original exception's own cause when it has one, and otherwise the
      // original exception itself.
      failure.initCause(original.getCause() == null ? original : original.getCause());
      return failure;
    }

    /**
     * The unchecked cast to T lets any Throwable, including a checked one, leave without a throws
     * clause. Callers write "throw rethrow(...)" so the compiler treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable shared) throws T {
      throw (T) shared;
    }
  }

}
