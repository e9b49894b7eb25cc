/*
 * Reads and writes the device's user data area, whose size is the block count times the block size
 * from an info request. Every method issues that info request first, so each call uses the
 * device's current layout. read and write then cover all blocks starting from block 0.
 */
package Pr22.Control;

import PrIns.Core;
import PrIns.Exceptions.DataOutOfRange;
import PrIns.Exceptions.General;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

public class UserData {
    Core.gxModule apiHandle;

    UserData(Core.gxModule ApiHandle) throws General {
        apiHandle = ApiHandle;
    }

    /**
     * Returns the size of the user data area.
     *
     * @throws General
     */
    public int getSize() throws General {
        PrIns_2.prGETUSERDATAINFO pUserDataInfo = new PrIns_2.prGETUSERDATAINFO();

        Memory outMem = pUserDataInfo.Create();
        apiHandle.Call(537395294, outMem);
        pUserDataInfo.Read(outMem);
        // For example, 8 blocks of 16 bytes give 128 bytes.
        return pUserDataInfo.NBlocks * pUserDataInfo.SBlock;
    }

    /**
     * Reads the user data.
     *
     * @throws General
     */
    public byte[] read() throws General {
        PrIns_2.prGETUSERDATAINFO pUserDataInfo = new PrIns_2.prGETUSERDATAINFO();

        Memory outMem = pUserDataInfo.Create();
        apiHandle.Call(537395294, outMem);
        pUserDataInfo.Read(outMem);

        PrIns_2.prREADUSERDATA pReadUserData = new PrIns_2.prREADUSERDATA();
        pReadUserData.FirstBlock = 0;
        pReadUserData.NBlocks = pUserDataInfo.NBlocks;

        outMem = pReadUserData.Create();
        apiHandle.Call(537395295, outMem);
        pReadUserData.Read(outMem);
        // The whole area is copied into a Java array before the native buffer is freed with
        // GlobalFree, so the returned bytes stay valid after the free.
        byte[] result = pReadUserData.Data.getByteArray(0, pUserDataInfo.NBlocks * pUserDataInfo.SBlock);
        apiHandle.GlobalFree(pReadUserData.Data);
        return result;
    }

    /**
     * Writes user data to the device.
     *
     * @throws General
     */
    public void write(byte[] data) throws General {
        PrIns_2.prGETUSERDATAINFO pUserDataInfo = new PrIns_2.prGETUSERDATAINFO();

        Memory outMem = pUserDataInfo.Create();
        apiHandle.Call(537395294, outMem);
        pUserDataInfo.Read(outMem);

        // Data longer than the area throws DataOutOfRange before anything is sent.
        if (data.length > (pUserDataInfo.NBlocks * pUserDataInfo.SBlock))
            throw new DataOutOfRange("[pr22] data length >" + pUserDataInfo.NBlocks * pUserDataInfo.SBlock);

        PrIns_2.prWRITEUSERDATA pWriteUserData = new PrIns_2.prWRITEUSERDATA();
        pWriteUserData.FirstBlock = 0;
        pWriteUserData.NBlocks = pUserDataInfo.NBlocks;

        // Shorter data is zero-padded, because a new byte array starts as all zeros. For example,
        // 100 bytes in a 128-byte area send 28 trailing zero bytes, and every block is rewritten.
        byte[] sendData = new byte[pUserDataInfo.NBlocks * pUserDataInfo.SBlock];
        System.arraycopy(data, 0, sendData, 0, data.length);
        pWriteUserData.UData = sendData;

        outMem = pWriteUserData.Create();
        apiHandle.Call(537395296, outMem);
    }


}
