package Pr22.ECardHandling;

import Pr22.Processing.BinData;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

/**
 * Handling der Zertifikate.
 */
public class Certificates {
    /**
     * scope and owner are fixed per instance and sent with every load, clear and del call.
     */
    private final int scope;
    private final String owner;

    final Core.gxModule ApiHandle;

    Certificates(Core.gxModule handle, int scope, String owner) {
        this.ApiHandle = handle;
        this.scope = scope;
        this.owner = owner;
    }


    /**
     * Property ids sit above the process codes (0x100, 0x200), so the two can be added without
     * overlap; All adds nothing.
     */
    public static enum Property {
        All(0),
        Expired(0x100),
        Revoked(0x200);

        private final int id;

        Property(int id) {
            this.id = id;
        }
    }

    /**
     * Loads a certificate into the list of this scope and owner.
     *
     * @param certificate The certificate in binary form.
     * @return The ID of the loaded certificate.
     * @throws General An error occured in the underlying native code.
     */
    public int load(BinData certificate) throws General {
        PrIns_2.prLOADCERTSCOPE body = new PrIns_2.prLOADCERTSCOPE();
        body.Scope = this.scope;
        body.Owner = this.owner;
        // The certificate bytes are copied into native memory of exactly their length, and the
        // length field must match that buffer.
        byte[] certData = certificate.toByteArray();
        body.CertificateData = new Memory(certData.length);
        body.CertificateData.write(0, certData, 0, certData.length);
        body.CertificateLength = certData.length;

        // Create builds the native context and Read copies the results back, which is where Id
        // comes from, so Read must follow Call.
        Memory contextData = body.Create();
        ApiHandle.Call(537395392, contextData);
        body.Read(contextData);
        return body.Id;
    }

    /**
     * Same as load(BinData), but also passes a private key, each in its own native buffer with its
     * own length.
     */
    public int load(BinData certificate, BinData privkey) throws General {
        PrIns_2.prLOADCERTSCOPE body = new PrIns_2.prLOADCERTSCOPE();
        body.Scope = this.scope;
        body.Owner = this.owner;
        byte[] certData = certificate.toByteArray();
        body.CertificateData = new Memory(certData.length);
        body.CertificateLength = certData.length;
        byte[] privKeyData = privkey.toByteArray();
        body.PrivateKeyData = new Memory(privKeyData.length);
        body.PrivateKeyLength = privKeyData.length;
        body.CertificateData.write(0, certData, 0, certData.length);
        body.PrivateKeyData.write(0, privKeyData, 0, privKeyData.length);

        Memory contextData = body.Create();
        ApiHandle.Call(537395392, contextData);
        body.Read(contextData);
        return body.Id;
    }

    /**
     * Loads certificates from the named store.
     */
    public void loadFromStore(String storeName) throws General {
        // Unlike the other calls, this one sends neither scope nor owner.
        PrIns_2.prLOADCERTFROMSTORE body = new PrIns_2.prLOADCERTFROMSTORE();
        body.StoreName = storeName;

        Memory contextData = body.Create();
        ApiHandle.Call(537395365, contextData);
        body.Read(contextData);
    }


    /**
     * Removes the certificates of this scope and owner selected by authentication process and property.
     *
     * @param authProcess
     * @param certificateProperty
     * @throws General
     */
    public void clear(AuthProcess authProcess, Certificates.Property certificateProperty) throws General {
        PrIns_2.prCLEARCERTLISTSCOPE body = new PrIns_2.prCLEARCERTLISTSCOPE();
        body.Scope = scope;
        body.Owner = owner;
        // The selector is the process code plus a property flag, e.g. PACE (3) with Revoked
        // (0x200) gives 0x203.
        body.Sel = authProcess.getNumId() + certificateProperty.id;

        // Nothing is read back, since clear returns no value.
        Memory contextData = body.Create();

        ApiHandle.Call(537395391, contextData);
    }

    /**
     * Removes the certificate with the given ID from this scope and owner.
     *
     * @param id
     * @throws General
     */
    public void del(int id) throws General {
        PrIns_2.prCLEARCERTLISTSCOPE body = new PrIns_2.prCLEARCERTLISTSCOPE();
        body.Scope = scope;
        body.Owner = owner;
        // This is the same command as clear, with a certificate ID as the selector instead of a
        // process/property sum.
        body.Sel = id;

        Memory contextData = body.Create();
        ApiHandle.Call(537395391, contextData);
    }
}
