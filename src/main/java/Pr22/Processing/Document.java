/*
 * Wraps the engine result tree of one processed document, held in a Variant, together with the
 * module handle used for engine calls. getFields walks the FieldList child and filters it with
 * enabledField against an EngineTask. getField then builds a path from a FieldReference's code and
 * index and passes this document's Variant to the new Field. save and merge pass Variants to the
 * engine through argument structures and read back a buffer or a new Variant. getStatus and
 * getFieldCompareList read single children and fall back to defaults when these are absent.
 */
package Pr22.Processing;

import Pr22.Task.EngineTask;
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

public class Document
{
        /**
         * Module handle passed on to the Documents and Fields made from this one, and used by save
         * and merge for engine calls.
         */
        final Core.gxModule ApiHandle;
        final Variant Variant;

        Document(Core.gxModule apiHandle, Variant variant)
        {
                ApiHandle = apiHandle;
                Variant = variant;
        }

        public Variant toVariant() throws General
        {
                return new Variant(Variant);
        }

        // The last matching entry of the task decides; a negative code excludes the field.
        boolean enabledField(FieldReference ref,EngineTask TaskDesc)
        {
                // Stays false unless some entry matches, so a non-empty task with no matching
                // entry rejects the field.
                boolean Res = false;
                FieldReference Ref2 = new FieldReference(FieldSource.All, FieldId.All);
                // An empty task accepts every field, which is how getFields() lists them all.
                if (TaskDesc.fields.isEmpty()) return true;
                for (int i=0;i<TaskDesc.fields.size();i++)
                {
                        // The entry's magnitude is the field code and its sign chooses include or
                        // exclude, so an entry holding minus a field's code excludes that field.
                        Ref2.code = TaskDesc.fields.get(i);
                        boolean include;
                        if (Ref2.code>=0)
                                include=true;
                        else { include=false; Ref2.code=-Ref2.code; }
                        // B3Zone is the last three digits of the code after the modulo by
                        // FieldSource.ECard.id; for example, a fieldCode of 1503 gives 503.
                        int fieldCode = ref.getId().id%FieldSource.ECard.id;
                        int B3Zone = fieldCode % 1000;
                        // Source and id must both match, and All on the entry side matches
                        // anything. An Authenticity entry also matches any code whose B3Zone lies
                        // from 500 to 599. A later matching entry overwrites Res, so the last
                        // match decides: an include-All entry followed by an exclude entry for one
                        // field keeps everything but that field.
                        if ((Ref2.getSource() == ref.getSource()) || (Ref2.getSource() == FieldSource.All))
                        if ((Ref2.getId() == ref.getId()) || (Ref2.getId() == FieldId.All) ||
                        ((Ref2.getId() == FieldId.Authenticity) && (B3Zone >= 500) &&
                        (B3Zone < 600)))
                        {
                                // We have found the matching code:
                                Res = include; // Tell the caller.
                        }
                } // for
                return Res;
        }

        /**
         * An empty task makes enabledField accept every field, so all fields of the document are
         * listed.
         */
        public ArrayList<FieldReference> getFields()
        {
                return getFields(new EngineTask());
        }

        public ArrayList<FieldReference> getFields(FieldReference fieldSpecification)
        {
                // A single-entry task, so only fields matching the given reference are returned.
                return getFields(new EngineTask().add(fieldSpecification));
        }

        /**
         * Returns references in FieldList order, leaving out those the task rejects. A missing
         * FieldList gives an empty list, and other read errors are logged and also give an empty
         * list.
         */
        public ArrayList<FieldReference> getFields(EngineTask task)
        {
                ArrayList<FieldReference> List = new ArrayList<FieldReference>();
                Variant fieldList;
                int nFields;
                try {
                        // We go through document and build list of fields:
                        fieldList = Variant.getChild(VariantId.FieldList.id, 0);
                        nFields = 0;
                }
                catch (EntryNotFound e) { return List; }
                catch (General e)
                {
                        Logger.getLogger(Document.class.getName()).log(Level.SEVERE, null, e);
                        return List;
                }
                while ( nFields < fieldList.getNItems() )
                {
                        FieldReference FieldRef = new FieldReference(FieldSource.All, FieldId.All);
                        try {
                                // An item that can't be read is logged and skipped, so the result
                                // may hold fewer entries than FieldList.
                                FieldRef.code = fieldList.at(nFields).toInt();
                        }
                        catch (General e)
                        {
                                Logger.getLogger(Document.class.getName()).log(Level.SEVERE,  null, e);
                                nFields++;
                                continue;
                        }
                        FieldRef.index = 0;
                        if ( enabledField(FieldRef,task) )
                        {
                                // Scans back for the latest kept reference with the same code and
                                // numbers this one after it, so codes A, B, A get indexes 0, 0, 1.
                                // Filtering depends only on the code, so all occurrences of a code
                                // are kept or none are, and the indexes count occurrences in
                                // FieldList order.
                                int i=List.size()-1;
                                while (i>=0)
                                        if ( (List.get(i)).code == FieldRef.code )
                                        {
                                                FieldRef.index = List.get(i).index + 1;
                                                break;
                                        }
                                        else i--;
                                List.add(FieldRef);
                          }
                        nFields++;
                } // while
                return List;
        }

        public Document getPart(int index) throws General
        {
                String s;
                // The path steps from the TaskList child to the Document item at the given
                // position. Errors from the lookup propagate as General.
                s  = "C,D="+Integer.toString(VariantId.TaskList.id);
                s += "/L,D="+Integer.toString(VariantId.Document.id);
 	        s += ",X="+Integer.toString(index);
 	        Variant v = Variant.getItemByPath(s);
 	        return new Document(ApiHandle,v);
          }

