/*
 * Checks and converts the CSV record that configures automatic firmware updates for one target.
 * validate first runs the inherited checks, then reads the file from getCsvFilePath and matches
 * each field of the in-range, non-comment line against regexes from MyProperties. It then checks
 * the URL's form and length and rejects any second data line. Every error is written to both
 * publicLog_ and logger__ and sets hasError_. csvToEntity turns one record into four values: the
 * flag and URL as given, plus hour and minute cut from the first four characters of the time
 * field.
 */
package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * Request for Autoupdate
 *
 */
public class AutoupdateRequest extends AbstractPhase2SettingRequest {

    /** update URL's max length in bytes */
    private static final int MAX_URI_LENGTH = 128;

    /**
     * Constructor
     * @param name A name to identify the target PA
     */
    public AutoupdateRequest(String name) {
        super(name);
        // Set after super(name) so it replaces any value the superclass constructor left in
        // postWord_.
        postWord_ = "gMmntUploadAutoPost";
    }
    

    /**
     * Returns a name of this setting in Japanese
     * @return a name of this setting in Japanese
     */
    @Override
    protected String getJapaneseName() {
        return "自動ファームウェア更新の設定";
    }
    

    /**
     * Validates the content of CSV file
     * @param telNumber A telephone number of the target PAL
     * @return true if valid, false if not
     */
    @Override
    public boolean validate(String telNumber) {
        boolean baseValid = super.validate(telNumber);
        // Returns at once when the inherited validation fails, so in that case the CSV file is
        // never opened.
        if (!baseValid) {
            return false;
        }
        
        MyProperties myProperties = MyProperties.getInstance();
        String[] entityNames = myProperties.getRequestParameterNames(name_);
        // Parallel to entityNames by index; the loop below reads regexStrs[i] for every split
        // value, so there must be at least as many regexes as values on a line.
        String[] regexStrs = myProperties.getRequestParameterRegexes(name_);
     
        String csvFilePath = getCsvFilePath(telNumber);
        File csvFile = new File(csvFilePath);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(csvFile));
            String lineStr = reader.readLine();
            
