package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.a;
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

    private a context;
    private final ReentrantLock lock;

    public final void setContext( a context )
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
        log.info( d$b.Jf( "" ) );
        log.debug( d$b.Jf( "" ) );
        if( tryLock( lock ) )
        {
            log.debug( d$b.Jf( "" ) );
            try
            {
                if( context == null )
                {
                    log.debug( d$b.Jf( "" ), context );
                    throw new IllegalStateException( d$b.Jf( "" ) );
                }

                List<g> steps = new ArrayList<>();
                steps.add( new CopyStep() );
                steps.add( new es.zensavia.transport.updater.c.a() );
                steps.add( new es.zensavia.transport.updater.c.SqlUpdater() );
                steps.add( new es.zensavia.transport.updater.c.j() );
                steps.add( new RestartUpdater() );
                steps.add( new UrlChecker() );
                for( g step : steps )
                {
                    String stepClassName = classNameOf( step.getClass() );
                    log.info( d$b.Jf( "" ), stepClassName );
                    boolean ok = step.a( context );
                    log.info( d$b.Jf( "" ), stepClassName );
                    if( !ok )
                    {
                        log.info( d$b.Jf( "" ) );
                        break;
                    }
                }
                log.info( d$b.Jf( "" ) );
            }
            catch( i updateStepFailedException )
            {
                g updateStep = failedStepOf( updateStepFailedException );
                log.error( toText( appendTo( new StringBuilder( d$b.Jf( "" ) ), updateStep ) ), updateStepFailedException );
                if( context.x() )
                    runAll();
            }
            finally
            {
                unlock( lock );
                log.debug( d$b.Jf( "" ) );
            }
        }
        else
        {
            log.warn( d$b.Jf( "" ) );
        }
    }

    private void runAll()
    {
        if( context == null )
        {
            log.debug( a$h.q( "" ), context );
            throw new IllegalStateException( a$h.q( "" ) );
        }

        for( g step : createSteps( context ) )
        {
            String stepClassName = stepClassNameOf( step.getClass() );
            log.info( a$h.q( "" ), stepClassName );
            boolean ok = step.a( context );
            log.info( a$h.q( "" ), stepClassName );
            if( !ok )
            {
                log.info( a$h.q( "" ) );
                break;
            }
        }
        log.info( a$h.q( "" ) );
    }

    public final boolean isReady()
    {
        return context != null && context.u() != null;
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
    private static Object cE( Object lookup, Object name, Object mt, Object key0 )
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
                linkage = Linkage.keep( 0, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", createLockType( ), "" ), null );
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
                linkage = Linkage.keep( 1, MethodHandles.lookup( ).findStatic( Updater.class, "", bootstrapType( ) ), null );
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
                linkage = Linkage.keep( 2, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", getInstanceType( ), "" ), null );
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
                linkage = Linkage.keep( 3, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", tryLockType( ), "" ), null );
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
                linkage = Linkage.keep( 4, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", toStringType( ), "" ), null );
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

    final private static g failedStepOf( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 5 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 5, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", failedStepType( ), "" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 5, null, e );
            }
        try
        {
            return ( g ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
        }
        catch( final Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    final private static MethodType failedStepType( )
    {
        return( MethodType.methodType( g.class, new Class< ? >[] { Object.class } ) );
    }

    final private static String toText( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 6 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 6, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", toStringType( ), "" ), null );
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
                linkage = Linkage.keep( 7, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", appendType( ), "" ), null );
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
                linkage = Linkage.keep( 8, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", unlockType( ), "" ), null );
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

    final private static List<g> createSteps( Object o0 )
    {
        Linkage linkage = Linkage.cells.get( 9 );
        if( linkage == null )
            try
            {
                linkage = Linkage.keep( 9, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", createStepsType( ), "" ), null );
            }
            catch( final LinkageError e )
            {
                linkage = Linkage.keep( 9, null, e );
            }
        try
        {
            return ( List<g> ) ( ( CallSite ) linkage.get( ) ).getTarget( ).invokeExact( o0 );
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
                linkage = Linkage.keep( 10, Linkage.site( bootstrapHandle( ), MethodHandles.lookup( ), "", toStringType( ), "" ), null );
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
