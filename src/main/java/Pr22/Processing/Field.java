/*
 * Wraps one field of a processed document: its own Variant node, the FieldReference used to find
 * it and the Variant of the owning document. The string, binary and frame getters read named
 * children of the field node. The status getters map stored codes to Status and Checking. getImage
 * asks the engine for the image using the parent document plus the field's code and index.
 */
package Pr22.Processing;

import Pr22.Imaging.RawImage;
import Pr22.Util.Frame;
import Pr22.Util.Variant;
import Pr22.Util.VariantId;

import PrIns.Core;
import PrIns.Exceptions.EntryNotFound;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Field
{
        final Core.gxModule ApiHandle;
        final Variant   Variant;
        public final FieldReference fieldRef;
        /**
         * Owning document's Variant, which getImage needs because the field is addressed there by
         * code and index.
         */
        final Variant Parent;

        Field(Core.gxModule apiHandle, Variant variant, FieldReference fieldRef, Variant parentDocument)
                        throws General
        {
                ApiHandle = apiHandle;
                // ref() is taken on both Variants here, so a failure there makes the constructor
                // throw General.
                Variant = variant.ref();
                this.fieldRef = fieldRef;
                Parent = parentDocument.ref();
        }

        public RawImage getImage() throws General
        {
                PrIns_2.prGETFIELDIMAGEV arg = new PrIns_2.prGETFIELDIMAGEV();
                arg.FieldCode = fieldRef.code;
                arg.Index = fieldRef.index;
                // The image is looked up through the parent document, not through this field's own
                // node.
                arg.Doc = HidProcessing.getVariant(Parent);
                arg.Img = Pointer.NULL;
                Memory mem = arg.Create();
                ApiHandle.Call(537395307, mem);
                arg.Read(mem);

                RawImage image = new RawImage();
                Variant v = new Variant();
                // Img comes back as a handle; it is wrapped in a new Variant and decoded by
                // RawImage.fromVariant.
                HidProcessing.setVariant(v, arg.Img);
                image.fromVariant(v);
                return image;
        }

        public Status getStatus()
        {
                try
                {
                        // A missing Checksum child, or any other read error after it is logged,
                        // yields NoChecksum.
                        return Status.fromInteger(Variant.getChild(VariantId.Checksum.id, 0).toInt());
                }
                catch(EntryNotFound ex) { return Status.NoChecksum; }
                catch(General ex)
                {
                        Logger.getLogger(Field.class.getName()).log(Level.SEVERE, null, ex);
                        return Status.NoChecksum;
                }
        }

        public ArrayList<Checking> getDetailedStatus()
        {
                ArrayList<Checking> errorList = new ArrayList<>();
                int[] buffer;

                try
                {
                        // Each int of CheckDetails maps in order to a Checking, and ids without a
                        // constant become Checking.Unknown. A missing child gives an empty list.
                        buffer = Variant.getChild(VariantId.CheckDetails.id, 0).toIntArray();
                }
                catch(EntryNotFound ex) { return errorList; }
                catch(General ex)
                {
                        Logger.getLogger(Field.class.getName()).log(Level.SEVERE, null, ex);
                        return errorList;
                }

                for (int i : buffer)
                        errorList.add(Checking.fromInteger(i));
                return errorList;
        }

        public String getRawStringValue() throws General
        {
                // Throws EntryNotFound when the field lacks this value, while the Basic and Best
                // getters fall back instead.
                return Variant.getChild(VariantId.FieldValue.id, 0).toStringEx();
        }

        public String getFormattedStringValue() throws General
        {
                return Variant.getChild(VariantId.FormattedValue.id, 0).toStringEx();
        }

        public String getStandardizedStringValue() throws General
        {
                return Variant.getChild(VariantId.StandardizedValue.id, 0).toStringEx();
        }

        public String getBasicStringValue() throws General
        {
                // Tries the raw value, then the formatted one, then the standardized one. Only
                // EntryNotFound moves on to the next, other errors propagate, and if all three are
                // missing the last lookup throws.
                try
                {
                        return Variant.getChild(VariantId.FieldValue.id, 0).toStringEx();
                }
                catch (EntryNotFound ex) { /* can be ignored */ }
                try
                {
                        return Variant.getChild(VariantId.FormattedValue.id, 0).toStringEx();
                }
                catch (EntryNotFound ex) { /* can be ignored */ }
                return Variant.getChild(VariantId.StandardizedValue.id, 0).toStringEx();
        }

        public String getBestStringValue() throws General
        {
                // Same fallback as getBasicStringValue in reverse order, so the standardized value
                // comes first.
                try
                {
                        return Variant.getChild(VariantId.StandardizedValue.id, 0).toStringEx();
                }
                catch (EntryNotFound ex) { /* can be ignored */ }
                try
                {
                        return Variant.getChild(VariantId.FormattedValue.id, 0).toStringEx();
                }
                catch (EntryNotFound ex) { /* can be ignored */ }
                return Variant.getChild(VariantId.FieldValue.id, 0).toStringEx();
        }

        public byte[] getBinaryValue() throws General
        {
                // Reads the same FieldValue child as getRawStringValue, but returns it as bytes.
                return Variant.getChild(VariantId.FieldValue.id, 0).toByteArray();
        }

        public Frame getFrame() throws General
        {
                return Variant.getChild(VariantId.WindowFrame.id, 0).toFrame();
        }

        public Variant toVariant() throws General
        {
                return new Variant(Variant);
        }
}
