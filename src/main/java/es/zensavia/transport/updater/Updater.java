package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateRequest;
import es.zensavia.transport.updater.c.RestartUpdater;
import es.zensavia.transport.updater.c.UrlChecker;
import es.zensavia.transport.updater.c.CopyStep;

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

public class Updater
{
    private static final Logger log = LoggerFactory.getLogger( Updater.class );

    private UpdateRequest context;
    private final ReentrantLock lock;

    public final void setContext( UpdateRequest context )
    {
        this.context = context;
    }

    private Updater()
    {
        lock = createLock();
    }

    Updater( byte unused )
    {
        this();
    }

    public static Updater getInstance()
    {
        return getInstance$site();
    }

    public final void update()
    {
        log.info( "Update requested" );
        log.debug( "Taking the lock" );
        if( tryLock( lock ) )
        {
            log.debug( "Lock taken" );
            try
            {
                if( context == null )
                {
                    log.debug( "No downloaded package: {}", context );
                    throw new IllegalStateException( "No downloaded package to apply" );
                }

                List<Step> steps = new ArrayList<>();
                steps.add( new CopyStep() );
                steps.add( new es.zensavia.transport.updater.c.ApplicationStopper() );
                steps.add( new es.zensavia.transport.updater.c.SqlUpdater() );
                steps.add( new es.zensavia.transport.updater.c.PropertiesUpdater() );
                steps.add( new RestartUpdater() );
                steps.add( new UrlChecker() );
                for( Step step : steps )
                {
                    String stepClassName = classNameOf( step.getClass() );
                    log.info( "Step {} starts", stepClassName );
                    boolean ok = step.execute( context );
                    log.info( "Step {} ends", stepClassName );
                    if( !ok )
                    {
                        log.info( "The update stops here" );
                        break;
                    }
                }
                log.info( "Update done" );
            }
            catch( StepException updateStepFailedException )
            {
                Step updateStep = failedStepOf( updateStepFailedException );
                log.error( toText( appendTo( new StringBuilder( "The update failed in step " ), updateStep ) ), updateStepFailedException );
                if( context.isRollback() )
                    runAll();
            }
            finally
            {
                unlock( lock );
                log.debug( "Lock released" );
            }
        }
        else
        {
            log.warn( "Another update is running: the update command does nothing" );
        }
    }

    private void runAll()
    {
        if( context == null )
        {
            log.debug( "No downloaded package: {}", context );
            throw new IllegalStateException( "No downloaded package to roll back" );
        }

        for( Step step : createSteps( context ) )
        {
            String stepClassName = stepClassNameOf( step.getClass() );
            log.info( "Rollback step {} starts", stepClassName );
            boolean ok = step.execute( context );
            log.info( "Rollback step {} ends", stepClassName );
            if( !ok )
            {
                log.info( "The rollback stops here" );
                break;
            }
        }
        log.info( "Rollback done" );
    }

    public final boolean isReady()
    {
        return context != null && context.getPackageFolder() != null;
    }

    // Per-call-site cache of the linked target, or of the error raised while linking it.
    private static final class Linkage
    {
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        Linkage( final Object v, final LinkageError e )
        {
            value = v;
            error = e;
        }

        static Linkage keep( final int i, final Object o, final LinkageError e )
        {
            cells.compareAndSet( i, null, new Linkage( o, e ) );
            return cells.get( i );
        }

        Object get( )
        {
            if( error != null ) throw error;
            return value;
        }

        static Object site( final MethodHandle bootstrap, final Object... args )
        {
            try
            {
                final Object o = bootstrap.invokeWithArguments( args );
                if( o instanceof CallSite )
                {
                    if( ( ( CallSite ) o ).getTarget( ).type( ).equals( args[ 2 ] ) )
                        return o;
                    else
                        throw new WrongMethodTypeException( );
                }
                else
                    throw new ClassCastException( );
            }
            catch( final Error e )
            {
                throw e;
            }
            catch( final Throwable e )
            {
                throw new BootstrapMethodError( e );
            }
        }

        static Object constant( final MethodHandle bootstrap, final Object... args )
        {
            try
            {
                if( bootstrap.type( ).parameterCount( ) < 2 || bootstrap.type( ).parameterType( 0 ) != MethodHandles.Lookup.class )
                    throw new BootstrapMethodError( );
                else
                    return MethodHandles.identity( ( Class<?> ) args[ 2 ] ).invoke( bootstrap.invokeWithArguments( args ) );
            }
            catch( final Error e )
            {
                throw e;
            }
            catch( final Throwable e )
            {
                throw new BootstrapMethodError( e );
            }
        }

