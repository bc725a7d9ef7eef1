package es.zensavia.transport.updater.b;

import es.zensavia.transport.updater.Main;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerThread extends Thread
{
	private static final Logger LOG = LoggerFactory.getLogger(ServerThread.class);

	private volatile boolean running = false;

	private ServerSocket serverSocket;
	private int port = 8193;
	private final c settings;

	public ServerThread(final c settings)
	{
		setDaemon(true);
		this.settings = settings;
		port = resolvePort(settings);
	}

	@Override
	public void run()
	{
		running = true;
		try
		{
			LOG.debug(a$a.A(""), boxPort(port));
			SecureServerSocketProvider ssf = new SecureServerSocketProvider();
			configureFactory(ssf, port);
			serverSocket = openServer(ssf);
			Main.a_3.offer(a$a.A(""));
			while (running)
			{
				Socket socket = accept(serverSocket);
				InetAddress remoteAddresses = remoteAddress(socket);
				boolean allowed = isAllowed(remoteAddresses);

				if (!allowed)
				{
					LOG.error(a$a.A(""), remoteAddresses);
					continue;
				}

				handle(new a(socket, settings));
			}
		}
		catch (SocketException e)
		{
			LOG.error(a$a.A(""), describe(e));
			Main.a_3.offer(e);
		}
		catch (IOException e)
		{
			LOG.error(a$a.A(""), e);
			Main.a_3.offer(e);
		}
	}

	// Bootstrap for the call sites below: decodes the target class, method name and descriptor
	// from the encoded data and links a constant call site. Only one attempt is made.
	private static Object zz(Object __exec, Object __execid, Object __methodType, Object __salt)
	{
		java.lang.Object __encodedName = __execid;
		java.lang.Object __encodedDescriptor = __salt;
		int __attempts = 0;
		while (__attempts == 0)
		{
			try
			{
				__attempts = 2;
				int __vault0;
				int __vault1;
				int __vault2;
				int __vault3;
				int[] __innerKey;
				char[] __idCharacters;
				int __v2;
				char[] __staticMethodInfoCharacters;
				__innerKey = new int[4];
				__v2 = 0;
				__idCharacters = null;
				while (true)
				{
					if (__v2 != 0)
					{
						__idCharacters = (new String((java.lang.String)__encodedName)).toCharArray();
						break;
					}
						try
						{
							__v2 += 2;
							__idCharacters = (char[])__encodedName;
							break;
						}
						catch (Exception __castFailure)
						{
							// not a char array; fall back to the string form
						}
				}
				__innerKey[0] = (__idCharacters[1] << 16) | (__idCharacters[0]);
				__innerKey[1] = (__idCharacters[3] << 16) | (__idCharacters[2]);
				__innerKey[2] = (__idCharacters[5] << 16) | (__idCharacters[4]);
				__innerKey[3] = (__idCharacters[7] << 16) | (__idCharacters[6]);
				__vault0 = 0;
				__vault1 = 0;
				__vault2 = 0;
				__vault3 = 0;
				__v2 = 0;
				while (true)
				{
					if (__v2 != 0)
					{
						__staticMethodInfoCharacters = (new String((java.lang.String)__encodedDescriptor)).toCharArray();
						break;
					}
						try
						{
							__v2 += 2;
							__staticMethodInfoCharacters = (char[])__encodedDescriptor;
							break;
						}
						catch (Exception __castFailure)
						{
							// not a char array; fall back to the string form
						}
				}
				int __staticCount = __staticMethodInfoCharacters.length;
				int __v0 = 0;
				for (int __j0 = __staticCount; __v0 < __j0; __v0++)
				{
					// refresh the key stream every eight characters
					if ((((__v0 % 8) == 0)))
					{
						int __e0;
						for (__e0 = 0; __e0 <= 47; __e0++)
						{
							__vault1 += (__vault0 + (((__vault0 << 6) ^ (__vault0 >> 8)) + (__innerKey[__e0 % 4] + __e0)));
							__vault0 += (__vault1 + (((__vault1 << 6) ^ (__vault1 >> 8)) + (__innerKey[__e0 % 4] + __e0)));
							__vault3 += (__vault2 + (((__vault2 << 6) ^ (__vault2 >> 8)) + (__innerKey[__e0 % 4] + __e0)));
							__vault2 += (__vault3 + (((__vault3 << 6) ^ (__vault3 >> 8)) + (__innerKey[__e0 % 4] + __e0)));
						}

					}
					switch(__v0 % 8)
					{
						case 0:
							 (__staticMethodInfoCharacters[__v0]) = (char)(__vault0 >> 16 ^ (__staticMethodInfoCharacters[__v0]));
							break;
						case 1:
							 (__staticMethodInfoCharacters[__v0]) = (char)(__vault1 ^ (__staticMethodInfoCharacters[__v0]));
							break;
						case 2:
							 (__staticMethodInfoCharacters[__v0]) = (char)(__vault2 >> 16 ^ (__staticMethodInfoCharacters[__v0]));
							break;
						case 3:
							 (__staticMethodInfoCharacters[__v0]) = (char)(__vault3 ^ (__staticMethodInfoCharacters[__v0]));
							break;
						case 4:
							 (__staticMethodInfoCharacters[__v0]) = (char)(__vault0 >> 16 ^ (__staticMethodInfoCharacters[__v0]));
							break;
						case 5:
							 (__staticMethodInfoCharacters[__v0]) = (char)(__vault1 ^ (__staticMethodInfoCharacters[__v0]));
							break;
						case 6:
							 (__staticMethodInfoCharacters[__v0]) = (char)(__vault2 >> 16 ^ (__staticMethodInfoCharacters[__v0]));
							break;
						case 7:
							 (__staticMethodInfoCharacters[__v0]) = (char)(__vault3 ^ (__staticMethodInfoCharacters[__v0]));
							break;
						default:
							break;
					}
				}

				// layout: [kind][class length][class name][name length][method name][descriptor]
				java.lang.String __className = java.lang.String.valueOf(__staticMethodInfoCharacters, 2, (int)__staticMethodInfoCharacters[1]);
				java.lang.String __methodName = java.lang.String.valueOf(__staticMethodInfoCharacters, (__staticMethodInfoCharacters[1]) + 3, (int)__staticMethodInfoCharacters[(__staticMethodInfoCharacters[1]) + 2]);
				java.lang.String __descriptorString = java.lang.String.valueOf(__staticMethodInfoCharacters, (__staticMethodInfoCharacters[1]) + (int)__staticMethodInfoCharacters[(__staticMethodInfoCharacters[1]) + 2] + 3, __staticMethodInfoCharacters.length - ((__staticMethodInfoCharacters[1]) + (int)__staticMethodInfoCharacters[(__staticMethodInfoCharacters[1]) + 2] + 3));
				java.lang.Class<?> __declaringClass = java.lang.Class.forName(__className);
				MethodType __type = MethodType.fromMethodDescriptorString(__descriptorString, ServerThread.class.getClassLoader());
				MethodHandles.Lookup __lookup = (MethodHandles.Lookup) __exec;
				MethodHandle __handle;
				switch ((int)__staticMethodInfoCharacters[0])
				{
					case 184:
						__handle = __lookup.findStatic(__declaringClass, __methodName, __type);
						break;
					default:
						__handle = __lookup.findVirtual(__declaringClass, __methodName, __type);
						break;
				}
				__handle = __handle.asType((MethodType)__methodType);
				return new ConstantCallSite(__handle);
			}
			catch (Exception __exception)
			{
				continue;
			}
		}
		throw new BootstrapMethodError();
	}
	private static int resolvePort(java.lang.Object targetParameter)
	{
		Linkage __agent0  = Linkage.cells.get(0);
		if(__agent0 == null)
		{
			try
			{
				__agent0 = Linkage.store(0, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor1(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent0 = Linkage.store(0, null, __rethrowable);
			}
		}
		try
		{
			return (int)((java.lang.invoke.CallSite)__agent0.get()).getTarget().invokeExact(targetParameter);
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodHandle bootstrap()
	{
		Linkage __cell  = Linkage.cells.get(1);
		if(__cell == null)
		{
			try
			{
				__cell = Linkage.store(1, MethodHandles.lookup().findStatic(ServerThread.class, "", descriptor0()), null);
			}
			catch (ReflectiveOperationException __exception)
			{
				__cell = Linkage.store(1, null, Linkage.toError(__exception));
			}
			catch (LinkageError __rethrowable)
			{
				__cell = Linkage.store(1, null, __rethrowable);
			}
		}
		return (java.lang.invoke.MethodHandle)__cell.get();
	}
	private static java.lang.invoke.MethodType descriptor0()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class};
		return MethodType.methodType(java.lang.Object.class, p);
	}
	private static java.lang.invoke.MethodType descriptor1()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class};
		return MethodType.methodType(int.class, p);
	}
	private static java.lang.Integer boxPort(int targetParameter)
	{
		Linkage __agent2  = Linkage.cells.get(2);
		if(__agent2 == null)
		{
			try
			{
				__agent2 = Linkage.store(2, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor2(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent2 = Linkage.store(2, null, __rethrowable);
			}
		}
		try
		{
			return (java.lang.Integer)((java.lang.invoke.CallSite)__agent2.get()).getTarget().invokeExact(targetParameter);
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodType descriptor2()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{int.class};
		return MethodType.methodType(java.lang.Integer.class, p);
	}
	private static void configureFactory(java.lang.Object targetParameter, int p0I)
	{
		Linkage __agent3  = Linkage.cells.get(3);
		if(__agent3 == null)
		{
			try
			{
				__agent3 = Linkage.store(3, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor3(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent3 = Linkage.store(3, null, __rethrowable);
			}
		}
		try
		{
			((java.lang.invoke.CallSite)__agent3.get()).getTarget().invokeExact(targetParameter, p0I);
			return;
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodType descriptor3()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class, int.class};
		return MethodType.methodType(void.class, p);
	}
	private static java.net.ServerSocket openServer(java.lang.Object targetParameter) throws IOException
	{
		Linkage __agent4  = Linkage.cells.get(4);
		if(__agent4 == null)
		{
			try
			{
				__agent4 = Linkage.store(4, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor4(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent4 = Linkage.store(4, null, __rethrowable);
			}
		}
		try
		{
			return (java.net.ServerSocket)((java.lang.invoke.CallSite)__agent4.get()).getTarget().invokeExact(targetParameter);
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodType descriptor4()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class};
		return MethodType.methodType(java.net.ServerSocket.class, p);
	}
	private static boolean isAllowed(java.lang.Object targetParameter)
	{
		Linkage __agent5  = Linkage.cells.get(5);
		if(__agent5 == null)
		{
			try
			{
				__agent5 = Linkage.store(5, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor5(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent5 = Linkage.store(5, null, __rethrowable);
			}
		}
		try
		{
			return (boolean)((java.lang.invoke.CallSite)__agent5.get()).getTarget().invokeExact(targetParameter);
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodType descriptor5()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class};
		return MethodType.methodType(boolean.class, p);
	}
	private static java.net.InetAddress remoteAddress(java.lang.Object targetParameter)
	{
		Linkage __agent6  = Linkage.cells.get(6);
		if(__agent6 == null)
		{
			try
			{
				__agent6 = Linkage.store(6, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor6(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent6 = Linkage.store(6, null, __rethrowable);
			}
		}
		try
		{
			return (java.net.InetAddress)((java.lang.invoke.CallSite)__agent6.get()).getTarget().invokeExact(targetParameter);
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodType descriptor6()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class};
		return MethodType.methodType(java.net.InetAddress.class, p);
	}
	private static java.net.Socket accept(java.lang.Object targetParameter) throws IOException
	{
		Linkage __agent7  = Linkage.cells.get(7);
		if(__agent7 == null)
		{
			try
			{
				__agent7 = Linkage.store(7, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor7(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent7 = Linkage.store(7, null, __rethrowable);
			}
		}
		try
		{
			return (java.net.Socket)((java.lang.invoke.CallSite)__agent7.get()).getTarget().invokeExact(targetParameter);
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodType descriptor7()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class};
		return MethodType.methodType(java.net.Socket.class, p);
	}
	private static void handle(java.lang.Object targetParameter)
	{
		Linkage __agent8  = Linkage.cells.get(8);
		if(__agent8 == null)
		{
			try
			{
				__agent8 = Linkage.store(8, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor8(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent8 = Linkage.store(8, null, __rethrowable);
			}
		}
		try
		{
			((java.lang.invoke.CallSite)__agent8.get()).getTarget().invokeExact(targetParameter);
			return;
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodType descriptor8()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class};
		return MethodType.methodType(void.class, p);
	}
	private static java.lang.String describe(java.lang.Object targetParameter)
	{
		Linkage __agent9  = Linkage.cells.get(9);
		if(__agent9 == null)
		{
			try
			{
				__agent9 = Linkage.store(9, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "", descriptor9(), ""), null);
			}
			catch(LinkageError __rethrowable)
			{
				__agent9 = Linkage.store(9, null, __rethrowable);
			}
		}
		try
		{
			return (java.lang.String)((java.lang.invoke.CallSite)__agent9.get()).getTarget().invokeExact(targetParameter);
		}
		catch (Throwable __rethrowable)
		{
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	private static java.lang.invoke.MethodType descriptor9()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class};
		return MethodType.methodType(java.lang.String.class, p);
	}
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells
            = new AtomicReferenceArray<>(10);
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
            if (error != null)
                throw error;
            return value;
        }

        static Object callSite(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constantValue(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError toError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
