/*
 * Runs GalreRel's device survey end to end. VisionDevice servers answer HTTP on loopback addresses
 * while main receives four comma-separated lists, and the tests then check SelectedDevices.txt,
 * the preference keys at the user root and the printed usage messages. The HTTP helpers and the
 * model-name mapping are also checked directly. Two tests use SelectedDevices.txt in the working
 * directory.
 */
package galrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;
import org.junit.Test;
import visiondevice.VisionDevice;

/**
 * Runs GalreRel against stand-in vision devices on loopback addresses, port 80 (needs root).
 * Surefire runs it in target/ with the preferences user root under target/prefs.
 */
public class GalreRelTest
{
    @Test
    public void surveyWritesEachDeviceAndStoresTheListsAtTheUserRoot () throws Exception
    {
        // Constructor arguments are address, model number, software version and security flag,
        // which the device reports on its /status page.
        VisionDevice p12 = new VisionDevice ("127.0.0.2", "12", "2.1.0-RC", "false");
        VisionDevice a30 = new VisionDevice ("127.0.0.3", "8", "3.4.5", "true");
        VisionDevice unknown = new VisionDevice ("127.0.0.4", "99", "1.0", "false");
        try
        {
            // No device listens on 127.0.0.5.
            GalreRel.main (new String[] {"127.0.0.2,127.0.0.3,127.0.0.4,127.0.0.5", "-1,-1,-1,10",
                                         "online,online,online,online", "disabled,enabled,disabled,disabled"});

            assertEquals (Arrays.asList ("127.0.0.2, P12, offline, 2.1.0-rc, disabled",
                                         "127.0.0.3, A30/T4x, online, 3.4.5, enabled",
                                         "127.0.0.4, -1, online, unknown, unknown",
                                         "127.0.0.5, P10, online, unknown, unknown"),
                          Files.readAllLines (new File ("SelectedDevices.txt").toPath()));
            assertEquals ("Offline", GalreRel.httpGetStatus ("127.0.0.2"));
            assertEquals ("Online", GalreRel.httpGetStatus ("127.0.0.3"));
            Preferences root = Preferences.userRoot();
            // Each key holds one column of the file, comma-joined in argument order, so
            // device_statuses records the offline state instead of the status that was passed in.
            assertEquals ("127.0.0.2,127.0.0.3,127.0.0.4,127.0.0.5", root.get ("device_ip_addresses", null));
            assertEquals ("-1,-1,-1,10", root.get ("device_board_ids", null));
            assertEquals ("offline,online,online,online", root.get ("device_statuses", null));
            assertEquals ("2.1.0-rc,3.4.5,unknown,unknown", root.get ("device_sw_versions", null));
            assertEquals ("disabled,enabled,unknown,unknown", root.get ("device_security", null));
        }
        finally
        {
            // Stops the servers so they do not outlive the test.
            p12.stop();
            a30.stop();
            unknown.stop();
        }
    }

    @Test
    public void mistakesInTheArgumentsPrintAMessageAndWriteNoFile ()
    {
        File selected = new File ("SelectedDevices.txt");
        // Deleted first, so the final check shows that none of the three calls wrote the file,
        // whichever test ran earlier.
        selected.delete();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Stdout is captured with autoflush and restored in finally, so a failing call cannot
        // leave it redirected.
        System.setOut (new PrintStream (printed, true));
        try
        {
            // Three arguments print the usage line. The next two calls pass four lists of unequal
            // length, and each prints the length message once. The expected text must match
            // character for character.
            GalreRel.main (new String[] {"127.0.0.2", "-1", "online"});
            GalreRel.main (new String[] {"127.0.0.2,127.0.0.3", "-1", "online", "disabled"});
            GalreRel.main (new String[] {"127.0.0.2,127.0.0.3", "-1,-1", "online,online", "disabled"});
        }
        finally
        {
            System.setOut (out);
        }
        assertEquals ("Usage 'GalreRel addresses boardIDs status securities' " + System.lineSeparator()
                      + "Addresses, boardISs, statuses and securities must have the same lenght!! " + System.lineSeparator()
                      + "Addresses, boardISs, statuses and securities must have the same lenght!! " + System.lineSeparator(),
                      printed.toString());
        assertFalse (selected.exists());
    }

    @Test
    public void httpGetStatusIsOnlineUntilTheDeviceIsSwitchedOffline () throws Exception
    {
        VisionDevice device = new VisionDevice ("127.0.0.6", "12", "2.1.0-RC", "false");
        try
        {
            assertEquals ("Online", GalreRel.httpGetStatus ("127.0.0.6"));
            // httpSetOffline returns lowercase "offline", while httpGetStatus returns capitalised
            // "Offline".
            assertEquals ("offline", GalreRel.httpSetOffline ("127.0.0.6"));
            assertEquals ("Offline", GalreRel.httpGetStatus ("127.0.0.6"));
            // No device listens on 127.0.0.7.
            assertEquals ("Offline", GalreRel.httpGetStatus ("127.0.0.7"));
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void modelNumbersMapToNamesOnlyFor8And10To19 ()
    {
        assertEquals ("A30/T4x", GalreRel.convertModelNumberToModelName ("8"));
        for (int number = 10; number <= 19; number++)
        {
            assertEquals ("P" + number, GalreRel.convertModelNumberToModelName (Integer.toString (number)));
        }
        // Only exact strings match, so a leading zero or a leading space, as well as 9, 20 and -1,
        // all map to "-1".
        for (String other : new String[] {"9", "20", "08", " 8", "-1"})
        {
            assertEquals ("-1", GalreRel.convertModelNumberToModelName (other));
        }
    }
}
