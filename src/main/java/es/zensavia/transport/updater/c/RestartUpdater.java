/*
 * Restarts an installed application as one step of an update run, then launches it again with its
 * configured start command. execute requires a non-blank start command and marks the task stopped.
 * In unattended mode it waits the task's restart wait between two linked calls and returns true;
 * otherwise it tries to stop the application, and finish pauses and then launches the command
 * through the platform shell. Most helper calls go through static wrappers that, on first use,
 * build a call site through bootstrap from an encoded descriptor and cache it (or its linkage
 * error) in the shared Linkage cell array.
 */
package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.Step;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.util.Application;
import es.zensavia.transport.updater.util.StepUtils;

public class RestartUpdater implements Step{
	private final static Logger logger = LoggerFactory.getLogger(RestartUpdater.class);
	/**
	 * Number of pause(1000L) passes finish makes before launching; static and non-final, so one
	 * value is shared by every instance.
	 */
	private static long attempts = 10;
	
	/**
	 * Returns true when the unattended wait completes or the command was handed to the launch
	 * call, and false when finish's wait is interrupted; IOException from the unattended calls
	 * becomes a StepException.
	 */
	@Override
	public final boolean execute(es.zensavia.transport.updater.a.UpdateRequest task) {
		try{				
			String command;
			// The command is assigned inside the condition so the error message can show it;
			// isBlank is true for null, empty or whitespace-only text, and the message is built on
			// a StringBuilder through appendFirst, appendSecond and toText.
			if(StringUtils.isBlank(command = Application.startCommand(task))){
				throw new StepException(this, toText(appendSecond(appendFirst(new StringBuilder("No start command ['"), command), "'] in the installation")));
			}			
			// The stopped flag is set before either branch runs, so it stays set even if a later
			// call throws.
			task.setStopped(true);
			// The unattended branch neither stops nor relaunches anything here; it runs
			// beforeTask, waits getRestartWait, runs afterTask and reports success.
			if(task.isUnattended()){
				beforeTask();
				StepUtils.sleep(task.getRestartWait());
				afterTask();
				return true;
			}else{
				try{
					logger.debug("Stopping the application");
					String data = Application.stop(task);
					logger.debug("Stopped: {}", data);
				}catch(java.lang.Exception ignore){
					logger.debug("The application could not be stopped",ignore);
				}
				// The step's result is finish's result: false only if its wait was interrupted.
				return finish(command);
			}
		}catch(IOException e){
			throw new StepException(this, e);
		}
	}
	
	/**
	 * Pauses attempts times and then starts the command; IOException from the launch becomes a
	 * StepException.
	 */
	private boolean finish(final String command){
		try {			
		    // With attempts at 10, i runs 0 to 9, so pause(1000L) is called ten times and
		    // "Waiting, second 0" to "Waiting, second 9" are logged.
		    for (int i=0; i<attempts;i++){			    	
				pause(1000L);
				logger.debug("Waiting, second {}",boxed(i));			    	
			}
		} catch (InterruptedException e) {
			logger.error("The wait was interrupted", e);
			// The interrupt flag is restored so code above this step can still see the
			// interruption; returning false skips the launch entirely.
			Thread.currentThread().interrupt();
			return false;
		}
		try{
			logger.debug("Starting: {}", command);
			// IS_OS_WINDOWS comes from the os.name system property as read by commons-lang.
			if(SystemUtils.IS_OS_WINDOWS){
				// The command is inserted into "cmd /c start %s" through windowsCommand before
				// being passed to windowsProcess; the returned Process is not kept, so nothing
				// here waits for or checks the launched program.
				final String exec = windowsCommand("cmd /c start %s", new Object[]{command});
				windowsProcess(windowsRuntime(), exec);
			}else{
				// The command is the single argument to sh, so it is run as a script file: a
				// command of /opt/app/start.sh becomes sh /opt/app/start.sh.
				final String[] exec = {"sh", command};
				linuxProcess(linuxRuntime(), exec);
			}
			// True means only that the launch call returned without throwing, not that the
			// application is running.
			return true;
		}catch(IOException e){
			throw new StepException(this, e);
		}
	}
	
