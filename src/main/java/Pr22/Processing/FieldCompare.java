/*
 * One entry of Document.getFieldCompareList: two field references and their confidence.
 */
package Pr22.Processing;

public class FieldCompare {

        public FieldReference field1 = new FieldReference();
        public FieldReference field2 = new FieldReference();
        public int confidence;
}
