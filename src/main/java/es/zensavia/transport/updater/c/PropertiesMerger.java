/*
 * Merges a source properties file into a destination properties file and saves the destination.
 * Shared keys keep the destination value unless they appear in an overwrite list and differ. Keys
 * found only in the source are added with their comments through copyProperty, and keys found only
 * in the destination are moved into the footer as text. Every helper declared after link is not
 * called directly: link runs bootstrap through Linkage$.site on first use, builds a
 * ConstantCallSite, and caches either that site or the LinkageError in its own slot of
 * Linkage$.cells. bootstrap decodes each helper's info string, using a key taken from the shared
 * call-site name, into an opcode, an owner class, a method name and a descriptor. Cell 1 holds the
 * bootstrap handle itself, so bootstrapHandle must resolve before any other cell can link.
 */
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

/**
 * Has only static members; the only shared mutable state is Linkage$.cells, which is filled
 * lazily, one slot at a time.
 */
public class PropertiesMerger {

    static {
        // Runs once during class initialization; the logger it returns is not kept in a field.
        LoggerFactory.getLogger(PropertiesMerger.class);
    }

    /**
     * Returns false without parsing or touching either file when exists(dst) or isFile(src) is
     * false; otherwise it merges, saves dst and returns true. ignore names a source key whose
     * values list the keys to overwrite. When ignore is null or absent from src, the overwrite set
     * holds only what listOf yields for an empty array. Load and save failures surface as
     * ConfigurationException.
     */
    public static boolean merge(File dst, File src, String ignore) throws ConfigurationException {

        //no merge
        if (!exists(dst)) {
            // The destination is never created here, so a missing target ends the merge before
            // either file is read.
            return false;
        }
        if (!isFile(src)) {
            return false;
        }

        //merge

        PropertiesConfiguration dst$config = new PropertiesConfiguration(dst);
        // Both files are parsed fully into memory; only dst$config is changed and written back to
        // the same file.
        PropertiesConfiguration src$config = new PropertiesConfiguration(src);
        // The layouts carry per-key comments, key order and the footer, and the merge edits these
        // alongside the values.
        PropertiesConfigurationLayout dst$layout = dst$config.getLayout();
        PropertiesConfigurationLayout src$layout = src$config.getLayout();

        //set global separator
        dst$layout.setGlobalSeparator(" = ");

        //get property keys
        Set dst$keys = new HashSet(dst$layout.getKeys());
        // Copying into HashSets lets keys be removed during the merge without changing the
        // layouts. The iteration order of these sets, not file order, decides the order in which
        // new keys are appended and removed keys are written to the footer.
        Set src$keys = new HashSet(src$layout.getKeys());

        //find properties to update always
        Collection always$keys = new ArrayList<String>();
        // Seeds the overwrite set with whatever listOf returns for an empty array, before the
        // optional list from src is added.
        always$keys.addAll(listOf(new String[]{}));
        // getStringArray splits the ignore value on the default list delimiter, so upd = b,c
        // yields b and c. The ignore key itself is dropped from src$keys so it is never copied. If
        // dst also holds it, it stays in dst$keys and goes through the removal pass.
        if ((ignore != null) && src$keys.contains(ignore)) {
            always$keys.addAll(listOfValues(src$config.getStringArray(ignore)));
            src$keys.remove(ignore);
        }

        //add new or update existing properties
        for (Object src$key : src$keys) {
            // Example: with src a=1, b=2, upd=b, dst a=5, b=3, c=7 and ignore upd, a keeps 5. b
            // becomes 2 only if equalValues reports a difference. c is left in dst$keys and moves
            // to the footer.
            if (dst$keys.contains(src$key)) {
                if (always$keys.contains((String) src$key)) {
                    // Both sides are reduced to their values joined with commas, so a list a,b and
                    // a single value a,b give the same string. copyProperty runs only when
                    // equalValues returns false.
                    if (!equalValues(StringUtils.join(src$config.getStringArray((String) src$key), ','), StringUtils.join(dst$config.getStringArray((String) src$key), ','))) {
                        copyProperty(dst$config, src$config, dst$layout, src$layout, (String) src$key, true);
                    }
                }
                // Removing every shared key means that, once the loop ends, dst$keys holds only
                // keys missing from src.
                dst$keys.remove((String) src$key);
            } else {
                // A source-only key is added with its source comment and without the old-value
                // note.
                copyProperty(dst$config, src$config, dst$layout, src$layout, (String) src$key, false);
            }
        }

        //remove unused properties
        if (!dst$keys.isEmpty()) {
            // Any existing footer text is appended first, so it stays ahead of the lines for
            // removed keys.
            String footer = dst$layout.getFooterComment();
            StringBuilder comment = new StringBuilder();
            if (StringUtils.isNotBlank(footer)) {
                appendFooter(comment, footer);
            }
            String key;
            for (Object dst$key : dst$keys) {
                key = (String) dst$key;
                // The comment and the joined value are read before clearProperty, which drops the
                // value from dst$config.
                String dst$key_comment = dst$layout.getComment(key);
                String dst$key_value = StringUtils.join(dst$config.getStringArray(key), ',');
                dst$config.clearProperty(key);
                if (StringUtils.isNotBlank(dst$key_comment)) {
                    // A comment is written only when it is non-blank: the builder goes through
                    // appendCommentPrefix with a newline and then through appendCommentLine.
                    appendCommentLine(appendCommentPrefix(comment, "\n"), dst$key_comment);
                }
                // Builds the removed entry by passing the builder through appendKeyPrefix with a
                // newline, appendKey, appendKeyEnd with the same " = " separator the layout uses,
                // and appendPropertyValue with the joined value. Each helper returns the builder
                // for the next call.
                appendPropertyValue(appendKeyEnd(appendKey(appendKeyPrefix(comment, "\n"), key), " = "), dst$key_value);
            }
            // The footer is replaced only when at least one key was removed; otherwise the
            // original footer is saved as it was.
            dst$layout.setFooterComment(footerText(comment));
        }
        // Saves even when no value changed, so the file is always rewritten using the " = "
        // separator.
        dst$config.save(dst);
        return true;
    }

