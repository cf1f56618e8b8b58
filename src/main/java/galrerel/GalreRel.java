/*
 * Checks a list of networked devices given on the command line against what each device reports
 * over HTTP, then records the results in a text file and in user preferences. main splits four
 * comma-separated arguments and walks them in step. For each address it may look up the board ID
 * with httpGetBoardId and maps it to a model name with convertModelNumberToModelName. It then may
 * send httpSetOffline and, for known models, reads the software version and security with
 * httpGetSwVersionAndSecurity. Each HTTP helper calls a path on port 80 with five-second connect
 * and read timeouts, swallows every exception and returns a fixed default, so a silent device
 * yields a default instead of an exception.
 */
package galrerel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

public class GalreRel
{
    /**
     * userNodeForPackage gives the node named after the package, "/galrerel". Its
     * parent(), used below, is the user root node, so the keys are written at the root rather than
     * under the package.
     */
    private static Preferences PREFS = Preferences.userNodeForPackage (GalreRel.class);
    
    /**
     * Expects args[0..3] as comma-separated lists of addresses, board IDs, statuses and security
     * flags, with the same count in each; arguments past the fourth are ignored. It writes one
     * line per device to SelectedDevices.txt in the working directory, overwriting any earlier
     * file, and then stores five comma-joined lists in the preferences root.
     */
    public static void main (String[] args)
    {
        String status;
        
        if ((null != args) && (args.length >= 4))
        {
            // The addresses go through StringTokenizer, which drops empty tokens, while the other
            // three use split, which keeps inner empty entries. So "a,,b" counts as 2 addresses
            // against 3 entries in a list like "1,,3", and the lengths check rejects it.
            String addresses  = args[0];
            String boardIds   = args[1];
            String statuses   = args[2];
            String securities = args[3];
            // Split addresses into tokens
            StringTokenizer stAddresses = new StringTokenizer (addresses, ",");
            // Convert board IDs to an array of strings
            String[] boardIdsList = boardIds.split(",");
            // Convert statuses to an array of strings
            String[] statusList = statuses.split(",");
            // Convert the security to an array of strings
            String[] securityList = securities.split(",");
            
            // Index i walks the address tokens and the board ID, status and security arrays
            // together, so these four counts must be equal.
            if ((stAddresses.countTokens() == boardIdsList.length) && (boardIdsList.length == statusList.length) && (statusList.length == securityList.length))
            {
                // These collect one entry plus a trailing comma per device, e.g.
                // "offline,online,", and the comma is cut after the loop.
                String registryStatuses = "";
                String registrySwVersions = "";
                String registrySecurities = "";
                BufferedWriter writer = null;

                try
                {
                    // Create a BufferedWriter
                    writer = new BufferedWriter(new FileWriter("SelectedDevices.txt"));

                    int i = 0;
                    while (stAddresses.hasMoreTokens())
                    {
                      String address = stAddresses.nextToken();
                      String modelNumber = boardIdsList[i];
                      // "-1" as a board ID means it is not known, so the device is asked for its
                      // model number. If the lookup fails it returns -1, the > 0 test leaves "-1"
                      // in place, and the model name also becomes "-1".
                      if (modelNumber.equals("-1"))
                      {
                        Integer boardId = httpGetBoardId(address);
                        if (boardId > 0) modelNumber = boardId.toString();
                      }
                      String modelName = convertModelNumberToModelName(modelNumber);
                      status = statusList[i];
                      // Known devices without security enabled are put offline
                      if (status.equalsIgnoreCase("online") && (!modelName.equals("-1")) && (!securityList[i].equals("enabled")))
                      {
                        // httpSetOffline returns "offline" only when the device confirms; on any
                        // failure it returns "online", which matches the status that led here.
                        status = httpSetOffline (address);
                      }
                      registryStatuses += status + ",";
                      // Unknown models are not queried, and this default holds two comma-separated
                      // tokens so the two nextToken calls below always succeed. The helper also
                      // returns two tokens, "unknown,unknown", when its request fails.
                      String swVersionAndSecurity = "unknown,unknown";
                      if (!modelName.equals("-1"))
                      {
                        swVersionAndSecurity = httpGetSwVersionAndSecurity (address).toLowerCase();
                      }
                      // The reply is split on commas into version and security, in that order, as
                      // httpGetSwVersionAndSecurity joins them.
                      StringTokenizer tokenizer = new StringTokenizer (swVersionAndSecurity, ",");
                      String swVersion = tokenizer.nextToken();
                      String security = tokenizer.nextToken();
                      registrySwVersions += swVersion + ",";
                      // Update the security
                      registrySecurities += security + ",";
                      
                      // Example output for an unknown model that was listed online: "<address>,
                      // -1, online, unknown, unknown".
                      String line = address + ", " + modelName + ", " + status + ", " + swVersion + ", " + security;
                      // Write the line to the file
                      writer.write(line);
                      writer.newLine();

                      i++;
                    }
                    // Removes the one trailing comma, so "online,offline," becomes
                    // "online,offline". The length test keeps substring off an empty string.
                    if (registryStatuses.length() > 0) registryStatuses = registryStatuses.substring (0, registryStatuses.length() - 1);
                    if (registrySwVersions.length() > 0) registrySwVersions = registrySwVersions.substring (0, registrySwVersions.length() - 1);
                    if (registrySecurities.length() > 0) registrySecurities = registrySecurities.substring (0, registrySecurities.length() - 1);
                }
                catch (Exception e) 
                {
                   // Handle any exceptions
                   e.printStackTrace();
                }
                finally
                {
                    // Close the writer to save the data
                    try
                    {
                        writer.close();
                    } 
                    catch (Exception e)
                    {
                        // Handle any exceptions
                        e.printStackTrace();
                    }
                }   
                // Addresses and board IDs are stored exactly as passed in, with "-1" entries and
                // not the looked-up IDs. Statuses, versions and securities are the values worked
                // out in the loop, in the same device order.
                PREFS.parent().put ("device_ip_addresses", addresses);
                PREFS.parent().put ("device_board_ids", boardIds);
                PREFS.parent().put ("device_statuses", registryStatuses);
                PREFS.parent().put ("device_sw_versions", registrySwVersions);
                PREFS.parent().put ("device_security", registrySecurities);
            }
            else System.out.println ("Addresses, boardISs, statuses and securities must have the same lenght!! ");
        }
        else System.out.println ("Usage 'GalreRel addresses boardIDs status securities' ");
    }
    