        static LinkageError failure( final ReflectiveOperationException roe )
        {
            if( roe.getCause( ) instanceof LinkageError ) return ( LinkageError ) roe.getCause( );
            LinkageError linkageError = new IncompatibleClassChangeError( roe.getMessage( ) );
            if( roe instanceof IllegalAccessException ) linkageError = new IllegalAccessError( roe.getMessage( ) );
            if( roe instanceof NoSuchMethodException ) linkageError = new NoSuchMethodError( roe.getMessage( ) );
            if( roe instanceof NoSuchFieldException ) linkageError = new NoSuchFieldError( roe.getMessage( ) );
            linkageError.initCause( roe.getCause( ) == null ? roe : roe.getCause( ) );
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass( final Throwable t ) throws T
        {
            throw ( T ) t;
        }
    }

    // Bootstrap method, resolved reflectively by name: derives a key from the call-site name,
    // decodes the target description and links to the static or virtual method it names.
    private static Object bootstrap( Object lookup, Object name, Object mt, Object key0 )
    {
        try
        {
            final int[] key = new int[ 4 ];
            char[] nameChars;
            try
            {
                nameChars = ( char[] ) name;
            }
            catch( final ClassCastException e )
            {
                nameChars = ( ( String ) name ).toCharArray( );
            }
            key[ 0 ] = nameChars[ 1 ] << 16 | nameChars[ 0 ];
            key[ 1 ] = nameChars[ 3 ] << 16 | nameChars[ 2 ];
            key[ 2 ] = nameChars[ 5 ] << 16 | nameChars[ 4 ];
            key[ 3 ] = nameChars[ 7 ] << 16 | nameChars[ 6 ];
            char[] key1;
            try
            {
                key1 = ( char[] ) key0;
            }
            catch( final ClassCastException e )
            {
                key1 = ( ( String ) key0 ).toCharArray( );
            }
            int i0 = 0, i1 = 0, i2 = 0, i3 = 0;
            for( int i = 0, l = key1.length; i < l; i = i + 1 )
            {
                if( i % 8 == 0 )
                    for( int round = 0; round <= 47; round = round + 1 )
                    {
                        i1 = i1 + ( i0 + ( ( i0 << 6 ) ^ ( i0 >> 8 ) ) + ( key[ round % 4 ] + round ) );
                        i0 = i0 + ( i1 + ( ( i1 << 6 ) ^ ( i1 >> 8 ) ) + ( key[ round % 4 ] + round ) );
                        i3 = i3 + ( i2 + ( ( i2 << 6 ) ^ ( i2 >> 8 ) ) + ( key[ round % 4 ] + round ) );
                        i2 = i2 + ( i3 + ( ( i3 << 6 ) ^ ( i3 >> 8 ) ) + ( key[ round % 4 ] + round ) );
                    }
                key1[ i ] = ( char ) ( key1[ i ] ^ ( i % 8 == 0 ? i0 >> 16 : i % 8 == 1 ? i1 : i % 8 == 2 ? i2 >> 16 : i % 8 == 3 ? i3 : i % 8 == 4 ? i0 >> 16 : i % 8 == 5 ? i1 : i % 8 == 6 ? i2 >> 16 : i % 8 == 7 ? i3 : 0 ) );
            }
            final String fkey0 = String.copyValueOf( key1 );
            final Class refc = Class.forName( fkey0.substring( 2, 2 + fkey0.charAt( 1 ) ) );
            final MethodHandles.Lookup caller = ( MethodHandles.Lookup ) lookup;
            final String methodName = fkey0.substring( fkey0.charAt( 1 ) + 3, fkey0.charAt( 1 ) + 3 + fkey0.charAt( fkey0.charAt( 1 ) + 2 ) );
            final MethodType methodType = MethodType.fromMethodDescriptorString( fkey0.substring( fkey0.charAt( 1 ) + 3 + fkey0.charAt( fkey0.charAt( 1 ) + 2 ), fkey0.length( ) ), Updater.class.getClassLoader( ) );
            MethodHandle mh;
            switch( fkey0.charAt( 0 ) )
            {
                case '\u00b8':
                    mh = caller.findStatic( refc, methodName, methodType );
                    break;
                default:
                    mh = caller.findVirtual( refc, methodName, methodType );
                    break;
            }
            mh = mh.asType( ( MethodType ) mt );
            return new ConstantCallSite( mh );
        }
        catch( final Exception e )
        {
            throw new BootstrapMethodError( );
        }
    }

