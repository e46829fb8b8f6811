package valrabex.tool.pkgdist.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

import valrabex.tool.pkgdist.MyProperties;

/**
 * Request for SIP Call 
 *
 */
public class CallRequest extends AbstractSettingRequest {

    /**
     * Constructor
     * @param name A name to identify the target PA
     */
    public CallRequest(String name) {
        super(name);
        postWord_ = "gMsettSipQoSTableBtmPost";
    }
    

    /**
     * Returns a path of the CSV file
     * @param telNumber A telephone number of the target PAL
     */
    @Override
    protected String getCsvFilePath(String telNumber) {
        MyProperties myProperties = MyProperties.getInstance();
        return myProperties.getQosTableFilePath(telNumber);
    }
    

    /**
     * Returns a name of this setting in Japanese
     * @return a name of this setting in Japanese
     */
    @Override
    protected String getJapaneseName() {
        return "TCPストリーム用発信テーブルの設定";
    }
    

    /**
     * Validates the content of CSV file
     * @param telNumber A telephone number of the target PAL
     * @return true if valid, false if not
     */
    @Override
    public boolean validate(String telNumber) {
        // The base result is kept but not acted on yet, so every row is still checked and logged.
        // It decides the result only when no row error is found.
        boolean baseValid = super.validate(telNumber);
        
        MyProperties myProperties = MyProperties.getInstance();
        String[] entityNames = myProperties.getRequestParameterNames(name_);
     
        String csvFilePath = getCsvFilePath(telNumber);
        File csvFile = new File(csvFilePath);
        // for group check, ex) <groupId, "<tel1>&<tel2>">
        Map<String, String> telNumberMap = new HashMap<String, String>();
        // The map above ties each group id to its ordered "primary&secondary" pair. Group "0" is
        // never stored.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(csvFile));
            String lineStr = reader.readLine();
            
            // Counts only non-comment lines, so the start/end range and the row numbers in
            // messages refer to the Nth non-comment line.
            int lineNumber = 1;
            String[] entityValues = null;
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
                    entityValues = lineStr.split(",", entityNames.length);

                    // item number check
                    if (entityNames.length != entityValues.length) {
                        // With limit N the split never yields more than N fields, so only a line
                        // with too few fields lands here. Extra commas stay inside the last field.
                        // Trailing empty fields are kept, so "a,b," counts as three. The indexes
                        // 2, 6, 7 and 8 used below need at least nine names.
                        hasError_ = true;
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber)); 
                        message.append("行目の有効行の，");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.format"));
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());

                        // Every early continue reads the next line and advances the counter
                        // itself, because it skips the read at the bottom of the loop.
                        lineStr = reader.readLine();
                        lineNumber++;
                        continue;
                    } 

                    // broadcast address is not allowed
                    if (entityValues[2].equals("255.255.255.255")) {
                        hasError_ = true;    
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber));                         
                        message.append("行目の有効行の，3番目の");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.param"));
                        message.append(" (=").append(entityValues[2]).append(")");
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());

                        lineStr = reader.readLine();
                        lineNumber++;
                        continue;           
                    }

                    // primary/secondary cannot be same
                    if (entityValues[6].equals(entityValues[7])) {
                        // Fields 7 and 8 are compared as plain, untrimmed strings.
                        hasError_ = true;    
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber));                         
                        message.append("行目の有効行の，");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.reserve"));
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());

                        lineStr = reader.readLine();
                        lineNumber++;
                        continue;           
                    }

                    // validate Primary telephone number is not a prohibited one
                    if (containsTelNumber(entityValues[6], ngTelNumberList)) { 
                        // The primary is checked first. A line with both numbers prohibited
                        // reports only the primary.
                        hasError_ = true;    
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber));                         
                        message.append("行目の有効行の，7番目の");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.ngtelnum"));
                        message.append(" (=").append(entityValues[6]).append(")");
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());

                        lineStr = reader.readLine();
                        lineNumber++;
                        continue;           
                    }

                    // validate Secondary telephone number is not a prohibited one
                    if (containsTelNumber(entityValues[7], ngTelNumberList)) { 
                        hasError_ = true;    
                        StringBuffer message = new StringBuffer();
                        message.append(Integer.toString(lineNumber));                         
                        message.append("行目の有効行の，8番目の");
                        message.append(errMsgDef_.getProperty("errmsg.request.csv.ngtelnum"));
                        message.append(" (=").append(entityValues[7]).append(")");
                        publicLog_.error(message.toString());
                        logger__.warn(message.toString());

                        lineStr = reader.readLine();
                        lineNumber++;
                        continue;           
                    }

                    // check pairs of telNumbers for groupId
                    String groupNumber = entityValues[8];
                    // make a set of Primary & Secondary telephone numbers
                    StringBuffer telNumberSet = new StringBuffer(entityValues[6]);
                    // The pair is ordered, so "2&3" and "3&2" differ for both checks below.
                    telNumberSet.append("&").append(entityValues[7]);                // ex) "2&3"

                    // no check for groupId = 0
                    if (groupNumber.equals("0")) {
                        // Group "0" lines are never stored. Their pairs may repeat freely and
                        // never block other groups.
                        lineStr = reader.readLine();
                        lineNumber++;
                        continue;
                    } 

                    // if there is the groupId in the map you have added before
                    if (telNumberMap.containsKey(groupNumber)) { 
                        // A group's first accepted line fixes its pair, and every later line of
                        // that group must repeat it exactly. Lines rejected earlier never enter
                        // the map.
                        String registeredTelNumber = telNumberMap.get(groupNumber); // ex) "2&3"

                        if (!registeredTelNumber.equals(telNumberSet.toString())) {  // for error
                            hasError_ = true;    
                            StringBuffer message = new StringBuffer();
                            message.append(Integer.toString(lineNumber));                         
                            message.append("行目の有効行の，");
                            message.append(errMsgDef_.getProperty("errmsg.request.csv.group"));
                            publicLog_.error(message.toString());
                            logger__.warn(message.toString());

                            lineStr = reader.readLine();
                            lineNumber++;
                            continue;      
                        } // end of if (registeredTelNumber != telNumberSet) { // for error

                    // otherwise
                    } else { 
                        // if there are the same telNumbers in the map you have added before
                        if (telNumberMap.containsValue(telNumberSet.toString())) {

                            // A new group may not reuse a pair already held by another group.
                            // containsValue scans all stored pairs.
                            hasError_ = true;    
                            StringBuffer message = new StringBuffer();
                            message.append(Integer.toString(lineNumber));                         
                            message.append("行目の有効行の，");
                            message.append(errMsgDef_.getProperty("errmsg.request.csv.duplex"));
                            publicLog_.error(message.toString());
                            logger__.warn(message.toString());

                            lineStr = reader.readLine();
                            lineNumber++;
                            continue;          
                        } // end of if (telNumberMap.containsValue(telNumberSet)) {

                        // the tel numbers of this group have not been added, and others have not had the tel numbers either.
                        // This is a normal case  -> add it to map
                        telNumberMap.put(groupNumber, telNumberSet.toString());              // ex) <"3","2&3">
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
                return false;
            }
        }
        
        // Any row error makes the result false. Otherwise the base result decides.
        if (hasError_) {
            return false;
        }
        
        return baseValid;
    }
    
}
