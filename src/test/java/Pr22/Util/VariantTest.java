/*
 * Checks Variant on its own. It builds a tree of list items and children, then reads ids, names,
 * types and counts back. It also converts values between strings, numbers, arrays and Frame, finds
 * items by path, and shows the difference between duplicate and ref. The other tests check that a
 * missing child gives EntryNotFound with the "[pr22] " message prefix, and that clear empties a
 * variant to type Null.
 */
package Pr22.Util;

import PrIns.Exceptions.EntryNotFound;

import org.junit.Test;

import static org.junit.Assert.*;

public class VariantTest
{
    /** A variant tree built and read back through Variant only. */
    @Test
    public void variantTree() throws Exception
    {
        // root is a list. addListItem fills its items, counted by getNItems, while addChild on dev
        // adds children, counted by getNChildren.
        Variant root = new Variant(7, Variant.ListT.List);
        root.setName("root");
        Variant dev = new Variant(0, "reader");
        dev.addChild(new Variant(VariantId.Version.id, 5));
        // Children keep insertion order, so 0x31 is child index 1, after Version.
        dev.addChild(new Variant(0x31, 1));
        root.addListItem(dev);
        root.addListItem(new Variant("second", "123"));

        assertEquals("root", root.getName());
        assertEquals(7, root.getId());
        assertEquals(Variant.Types.List, root.getType());
        assertEquals(2, root.getNItems());
        assertEquals("reader", root.at(0).toString());
        // The item holds the string "123", which reads back as the int 123.
        assertEquals(123, root.at(1).toInt());
        assertEquals("second", root.at(1).getName());
        assertEquals("5", root.at(0).getChild(VariantId.Version.id, 0).toString());
        assertEquals(2, root.at(0).getNChildren());
        assertEquals(1, root.at(0).getChildByIndex(1).toInt());
        assertEquals(2.5, new Variant(0, 2.5).toDouble(), 0);
        // 2^40 does not fit in an int, so the value checks that the long is kept whole.
        assertEquals(1L << 40, new Variant(0, 1L << 40).toLong());
        assertArrayEquals(new int[]{1, 2, 3}, new Variant(0, new int[]{1, 2, 3}).toIntArray());
        assertArrayEquals(new byte[]{9, 8}, new Variant(0, new byte[]{9, 8}).toByteArray());
        // The eight ints fill the frame fields in order, the last one landing in y4.
        Frame f = new Variant(0, new Frame(new int[]{1, 2, 3, 4, 5, 6, 7, 8})).toFrame();
        assertEquals(8, f.y4);

        // member finds an existing child or creates the missing one
        assertEquals(5, dev.member(VariantId.Version.id).toInt());
        // dev has no child 0x40 yet, so member creates it before update sets 9.
        dev.member(0x40).update(9);
        assertEquals(9, dev.getChild(0x40, 0).toInt());

        // the two path forms src/ uses
        assertEquals(0x31, root.getItemByPath("L/V=1").getId());
        Variant doc = new Variant(1, Variant.ListT.List);
        Variant fields = new Variant(VariantId.FieldList.id, Variant.ListT.List);
        fields.addListItem(new Variant(VariantId.Field.id, 100));
        fields.addListItem(new Variant(VariantId.Field.id, 200));
        fields.addListItem(new Variant(VariantId.Field.id, 200).setName("b"));
        doc.addChild(fields);
        // C,D= picks the FieldList child. L,D=...,V=200 picks the Field items holding 200, which
        // are items 1 and 2. X=1 takes the second of those, the one named "b".
        Variant hit = doc.getItemByPath("C,D=" + VariantId.FieldList.id + "/L,D=" + VariantId.Field.id + ",V=200,X=1");
        assertEquals("b", hit.getName());

        // duplicate is independent, ref shares
        Variant copy = dev.duplicate();
        Variant shared = dev.ref();
        // Changing dev after taking both: the duplicate keeps 5 and the ref sees 6.
        dev.getChild(VariantId.Version.id, 0).update(6);
        assertEquals(5, copy.getChild(VariantId.Version.id, 0).toInt());
        assertEquals(6, shared.getChild(VariantId.Version.id, 0).toInt());
    }

    @Test
    public void missingChildAndBadIndex()
    {
        // fail() throws AssertionError, an Error that catch(Exception) does not take, so a call
        // that throws nothing still fails the test.
        try
        {
            new Variant(0, 1).getChild(3, 0);
            fail();
        }
        catch(Exception ex)
        {
            assertTrue(ex instanceof EntryNotFound);
        }
        try
        {
            // With index 1, member does not create the child as member(id) did above, and throws
            // EntryNotFound.
            new Variant(0, 1).member(3, 1);
            fail();
        }
        catch(Exception ex)
        {
            assertTrue(ex instanceof EntryNotFound);
            assertTrue(ex.getMessage().startsWith("[pr22] "));
        }
    }

    @Test
    public void stringsAndNumbersConvert() throws Exception
    {
        assertEquals("42", new Variant(0, 42).toString());
        assertEquals(17, new Variant(0, "17").toInt());
        // clear leaves no value: the string form is empty and the type is Null.
        assertEquals("", new Variant(0, "x").clear().toString());
        assertEquals(Variant.Types.Null, new Variant(0, "x").clear().getType());
    }
}
