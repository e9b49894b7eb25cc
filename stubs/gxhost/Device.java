/*
 * Host stand-in: a simulated device, one subfolder of the folder named by the system property
 * pr22.devices (else the environment variable PR22_DEVICES). Its device.properties says type=PR
 * (document reader) or type=FPS (fingerprint scanner). State kept for the device while the process
 * runs (user data, LEDs, power) lives here.
 */
package gxhost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class Device
{
    private static final Map<Path, Device> known = new ConcurrentHashMap<>();

    public final String name;
    public final Path dir;
    public final Properties props = new Properties();
    /** State of the device kept while the process runs, by the host parts' own keys. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    private Device(Path dir) throws IOException
    {
        this.dir = dir;
        this.name = dir.getFileName().toString();
        try(InputStream in = Files.newInputStream(dir.resolve("device.properties")))
        {
            props.load(in);
        }
    }

    public String type()
    {
        return props.getProperty("type", "");
    }

    public String prop(String key, String def)
    {
        return props.getProperty(key, def).trim();
    }

    /** The folder of simulated devices, or null when none is set. */
    static Path root()
    {
        String p = System.getProperty("pr22.devices");
        if(p == null || p.isEmpty())
            p = System.getenv("PR22_DEVICES");
        return p == null || p.isEmpty() ? null : Paths.get(p);
    }

    /** The connected devices of a type ("PR" or "FPS"), sorted by name. */
    static List<Device> list(String filter)
    {
        List<Device> res = new ArrayList<>();
        Path root = root();
        if(root == null || !Files.isDirectory(root))
            return res;
        try(Stream<Path> dirs = Files.list(root))
        {
            for(Path d : (Iterable<Path>) dirs.sorted()::iterator)
            {
                if(!Files.isRegularFile(d.resolve("device.properties")))
                    continue;
                Device dev = known.get(d.toAbsolutePath());
                if(dev == null)
                {
                    dev = new Device(d);
                    known.put(d.toAbsolutePath(), dev);
                }
                if(filter == null || filter.isEmpty() || filter.equalsIgnoreCase(dev.type()))
                    res.add(dev);
            }
        }
        catch(IOException ex)
        {
            return res;
        }
        return res;
    }
}