    /**
     * Sets key in dst to the raw source value and gives it the source comment. With copyValue
     * true, a note naming the old destination value is added to that comment. That old value must
     * be read before setProperty replaces it.
     */
    private static void copyProperty(PropertiesConfiguration dst$config, PropertiesConfiguration src$config, PropertiesConfigurationLayout dst$layout, PropertiesConfigurationLayout src$layout, String key, boolean copyValue) {
        // fetch property details
        String src$key_comment = src$layout.getComment(key);
        if (copyValue) {
            //generate comment if value has changed
            String value = StringUtils.join(dst$config.getStringArray(key), ',');
            // The note is built from the key, " was " and the old value joined with commas; for
            // example, key b with old value 3 passes b, " was " and 3 to the builder in that
            // order. propertyText then turns the builder into a String.
            String comment = propertyText(appendValue(appendDelimiter(appendName(new StringBuilder(), key), " was "), value));
            // A blank source comment is replaced by the note alone. Otherwise the note follows the
            // source comment after a newline, built through appendCommentBody, appendLineEnd,
            // appendProperty and commentText.
            src$key_comment = StringUtils.isBlank(src$key_comment) ? comment : commentText(appendProperty(appendLineEnd(appendCommentBody(new StringBuilder(), src$key_comment), "\n"), comment));
        }
        // getProperty returns the stored object, so a multi-valued source property is set as a
        // list rather than as a joined string.
        dst$config.setProperty(key, src$config.getProperty(key));
        dst$layout.setComment(key, src$key_comment);
    }

