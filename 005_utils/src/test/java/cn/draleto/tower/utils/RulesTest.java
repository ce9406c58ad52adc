/*
 * Pins the rules of the common, bean and class helpers with small fixed cases. These cover version
 * comparison, string and number predicates, property copying, reflection lookups, assertions that
 * throw BizException with the given message, and generating a Java model source from a schema
 * file. The nested Sample class supplies a static field, an instance field and two generic fields
 * for the reflection checks.
 */
package cn.draleto.tower.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draleto.tower.beans.exception.BizException;
import cn.draleto.tower.utils.clazz.BeanHelper;
import cn.draleto.tower.utils.clazz.ClassHelper;
import cn.draleto.tower.utils.common.AssertHelper;
import cn.draleto.tower.utils.common.MongoSchemaConvertDtoHelper;
import cn.draleto.tower.utils.common.NumberHelper;
import cn.draleto.tower.utils.common.StringHelper;
import cn.draleto.tower.utils.common.VersionHelper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class RulesTest {

    /**
     * The annotation gives getAnnotation something to find, and classRules expects Sample to stay
     * instantiable.
     */
    @Deprecated
    static class Sample {
        static String constant = "c";
        String name = "n";
        List<String> tags;
        Map<String, Integer> counts;
    }

    @Test
    public void versionsCompareNumerically() {
        // Parts compare as numbers, so 10 beats 9. An extra non-zero part makes a version newer,
        // and equal versions are not newer.
        assertTrue(VersionHelper.isNew("2.10.0", "2.9.9"));
        assertTrue(VersionHelper.isNew("2.1.1", "2.1"));
        assertFalse(VersionHelper.isNew("2.1.0", "2.1.0"));
        assertFalse(VersionHelper.isNew("1.9.9", "2.0.0"));
        // A non-numeric part makes the result false rather than throwing.
        assertFalse(VersionHelper.isNew("3.x.0", "3.0.1"));
    }

    @Test
    public void stringRules() {
        assertTrue(StringHelper.isBlank(" \t"));
        assertTrue(StringHelper.isBlank(null));
        assertFalse(StringHelper.isBlank(" a "));
        // trim removes tabs and line breaks, not just spaces.
        assertEquals("a b", StringHelper.trim("\n a b \t"));
        assertTrue(StringHelper.isDigit("123"));
        assertFalse(StringHelper.isDigit("12a"));
        // The true flag lets isAlpha accept spaces between letters.
        assertTrue(StringHelper.isAlpha("ab c", true));
        assertFalse(StringHelper.isAlpha("ab c"));
        assertTrue(StringHelper.isAlphaAndDigit("a1"));
        assertTrue(StringHelper.startOfAlpha("a1"));
        // Holds when any character is Chinese, even after a Latin letter.
        assertTrue(StringHelper.isChinese("a中"));
        // Conversion splits on spaces and changes only the case of each word's first letter. Empty
        // input gives empty output.
        assertEquals("userName", StringHelper.toLowerCamelCase("UserName"));
        assertEquals("helloWorld", StringHelper.toLowerCamelCase("hello world"));
        assertEquals("HelloWorld", StringHelper.toUpperCamelCase("hello world"));
        assertEquals("", StringHelper.toLowerCamelCase(""));
        assertEquals("", StringHelper.toUpperCamelCase(""));
        assertEquals("a\\\"b", StringHelper.escapeDoubleQuot("a\"b"));
        // 1.9 counts as equal to 1, and a null operand makes every comparison false.
        assertTrue(NumberHelper.eq(1.9, 1));
        assertFalse(NumberHelper.eq(1, null));
        assertTrue(NumberHelper.gt(3, 2) && NumberHelper.gte(2, 2) && NumberHelper.lt(1, 2) && NumberHelper.lte(2, 2));
        assertFalse(NumberHelper.gt(null, 1));
    }

    @Test
    public void beanRules() throws Exception {
        Sample sample = new Sample();
        AtomicReference<String> target = new AtomicReference<>("old");
        // With false as the last argument a blank value is not copied, so old stays. The
        // two-argument form copies even null.
        BeanHelper.copyProperty(() -> " ", target::set, false);
        assertEquals("old", target.get());
        BeanHelper.copyProperty(() -> null, target::set);
        assertNull(target.get());
        // The third argument is the current value. A non-blank value blocks the write, while a
        // blank one lets new through.
        BeanHelper.copyMissProperty(() -> "new", target::set, "kept");
        assertNull(target.get());
        BeanHelper.copyMissProperty(() -> "new", target::set, " ");
        assertEquals("new", target.get());
        assertEquals("n", BeanHelper.getValue(sample, "name"));
        assertNull(BeanHelper.getValue(sample, "none"));
        // The flag decides whether static fields are skipped: true gives null for constant, and
        // false reads c.
        assertNull(BeanHelper.getFieldValue(sample, Sample.class.getDeclaredField("constant"), true));
        assertEquals("c", BeanHelper.getFieldValue(sample, Sample.class.getDeclaredField("constant"), false));
        // A null right side counts as smaller, and a null left side is never greater. Two nulls
        // are equal, and a null new value never counts as a change.
        assertTrue(BeanHelper.gt(5L, null));
        assertFalse(BeanHelper.gt((Integer) null, 1));
        assertTrue(BeanHelper.isEqual(null, null));
        assertFalse(BeanHelper.shouldChanged("a", null));
        assertTrue(BeanHelper.shouldChanged("a", "b"));
    }

    @Test
    public void classRules() throws Exception {
        assertTrue(ClassHelper.getAnnotation(Sample.class, Deprecated.class) instanceof Deprecated);
        assertNull(ClassHelper.getAnnotation(Sample.class, FunctionalInterface.class));
        // Primitives, wrappers and Date count as simple types. BigDecimal does not.
        assertTrue(ClassHelper.isSimpleType(int.class) && ClassHelper.isSimpleType(Long.class) && ClassHelper.isSimpleType(Date.class));
        assertFalse(ClassHelper.isSimpleType(BigDecimal.class));
        // Only a single type argument is returned, so the two-argument Map and the plain String
        // field both give null. getGenericTypes returns every argument.
        assertEquals(String.class, ClassHelper.getGenericType(Sample.class.getDeclaredField("tags")));
        assertNull(ClassHelper.getGenericType(Sample.class.getDeclaredField("counts")));
        assertNull(ClassHelper.getGenericType(Sample.class.getDeclaredField("name")));
        assertEquals(2, ClassHelper.getGenericTypes(Sample.class.getDeclaredField("counts")).length);
        assertEquals(List.class, ClassHelper.getRawType(Sample.class.getDeclaredField("tags").getGenericType()));
        // Integer is reported as not instantiable, while Sample is.
        assertFalse(ClassHelper.isInstantiable(Integer.class));
        assertTrue(ClassHelper.isInstantiable(Sample.class));
        // Scans the package on the class path and must find Md5Helper there.
        assertTrue(ClassHelper.findAllClass("cn.draleto.tower.utils.codec").contains(cn.draleto.tower.utils.codec.Md5Helper.class));
    }

    @Test
    public void assertionsThrowBizException() {
        // Passing checks return normally. Two nulls count as equal, and a value against null
        // counts as different.
        AssertHelper.isTrue(true, "m");
        AssertHelper.isEqual(null, null, "m");
        AssertHelper.isNotEqual("a", null, "m");
        // Each case must throw BizException carrying the given message. fail throws
        // AssertionError, which the BizException catch does not catch, so a check that passes
        // fails the test.
        Runnable[] failing = {
            () -> AssertHelper.isTrue(false, "m"),
            () -> AssertHelper.isFalse(true, "m"),
            () -> AssertHelper.isNull("x", "m"),
            () -> AssertHelper.isNotNull(null, "m"),
            () -> AssertHelper.isEqual("a", null, "m"),
            () -> AssertHelper.isEqual("a", "b", "m"),
            () -> AssertHelper.isNotEqual(null, null, "m"),
            () -> AssertHelper.isNotEqual("a", "a", "m"),
        };
        for (Runnable check : failing) {
            try {
                check.run();
                fail("passed");
            } catch (BizException e) {
                assertEquals("m", e.getMessage());
            }
        }
    }

    @Test
    public void mongoSchemaBecomesAClass() throws Exception {
        // Builds a base folder with a domain subfolder holding a Group schema that has five typed
        // fields.
        Path base = Files.createTempDirectory("schema");
        Files.createDirectories(base.resolve("domain"));
        Files.write(base.resolve("domain/Group.js"), ("const Group = new Schema({\n"
                + "  name: { type: String, required: true },\n"
                + "  count: { type: Number },\n"
                + "  userId: { type: Number, index: true },\n"
                + "  created: { type: Date },\n"
                + "  tags: { type: [String] },\n"
                + "});\n").getBytes(StandardCharsets.UTF_8));
        // The base path is passed with a trailing slash and the file path relative to it. The name
        // Groups shows up lowercased in @Document.
        String source = MongoSchemaConvertDtoHelper.generateModel(base + "/", "domain/Group.js", "Groups");
        // The class name comes from the schema constant, and fields keep schema order with tab
        // indents. Number maps to Integer, except userId, which maps to Long, and [String] maps to
        // List<String>.
        assertTrue(source.contains("@Document(\"groups\")\npublic class Group extends BaseModel {"));
        assertTrue(source.contains("\tprivate String name;\n\n\tprivate Integer count;\n\n\tprivate Long userId;\n\n"
                + "\tprivate Date created;\n\n\tprivate List<String> tags;\n\n}"));
    }
}
