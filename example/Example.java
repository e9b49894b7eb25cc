/*
 * Runs one pass through the library. It lists the document readers, opens the first one and scans
 * a page under White and Infra light. It saves the White image as PNG and prints every MRZ field
 * the engine reads, with its status. It then opens each RFID reader of that device, prints the
 * size of each file on the first card listed, and closes the readers and the device. Last, it
 * opens the first fingerprint scanner, captures a plain right index finger and prints its quality.
 * Each device is chosen by index 0, so at least one device of each kind must be listed.
 */
import Pr22.DocumentReaderDevice;
import Pr22.ECard;
import Pr22.ECardReader;
import Pr22.FingerprintScannerDevice;
import Pr22.ECardHandling.File;
import Pr22.Imaging.FingerImage;
import Pr22.Imaging.FingerPosition;
import Pr22.Imaging.ImpressionType;
import Pr22.Imaging.Light;
import Pr22.Imaging.RawImage;
import Pr22.Processing.Document;
import Pr22.Processing.Field;
import Pr22.Processing.FieldId;
import Pr22.Processing.FieldReference;
import Pr22.Processing.FieldSource;
import Pr22.Processing.Page;
import Pr22.Imaging.PagePosition;
import Pr22.Task.DocScannerTask;
import Pr22.Task.EngineTask;

/**
 * A short tour of the library: scan a page, read its MRZ, read the card, capture a finger.
 * Run it as the README says, against the sample devices in stubs/devices.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        System.out.println("Document readers: " + DocumentReaderDevice.getDeviceList());
        DocumentReaderDevice reader = new DocumentReaderDevice();
        reader.useDevice(0);
        System.out.println("Opened " + reader.getDeviceName());

        // PagePosition.Next puts the scan on a new page, and only the lights named in the task can
        // be selected from it afterwards.
        Page page = reader.getScanner().scan(new DocScannerTask().add(Light.White).add(Light.Infra), PagePosition.Next);
        // save(FileFormat) encodes the raw image as PNG, and the save(String) on its result writes
        // that to the file.
        page.select(Light.White).getImage().save(RawImage.FileFormat.Png).save("white.png");
        System.out.println("Saved the White image as white.png");

        // The engine reads only what the task names, which here is every field of the MRZ source.
        Document doc = page.analyze(new EngineTask().add(FieldSource.Mrz, FieldId.All));
        for(FieldReference ref : doc.getFields())
        {
            Field field = doc.getField(ref);
            System.out.println(ref + ": " + field.getBestStringValue() + " (" + field.getStatus() + ")");
        }

        for(ECardReader cardReader : reader.getReaders())
        {
            cardReader.open();
            // Only the first listed card is read: connectCard takes index 0, and the break ends
            // the loop after that card is disconnected.
            for(String serial : cardReader.getCards())
            {
                ECard card = cardReader.connectCard(0);
                for(File file : card.getFiles())
                    System.out.println("Card " + serial + " " + file + ": " + card.getFile(file).toByteArray().length + " bytes");
                card.disconnect();
                break;
            }
            cardReader.close();
        }
        reader.close();

        System.out.println("Fingerprint scanners: " + FingerprintScannerDevice.getDeviceList());
        FingerprintScannerDevice scanner = new FingerprintScannerDevice();
        scanner.useDevice(0);
        FingerImage finger = scanner.getScanner().getFinger(FingerPosition.RightIndex, ImpressionType.Plain);
        System.out.println("RightIndex quality: " + finger.getQuality());
        scanner.close();
    }
}