        public Field getField(FieldSource source, FieldId id) throws General
        {
                return getField(new FieldReference(source, id));
          }

        public Field getField(FieldSource source, FieldId id, int index) throws General
        {
                FieldReference fieldRef = new FieldReference(source, id);
                fieldRef.index =index;
                return getField(fieldRef);
        }

        public Field getField(FieldReference fieldRef) throws General
        {
                String s;
                // The path selects the Field item by the reference's code as V and its index as X,
                // matching the numbering getFields produces.
                s = "C,D="+Integer.toString(VariantId.FieldList.id);
                s += "/L,D="+Integer.toString(VariantId.Field.id);
                s += ",V="+Integer.toString(fieldRef.code);
                s += ",X="+Integer.toString(fieldRef.index);
                Variant v = Variant.getItemByPath(s);
                // This document's Variant goes along as the parent, which Field.getImage hands to
                // the engine.
                return new Field(ApiHandle,v,fieldRef,Variant);
        }

        public Status getStatus()
        {
                try
                {
                        // A missing Checksum child, or any other read error after it is logged,
                        // yields NoChecksum instead of an exception.
                        return Status.fromInteger(Variant.getChild(VariantId.Checksum.id, 0).toInt());
                }
                catch(EntryNotFound ex) { return Status.NoChecksum; }
                catch(General ex)
                {
                        Logger.getLogger(Document.class.getName()).log(Level.SEVERE, null, ex);
                        return Status.NoChecksum;
                }
        }

        /**
         * Has the engine serialise the document into the chosen format and returns the bytes as a
         * new BinData with an empty comment and file name.
         */
        public BinData save(FileFormat fileType) throws General
        {
                PrIns_2.prSAVEDOCUMENTTOMEM arg = new PrIns_2.prSAVEDOCUMENTTOMEM();
                // Copy variant data to binary file format:
                arg.Doc = HidProcessing.getVariant(Variant);
                arg.FileType = fileType.id;
                Memory mem = arg.Create();

                // The engine fills Buffer and Bufflen, which Read then copies back into arg.
                ApiHandle.Call(537395382, mem);
                arg.Read(mem);
                // Copy data from arg to Data object:

                int raw_dataLen = arg.Bufflen.getInt(0);

                // For Xml and BsiAuthLog the reported length includes 4 trailing bytes that are
                // left out of the result; for example, a Bufflen of 104 yields 100 bytes.
                if ((fileType == FileFormat.Xml) || (fileType == FileFormat.BsiAuthLog))
                        raw_dataLen -= 4; // cut off the trailing 4 bytes

                // The copy into a Java array has to come before GlobalFree releases the
                // engine-owned buffer, because the bytes can't be read after that.
                byte[] raw_data = arg.Buffer.getPointer(0).getByteArray(0, raw_dataLen);

                ApiHandle.GlobalFree( arg.Buffer.getPointer(0) );
                return new BinData(raw_data);
        }

        public static Document merge(Document document1, Document document2) throws General
        {
                // The function uses the module handle attached to document1.

                PrIns_2.prMERGEDOCUMENT arg = new PrIns_2.prMERGEDOCUMENT();
                // Place data in arg:
                if (( document1 == null) || (document1.Variant == null)) return document2;

                // If one side is null or has no Variant, the other is returned unchanged, so two
                // null documents give null.
                if ((document2 == null) || (document2.Variant == null)) return document1;

                arg.Doc1 = HidProcessing.getVariant(document1.Variant);
                arg.NDoc = HidProcessing.getVariant(document2.Variant);
                arg.Relation = 0;
                Memory mem = arg.Create();
                // Call the function:
                document1.ApiHandle.Call(537395400, mem);
                arg.Read(mem);
                // The engine replaces NDoc with the merged result. A null pointer means there is
                // no result, and document1 is returned.
                if (arg.NDoc != Pointer.NULL)
                {
                        // Now NDoc is changed to be a pointer to the result:
                        Variant h = new Variant();
                        HidProcessing.setVariant(h, arg.NDoc);
                        // The merged Document takes document1's module handle.
                        return new Document(document1.ApiHandle, h);
                }
                else return document1; // Well, it was not changed
        }

        public ArrayList<FieldCompare> getFieldCompareList()
        {
                ArrayList<FieldCompare> fields = new ArrayList<FieldCompare>();
                int[] buffer;

                try
                {
                        // FieldCompares is a flat int array of triples: first field code, second
                        // field code, confidence.
                        buffer = Variant.getChild(VariantId.FieldCompares.id, 0).toIntArray();
                }
                catch (EntryNotFound ex) { return fields; }
                catch(General e)
                {
                        Logger.getLogger(Document.class.getName()).log(Level.SEVERE,
                                                                        null, e);
                        return fields;
                }

                int len = buffer.length;

                // The bound pos < len-2 takes whole triples only. A length of 7 gives entries at 0
                // and 3 and drops the last value, and an empty array gives none.
                for (int pos = 0; pos < len-2; pos += 3)
                {
                        FieldCompare fc = new FieldCompare();
                        fc.field1.code = buffer[pos+0];
                        fc.field2.code = buffer[pos+1];
                        fc.confidence = buffer[pos+2];
                        fields.add(fc);
                }
                return fields;
        }

        /**
         * Output formats for save; each id is passed to the engine as FileType.
         */
        public enum FileFormat
        {
                Xml(1),
                Zipped(2),
                EncZip(4),
                BsiAuthLog(5);

                private final int id;
                FileFormat(int id) { this.id = id; }
        }
}
