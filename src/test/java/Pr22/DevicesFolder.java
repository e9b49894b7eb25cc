package Pr22;

import org.junit.rules.ExternalResource;

/** Points pr22.devices at the sample devices for a test, and restores it afterwards. */
public class DevicesFolder extends ExternalResource
{
    private String saved;

    @Override
    protected void before()
    {
        // saved is null when the property was unset.
        saved = System.getProperty("pr22.devices");
        System.setProperty("pr22.devices", "stubs/devices");
    }

    @Override
    protected void after()
    {
        // In that case the property is cleared, because System.setProperty rejects a null value.
        if(saved == null)
            System.clearProperty("pr22.devices");
        else
            System.setProperty("pr22.devices", saved);
    }
}
