/*
 * Runs a daemon thread that opens a command server socket, accepts connections in a loop, filters
 * each one by its remote address and hands every admitted socket, with the shared settings, to a
 * new CommandHandler. Each step of run that touches the port, the socket or the connection goes
 * through a private static helper that links a call site on first use and then invokes its target.
 * Linking runs the four-argument bootstrap, which decodes a class, method name and descriptor from
 * the helper's encoded data and binds a method handle adapted to the helper's own type. Each
 * helper's linked site or link failure is cached in its own slot of Linkage.cells, so later calls
 * reuse it or rethrow the same error. Progress and failures are reported by offering a message or
 * the exception to Main.PORT_STATUS.
 */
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

	/**
	 * Volatile so that a write from another thread is seen by the accept loop; it is set to true
	 * at the start of run and the loop repeats while it stays true.
	 */
	private volatile boolean running = false;

	private ServerSocket serverSocket;
	/**
	 * The constructor replaces this initial value with the result of resolvePort, so it only
	 * survives if that call never returns.
	 */
	private int port = 8193;
	private final Commands settings;

	public ServerThread(final Commands settings)
	{
		// Must be set before start(), because Thread rejects setDaemon on a live thread; as a
		// daemon this thread does not keep the JVM alive.
		setDaemon(true);
		this.settings = settings;
		// Runs the slot 0 call site, linking it first if no other caller has. A failure here
		// propagates out of the constructor, so no thread is created.
		port = resolvePort(settings);
	}

	@Override
	public void run()
	{
		running = true;
		try
		{
			// The int port is boxed through the slot 2 call site so it can be passed as a logging
			// argument.
			LOG.debug("Opening the command port {}", boxPort(port));
			SecureServerSocketProvider ssf = new SecureServerSocketProvider();
			// Applied to the provider before it is used to open the server socket on the next
			// line. The open depends on that order.
			configureFactory(ssf, port);
			serverSocket = openServer(ssf);
			Main.PORT_STATUS.offer("Listening for commands");
			while (running)
			{
				// The call blocks until a client connects. An IOException, including
				// SocketException, leaves the loop and ends the thread.
				Socket socket = accept(serverSocket);
				InetAddress remoteAddresses = remoteAddress(socket);
				boolean allowed = isAllowed(remoteAddresses);

				// A refused socket is skipped without being passed to a handler, and the loop goes
				// back to accepting.
				if (!allowed)
				{
					LOG.error("Refused a connection from {}", remoteAddresses);
					continue;
				}

				// Each admitted connection gets its own CommandHandler sharing the same settings
				// object.
				handle(new CommandHandler(socket, settings));
			}
		}
		catch (SocketException e)
		{
			// SocketException must be caught before IOException because it is a subclass; both
			// paths log the failure and offer the exception to PORT_STATUS.
			LOG.error("Command port closed: {}", describe(e));
			Main.PORT_STATUS.offer(e);
		}
		catch (IOException e)
		{
			LOG.error("Command port failed", e);
			Main.PORT_STATUS.offer(e);
		}
	}

	// Bootstrap for the call sites below: decodes the target class, method name and descriptor
	// from the encoded data and links a constant call site. Only one attempt is made.
	private static Object bootstrap(Object __exec, Object __execid, Object __methodType, Object __salt)
	{
		java.lang.Object __encodedName = __execid;
		java.lang.Object __encodedDescriptor = __salt;
		int __attempts = 0;
		// The loop runs once: __attempts becomes 2 before anything can throw, so the continue in
		// the catch re-tests the condition, leaves the loop and reaches the BootstrapMethodError
		// below.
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
				// Accepts the encoded id as either a char[] or a String. On the first pass __v2 is
				// 0 and a direct cast is tried; if that cast fails, __v2 is already 2, so the next
				// pass takes the String branch.
				while (true)
				{
					if (__v2 != 0)
					{
						// Copying through new String gives a fresh array, so the caller's String
						// is not touched. A char[] argument is used as is.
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
				// Packs pairs of id characters into four 32-bit key words, the odd character in
				// the high half. For chars 0x0041 and 0x0002 at positions 0 and 1, word 0 is
				// 0x00020041. An id shorter than eight characters throws here and ends as
				// BootstrapMethodError.
				__innerKey[0] = (__idCharacters[1] << 16) | (__idCharacters[0]);
				__innerKey[1] = (__idCharacters[3] << 16) | (__idCharacters[2]);
				__innerKey[2] = (__idCharacters[5] << 16) | (__idCharacters[4]);
				__innerKey[3] = (__idCharacters[7] << 16) | (__idCharacters[6]);
				// The four state words start at zero for every link, so the same encoded input
				// always decodes to the same output.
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
							// When the data arrives as a char[], the decoding below overwrites
							// that caller-supplied array in place.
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
						// Forty-eight rounds, numbered 0 to 47, mix the four state words in pairs,
						// with key word e0 % 4 and the round number added each time. The int
						// additions wrap on overflow, which the mixing relies on instead of
						// failing.
						for (__e0 = 0; __e0 <= 47; __e0++)
						{
							__vault1 += (__vault0 + (((__vault0 << 6) ^ (__vault0 >> 8)) + (__innerKey[__e0 % 4] + __e0)));
							__vault0 += (__vault1 + (((__vault1 << 6) ^ (__vault1 >> 8)) + (__innerKey[__e0 % 4] + __e0)));
							__vault3 += (__vault2 + (((__vault2 << 6) ^ (__vault2 >> 8)) + (__innerKey[__e0 % 4] + __e0)));
							__vault2 += (__vault3 + (((__vault3 << 6) ^ (__vault3 >> 8)) + (__innerKey[__e0 % 4] + __e0)));
						}

					}
					// Each position XORs its character with 16 bits of state. Positions 0 and 4
					// use the high half of __vault0, 1 and 5 the low half of __vault1, 2 and 6 the
					// high half of __vault2, 3 and 7 the low half of __vault3. So index 9 uses
					// __vault1's low half, from the state refreshed at index 8.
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
				// Offsets follow from the two length characters. If char 1 is 5, the class name is
				// chars 2 to 6, char 7 holds the method-name length n, the name starts at index 8,
				// and the descriptor runs from index 8 + n to the end.
				java.lang.String __methodName = java.lang.String.valueOf(__staticMethodInfoCharacters, (__staticMethodInfoCharacters[1]) + 3, (int)__staticMethodInfoCharacters[(__staticMethodInfoCharacters[1]) + 2]);
				java.lang.String __descriptorString = java.lang.String.valueOf(__staticMethodInfoCharacters, (__staticMethodInfoCharacters[1]) + (int)__staticMethodInfoCharacters[(__staticMethodInfoCharacters[1]) + 2] + 3, __staticMethodInfoCharacters.length - ((__staticMethodInfoCharacters[1]) + (int)__staticMethodInfoCharacters[(__staticMethodInfoCharacters[1]) + 2] + 3));
				// The class is resolved with Class.forName, and the descriptor below with this
				// class's loader. A missing class or a malformed descriptor throws and ends as
				// BootstrapMethodError.
				java.lang.Class<?> __declaringClass = java.lang.Class.forName(__className);
				MethodType __type = MethodType.fromMethodDescriptorString(__descriptorString, ServerThread.class.getClassLoader());
				// The first argument must be a Lookup; the helpers pass MethodHandles.lookup()
				// from this class, so member access is checked against ServerThread.
				MethodHandles.Lookup __lookup = (MethodHandles.Lookup) __exec;
				MethodHandle __handle;
				switch ((int)__staticMethodInfoCharacters[0])
				{
					// A kind value of 184 selects a static lookup. Any other value is treated as a
					// virtual method, whose handle takes the receiver as its first parameter.
					case 184:
						__handle = __lookup.findStatic(__declaringClass, __methodName, __type);
						break;
					default:
						__handle = __lookup.findVirtual(__declaringClass, __methodName, __type);
						break;
				}
				// Adapts the found handle to the exact type the caller asked for. Linkage.callSite
				// later checks the target against that same type.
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
	/**
	 * Returns the int produced by the slot 0 call site for the given argument, linking the site on
	 * first use.
	 */
	private static int resolvePort(java.lang.Object targetParameter)
	{
		Linkage __agent0  = Linkage.cells.get(0);
		if(__agent0 == null)
		{
			try
			{
				// The bootstrap handle receives, in order, the lookup, the id string, the expected
				// MethodType and the encoded data.
				__agent0 = Linkage.store(0, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "75faade36f", descriptor1(), "\u6442\u6a22\u6491\u6a79\u64da\u6a70\u6491\u6a64\uc198\u9161\uc19d\u9169\uc18a\u912e\uc19f\u9172\u7443\uabc1\u7451\uabdf\u744d\uabdd\u7456\uab81\ub129\u3745\ub138\u3754\ub128\u3750\ub12e\u371b\uf59d\u1a93\uf5bc\u1ad2\uf592\u1ad0\uf59e\u1ad3\u8ab7\uba34\u8ad7\uba37\u8abc\uba35\u8aa7\uba6f\ud643\uf9bc"), null);
			}
			catch(LinkageError __rethrowable)
			{
				// A link failure is cached in the slot, so every later call rethrows the same
				// LinkageError and linking is not tried again.
				__agent0 = Linkage.store(0, null, __rethrowable);
			}
		}
		try
		{
			// invokeExact requires the call's static type to match the target exactly, which is
			// why the result is cast to int right here.
			return (int)((java.lang.invoke.CallSite)__agent0.get()).getTarget().invokeExact(targetParameter);
		}
		catch (Throwable __rethrowable)
		{
			// Passes any throwable through without wrapping, checked exceptions included.
			throw Linkage.<RuntimeException>rethrow(__rethrowable);
		}
	}
	/**
	 * Resolves and caches, in slot 1, a handle to the four-Object bootstrap method. Reflective
	 * failures are stored as the matching LinkageError.
	 */
	private static java.lang.invoke.MethodHandle bootstrap()
	{
		Linkage __cell  = Linkage.cells.get(1);
		if(__cell == null)
		{
			try
			{
				__cell = Linkage.store(1, MethodHandles.lookup().findStatic(ServerThread.class, "bootstrap", descriptor0()), null);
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
	/**
	 * This signature (four Objects in, one Object out) must match the bootstrap declaration, or
	 * findStatic fails with NoSuchMethodException.
	 */
	private static java.lang.invoke.MethodType descriptor0()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class};
		return MethodType.methodType(java.lang.Object.class, p);
	}
	/**
	 * The site type for resolvePort, which Linkage.callSite compares against the linked target's
	 * type.
	 */
	private static java.lang.invoke.MethodType descriptor1()
	{
		java.lang.Class<?>[] p = new java.lang.Class<?>[]{java.lang.Object.class};
		return MethodType.methodType(int.class, p);
	}
	/**
	 * Slot 2: takes an int and returns the Integer produced by the linked target.
	 */
	private static java.lang.Integer boxPort(int targetParameter)
	{
		Linkage __agent2  = Linkage.cells.get(2);
		if(__agent2 == null)
		{
			try
			{
				__agent2 = Linkage.store(2, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "9deb8ae864", descriptor2(), "\u5786\u6e07\u5754\u6e77\u5748\u6e77\u5710\u6e7a\ua2de\ub650\ua2d8\ub610\ua2f6\ub650\ua2cb\ub65b\u6c34\ucbbe\u6c21\ucbdc\u6c25\ucbba\u6c3f\ucbae\u65ff\ufa07\u65fc\ufa60\u65d3\ufa61\u65d6\ufa22\u3f54\u7729\u3f54\u7770\u3f59\u773e\u3f5b\u7738\ua5e6\u950e\ua5a7\u9533\ua5ac\u9520\ua5ac\u9535\u8e44"), null);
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
	/**
	 * Slot 3: passes the provider object and the port to the linked target, which returns nothing.
	 */
	private static void configureFactory(java.lang.Object targetParameter, int p0I)
	{
		Linkage __agent3  = Linkage.cells.get(3);
		if(__agent3 == null)
		{
			try
			{
				__agent3 = Linkage.store(3, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "1f6c7b683e", descriptor3(), "\ua874\u7323\ua8a7\u736a\ua8ec\u7363\ua8a7\u7377\u7bd1\u462f\u7bd4\u4627\u7bc3\u4660\u7bd6\u463c\ub66b\uc374\ub679\uc36a\ub665\uc368\ub67e\uc334\uc023\ued13\uc032\ued02\uc022\ued06\uc024\ued4d\ua50a\u4a42\ua53b\u4a09\ua50b\u4a19\ua51a\u4a09\uc213\u32a5\uc232\u32b6\uc225\u32b2\uc213\u32af\ub2c3\u3603\ub2c5\u361c\ub2f0\u361a\ub2cf\u361e\ud7d7\u4082\ud7db\u4094\ud7b9\u4095\ud7db\u4092\ud374\u39f4\ud356\u39ef\ud30c\u39d2\ud30d\u39cd"), null);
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
	/**
	 * Slot 4: returns the ServerSocket from the linked target. The throws clause lets an
	 * IOException raised through rethrow reach the catch blocks in run.
	 */
	private static java.net.ServerSocket openServer(java.lang.Object targetParameter) throws IOException
	{
		Linkage __agent4  = Linkage.cells.get(4);
		if(__agent4 == null)
		{
			try
			{
				__agent4 = Linkage.store(4, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "46addc5a85", descriptor4(), "\u6799\u328f\u674a\u32c6\u6701\u32cf\u674a\u32db\u62af\u4a43\u62aa\u4a4b\u62bd\u4a0c\u62a8\u4a50\uc76c\ufb42\uc77e\ufb5c\uc762\ufb5e\uc779\ufb02\u56c9\u931a\u56d8\u930b\u56c8\u930f\u56ce\u9344\u35b2\u7639\u3583\u7672\u35b3\u7662\u35a2\u7672\u8200\u1b1d\u8221\u1b0e\u8236\u1b0a\u8200\u1b17\u8c8d\ua458\u8c8b\ua447\u8cbe\ua441\u8c81\ua445\u43a6\u6154\u43aa\u6142\u43c9\u6153\u43bd\u6155\udab4\u0c2c\udab0\u0c70\udafc\u0c14\udabf\u0c39\u8f51\ua34e\u8f08\ua341\u8f42\ua35b\u8f08\ua37c\uaa39\u3f3f\uaa2a\u3f28\uaa2e\u3f1e\uaa33\u3f2e\ufc9e\ua48c\ufc81\ua4d2"), null);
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
	/**
	 * Slot 5: returns the boolean the linked target gives for the address, and run uses it to
	 * decide whether to admit the connection.
	 */
	private static boolean isAllowed(java.lang.Object targetParameter)
	{
		Linkage __agent5  = Linkage.cells.get(5);
		if(__agent5 == null)
		{
			try
			{
				__agent5 = Linkage.store(5, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "fd1236743f", descriptor5(), "\u4b3a\u9de0\u4be6\u9d95\u4bfa\u9d95\u4ba2\u9d9a\u645f\u9c94\u6414\u9ca9\u6454\u9c85\u644e\u9ca1\ue4b1\u4cb2\ue4a7\u4cb3\ue4a6\u4ca5\ue4c4\u4cbf\udec5\ue68c\uded9\ue6af\udec6\ue6a2\uded7\ue6a3\u8c6f\ueaf0\u8c60\uead5\u8c76\uead4\u8c77\ueac2\u7f79\u4595\u7f0b"), null);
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
	/**
	 * Slot 6: returns the InetAddress the linked target gives for an accepted socket.
	 */
	private static java.net.InetAddress remoteAddress(java.lang.Object targetParameter)
	{
		Linkage __agent6  = Linkage.cells.get(6);
		if(__agent6 == null)
		{
			try
			{
				__agent6 = Linkage.store(6, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "24868a79fb", descriptor6(), "\u83b0\uff81\u836c\uffef\u8370\uffef\u8328\uffe0\u5b61\uc9a8\u5b2a\uc98f\u5b6b\uc9bf\u5b6f\uc9b9\uc909\u4fc9\uc91a\u4fa2\uc909\u4f8e\uc913\u4fa2\uc024\u3f5d\uc034\u3f78\uc022\u3f79\uc023\u3f6f\u6353\uc25c\u6337\uc21f\u631a\uc203\u631a\uc25a\u127d\uc586\u1267\uc5cc\u125a\uc58d\u1276\uc597\ubb93\u862f\ubbb6\u8639\ubbb7\u8638\ubba1\u8670"), null);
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
	/**
	 * Slot 7: returns the next Socket from the linked target; it declares IOException for the same
	 * reason as openServer.
	 */
	private static java.net.Socket accept(java.lang.Object targetParameter) throws IOException
	{
		Linkage __agent7  = Linkage.cells.get(7);
		if(__agent7 == null)
		{
			try
			{
				__agent7 = Linkage.store(7, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "f6c2144f54", descriptor7(), "\ubd65\u8e57\ubdb9\u8e23\ubda5\u8e23\ubdfd\u8e2c\uad2f\u19d8\uad64\u19ff\uad2f\u19de\uad3c\u19c9\ua905\u9913\ua918\u9923\ua91c\u9925\ua903\u9946\ub4b0\uf529\ub4b2\uf52f\ub4a1\uf53e\ub4f9\uf563\u82b8\u939e\u8295\u9382\u8295\u93db\u829a\u9391\u3162\uda1c\u3145\uda5c\u3175\uda58\u3173\uda47\uddde"), null);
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
	/**
	 * Slot 8: passes the new handler to the linked target.
	 */
	private static void handle(java.lang.Object targetParameter)
	{
		Linkage __agent8  = Linkage.cells.get(8);
		if(__agent8 == null)
		{
			try
			{
				__agent8 = Linkage.store(8, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "7542f9cd8c", descriptor8(), "\uc272\ue261\uc2ae\ue210\uc2b2\ue210\uc2ea\ue21d\u83d3\ub56c\u83d5\ub52c\u83e6\ub56a\u83c0\ub567\ubef4\u8838\ube90\u882f\ubee1\u883d\ubee7\u8828\ucabd\u19fc\ucac3"), null);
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
	/**
	 * Slot 9: returns the String the linked target gives for an exception, used in the closed-port
	 * log message.
	 */
	private static java.lang.String describe(java.lang.Object targetParameter)
	{
		Linkage __agent9  = Linkage.cells.get(9);
		if(__agent9 == null)
		{
			try
			{
				__agent9 = Linkage.store(9, Linkage.callSite(bootstrap(), java.lang.invoke.MethodHandles.lookup(), "4571cd370a", descriptor9(), "\ua157\uf919\ua18b\uf96b\ua197\uf96b\ua1cf\uf966\ua297\ud952\ua291\ud912\ua2a2\ud954\ua284\ud953\ua81d\u15b2\ua808\u15bf\ua80f\u15d9\ua80d\u15b6\u7cff\u59ba\u7cee\u5984\u7cf8\u5996\u7cec\u5992\u60ef\ub28c\u608b\ub2cf\u60a6\ub2d3\u60a6\ub28a\u2038\u0519\u203a\u051f\u207b\u052b\u2020\u050a\u62b5\ud356\u62bb\ud303"), null);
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
    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, so a slot
     * caches success and failure alike.
     */
    private static final class Linkage {
        /**
         * Ten slots, indices 0 to 9, one per lazily resolved helper in ServerThread. All ten are
         * in use.
         */
        static final AtomicReferenceArray<Linkage> cells
            = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps only the first entry stored in a slot. A thread that loses a race
         * discards its own result and returns the winner's, so every caller sees one value.
         */
        static Linkage store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * Rethrows the cached error on every call instead of returning null.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and checks that the result is a CallSite
         * whose target type equals args[2]. Errors pass through unchanged, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, runs it, then
         * passes the result through an identity handle for args[2] so it is cast to that class.
         */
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
        /**
         * Converts a reflective exception into a LinkageError. A LinkageError cause is returned as
         * is; otherwise IncompatibleClassChangeError is the default, and a more specific error
         * replaces it for access, missing-method and missing-field failures.
         */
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

            // The cause, or the exception itself when it has none, is attached so the original
            // failure is kept.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        /**
         * The unchecked cast to T is erased, so any throwable, checked or not, is thrown without
         * being declared. Callers write throw rethrow(t) so the compiler sees that the path ends,
         * although the method never returns.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