	// Bootstrap for the dynamic call sites: decodes the target class, member name and descriptor from the encoded descriptor
	private static Object bootstrap(final Object lookup, final Object name, final Object type, final Object descriptor){
		MethodHandle handle;
		try {
			// The four accumulators start at zero and carry their state from one eight-char block
			// into the next, so each block depends on all earlier blocks.
			int first = 0;
			int second = 0;
			int third = 0;
			int fourth = 0;
			// Each key int packs two name chars, the odd one in the high 16 bits: name chars 'a'
			// (0x61) then 'b' (0x62) give key[0] = 0x00620061. A name shorter than eight chars
			// throws ArrayIndexOutOfBoundsException, which ends up as a BootstrapMethodError.
			int[] key = new int[4];
			char[] nameChars;
			// A char[] name is used as is; any other value makes the cast throw and is then
			// treated as a String.
			try {
				nameChars = (char[]) name;
			} catch (Exception notArray) {
				nameChars = ((String) name).toCharArray();
			}
			key[0] = nameChars[1] << 16 | nameChars[0];
			key[1] = nameChars[3] << 16 | nameChars[2];
			key[2] = nameChars[5] << 16 | nameChars[4];
			key[3] = nameChars[7] << 16 | nameChars[6];
			char[] chars;
			// A String descriptor is copied by toCharArray, but a char[] descriptor is decoded in
			// place and so changed for its caller.
			try {
				chars = (char[]) descriptor;
			} catch (Exception notArray) {
				chars = ((String) descriptor).toCharArray();
			}
			int length = chars.length;
			for (int index = 0; index < length; index++) {
				// Before each block of eight chars (indexes 0, 8, 16...) 48 mixing rounds update
				// all four accumulators, cycling through key[0] to key[3].
				if (index % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
						first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
						fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
						third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
					}
				}
				// Positions 0 and 4 of a block XOR with the high 16 bits of first, 1 and 5 with
				// the low 16 bits of second (the char cast drops the rest), 2 and 6 with the high
				// bits of third, 3 and 7 with the low bits of fourth.
				switch (index % 8) {
					case 0:
						chars[index] = (char) (first >> 16 ^ chars[index]);
						break;
					case 1:
						chars[index] = (char) (second ^ chars[index]);
						break;
					case 2:
						chars[index] = (char) (third >> 16 ^ chars[index]);
						break;
					case 3:
						chars[index] = (char) (fourth ^ chars[index]);
						break;
					case 4:
						chars[index] = (char) (first >> 16 ^ chars[index]);
						break;
					case 5:
						chars[index] = (char) (second ^ chars[index]);
						break;
					case 6:
						chars[index] = (char) (third >> 16 ^ chars[index]);
						break;
					case 7:
						chars[index] = (char) (fourth ^ chars[index]);
						break;
					default:
						break;
				}
			}
			// Decoded layout: chars[0] is a kind tag, chars[1] the owner class name length, then
			// the name; next a member name length, the member name, and the method descriptor to
			// the end. If chars[1] is 5, the class name is indexes 2 to 6, index 7 holds the
			// member length n, the member is 8 to 7+n and the descriptor starts at 8+n.
			Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
			MethodHandle found;
			switch (chars[0]) {
				case '\u00b8':
					found = ((MethodHandles.Lookup) lookup)
							.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), RestartUpdater.class.getClassLoader()));
					break;
				default:
					found = ((MethodHandles.Lookup) lookup)
							.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
							chars.length - (chars[1] + chars[chars[1] + 2] + 3)), RestartUpdater.class.getClassLoader()));
					break;
			}
			// asType adapts the found handle to the call-site type, for example the two Object
			// parameters of pairType, so the casts happen at each call.
			handle = found.asType((MethodType) type);
		} catch (Exception failed) {
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite's target never changes, so the handle linked here is the one every
		// later call uses.
		return new ConstantCallSite(handle);
	}
	
	/**
	 * Cell 0 holds this call site. The first call links it through bootstrap with this class's
	 * lookup, a ten-char name that seeds the key, textType and the encoded descriptor; later calls
	 * reuse it. A LinkageError is cached too, so later calls rethrow the same error instead of
	 * retrying.
	 */
	private final static String toText(final Object v0){
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "b84f2123ef", textType(), "\u79b0\u7de6\u796c\u7d90\u7970\u7d90\u7928\u7d9d\ub5ad\ua0ae\ub5ab\ua0ee\ub59f\ua0b4\ub5be\ua0a9\u1d99\u3f4e\u1db5\u3f5c\u1d9e\u3f45\u1d93\u3f4c\u8b0e\uac87\u8b08\uace0\u8b2f\uacfb\u8b0e\uace6\ub8d2\u1f91\ub894\u1fdf\ub8f0\u1f9c\ub8dd\u1f80\u388f\u7d57\u3882\u7d19\u3880\u7d1f\u38c1\u7d2b\u7557\u2f46\u754a\u2f5a\u7544\u2f0f"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact type Object to String, which is why the argument is
			// declared Object and the result is cast at once.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0);
		} catch (Throwable thrown) {
			// Whatever the target throws, checked exceptions included, reaches the caller
			// unchanged through pass.
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Cell 1 caches the handle to bootstrap; a reflective failure is turned into a LinkageError by
	 * failure and cached like any other linkage error.
	 */
	private final static MethodHandle bootstrapHandle(){
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RestartUpdater.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	/**
	 * Each builds a new MethodType; the one given to a wrapper must equal the linked target's
	 * type, since Linkage.site compares them.
	 */
	private final static MethodType bootstrapType(){ return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class, Object.class}); }
	private final static MethodType textType(){ return MethodType.methodType(String.class, new Class<?>[]{Object.class}); }
	private final static MethodType pairType(){ return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class}); }
	private final static MethodType voidType(){ return MethodType.methodType(void.class, new Class<?>[]{}); }
	private final static MethodType longType(){ return MethodType.methodType(void.class, new Class<?>[]{long.class}); }
	private final static MethodType intType(){ return MethodType.methodType(Integer.class, new Class<?>[]{int.class}); }
	private final static MethodType commandType(){ return MethodType.methodType(String.class, new Class<?>[]{Object.class, Object[].class}); }
	private final static MethodType processType(){ return MethodType.methodType(Process.class, new Class<?>[]{Object.class, Object.class}); }
	private final static MethodType runtimeType(){ return MethodType.methodType(Runtime.class, new Class<?>[]{}); }
	
	/**
	 * Cell 2; same lazy-link pattern as toText, with pairType.
	 */
	private final static StringBuilder appendSecond(final Object v0, final Object v1){
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "579b670bcf", pairType(), "\u70ad\u51df\u7071\u51a9\u706d\u51a9\u7035\u51a4\u4507\uca14\u4501\uca54\u4535\uca0e\u4514\uca13\ufeaf\u51b0\ufe83\u51a2\ufea8\u51bb\ufea5\u51b2\u6a49\u40b9\u6a5a\u40cf\u6a4b\u40da\u6a55\u40db\u2941\u0c0e\u2903\u0c23\u291f\u0c23\u2946\u0c2e\uc578\u0233\uc57e\u0272\uc54a\u0229\uc56b\u0234\u4cea\u8094\u4cbf\u80da\u4cc8\u8099\u4ce5\u8085\u270d\u99aa\u2700\u99e4\u2702\u99e2\u2743\u99d6\u27ae\u89df\u27b3\u89c3\u27bd\u89ef\u27af\u89c4\u04cd\ub111\u04c4\ub107\u049a"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(v0, v1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 3; same pattern as appendSecond.
	 */
	private final static StringBuilder appendFirst(final Object v0, final Object v1){
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "8430f810e2", pairType(), "\uc471\u5bf4\uc4ad\u5b82\uc4b1\u5b82\uc4e9\u5b8f\u73a4\u0ab4\u73a2\u0af4\u7396\u0aae\u73b7\u0ab3\u4482\u2b00\u44ae\u2b12\u4485\u2b0b\u4488\u2b02\u60ae\u2b21\u60bd\u2b57\u60ac\u2b42\u60b2\u2b43\ue567\u39d3\ue525\u39fe\ue539\u39fe\ue560\u39f3\u4194\u6e59\u4192\u6e18\u41a6\u6e43\u4187\u6e5e\ua49e\u766f\ua4cb\u7621\ua4bc\u7662\ua491\u767e\u4442\u72a9\u444f\u72e7\u444d\u72e1\u440c\u72d5\u4940\uf07d\u495d\uf061\u4953\uf04d\u4941\uf066\u38cf\u1fa8\u38c6\u1fbe\u3898"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(v0, v1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 4, no arguments; the declared IOException can only arrive through pass rethrowing it
	 * from the target.
	 */
	private final static void beforeTask() throws IOException {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dc7fc48c5a", voidType(), "\u5fd1\ub7fd\u5f0c\ub7a0\u5f47\ub7a9\u5f0c\ub7bd\u6460\u6492\u6465\u649a\u6472\u64dd\u6467\u6481\udd44\uf88b\udd56\uf895\udd4a\uf897\udd51\uf8cb\u19b9\ucdab\u19a8\ucdba\u19b8\ucdbe\u19be\ucdf5\u412c\u88c2\u4130\u88da\u4177\u88f7\u4129\u88c6\u2912\ue58d\u291d\ue585\u290a\ue58d\u2911\ue58a\ude5a\u20b6\ude25\u20aa\ude21\u2096\ude34\u20b7\u74be\ub59d\u74ab\ub591\u74e0\ub5dd\u749e"), null);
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
	 * Cell 5; same pattern as beforeTask.
	 */
	private final static void afterTask() throws IOException {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "350678fd06", voidType(), "\u27b3\u8365\u276e\u8338\u2725\u8331\u276e\u8325\u4586\u84c6\u4583\u84ce\u4594\u8489\u4581\u84d5\u2e8a\u3f5c\u2e98\u3f42\u2e84\u3f40\u2e9f\u3f1c\u0dde\u1a0b\u0dcf\u1a1a\u0ddf\u1a1e\u0dd9\u1a55\uf9eb\u2d87\uf9f7\u2d9f\uf9b0\u2db2\uf9ee\u2d83\u3670\u3dc8\u367f\u3dc0\u3668\u3dc8\u3673\u3dcf\u59d6\ub232\u59ae\ub220\u59a8\ub235\u5989\ub224\u123c\ue6a1\u1227\ue6b4\u122b\ue6ff\u1267\ue681"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 6; an InterruptedException from the target comes back through pass, which lets finish
	 * catch it.
	 */
	private final static void pause(final long v0) throws InterruptedException {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "adf463eb65", longType(), "\u5a0c\u3dca\u5ade\u3dbb\u5ac2\u3dbb\u5a9a\u3db6\u8481\ubda7\u8487\ubde7\u84b4\ubda1\u8492\ubdac\u61b1\ud54f\u61d5\ud558\u61bc\ud54e\u61b5\ud55b\uea88\ue453\uea89\ue44f"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(v0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 7; gives finish an Integer for the debug log argument.
	 */
	private final static Integer boxed(final int v0){
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "3f5c210b85", intType(), "\uc51a\u1425\uc5c8\u1455\uc5d4\u1455\uc58c\u1458\udda4\u1c70\udda2\u1c30\udd8c\u1c70\uddb1\u1c7b\uf733\ud6e0\uf726\ud682\uf722\ud6e4\uf738\ud6f0\ua008\u50c0\ua00b\u50a7\ua024\u50a6\ua021\u50e5\u3906\u1c54\u3906\u1c0d\u390b\u1c43\u3909\u1c45\ue2e1\u6826\ue2a0\u681b\ue2ab\u6808\ue2ab\u681d\u8fee"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(v0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 8; the format text and its argument array are passed through unchanged.
	 */
	private final static String windowsCommand(final Object p, final Object[] args){
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4188a6de74", commandType(), "\ue8f7\ud3f3\ue825\ud382\ue839\ud382\ue861\ud38f\u994b\ucc44\u994d\ucc04\u9979\ucc5e\u9958\ucc43\u4a32\uea2d\u4a5a\uea2c\u4a33\uea38\u4a31\uea2b\u2270\u20b4\u2248\u20f6\u2265\u20ea\u2265\u20b3\ucf25\u0429\ucf27\u042f\ucf66\u041b\ucf3d\u043a\ufcab\u10a5\ufca5\u10f0\ufc99\u1087\ufca8\u10aa\u77f9\u653d\u77a0\u6530\u77ee\u6532\u77e8\u6573\ue27f\u673c\ue25a\u673b\ue253\u672a\ue20b\u6777\ue483\u4a6d\ue4ae\u4a71\ue4ae\u4a28\ue4a3\u4a66\u5690\u10c8\u56d1\u10fc\u568a\u10dd\u5697\u10c1\u5c21\u49f0"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p, args);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 9; takes the runtime and the command string.
	 */
	private final static Process windowsProcess(final Object p, final Object c) throws IOException {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "fceeb30bc2", processType(), "\ufab2\ufa62\ufa6e\ufa12\ufa72\ufa12\ufa2a\ufa1f\u87fe\u0b91\u87f8\u0bd1\u87cd\u0b8a\u87f1\u0b8b\udb61\u0d0a\udb6d\u0d63\udb6d\u0d1f\udb6d\u0d04\ud9dd\uc0dc\ud99f\uc0f1\ud983\uc0f1\ud9da\uc0fc\ua9e3\ue72b\ua9e5\ue76a\ua9d1\ue731\ua9f0\ue72c\u2e4a\u9271\u2e1f\u923f\u2e68\u927c\u2e45\u9260\udac1\u9a38\udacc\u9a76\udace\u9a70\uda8f\u9a47\u74c0\u6508\u74d1\u6502\u74c1\u6514\u7489"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			return (Process) ((CallSite) linked.get()).getTarget().invokeExact(p, c);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 10; takes no arguments and returns a Runtime.
	 */
	private final static Runtime windowsRuntime(){
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "bc7e52ef2b", runtimeType(), "\ubaf8\u90cc\uba2a\u90bc\uba36\u90bc\uba6e\u90b1\uaf18\u57db\uaf1e\u579b\uaf2b\u57c0\uaf17\u57c1\u613d\uc304\u6131\uc363\u6133\uc30c\u6120\uc33b\u91f9\ub2ca\u91f8\ub2cd\u91e1\ub2c1\u91a4\ub28d\ua735\uaf14\ua718\uaf08\ua718\uaf51\ua715\uaf1f\uc3e1\ua85c\uc3a0\ua869\uc3fa\ua855\uc3fb\ua852\uf088\u6336\uf0de"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		try {
			return (Runtime) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 12; takes the runtime and the sh argument array.
	 */
	private final static Process linuxProcess(final Object p, final Object c) throws IOException {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "57a7747b7f", processType(), "\u4982\uc6da\u495e\uc6aa\u4942\uc6aa\u491a\uc6a7\u0f61\u770b\u0f67\u774b\u0f52\u7710\u0f6e\u7711\u69f6\u1919\u69fa\u1970\u69fa\u190c\u69fa\u1917\u354d\ua7e1\u3529\ua7d0\u3504\ua7cc\u3504\ua795\uc082\uf78f\uc080\uf789\uc0c1\uf7bd\uc09a\uf79c\u6828\u1a54\u6826\u1a01\u6868\u1a76\u682b\u1a5b\u24c5\u3ad0\u249c\u3add\u24d2\u3adf\u24d4\u3a9e\u7214\u0ac9\u722b\u0ad8\u7221\u0ac8\u7237\u0a80"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		try {
			return (Process) ((CallSite) linked.get()).getTarget().invokeExact(p, c);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 13, the highest index the 14-slot array allows.
	 */
	private final static Runtime linuxRuntime(){
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "848e3e24ee", runtimeType(), "\ub0cd\u2c13\ub01f\u2c63\ub003\u2c63\ub05b\u2c6e\u589e\u11a4\u5898\u11e4\u58ad\u11bf\u5891\u11be\u79cd\uee08\u79c1\uee6f\u79c3\uee00\u79d0\uee37\u9a2e\u7211\u9a2f\u7216\u9a36\u721a\u9a73\u7256\u72e0\ua147\u72cd\ua15b\u72cd\ua102\u72c0\ua14c\udacd\ubdb7\uda8c\ubd82\udad6\ubdbe\udad7\ubdb9\u7be9\ubf0f\u7bbf"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		try {
			return (Runtime) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	// Caches each linked call site (or the linkage error) once per cell
	private static final class Linkage {
		/**
		 * One slot per wrapper, indexed by the cell number that wrapper passes; a null slot means
		 * not linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
		final Object value;
		final LinkageError error;
		
		/**
		 * Only one of value and error is meant to be set: a failed link stores null with its
		 * error.
		 */
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		/**
		 * Only the first value stored in a cell is kept; when two threads link at once, both get
		 * back the winner, so every caller shares one call site.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		
		/**
		 * A cached error is thrown again on every call, so one failed link fails that wrapper for
		 * the rest of the run.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		
		/**
		 * arguments are lookup, name, type and descriptor, so arguments[2] is the requested type
		 * the new site's target must equal. Errors, including bootstrap's own
		 * BootstrapMethodError, pass through; any other throwable is wrapped in one.
		 */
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
		
		/**
		 * Requires a bootstrap taking at least two parameters whose first is a Lookup, then passes
		 * its result through an identity handle for the class in arguments[2], which converts the
		 * result to that type or throws.
		 */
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
		
		/**
		 * Maps a reflective exception to the matching linkage error: a NoSuchMethodException
		 * without a cause becomes a NoSuchMethodError with the same message and that exception as
		 * its cause; a cause that is already a LinkageError is returned as it is.
		 */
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
		
		// Rethrows any throwable unchanged, checked ones included
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The cast to T is erased, so the original throwable is thrown; the RuntimeException
			// return type never returns and only lets callers write throw pass(...) so the
			// compiler sees the path end.
			throw (T) thrown;
		}
	}
}
