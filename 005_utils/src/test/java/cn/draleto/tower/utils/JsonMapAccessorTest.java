/*
 * Tests JsonMapAccessor's typed reads on dotted paths into one shared JSON document, its list and
 * object reads, and TypeConverterFactory's conversion rules on their own. A missing path gives an
 * empty Optional, except for booleans. A path that runs through a scalar, or expects a list where
 * there is none, raises IllegalAccessError.
 */
package cn.draleto.tower.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draleto.tower.utils.common.JsonMapAccessor;
import cn.draleto.tower.utils.type.TypeConverterFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;

public class JsonMapAccessorTest {

    /**
     * Public fields let Jackson fill it directly. The JSON item also carries an extra field that
     * the conversion must ignore.
     */
    public static class Item {
        public String name;
        public int size;
    }

    /**
     * 4294967297 is 2^32 + 1, too large for an int. bad mixes a number with an object, so its
     * element conversion must fail.
     */
    private final JsonMapAccessor accessor = JsonMapAccessor.of("{\"a\":{\"b\":{\"n\":\"42\",\"f\":1.5,\"ok\":\"TRUE\"},"
            + "\"s\":\"x\"},\"big\":4294967297,\"tags\":[\"p\",\"q\"],\"nums\":[1,2],"
            + "\"items\":[{\"name\":\"i1\",\"size\":3,\"extra\":true}],\"bad\":[1,{\"name\":\"x\"}]}");

    @Test
    public void typedGettersOnDottedPaths() {
        // The string 42 converts to number types, 1.5 converts to both double and float, and the
        // text TRUE converts to true.
        assertEquals(Optional.of(42), accessor.getIntValue("a.b.n"));
        assertEquals(Optional.of(42L), accessor.getLongValue("a.b.n"));
        assertEquals(Optional.of(1.5d), accessor.getDoubleValue("a.b.f"));
        assertEquals(Optional.of(1.5f), accessor.getFloatValue("a.b.f"));
        assertEquals(Optional.of(true), accessor.getBooleanValue("a.b.ok"));
        assertEquals(Optional.of("x"), accessor.getStringValue("a.s"));
        // a top-level read after a deep one starts again from the top
        assertEquals(Optional.of(4294967297L), accessor.getLongValue("big"));
        // missing paths: a missing leaf and a missing middle key
        assertFalse(accessor.getStringValue("a.b.none").isPresent());
        assertFalse(accessor.getIntValue("a.none.n").isPresent());
        // A missing boolean gives Optional of false rather than an empty Optional, unlike the
        // other getters.
        assertEquals(Optional.of(false), accessor.getBooleanValue("none"));
        try {
            // Continuing past the string x throws IllegalAccessError, an Error, instead of
            // returning empty.
            accessor.getStringValue("a.s.deeper");
            fail("a scalar in the middle of a path");
        } catch (IllegalAccessError expected) {
            // expected
        }
    }

    @Test
    public void listsAndObjects() {
        // Each element is converted to the requested class, so JSON numbers come back as Long when
        // Long is asked for.
        assertEquals(Arrays.asList("p", "q"), accessor.getList("tags", String.class).get());
        assertEquals(Arrays.asList(1L, 2L), accessor.getList("nums", Long.class).get());
        List<Item> items = accessor.getList("items", Item.class).get();
        assertEquals("i1", items.get(0).name);
        assertEquals(3, items.get(0).size);
        assertFalse(accessor.getList("none", String.class).isPresent());
        try {
            // An object list whose first element is a number must fail with a RuntimeException.
            accessor.getList("bad", Item.class);
            fail("a scalar in a list of objects");
        } catch (RuntimeException expected) {
            // expected
        }
        try {
            // A path that points at a string is not a list and throws IllegalAccessError.
            accessor.getList("a.s", String.class);
            fail("not a list");
        } catch (IllegalAccessError expected) {
            // expected
        }
        // getValue maps a sub-tree onto any Jackson target, here a raw Map and an Item array.
        assertEquals(1.5, accessor.getValue("a.b", Map.class).get().get("f"));
        assertEquals("i1", accessor.getValue("items", Item[].class).get()[0].name);
    }

    @Test
    public void converterRules() {
        // Narrowing keeps the low 32 bits: 4294967297 is 2^32 + 1, so the result is 1.
        assertEquals(Integer.valueOf(1), TypeConverterFactory.convert(4294967297L, Integer.class));
        // Fractions are cut toward zero: -2.9 gives -2 and 2.9 gives 2.
        assertEquals(Integer.valueOf(-2), TypeConverterFactory.convert(-2.9d, Integer.class));
        assertEquals(Long.valueOf(2), TypeConverterFactory.convert(2.9f, Long.class));
        assertEquals(Double.valueOf(3), TypeConverterFactory.convert(3, Double.class));
        assertEquals(Float.valueOf(2.5f), TypeConverterFactory.convert("2.5", Float.class));
        assertEquals("7", TypeConverterFactory.convert(7, String.class));
        // 2 converts to true, while 0.9 and null both convert to false.
        assertTrue(TypeConverterFactory.convert(2, Boolean.class));
        assertFalse(TypeConverterFactory.convert(0.9, Boolean.class));
        assertFalse(TypeConverterFactory.convert(null, Boolean.class));
        // An unsupported source gives null. The three-argument form replaces null with its default
        // and leaves a converted value alone.
        assertNull(TypeConverterFactory.convert(new Object(), Integer.class));
        assertEquals(Integer.valueOf(9), TypeConverterFactory.convert(null, Integer.class, 9));
        assertEquals(Integer.valueOf(3), TypeConverterFactory.convert("3", Integer.class, 9));
        try {
            // Text converts to Integer only when it is a whole number, so 1.5 throws
            // NumberFormatException.
            TypeConverterFactory.convert("1.5", Integer.class);
            fail("not an integer literal");
        } catch (NumberFormatException expected) {
            // expected
        }
        try {
            // Converters are looked up by boxed class, so int.class finds none, and the message
            // says so.
            TypeConverterFactory.convert(1, int.class);
            fail("no converter for a primitive class");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("Not found type converter"));
        }
    }
}
