package es.zensavia.transport.updater.c;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

public class k {

    static {
        LoggerFactory.getLogger(k.class);
    }

    public static boolean a(File dst, File src, String ignore) throws ConfigurationException {

        //no merge
        if (!exists(dst)) {
            return false;
        }
        if (!isFile(src)) {
            return false;
        }

        //merge

        PropertiesConfiguration dst$config = new PropertiesConfiguration(dst);
        PropertiesConfiguration src$config = new PropertiesConfiguration(src);
        PropertiesConfigurationLayout dst$layout = dst$config.getLayout();
        PropertiesConfigurationLayout src$layout = src$config.getLayout();

        //set global separator
        dst$layout.setGlobalSeparator(r$l.d(""));

        //get property keys
        Set dst$keys = new HashSet(dst$layout.getKeys());
        Set src$keys = new HashSet(src$layout.getKeys());

        //find properties to update always
        Collection always$keys = new ArrayList<String>();
        always$keys.addAll(listOf(new String[]{}));
        if ((ignore != null) && src$keys.contains(ignore)) {
            always$keys.addAll(listOfValues(src$config.getStringArray(ignore)));
            src$keys.remove(ignore);
        }

        //add new or update existing properties
        for (Object src$key : src$keys) {
            if (dst$keys.contains(src$key)) {
                if (always$keys.contains((String) src$key)) {
                    if (!equalValues(src$config.getString((String) src$key), dst$config.getString((String) src$key))) {
                        copyProperty(dst$config, src$config, dst$layout, src$layout, (String) src$key, true);
                    }
                }
                dst$keys.remove((String) src$key);
            } else {
                copyProperty(dst$config, src$config, dst$layout, src$layout, (String) src$key, false);
            }
        }

        //remove unused properties
        if (!dst$keys.isEmpty()) {
            String footer = dst$layout.getFooterComment();
            StringBuilder comment = new StringBuilder();
            if (StringUtils.isNotBlank(footer)) {
                appendFooter(comment, footer);
            }
            String key;
            for (Object dst$key : dst$keys) {
                key = (String) dst$key;
                String dst$key_comment = dst$layout.getComment(key);
                String dst$key_value = dst$config.getString(key);
                dst$config.clearProperty(key);
                if (StringUtils.isNotBlank(dst$key_comment)) {
                    appendCommentLine(appendCommentPrefix(comment, r$l.d("")), dst$key_comment);
                }
                appendPropertyValue(appendKeyEnd(appendKey(appendKeyPrefix(comment, r$l.d("")), key), r$l.d("")), dst$key_value);
            }
            dst$layout.setFooterComment(footerText(comment));
        }
        dst$config.save(dst);
        return true;
    }

    private static void copyProperty(PropertiesConfiguration dst$config, PropertiesConfiguration src$config, PropertiesConfigurationLayout dst$layout, PropertiesConfigurationLayout src$layout, String key, boolean copyValue) {
        // fetch property details
        String src$key_comment = src$layout.getComment(key);
        if (copyValue) {
            //generate comment if value has changed
            String value = dst$config.getString(key);
            String comment = propertyText(appendValue(appendDelimiter(appendName(new StringBuilder(), key), r$l.d("")), value));
            src$key_comment = StringUtils.isBlank(src$key_comment) ? comment : commentText(appendProperty(appendLineEnd(appendCommentBody(new StringBuilder(), src$key_comment), r$l.d("")), comment));
        }
        dst$config.setProperty(key, src$config.getString(key));
        dst$layout.setComment(key, src$key_comment);
    }

