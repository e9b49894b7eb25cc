/*
 * Names predefined card data areas by integer id; fromInteger maps an id back to its constant.
 */
package Pr22.ECardHandling;

public enum FileId {
    Com(0), CardAccess(0x1C), CardSecurity(0x1D), Cvca(0x1E), Sod(0x1F), CertDS(0x20), CertCSCA(0x21), 
    All(999), GeneralData(1000), PersonalDetails(1001), IssuerDetails(1002), Portrait(1003), Signature(1004), Face(1005),
    Finger(1006), Iris(1007), OtherBiometricData(1008), DomesticData(1009), AAData(1010), AnyFace(1011), TocFile(1012), 
    EapData(1013);
    
    public final int id;
    FileId(int id) {
        this.id = id;
    }

    /**
     * Linear scan over values(); returns null when nothing matches, so 5 yields null.
     */
    public static FileId fromInteger(int value) {
        for (FileId fid : FileId.values()) {
            if (fid.id == value) return fid;
        }
        return null;
    }
}