    final private static ReentrantLock createLock( )
    {
        Linkage linkage = Linkage.cells.get( 0 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 0, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "78e7e9cd23", createLockType( ), "\u02f9\u7520\u0224\u7579\u026f\u7570\u0224\u7564\u7059\u6419\u705c\u6411\u704b\u6456\u705e\u640a\ua02c\ubba6\ua03e\ubbb8\ua022\ubbba\ua039\ubbe6\u9757\u738e\u9746\u739f\u9756\u739b\u9750\u73d0\ufc5d\u5f46\ufc6f\u5f5c\ufc6b\u5f4a\ufc46\u5f41\u8b52\ud700\u8b5b\ud716\u8b3a\ud708\u8b51\ud707\u0703\uca59\u0741\uca3d\u0702\uca10\u071e\uca10\u2d10\uf894\u2d4b\uf888\u2d53\uf8ce\u2d5c\uf88e\u088b\u827c\u0890\u826d\u0897\u827a\u088b\u826b\u1ec1\uc88a\u1e81\uc885\u1e85\uc895\u1ec1\uc8b4\ue716\u5588\ue71d\u5599\ue701\u558c\ue71d\u5599\u3ae5\u9ff8\u3aca\u9ffc\u3a92" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 0, null, e );
            }
        try
        {
            return ( ReentrantLock ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodHandle bootstrapHandle( )
    {
        Linkage linkage = Linkage.cells.get( 1 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 1, MethodHandles.lookup( ).findStatic( Updater.class, "bootstrap", bootstrapType( ) ), null );
            }
            catch( final ReflectiveOperationException e )
            {
                linkage = Linkage.keep( 1, null, Linkage.failure( e ) );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 1, null, e );
            }
        return ( MethodHandle ) linkage.get( );
    }

    final private static MethodType bootstrapType( )
    {
        return( MethodType.methodType( Object.class, new Class< ? >[] { Object.class, Object.class, Object.class, Object.class } ) );
    }

    final private static MethodType createLockType( )
    {
        return( MethodType.methodType( ReentrantLock.class, new Class< ? >[] { } ) );
    }

