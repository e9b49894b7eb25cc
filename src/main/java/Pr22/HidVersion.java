/*
 * Prints the library's implementation title and version. It prefers the package metadata supplied
 * by the class loader, and otherwise reads the main attributes of the manifest from
 * HidInternal.getManifest.
 */
package Pr22;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class HidVersion {

    public HidVersion() {
    }

    public static void main(String args[]) {

        Package p = new HidVersion().getClass().getPackage();
        if (p.getImplementationVersion() != null) {
            System.out.println(p.getImplementationTitle());
            System.out.println("Version: " + p.getImplementationVersion());
        } else {
            try {


                Manifest manifest = HidInternal.getManifest(new HidVersion());
                Attributes attrib = manifest.getMainAttributes();
                System.out.println(attrib.getValue("Implementation-Title"));
                System.out.println("Version: " + attrib.getValue("Implementation-Version"));

            } catch (NullPointerException e) {
                // If the manifest lookup yields null, the NullPointerException is printed as a
                // stack trace instead of ending main with an error.
                e.printStackTrace();
            }
        }
    }
}
