/*
 * Extends the inherited setting request with a file path from getAuthenticationTableFilePath and a
 * validate pass that screens telephone-number columns against ngTelNumberList. The constructor
 * sets startLineNumber_ to 2, so the first counted line is never checked. validate skips "#" lines
 * without counting them. For each counted line in range, it rejects the line if field 4 is
 * prohibited while field 3 is "0", or if field 5 is prohibited. Each rejection is logged and
 * checking goes on. The result is false when any error was flagged or the inherited validate
 * failed.
 */
package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * Request for Certification
 *
 */
public class Certify2Request extends AbstractSettingRequest {

    /**
     * Constructor
     * @param name A name to identify the target PA
     */
    public Certify2Request(String name) {
        super(name);
        postWord_ = "gMsettSipAuthTableBtmPost";
        // Counting starts at 1 after comment lines are dropped, so 2 leaves the first counted line
        // out of the checks in validate.
        startLineNumber_ = 2;
    }
    

    /**
     * Returns a path of the CSV file
     * @param telNumber A telephone number of the target PAL
     */
    @Override
    protected String getCsvFilePath(String telNumber) {
        MyProperties myProperties = MyProperties.getInstance();
        return myProperties.getAuthenticationTableFilePath(telNumber);
    }
    

    /**
     * Returns a name of this setting in Japanese
     * @return a name of this setting in Japanese
     */
    @Override
    protected String getJapaneseName() {
        return "発信者番号の認証の設定";
    }
    

    /**
     * Validates the content of CSV file
     * @param telNumber A telephone number of the target PAL
     * @return true if valid, false if not
     */
    @Override
    public boolean validate(String telNumber) {
        // The base result is kept rather than returned early, so this file's own errors are still
        // logged when the inherited checks fail.
        boolean baseValid = super.validate(telNumber);
        
        MyProperties myProperties = MyProperties.getInstance();
        String[] entityNames = myProperties.getRequestParameterNames(name_);
     
        String csvFilePath = getCsvFilePath(telNumber);
        File csvFile = new File(csvFilePath);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(csvFile));
            String lineStr = reader.readLine();
            
            int lineNumber = 1;
            String[] entityValues = null;
            while (lineStr != null) {
                if (lineStr.startsWith("#")) { // ignore as a comment
                    // Comment lines do not advance lineNumber, so messages and the start/end
                    // bounds refer to counted lines only.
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
                    entityValues = lineStr.split(",", entityNames.length);

                    // validate Selected telephone number is not a prohibited one
                    if (entityValues.length > 4 && entityValues[2].equals("0") && containsTelNumber(entityValues[3], ngTelNumberList)) {
                        // Reached only when the line split into at least five fields, field 3 is
                        // exactly "0" and field 4 is listed; since split caps the count at
                        // entityNames.length, fewer than five names means neither check ever
                        // fires.
                        hasError_ = true;    
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber));                         
                        message.append("行目の有効行の，4番目の");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.ngtelnum"));
                        message.append(" (=").append(entityValues[3]).append(")");
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());

                        // The next line is read here because continue bypasses the shared read at
                        // the loop end; lineNumber must rise too or later messages would name the
                        // wrong line.
                        lineStr = reader.readLine();
                        lineNumber++;
                        continue;           
                    }

                    // validate Additional telephone number is not a prohibited one
                    if (entityValues.length > 4 && containsTelNumber(entityValues[4], ngTelNumberList)) { 
                        // Field 5 is screened whatever field 3 holds, as long as the line has at
                        // least five fields.
                        hasError_ = true;    
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber));                         
                        message.append("行目の有効行の，5番目の");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.ngtelnum"));
                        message.append(" (=").append(entityValues[4]).append(")");
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());

                        lineStr = reader.readLine();
                        lineNumber++;
                        continue;           
                    }
                } // Start/End Line check

                // read next line
                lineStr = reader.readLine();
                lineNumber++;
            }
        } catch (IOException e) {
            // A failure to open or read stops all checking and reports false.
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
                // A return in finally replaces any value from the try block, so a close failure
                // also yields false.
                hasError_ = true;
                StringBuffer errorMessage = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
                errorMessage.append(" (").append(csvFilePath).append(")");
                
                publicLog_.error(errorMessage.toString());
                logger__.warn(errorMessage.toString());
                return false;
            }
        }
        
        // Any line-level error makes the result false; only when none was flagged does the
        // inherited result decide.
        if (hasError_) {
            return false;
        }
        
        return baseValid;
    }
    
}