            // Counts only non-comment lines, because comment lines skip the increment; messages
            // and the start/end bounds both use this count.
            int lineNumber = 1;
            String[] entityValues = null;
            Matcher matcher = null;
            while (lineStr != null) {
                if (lineStr.startsWith("#")) { // ignore as a comment
                    lineStr = reader.readLine();
                    continue;
                }
                
                // Start/End Line check
                if (!(startLineNumber_ > 0 && lineNumber < startLineNumber_)
                        && !(endLineNumber_ > 0 && lineNumber > endLineNumber_)) {
                    if (logger__.isEnabledFor(Level.DEBUG)) {
                        logger__.debug("lineStr: " + lineStr);
                    }

                    // split lineStr by ","
                    entityValues = lineStr.split(",", (entityNames.length - 1)); // a 3rd parameter may contain ","

                    // delete leading/ending whitespace
                    for (int i = 0; i < entityValues.length; i++) {
                        if (entityValues[i] != null && !entityValues[i].isEmpty()) {
                            entityValues[i] = entityValues[i].trim(); 
                        }
                    }

                    // With limit entityNames.length - 1, four names give at most three values, and
                    // the last keeps any extra commas: "a,b,c,d" yields "a", "b", "c,d".
                    for (int i = 0; i < entityValues.length; i++) {
                        // entity check
                        String regexStr =  regexStrs[i].replaceAll("@", ","); 
                        // Property regexes store commas as "@", which are turned back just above;
                        // matches() requires the whole trimmed value to fit the pattern.
                        Pattern pattern = Pattern.compile(regexStr);
                        matcher = pattern.matcher(entityValues[i].trim()); 
                        if (!matcher.matches()) {
                            // A mismatch marks the request as failed and not continuable, but the
                            // remaining fields and the URL are still checked.
                            hasError_ = true;    
                            continuable_ = false;
                            StringBuffer message = new StringBuffer();
                            message.append(Integer.toString(lineNumber));                         
                            message.append("行目の有効行の，");
                            message.append(Integer.toString(i + 1)).append("番目の");
                            message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
                            message.append(" (=").append(entityValues[i].trim()).append(")");
                            publicLog_.error(message.toString());
                            logger__.warn(message.toString());
                        }
                       
                        // logging                         
                        if (logger__.isEnabledFor(Level.DEBUG)) {
                            if (i < entityNames.length) {
                                logger__.debug("[Name] " + entityNames[i] + ", [Value] " + entityValues[i]);
                            }
                        }
                    } //  end of for

                    try {
                        // The URL check runs even when a regex check above already failed for this
                        // line.
                        URI uri = new URI(entityValues[CSV_URL]);
                        URL url = uri.toURL(); // split a hostname and path 
                        if (url.getPath().length() == 0) { // append "/" when the path didn't exist 
                            entityValues[CSV_URL] = entityValues[CSV_URL] + "/";
                        }
                        // Length is measured after the slash is added, so a host-only URL of 128
                        // characters becomes 129 and is rejected.
                        if (entityValues[CSV_URL].length() > MAX_URI_LENGTH) { // update URL's length more than 128bytes
                            hasError_ = true;    
                            StringBuffer message = new StringBuffer();
                            message.append(Integer.toString(lineNumber));                         
                            message.append("行目の有効行の，2番目の値が");
                            message.append(errMsgDef_.getProperty("errmsg.args.range"));
                            message.append(" (=").append(entityValues[CSV_URL]).append(")");
                            message.append(" (").append(entityValues[CSV_URL].length()).append("bytes)");
                            
                            publicLog_.error(message.toString());
                            logger__.warn(message.toString());
                            
                            // The next line is read here because continue bypasses the shared read
                            // at the loop end; this also skips the one-data-line check for this
                            // line.
                            lineStr = reader.readLine();
                            lineNumber++;
                            continue; //     Check the following lines as well.
                        } // otherwise (length <= MAX_URI_LENGTH)  goes normally 
                                                
                    } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
                        // toURL throws IllegalArgumentException for a URI that is not absolute and
                        // MalformedURLException when no handler fits the scheme; each case is
                        // reported as a bad second value, and checking moves on.
                        hasError_ = true;
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber));                         
                        message.append("行目の有効行の，2番目の");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
                        message.append(" (=").append(entityValues[CSV_URL]).append(")");
                        
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());
                        
                        lineStr = reader.readLine();
                        lineNumber++;
                        continue; //     Check the following lines as well.
                    }
                    

                    // Only the first counted line may hold data; a later in-range line that gets
                    // past the URL step stops validation here. Lines rejected above are still
                    // logged one by one.
                    if (lineNumber > 1) {
                        // only 1 line of a timer data can be put in the CSV file
                        hasError_ = true;
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber));                         
                        message.append("行目の有効行の，");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
                        message.append(" (=").append(lineStr).append(")");
                        
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());
                        // Returning inside try still runs finally, which closes the reader.
                        return false;
                    }
                } // Start/End Line check

                // read next line
                lineStr = reader.readLine();
                lineNumber++;
            }
        } catch (IOException e) {
            hasError_ = true;
            StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
            errorMessage.append(" (").append(csvFilePath).append(")");
            
            publicLog_.error(errorMessage.toString());
            logger__.warn(errorMessage.toString());
            return false;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                hasError_ = true;
                StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
                errorMessage.append(" (").append(csvFilePath).append(")");
                
                publicLog_.error(errorMessage.toString());
                logger__.warn(errorMessage.toString());
                // A return in finally replaces any value from the try block, so a close failure
                // also yields false.
                return false;
            }
        }
        
        // hasError_ collects regex, URL and length errors that did not return early.
        if (hasError_) {
            return false;
        }
        
        return true;
    }


    /**
     * Change the parameter format from a CSV record to an entity
     * @param line A target record to be changed its format to an entity
     * @return An entity
     */
    @Override
    protected String[] csvToEntity(String line) {
        
        // The output has four slots ordered by the WM_ constants; the input split uses NUM_CSV, so
        // the time field keeps any commas.
        String[] tmp = new String[NUM_WM];
        
        String[] entity = line.split(",", NUM_CSV); // split, including blank
        
        // delete preceding / succeceding whitespace
        for (int i = 0; i < entity.length; i++) {
            if (entity[i] != null && !entity[i].isEmpty()) {
                entity[i] = entity[i].trim(); 
            }
        }
        
        // Copies the flag and URL unchanged, since CSV_VALID/CSV_URL and WM_VALID/WM_URL share
        // positions 0 and 1.
        System.arraycopy(entity, 0, tmp, 0, 2);
        // Requires three fields and a time field of at least four characters, or indexing or
        // substring throws; e.g. "0130" gives hour "01" and minute "30".
        tmp[WM_HOUR] = entity[CSV_TIME].substring(posBeginHour, posEndHour);
        tmp[WM_MINUTE] = entity[CSV_TIME].substring(posBeginMin, posEndMin);
        
        return tmp;
    }
    
    
    /**
     * Character ranges of the time field: [0,2) is the hour, [2,4) the minute.
     */
    private static final int posBeginHour = 0;
    private static final int posEndHour = 2;
    private static final int posBeginMin = 2;
    private static final int posEndMin = 4;
    
    /**
     * Column positions in a split CSV record.
     */
    private static final int CSV_VALID = 0;
    private static final int CSV_URL = 1;
    private static final int CSV_TIME = 2;

    
    // WebManager post parameters
    private static final int WM_VALID = 0; // 0 / 1
    private static final int WM_URL = 1;
    private static final int WM_HOUR = 2;      // hh
    private static final int WM_MINUTE = 3;      // mm

    /**
     * Size of the output entity and split limit for the CSV record in csvToEntity.
     */
    private static final int NUM_WM = 4;
    private static final int NUM_CSV = 3;
    
}
