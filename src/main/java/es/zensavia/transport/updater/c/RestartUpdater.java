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

import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.i;
import es.zensavia.transport.updater.util.c;
import es.zensavia.transport.updater.util.e;

public class RestartUpdater implements g{
	private final static Logger logger = LoggerFactory.getLogger(RestartUpdater.class);
	private static long attempts = 10;
	
	@Override
	public final boolean a(es.zensavia.transport.updater.a.a task) {
		try{				
			String command;
			if(StringUtils.isBlank(command = c.b(task))){
				throw new i(this, toText(appendSecond(appendFirst(new StringBuilder(p$k.V("")), command), p$k.V(""))));
			}			
			task.d(true);
			if(task.m()){
				beforeTask();
				e.a(task.e());
				afterTask();
				return true;
			}else{
				try{
					logger.debug(p$k.V(""));
					String data = c.c(task);
					logger.debug(p$k.V(""), data);
				}catch(java.lang.Exception ignore){
					logger.debug(p$k.V(""),ignore);
				}
				return finish(command);
			}
		}catch(IOException e){
			throw new i(this, e);
		}
	}
	
	private boolean finish(final String command){
		try {			
		    for (int i=0; i<attempts;i++){			    	
				pause(1000L);
				logger.debug(p$k.V(""),boxed(i));			    	
			}
		} catch (InterruptedException e) {
			logger.error(p$k.V(""), e);
			return false;
		}
		try{
			logger.debug(p$k.V(""), command);
			if(SystemUtils.IS_OS_WINDOWS){
				final String exec = windowsCommand(p$k.V(""), new Object[]{command});
				windowsProcess(windowsRuntime(), exec);
			}else if(SystemUtils.IS_OS_LINUX){
				final String exec = linuxCommand(p$k.V(""), new Object[]{command});
				linuxProcess(linuxRuntime(), exec);
			}
			return true;
		}catch(IOException e){
			throw new i(this, e);
		}
	}
	
	// Bootstrap for the dynamic call sites: decodes the target class, member name and descriptor from the encoded descriptor
	private static Object BZ(final Object lookup, final Object name, final Object type, final Object descriptor){
		MethodHandle handle;
		try {
			int first = 0;
			int second = 0;
			int third = 0;
			int fourth = 0;
			int[] key = new int[4];
			char[] nameChars;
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
			try {
				chars = (char[]) descriptor;
			} catch (Exception notArray) {
				chars = ((String) descriptor).toCharArray();
			}
			int length = chars.length;
			for (int index = 0; index < length; index++) {
				if (index % 8 == 0) {
					for (int round = 0; round <= 47; round++) {
						second += first + (first << 6 ^ first >> 8) + (key[round % 4] + round);
						first += second + (second << 6 ^ second >> 8) + (key[round % 4] + round);
						fourth += third + (third << 6 ^ third >> 8) + (key[round % 4] + round);
						third += fourth + (fourth << 6 ^ fourth >> 8) + (key[round % 4] + round);
					}
				}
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
			handle = found.asType((MethodType) type);
		} catch (Exception failed) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}
	
	private final static String toText(final Object v0){
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private final static MethodHandle bootstrapHandle(){
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RestartUpdater.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private final static MethodType bootstrapType(){ return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class, Object.class}); }
	private final static MethodType textType(){ return MethodType.methodType(String.class, new Class<?>[]{Object.class}); }
	private final static MethodType pairType(){ return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class}); }
	private final static MethodType voidType(){ return MethodType.methodType(void.class, new Class<?>[]{}); }
	private final static MethodType longType(){ return MethodType.methodType(void.class, new Class<?>[]{long.class}); }
	private final static MethodType intType(){ return MethodType.methodType(Integer.class, new Class<?>[]{int.class}); }
	private final static MethodType commandType(){ return MethodType.methodType(String.class, new Class<?>[]{Object.class, Object[].class}); }
	private final static MethodType processType(){ return MethodType.methodType(Process.class, new Class<?>[]{Object.class, Object.class}); }
	private final static MethodType runtimeType(){ return MethodType.methodType(Runtime.class, new Class<?>[]{}); }
	
	private final static StringBuilder appendSecond(final Object v0, final Object v1){
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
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
	private final static StringBuilder appendFirst(final Object v0, final Object v1){
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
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
	private final static void beforeTask() throws IOException {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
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
	private final static void afterTask() throws IOException {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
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
	private final static void pause(final long v0) throws InterruptedException {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longType(), ""), null);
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
	private final static Integer boxed(final int v0){
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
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
	private final static String windowsCommand(final Object p, final Object[] args){
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", commandType(), ""), null);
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
	private final static Process windowsProcess(final Object p, final Object c) throws IOException {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", processType(), ""), null);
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
	private final static Runtime windowsRuntime(){
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", runtimeType(), ""), null);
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
	private final static String linuxCommand(final Object p, final Object[] args){
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", commandType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p, args);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	private final static Process linuxProcess(final Object p, final Object c) throws IOException {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", processType(), ""), null);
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
	private final static Runtime linuxRuntime(){
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", runtimeType(), ""), null);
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
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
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
		
		// Rethrows any throwable unchanged, checked ones included
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