    // bootstrap for the linked call sites, resolved by name; the first eight chars of the
    // call site name form the key that decodes the info into owner class, method name and descriptor
    private static Object vN(Object lookup, Object name, Object type, Object invocation$info) {
        MethodHandle target;
        try {
            char[] key$chars = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            int[] key = new int[4];
            key[0] = key$chars[1] << 16 | key$chars[0];
            key[1] = key$chars[3] << 16 | key$chars[2];
            key[2] = key$chars[5] << 16 | key$chars[4];
            key[3] = key$chars[7] << 16 | key$chars[6];
            char[] info = invocation$info instanceof char[] ? (char[]) invocation$info : ((String) invocation$info).toCharArray();
            int left0 = 0;
            int left1 = 0;
            int right0 = 0;
            int right1 = 0;
            for (int index = 0; index < info.length; index++) {
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        left1 += left0 + (left0 << 6 ^ left0 >> 8) + (key[round % 4] + round);
                        left0 += left1 + (left1 << 6 ^ left1 >> 8) + (key[round % 4] + round);
                        right1 += right0 + (right0 << 6 ^ right0 >> 8) + (key[round % 4] + round);
                        right0 += right1 + (right1 << 6 ^ right1 >> 8) + (key[round % 4] + round);
                    }
                }
                switch (index % 8) {
                    case 0:
                        info[index] = (char) (left0 >> 16 ^ info[index]);
                        break;
                    case 1:
                        info[index] = (char) (left1 ^ info[index]);
                        break;
                    case 2:
                        info[index] = (char) (right0 >> 16 ^ info[index]);
                        break;
                    case 3:
                        info[index] = (char) (right1 ^ info[index]);
                        break;
                    case 4:
                        info[index] = (char) (left0 >> 16 ^ info[index]);
                        break;
                    case 5:
                        info[index] = (char) (left1 ^ info[index]);
                        break;
                    case 6:
                        info[index] = (char) (right0 >> 16 ^ info[index]);
                        break;
                    case 7:
                        info[index] = (char) (right1 ^ info[index]);
                        break;
                    default:
                        break;
                }
            }
            int class$length = info[1];
            Class<?> bootstrapClass = Class.forName(new String(info, 2, class$length));
            int name$length = info[class$length + 2];
            String method$name = new String(info, class$length + 3, name$length);
            int descriptor$start = class$length + name$length + 3;
            MethodType method$type = MethodType.fromMethodDescriptorString(
                    new String(info, descriptor$start, info.length - descriptor$start), k.class.getClassLoader());
            MethodHandle hAuf;
            switch (info[0]) {
                // invokestatic
                case '\u00b8':
                    hAuf = ((MethodHandles.Lookup) lookup).findStatic(bootstrapClass, method$name, method$type);
                    break;
                default:
                    hAuf = ((MethodHandles.Lookup) lookup).findVirtual(bootstrapClass, method$name, method$type);
                    break;
            }
            target = hAuf.asType((MethodType) type);
        } catch (Exception failure) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(target);
    }

    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        //look up bootstrap method on first use
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(k.class, "", bootstrap$type()), null);
            } catch (ReflectiveOperationException stack_trace) {
                linked = Linkage$.keep(1, null, Linkage$.failure(stack_trace));
            } catch (LinkageError stack_trace) {
                linked = Linkage$.keep(1, null, stack_trace);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrap$type() {
        return MethodType.methodType(Object.class,
                Object.class,
                Object.class,
                Object.class,
                Object.class);
    }

    private static Linkage$ link(int cell, MethodType type) {
        Linkage$ linked = Linkage$.cells.get(cell);
        //link call site on first use
        if (linked == null) {
            try {
                linked = Linkage$.keep(cell,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "", type, ""),
                        null);
            } catch (LinkageError stack_trace) {
                linked = Linkage$.keep(cell, null, stack_trace);
            }
        }
        return linked;
    }

    private static boolean exists(Object object) {
        Linkage$ linked = link(0, exists$type());
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType exists$type() {
        return MethodType.methodType(boolean.class,
                Object.class);
    }

    private static boolean isFile(Object object) {
        Linkage$ linked = link(2, isFile$type());
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType isFile$type() {
        return MethodType.methodType(boolean.class,
                Object.class);
    }

    private static List listOf(Object[] object) {
        Linkage$ linked = link(3, listOf$type());
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType listOf$type() {
        return MethodType.methodType(List.class,
                Object[].class);
    }

    private static List listOfValues(Object[] object) {
        Linkage$ linked = link(4, listOfValues$type());
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType listOfValues$type() {
        return MethodType.methodType(List.class,
                Object[].class);
    }

    private static boolean equalValues(Object object1, Object object2) {
        Linkage$ linked = link(5, equalValues$type());
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType equalValues$type() {
        return MethodType.methodType(boolean.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendFooter(Object object1, Object object2) {
        Linkage$ linked = link(6, appendFooter$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendFooter$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendCommentLine(Object object1, Object object2) {
        Linkage$ linked = link(7, appendCommentLine$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendCommentLine$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendCommentPrefix(Object object1, Object object2) {
        Linkage$ linked = link(8, appendCommentPrefix$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendCommentPrefix$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendPropertyValue(Object object1, Object object2) {
        Linkage$ linked = link(9, appendPropertyValue$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendPropertyValue$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendKeyEnd(Object object1, Object object2) {
        Linkage$ linked = link(10, appendKeyEnd$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendKeyEnd$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendKey(Object object1, Object object2) {
        Linkage$ linked = link(11, appendKey$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendKey$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendKeyPrefix(Object object1, Object object2) {
        Linkage$ linked = link(12, appendKeyPrefix$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendKeyPrefix$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static String footerText(Object object) {
        Linkage$ linked = link(13, footerText$type());
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType footerText$type() {
        return MethodType.methodType(String.class,
                Object.class);
    }

    private static String propertyText(Object object) {
        Linkage$ linked = link(14, propertyText$type());
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType propertyText$type() {
        return MethodType.methodType(String.class,
                Object.class);
    }

    private static StringBuilder appendValue(Object object1, Object object2) {
        Linkage$ linked = link(15, appendValue$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendValue$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendDelimiter(Object object1, Object object2) {
        Linkage$ linked = link(16, appendDelimiter$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendDelimiter$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendName(Object object1, Object object2) {
        Linkage$ linked = link(17, appendName$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendName$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static String commentText(Object object) {
        Linkage$ linked = link(18, commentText$type());
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType commentText$type() {
        return MethodType.methodType(String.class,
                Object.class);
    }

    private static StringBuilder appendProperty(Object object1, Object object2) {
        Linkage$ linked = link(19, appendProperty$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendProperty$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendLineEnd(Object object1, Object object2) {
        Linkage$ linked = link(20, appendLineEnd$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendLineEnd$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static StringBuilder appendCommentBody(Object object1, Object object2) {
        Linkage$ linked = link(21, appendCommentBody$type());
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(object1, object2);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType appendCommentBody$type() {
        return MethodType.methodType(StringBuilder.class,
                Object.class,
                Object.class);
    }

    private static final class Linkage$ {

        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        //first stored result wins
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            //throw linkage error if linking failed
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

        //rethrows any throwable unchanged, checked or not
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