    // bootstrap for the linked call sites, resolved by name; the first eight chars of the
    // call site name form the key that decodes the info into owner class, method name and descriptor
    private static Object bootstrap(Object lookup, Object name, Object type, Object invocation$info) {
        // Stays unassigned if any step throws, in which case the catch below raises instead of
        // returning.
        MethodHandle target;
        try {
            // name and invocation$info may arrive as a String or as a char[]. A String is copied
            // by toCharArray, while a char[] is decoded in place. A name shorter than eight chars
            // throws here and ends as a BootstrapMethodError.
            char[] key$chars = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            int[] key = new int[4];
            // Packs two chars into each int, with the odd-index char in the high 16 bits; for
            // example, chars 'a' (0x61) then 'b' (0x62) give key[0] = 0x00620061.
            key[0] = key$chars[1] << 16 | key$chars[0];
            key[1] = key$chars[3] << 16 | key$chars[2];
            key[2] = key$chars[5] << 16 | key$chars[4];
            key[3] = key$chars[7] << 16 | key$chars[6];
            char[] info = invocation$info instanceof char[] ? (char[]) invocation$info : ((String) invocation$info).toCharArray();
            // These four running state words are never reset between blocks, so each block's
            // stream depends on every round before it.
            int left0 = 0;
            int left1 = 0;
            int right0 = 0;
            int right1 = 0;
            for (int index = 0; index < info.length; index++) {
                // Every eight chars the state advances by 48 rounds. Each round mixes one word
                // with shifted copies of its partner and with key[round % 4] + round, and the int
                // sums wrap on overflow.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        left1 += left0 + (left0 << 6 ^ left0 >> 8) + (key[round % 4] + round);
                        left0 += left1 + (left1 << 6 ^ left1 >> 8) + (key[round % 4] + round);
                        right1 += right0 + (right0 << 6 ^ right0 >> 8) + (key[round % 4] + round);
                        right0 += right1 + (right1 << 6 ^ right1 >> 8) + (key[round % 4] + round);
                    }
                }
                // Each char is XORed with 16 bits of one state word: positions 0 and 4 use the
                // high half of left0, 1 and 5 the low half of left1, 2 and 6 the high half of
                // right0, and 3 and 7 the low half of right1. The char cast keeps only the low 16
                // bits.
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
            // The decoded layout is: char 0 is the opcode, char 1 is the class name length, then
            // the class name, one char for the method name length, the method name, and the
            // descriptor up to the end. For example, a class length of 20 and a name length of 6
            // put the class at 2..21, the length char at 22, the name at 23..28 and the descriptor
            // from 29.
            int class$length = info[1];
            // Class.forName resolves the owner using this class's defining loader and may run that
            // class's static initializer.
            Class<?> bootstrapClass = Class.forName(new String(info, 2, class$length));
            int name$length = info[class$length + 2];
            String method$name = new String(info, class$length + 3, name$length);
            int descriptor$start = class$length + name$length + 3;
            // The descriptor is resolved against the same loader, so every type it names must be
            // visible to this class.
            MethodType method$type = MethodType.fromMethodDescriptorString(
                    new String(info, descriptor$start, info.length - descriptor$start), PropertiesMerger.class.getClassLoader());
            MethodHandle hAuf;
            // 0xb8 selects findStatic. Any other opcode falls through to findVirtual, whose handle
            // takes the receiver as its first argument.
            switch (info[0]) {
                // invokestatic
                case '\u00b8':
                    hAuf = ((MethodHandles.Lookup) lookup).findStatic(bootstrapClass, method$name, method$type);
                    break;
                default:
                    hAuf = ((MethodHandles.Lookup) lookup).findVirtual(bootstrapClass, method$name, method$type);
                    break;
            }
            // asType adapts the found handle to the call-site type, for example by casting Object
            // parameters. A type that cannot be adapted throws here and is reported as a
            // BootstrapMethodError.
            target = hAuf.asType((MethodType) type);
        } catch (Exception failure) {
            // Every Exception above becomes a BootstrapMethodError without a cause. Errors, such
            // as a failing class initializer, are not caught and pass through unchanged.
            throw new BootstrapMethodError();
        }
        // ConstantCallSite fixes the target, so once a cell links, its behaviour cannot change.
        return new ConstantCallSite(target);
    }

    /**
     * Returns the handle to bootstrap, cached in cell 1. A lookup failure is cached as a
     * LinkageError, and get rethrows it on this call and on every later one.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        //look up bootstrap method on first use
        if (linked == null) {
            try {
                // findStatic needs the exact four-Object signature from bootstrap$type, or the
                // lookup fails with NoSuchMethodException.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(PropertiesMerger.class, "bootstrap", bootstrap$type()), null);
            } catch (ReflectiveOperationException stack_trace) {
                // failure turns the reflective exception into a LinkageError so the cell can store
                // it.
                linked = Linkage$.keep(1, null, Linkage$.failure(stack_trace));
            } catch (LinkageError stack_trace) {
                linked = Linkage$.keep(1, null, stack_trace);
            }
        }
        // The cast holds because cell 1 stores only a MethodHandle or an error.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrap$type() {
        return MethodType.methodType(Object.class,
                Object.class,
                Object.class,
                Object.class,
                Object.class);
    }

    /**
     * Returns the cell's cached result, linking on first use with bootstrapHandle, a fresh Lookup,
     * the shared call-site name, the caller's type and its info string. Failures that are
     * LinkageErrors, whether from bootstrapHandle or from site, are cached, and the same error is
     * thrown on each later use.
     */
    private static Linkage$ link(int cell, MethodType type, String data) {
        Linkage$ linked = Linkage$.cells.get(cell);
        //link call site on first use
        if (linked == null) {
            try {
                // Two threads may link the same cell at once; keep stores only the first result,
                // and both threads return that result.
                linked = Linkage$.keep(cell,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "ZsvUpdKm5x", type, data),
                        null);
            } catch (LinkageError stack_trace) {
                linked = Linkage$.keep(cell, null, stack_trace);
            }
        }
        return linked;
    }

    /**
     * Invokes the target linked in cell 0; merge treats false as a reason not to merge.
     * invokeExact needs the static shape (Object)boolean, matching exists$type, so the boolean
     * cast and the Object parameter must stay exactly as they are.
     */
    private static boolean exists(Object object) {
        Linkage$ linked = link(0, exists$type(), "\u5ce1\u705c\u5c3d\u7031\u5c21\u7031\u5c79\u7039\u9350\u1b87\u9379\u1bc0\u9353\u1bcc\u9339\u1bcc\u62fc\u1857\u62f7\u184a\u62f7\u1816\u62ad\u1864");
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, including checked exceptions and the cached
            // LinkageError from get, without wrapping it.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType exists$type() {
        return MethodType.methodType(boolean.class,
                Object.class);
    }

    /**
     * Follows the same pattern as exists, but uses cell 2 and its own info string, which differs
     * from the one in exists.
     */
    private static boolean isFile(Object object) {
        Linkage$ linked = link(2, isFile$type(), "\u5ce1\u705c\u5c3d\u7031\u5c21\u7031\u5c79\u7039\u9350\u1b87\u9379\u1bc0\u9353\u1bcc\u9339\u1bc0\u62f7\u1878\u62ed\u1852\u62e1\u1816\u62ad\u1864");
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

    /**
     * Uses cell 3; the List its target returns for the given array is added to merge's overwrite
     * set.
     */
    private static List listOf(Object[] object) {
        Linkage$ linked = link(3, listOf$type(), "\u5cef\u7040\u5c3d\u7031\u5c21\u7031\u5c79\u7025\u934b\u1bc0\u9353\u1b87\u937e\u1bdb\u934d\u1bc8\u62fd\u184d\u6282\u185f\u62f7\u1872\u62ed\u184d\ue294\ued11\ue2bb\ued75\ue28a\ued58\ue296\ued58\u023d\u66f6\u0273\u66f4\u0275\u66b5\u025d\u66f8\ud2d8\ue359\ud2d1\ue348\ud289\ue315\ud2fe\ue356\u7870\u29c8\u7870\u2991\u7864\u29ca\u7878\u29d2\uad92\u21a4\uadd4\u219b\uadc9\u21d3");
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

    /**
     * Uses the same info string as listOf but its own cell, 4, so bootstrap resolves the same
     * target, linked and cached separately.
     */
    private static List listOfValues(Object[] object) {
        Linkage$ linked = link(4, listOfValues$type(), "\u5cef\u7040\u5c3d\u7031\u5c21\u7031\u5c79\u7025\u934b\u1bc0\u9353\u1b87\u937e\u1bdb\u934d\u1bc8\u62fd\u184d\u6282\u185f\u62f7\u1872\u62ed\u184d\ue294\ued11\ue2bb\ued75\ue28a\ued58\ue296\ued58\u023d\u66f6\u0273\u66f4\u0275\u66b5\u025d\u66f8\ud2d8\ue359\ud2d1\ue348\ud289\ue315\ud2fe\ue356\u7870\u29c8\u7870\u2991\u7864\u29ca\u7878\u29d2\uad92\u21a4\uadd4\u219b\uadc9\u21d3");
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

    /**
     * Uses cell 5 with shape (Object,Object)boolean; merge overwrites a listed key only when this
     * returns false.
     */
    private static boolean equalValues(Object object1, Object object2) {
        Linkage$ linked = link(5, equalValues$type(), "\u5cef\u7073\u5c38\u7022\u5c30\u707e\u5c36\u7020\u935e\u1bca\u9357\u1bcc\u9311\u1bca\u9350\u1bc4\u62e9\u1851\u62ea\u184d\u62aa\u1852\u62e5\u1850\ue287\ued17\ue2b3\ued4d\ue292\ued50\ue28e\ued5e\u0247\u66ee\u027b\u66f6\u0261\u669c\u0277\u66eb\ud2c7\ue35d\ud2de\ue34f\ud29a\ue370\ud2d8\ue35d\u7867\u29df\u783e\u29d2\u7870\u29d0\u7876\u2991\uadee\u219c\uadcf\u2181\uadd3\u218f\uad86\u21a4\ub1e2\ub05b\ub1fe\ub05b\ub1a7\ub056\ub1e9\ub054\u21e4\u36b0\u21d0\u36eb\u21f1\u36f6\u21ed\u36f8\u3f0b\u868e\u3f6a");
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

    /**
     * This helper and every other two-argument append helper share one info string, so bootstrap
     * resolves the same target for each. They differ only in their cell and in the arguments merge
     * and copyProperty pass.
     */
    private static StringBuilder appendFooter(Object object1, Object object2) {
        Linkage$ linked = link(6, appendFooter$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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

    /**
     * The first argument is the builder being filled and the second is the text; the returned
     * StringBuilder is chained into the next call.
     */
    private static StringBuilder appendCommentLine(Object object1, Object object2) {
        Linkage$ linked = link(7, appendCommentLine$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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
        Linkage$ linked = link(8, appendCommentPrefix$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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

    /**
     * The cell is 9; the shape (Object,Object)StringBuilder must match the cast in invokeExact.
     */
    private static StringBuilder appendPropertyValue(Object object1, Object object2) {
        Linkage$ linked = link(9, appendPropertyValue$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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
        Linkage$ linked = link(10, appendKeyEnd$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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
        Linkage$ linked = link(11, appendKey$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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
        Linkage$ linked = link(12, appendKeyPrefix$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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

    /**
     * footerText, propertyText and commentText share one info string, so they reach the same
     * (Object)String target in separate cells: 13, 14 and 18.
     */
    private static String footerText(Object object) {
        Linkage$ linked = link(13, footerText$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued31\ue294\ued56\ue2b3\ued4d\ue292\ued50\u027c\u66fd\u023a\u66b3\u025e\u66f0\u0273\u66ec\ud2d3\ue313\ud2de\ue35d\ud2dc\ue35b\ud29d\ue36f\u7865\u29cc\u7878\u29d0\u7876\u2985");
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

    /**
     * copyProperty passes it the builder holding the key, " was " and the old value.
     */
    private static String propertyText(Object object) {
        Linkage$ linked = link(14, propertyText$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued31\ue294\ued56\ue2b3\ued4d\ue292\ued50\u027c\u66fd\u023a\u66b3\u025e\u66f0\u0273\u66ec\ud2d3\ue313\ud2de\ue35d\ud2dc\ue35b\ud29d\ue36f\u7865\u29cc\u7878\u29d0\u7876\u2985");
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
        Linkage$ linked = link(15, appendValue$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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
        Linkage$ linked = link(16, appendDelimiter$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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
        Linkage$ linked = link(17, appendName$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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

    /**
     * Its String result becomes the new layout comment when the source comment was non-blank.
     */
    private static String commentText(Object object) {
        Linkage$ linked = link(18, commentText$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued31\ue294\ued56\ue2b3\ued4d\ue292\ued50\u027c\u66fd\u023a\u66b3\u025e\u66f0\u0273\u66ec\ud2d3\ue313\ud2de\ue35d\ud2dc\ue35b\ud29d\ue36f\u7865\u29cc\u7878\u29d0\u7876\u2985");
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
        Linkage$ linked = link(19, appendProperty$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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
        Linkage$ linked = link(20, appendLineEnd$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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
        Linkage$ linked = link(21, appendCommentBody$type(), "\u5ce1\u7047\u5c3d\u7031\u5c21\u7031\u5c79\u703c\u935e\u1bc7\u9358\u1b87\u936c\u1bdd\u934d\u1bc0\u62ea\u1859\u62c6\u184b\u62ed\u1852\u62e0\u185b\ue292\ued3f\ue281\ued49\ue290\ued5c\ue28e\ued5d\u023a\u66d6\u0278\u66fb\u0264\u66fb\u023d\u66f6\ud2d3\ue352\ud2d5\ue313\ud2e1\ue348\ud2c0\ue355\u787f\u29d9\u782a\u2997\u785d\u29d4\u7870\u29c8\uaddc\u21c7\uadd1\u2189\uadd3\u218f\uad92\u21bb\ub1fc\ub048\ub1e1\ub054\ub1ef\ub078\ub1fd\ub053\u21ef\u36fb\u21e6\u36ed\u21b8");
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

    /**
     * Holds one immutable linking result: either a value (the bootstrap MethodHandle in cell 1, a
     * CallSite in the others) or the LinkageError that linking raised.
     */
    private static final class Linkage$ {

        /**
         * Has 22 slots, one for each cell index from 0 to 21 used by bootstrapHandle and the
         * helpers; a slot stays null until its first link.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(22);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        //first stored result wins
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, and the read-back returns whichever result
            // arrived first, possibly another thread's.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            //throw linkage error if linking failed
            if (error != null) {
                // Throws the same cached error instance on every call and never retries the link.
                throw error;
            }
            return value;
        }

        /**
         * Invokes bootstrap with the lookup, name, type and info, and accepts the result only if
         * it is a CallSite whose target type equals arguments[2] exactly. Errors, including a
         * BootstrapMethodError from bootstrap, pass through. Anything else, such as the
         * ClassCastException thrown here, becomes a BootstrapMethodError with that cause.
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
         * Requires a bootstrap with at least two parameters and Lookup first, then invokes it. It
         * passes the result through an identity handle for the class in arguments[2], which
         * converts the result to that type or throws. Errors are handled as in site.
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
         * Maps a reflective lookup exception to a LinkageError. An existing LinkageError cause is
         * returned as it is; IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to the matching Error type; anything else becomes an
         * IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the lookup failure stays visible in stack traces.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        //rethrows any throwable unchanged, checked or not
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T lets the compiler accept rethrowing a checked Throwable. The
            // declared RuntimeException return lets callers write throw pass(...), but the method
            // never returns normally.
            throw (T) thrown;
        }
    }
}
