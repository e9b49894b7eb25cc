/*
 * Hardware categories with fixed numeric ids; fromInteger maps an id back by a linear scan and
 * returns null for any id not listed, such as 5.
 */
package Pr22.Util;

public enum HWType {
  Peripherals(0),
  Scanner(1),
  RFIDReader(2),
  ContactReader(3),
  MagneticReader(4),
  ;
  
  public final int id;
  
  HWType(int id) {
      this.id = id;
  }
  public static HWType fromInteger(int v) {
    for (HWType b : HWType.values()) {
      if (b.id == v) {
        return b;
      }
    }    
    return null;
  }
}