    final private static Updater getInstance$site( )
    {
        Linkage linkage = Linkage.cells.get( 2 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 2, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "a01c6951fe", getInstanceType( ), "\u5b86\uc2a9\u5b5b\uc2f0\u5b10\uc2f9\u5b5b\uc2ed\u54b4\u1ec9\u54b1\u1ec1\u54a6\u1e86\u54b3\u1eda\u8d2c\u4ed5\u8d3e\u4ecb\u8d22\u4ec9\u8d39\u4e95\ub64e\u75b8\ub65f\u75a9\ub64f\u75ad\ub649\u75e6\u95bb\ua9d6\u9589\ua9cc\u958d\ua9da\u95a0\ua9d1\ud76c\u1b4d\ud765\u1b5b\ud70b\u1b4e\ud765\u1b5d\u6a64\ua704\u6a5e\ua71e\u6a4c\ua704\u6a4e\ua70f\ufbdb\ud628\ufbbf\ud664\ufb80\ud62e\ufb89\ud664\ue274\u5b46\ue27b\u5b43\ue273\u5b54\ue235\u5b41\u6daa\ue9b3\u6db6\ue9a1\u6da8\ue9bd\u6daa\ue9a6\ue979\u6f56\ue926\u6f47\ue937\u6f57\ue933\u6f51\u2bb7\u8066\u2be8\u8057\u2bf9\u8047\u2bfd\u8041\ubabf" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 2, null, e );
            }
        try
        {
            return ( Updater ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodType getInstanceType( )
    {
        return( MethodType.methodType( Updater.class, new Class< ? >[] { } ) );
    }

    final private static boolean tryLock( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 3 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 3, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "0f4750196a", tryLockType( ), "\ub330\u56d9\ub3ec\u5690\ub3f0\u5690\ub3a8\u5684\u4f39\u2359\u4f21\u231e\u4f2e\u235f\u4f23\u2353\ub7d5\ud0ee\ub7d2\ud0f9\ub7ce\ud0e8\ub78e\ud0f0\ubd7a\ud245\ubd7e\ud255\ubd3b\ud274\ubd70\ud243\u1a48\u266b\u1a54\u267e\u1a48\u266b\u1a6a\u2670\ud7b5\u3931\ud7d1\u392e\ud7a4\u3923\ud79a\u3935\ua214\u75d7\ua25f\u7595\ua22d" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 3, null, e );
            }
        try
        {
            return ( boolean ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodType tryLockType( )
    {
        return( MethodType.methodType( boolean.class, new Class< ? >[] { Object.class } ) );
    }

    final private static String classNameOf( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 4 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 4, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "79c278985f", toStringType( ), "\u4aa9\uce93\u4a75\ucefd\u4a69\ucefd\u4a31\ucef0\u8127\u0c7c\u8121\u0c3c\u8105\u0c7e\u8127\u0c61\u6631\ua478\u6625\ua410\u6636\ua426\u662b\ua418\ub17a\u8a54\ub16f\u8a76\ub16b\u8a55\ub16f\u8a10\udd1e\u4b82\udd5d\u4baf\udd41\u4baf\udd18\u4ba2\u86fb\u3028\u86fd\u3069\u86c9\u3032\u86e8\u302f\ua8dd\u0374\ua888" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 4, null, e );
            }
        try
        {
            return ( String ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodType toStringType( )
    {
        return( MethodType.methodType( String.class, new Class< ? >[] { Object.class } ) );
    }

    final private static Step failedStepOf( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 5 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 5, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "11b51c05f5", failedStepType( ), "\uea79\u78f0\ueaaa\u78a8\ueae1\u78a1\ueaaa\u78b5\ued9e\ufbb7\ued9b\ufbbf\ued8c\ufbf8\ued99\ufba4\uddfb\u363d\udde9\u3623\uddf5\u3621\uddee\u367d\uf573\u895b\uf562\u894a\uf572\u894e\uf574\u8905\u5031\u7af2\u5007\u7af6\u5027\u7afe\u5001\u7ae3\u7a60\u3ad9\u7a79\u3ac2\u7a7e\u3aaa\u7a77\u3ac8\u469f\u1478\u469f\u144e\u469b\u1403\u46c2\u1467\ue927\u3999\ue96d\u3990\ue927\u3984\ue931\u398b\u4e41\u9ca7\u4e56\u9ce1\u4e43\u9cbc\u4e56\u9ca0\u98a7\uab11\u98bb\uab13\u98a0\uab4e\u98a1\uab11\u444e\u8fbd\u445e\u8fb9\u4458\u8ff3\u4479\u8fa8\udbf2\u615b\udbac" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 5, null, e );
            }
        try
        {
            return ( Step ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodType failedStepType( )
    {
        return( MethodType.methodType( Step.class, new Class< ? >[] { Object.class } ) );
    }

    final private static String toText( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 6 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 6, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "4174ba3c21", toStringType( ), "\u0f55\uf31d\u0f89\uf36b\u0f95\uf36b\u0fcd\uf366\u7a55\u98e2\u7a53\u98a2\u7a67\u98f8\u7a46\u98e5\udd3a\uf1b4\udd16\uf1a6\udd3d\uf1bf\udd30\uf1b6\u693a\u958e\u693c\u95e9\u691b\u95f2\u693a\u95ef\uaf5c\uc6e8\uaf1a\uc6a6\uaf7e\uc6e5\uaf53\uc6f9\u30f7\ud5fa\u30fa\ud5b4\u30f8\ud5b2\u30b9\ud586\ucf89\u63f3\ucf94\u63ef\ucf9a\u63ba" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 6, null, e );
            }
        try
        {
            return ( String ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static StringBuilder appendTo( Object o0, Object o1 )
    {
        Linkage linkage = Linkage.cells.get( 7 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 7, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "7a113b149f", appendType( ), "\ude97\u839e\ude4b\u83e8\ude57\u83e8\ude0f\u83e5\u7623\u4eb4\u7625\u4ef4\u7611\u4eae\u7630\u4eb3\uf558\u4693\uf574\u4681\uf55f\u4698\uf552\u4691\udfb6\uc57e\udfa5\uc508\udfb4\uc51d\udfaa\uc51c\u86df\u38fd\u869d\u38d0\u8681\u38d0\u86d8\u38dd\ub5f3\u7017\ub5f5\u7056\ub5dd\u701b\ub5f8\u701c\uf466\u8249\uf43e\u8214\uf449\u8257\uf464\u824b\u6310\uea9b\u631d\uead5\u631f\uead3\u635e\ueae7\u8a06\u0905\u8a1b\u0919\u8a15\u0935\u8a07\u091e\uc827\ua746\uc82e\ua750\uc870" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 7, null, e );
            }
        try
        {
            return ( StringBuilder ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0, o1 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodType appendType( )
    {
        return( MethodType.methodType( StringBuilder.class, new Class< ? >[] { Object.class, Object.class } ) );
    }

    final private static void unlock( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 8 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 8, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "5a3288c165", unlockType( ), "\u1832\u8724\u18ee\u876d\u18f2\u876d\u18aa\u8779\u6097\u558a\u608f\u55cd\u6080\u558c\u608d\u5580\u1965\u3d0e\u1962\u3d19\u197e\u3d08\u193e\u3d10\ubbb9\ue3f5\ubbbd\ue3e5\ubbf8\ue3c4\ubbb3\ue3f3\ub04c\u19e5\ub050\u19f0\ub04c\u19e5\ub06e\u19fe\ua585\udd09\ua5e0\udd17\ua588\udd0e\ua589\udd01\uc5b5\u3ead\uc5f7\u3ed3" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 8, null, e );
            }
        try
        {
            ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodType unlockType( )
    {
        return( MethodType.methodType( void.class, new Class< ? >[] { Object.class } ) );
    }

    final private static List<Step> createSteps( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 9 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 9, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "361654a190", createStepsType( ), "\u59c0\u8b7a\u591d\u8b23\u5956\u8b2a\u591d\u8b3e\ud10b\uae5b\ud10e\uae53\ud119\uae14\ud10c\uae48\u88eb\u3774\u88f9\u376a\u88e5\u3768\u88fe\u3734\u0d48\u48ee\u0d59\u48ff\u0d49\u48fb\u0d4f\u48b0\ub970\u9568\ub941\u9579\ub951\u957d\ub957\u954d\u08f4\u7b18\u08ec\u7b02\u088d\u7b03\u08ef\u7b1d\u49fa\u2932\u49f7\u2933\u49fd\u2903\u49e2\u2935\u34e1\u61e4\u34b9\u61db\u34f4\u61e4\u34be\u61ed\u3da2\u4df3\u3db4\u4dfc\u3db1\u4df4\u3da6\u4db2\u6e4e\u6659\u6e5b\u6645\u6e49\u665b\u6e55\u6659\u6d6c\u2a8d\u6d6d\u2ad2\u6d7c\u2ac3\u6d6c\u2ac7\u51d5\ud106\u51c6\ud106\u51f2\ud159\u51c3\ud148\u6aa0\u858c\u6a86\u858c\u6aa5\u859c\u6ab1\u859a\ud289\u3e12\ud2d4\u3e65\ud297\u3e48\ud28b\u3e48\u821d\uc352\u8246\uc34e\u825e\uc308\u827e\uc34e\u8ef3\u5bab\u8ebb" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 9, null, e );
            }
        try
        {
            return ( List<Step> ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodType createStepsType( )
    {
        return( MethodType.methodType( List.class, new Class< ? >[] { Object.class } ) );
    }

    final private static String stepClassNameOf( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 10 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 10, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "6e5c1df595", toStringType( ), "\u579c\u533c\u5740\u5352\u575c\u5352\u5704\u535f\u7d92\u9f0b\u7d94\u9f4b\u7db0\u9f09\u7d92\u9f16\ue342\u4a46\ue356\u4a2e\ue345\u4a18\ue358\u4a26\uc3cf\uc33f\uc3da\uc31d\uc3de\uc33e\uc3da\uc37b\ub285\ua333\ub2c6\ua31e\ub2da\ua31e\ub283\ua313\u5c17\ud6ea\u5c11\ud6ab\u5c25\ud6f0\u5c04\ud6ed\u44db\u0ad8\u448e" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 10, null, e );
            }
        try
        {
            return ( String ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }
}