    public static String httpGetStatus (String ipAddress)
    {
        String status = "Offline";
        StringBuilder baseUrlString = new StringBuilder ("http://");
        baseUrlString.append (ipAddress);
        baseUrlString.append (":");
        baseUrlString.append (Integer.toString (80));
        baseUrlString.append ("/");
        String command = "IsOnline";
        String urlString = baseUrlString.toString() + command;
        HttpURLConnection connection = null;
        URL url;
        InputStream inStream = null;
        InputStreamReader inStreamReader = null;
        BufferedReader reader = null;
        String commandReply = null;
        int code = 0;
        
        try
        {
            url = new URL (urlString);
            // Try to open a connection
            connection = (HttpURLConnection)url.openConnection();                            
            connection.setConnectTimeout (5000);
            connection.setReadTimeout (5000);
            connection.setUseCaches (false);
            connection.connect();
            code = connection.getResponseCode();
            switch (code)
            {
                case 200:
                    // The body is only opened on 200; other codes fall to the default branch and
                    // keep the initial status.
                    inStream = connection.getInputStream();
                    inStreamReader = new InputStreamReader (inStream, "UTF-8");
                    reader = new BufferedReader (inStreamReader);
                    commandReply = reader.readLine();
                    // If the body is empty, readLine returns null and trim throws. The empty catch
                    // below absorbs it, so the result stays "Offline".
                    if (commandReply.trim().equalsIgnoreCase ("true"))
                    {
                      status = "Online";
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Each stream is closed in its own try, so a failing close does not skip the later
            // closes or the disconnect.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                }
            }
            if (inStreamReader != null)
            {
                try
                {
                    inStreamReader.close();
                }
                catch (Exception e)
                {
                }
            }
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (Exception e)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        
        return status;
    }
    
    public static String httpSetOffline (String ipAddress)
    {
        String status = "online";
        StringBuilder baseUrlString = new StringBuilder ("http://");
        baseUrlString.append (ipAddress);
        baseUrlString.append (":");
        baseUrlString.append (Integer.toString (80));
        baseUrlString.append ("/");
        String command = "Offline";
        String urlString = baseUrlString.toString() + command;
        HttpURLConnection connection = null;
        URL url;
        InputStream inStream = null;
        InputStreamReader inStreamReader = null;
        BufferedReader reader = null;
        String commandReply = null;
        int code = 0;
        
        try
        {
            url = new URL (urlString);
            // Try to open a connection
            connection = (HttpURLConnection)url.openConnection();                            
            connection.setConnectTimeout (5000);
            connection.setReadTimeout (5000);
            connection.setUseCaches (false);
            connection.connect();
            code = connection.getResponseCode();
            switch (code)
            {
                case 200:
                    inStream = connection.getInputStream();
                    inStreamReader = new InputStreamReader (inStream, "UTF-8");
                    reader = new BufferedReader (inStreamReader);
                    commandReply = reader.readLine();
                    
                    // Only the first line is checked. A confirmation on a later line of the reply
                    // still leaves "online".
                    if (commandReply.contains("System Offline!"))
                    {
                      status = "offline";
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                }
            }
            if (inStreamReader != null)
            {
                try
                {
                    inStreamReader.close();
                }
                catch (Exception e)
                {
                }
            }
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (Exception e)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        
        return status;
    }
    
    public static int httpGetBoardId (String ipAddress)
    {
        int boardId = -1;
        StringBuilder baseUrlString = new StringBuilder ("http://");
        baseUrlString.append (ipAddress);
        baseUrlString.append (":");
        baseUrlString.append (Integer.toString (80));
        baseUrlString.append ("/");
        String command = "status";
        String urlString = baseUrlString.toString() + command;
        HttpURLConnection connection = null;
        URL url;
        InputStream inStream = null;
        InputStreamReader inStreamReader = null;
        BufferedReader reader = null;
        String commandReply = null;
        int code = 0;
        
        try
        {
            url = new URL (urlString);
            // Try to open a connection
            connection = (HttpURLConnection)url.openConnection();                            
            connection.setConnectTimeout (5000);
            connection.setReadTimeout (5000);
            connection.setUseCaches (false);
            connection.connect();
            code = connection.getResponseCode();
            switch (code)
            {
                case 200:
                    inStream = connection.getInputStream();
                    inStreamReader = new InputStreamReader (inStream, "UTF-8");
                    reader = new BufferedReader (inStreamReader);
                    commandReply = reader.readLine();
                    // If no line matches, the loop ends with commandReply null. The replaceAll
                    // below then throws, and the catch leaves boardId at -1.
                    while ((commandReply != null) && (!commandReply.contains("Vision Device Model Number")))
                    {
                      commandReply = reader.readLine();
                    }
                    // The line looks like "<B> Vision Device Model Number: <number> </B>"
                    commandReply = commandReply.replaceAll("<B>", "").replaceAll("</B>", "").trim();
                    // Only the token after the first colon is used. "Vision Device Model Number:
                    // 12" gives tokens "Vision Device Model Number" and " 12", which trims to 12.
                    StringTokenizer tokenizer = new StringTokenizer (commandReply, ":");
                    tokenizer.nextToken();
                    commandReply = tokenizer.nextToken().trim();
                    // A value like "12a" throws NumberFormatException, which is swallowed, so -1
                    // is returned.
                    boardId = Integer.parseInt (commandReply);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                }
            }
            if (inStreamReader != null)
            {
                try
                {
                    inStreamReader.close();
                }
                catch (Exception e)
                {
                }
            }
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (Exception e)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        
        return boardId;
    }
    
    public static String httpGetSwVersionAndSecurity (String ipAddress)
    {
        String swVersion = "unknown";
        String security  = "unknown";
        StringBuilder baseUrlString = new StringBuilder ("http://");
        baseUrlString.append (ipAddress);
        baseUrlString.append (":");
        baseUrlString.append (Integer.toString (80));
        baseUrlString.append ("/");
        String command = "status";
        String urlString = baseUrlString.toString() + command;
        HttpURLConnection connection = null;
        URL url;
        InputStream inStream = null;
        InputStreamReader inStreamReader = null;
        BufferedReader reader = null;
        String commandReply = null;
        int code = 0;
        
        try
        {
            url = new URL (urlString);
            // Try to open a connection
            connection = (HttpURLConnection)url.openConnection();                            
            connection.setConnectTimeout (5000);
            connection.setReadTimeout (5000);
            connection.setUseCaches (false);
            connection.connect();
            code = connection.getResponseCode();
            switch (code)
            {
                case 200:
                    inStream = connection.getInputStream();
                    inStreamReader = new InputStreamReader (inStream, "UTF-8");
                    reader = new BufferedReader (inStreamReader);
                    commandReply = reader.readLine();
                    // If the version line is missing, the null reply makes the next line throw,
                    // and both parts stay "unknown".
                    while ((commandReply != null) && (!commandReply.contains("Vision Device Software Version")))
                    {
                      commandReply = reader.readLine();
                    }
                    commandReply = commandReply.replaceAll("<B>", "").replaceAll("</B>", "").trim();
                    StringTokenizer tokenizer = new StringTokenizer (commandReply, ":");
                    tokenizer.nextToken();
                    swVersion = tokenizer.nextToken().trim();
                    // The search for the security line resumes after the version line, so it must
                    // come later in the reply. If it doesn't, the version already read is kept and
                    // security stays "unknown", e.g. "<version>,unknown".
                    commandReply = reader.readLine();
                    while ((commandReply != null) && (!commandReply.contains("Security enabled")))
                    {
                      commandReply = reader.readLine();
                    }
                    commandReply = commandReply.replaceAll("<B>", "").replaceAll("</B>", "").trim();
                    tokenizer = new StringTokenizer (commandReply, ":");
                    tokenizer.nextToken();
                    security = tokenizer.nextToken().trim(); 
                    // A value such as "yes" is neither true nor false and is returned unchanged;
                    // main lowercases it.
                    if (security.equalsIgnoreCase("false"))
                    {
                      security = "disabled";
                    }
                    else if (security.equalsIgnoreCase("true"))
                    {
                      security = "enabled";
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                }
            }
            if (inStreamReader != null)
            {
                try
                {
                    inStreamReader.close();
                }
                catch (Exception e)
                {
                }
            }
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (Exception e)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        
        // A version that itself contains a comma would be cut when main splits this string on
        // commas.
        return swVersion + "," + security;
    }
    
    /**
     * Maps the exact strings "8" and "10" to "19" to model names. Everything else, including "08"
     * or " 8", returns "-1", which the caller treats as an unknown model.
     */
    public static String convertModelNumberToModelName (String modelNumber)
    {
        // The checks are independent and at most one can match, so the order of the assignments
        // does not matter.
        String modelName = "-1";
        if (modelNumber.equals("8"  )) modelName = "A30/T4x";
        if (modelNumber.equals("10")) modelName = "P10";
        if (modelNumber.equals("11")) modelName = "P11";
        if (modelNumber.equals("12")) modelName = "P12";
        if (modelNumber.equals("13")) modelName = "P13";
        if (modelNumber.equals("14")) modelName = "P14";
        if (modelNumber.equals("15")) modelName = "P15";
        if (modelNumber.equals("16")) modelName = "P16";
        if (modelNumber.equals("17")) modelName = "P17";
        if (modelNumber.equals("18")) modelName = "P18";
        if (modelNumber.equals("19")) modelName = "P19";
        
        return modelName;
    }
}
