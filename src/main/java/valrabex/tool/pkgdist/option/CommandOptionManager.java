/*
 * Turns the tool's command-line arguments into a shared map from single-letter option keys to
 * values, then checks that map against per-kind rules read from MyProperties: which options a kind
 * allows, their defaults, types, numeric or hexadecimal address ranges and enum lists. One lazily
 * created instance holds the map, so putAll must run before the getters or validate, and validate
 * writes defaults into the same map that later getters read. Telephone targets come either from a
 * list file given by -l or from a single number given by -t, and each is filtered by a format rule
 * and a fixed deny list. Errors are written both to the lazily fetched PublicLog and to the log4j
 * logger, using messages looked up in the error definition properties.
 */
package valrabex.tool.pkgdist.option;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import valrabex.tool.pkgdist.MyProperties;
import valrabex.tool.pkgdist.PackageDistributionTool;
import valrabex.tool.pkgdist.PublicLog;

/**
 * Holds parsed options for the whole run as a singleton, so every caller of getInstance sees the
 * same map.
 */
public class CommandOptionManager
{
    /**
     * Keys are option names without the leading dash: putAll stores "-k 3" under the key "k".
     */
    private static final String KEY_PROPERTY_FILE_PATH = "prop";
    private static final String KEY_KIND_NUMBER = "k";
    private static final String KEY_LAN_ADDRESS = "i";
    private static final String KEY_ENTRY_NUMBER = "e";
    private static final String KEY_TEL_LIST_FILE = "l";
    private static final String KEY_TEL_NUMBER = "t";
    private static final String KEY_PARENT_DIRECTORY = "m";
    private static final String KEY_FIRMWARE_FILE = "f";
    private static final String KEY_PARAMETER_ACQUIRE = "o";
    private static final String KEY_PARAMETER_DISTRIBUTE = "c";
    private static final String KEY_QOSTABLE_FILE = "q";
    private static final String KEY_RECEIVETABLE_FILE = "r";
    private static final String KEY_CERTIFY_FILE = "a";
    private static final String KEY_FIRMWARE_VERSION = "v";
    private static final String KEY_DESTINATION_IP_ADDRESS = "d";
    private static final String KEY_DESTINATION_PORT_NUMBER = "p";
    private static final String KEY_BANDWIDTH = "b";
    private static final String KEY_SIP_BYE = "s";
    private static final String KEY_SETTING_FILE = "x";

    /**
     * Compared against MyProperties.getType in validate to choose the check, and a type outside
     * these four gets no value check at all.
     */
    private static final String TYPE_NUMERIC = "numeric";
    private static final String TYPE_IPADDRESS = "ipaddress";
    private static final String TYPE_TEXT = "text";
    private static final String TYPE_ENUM = "enum";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CommandOptionManager optionManager__;

    /**
     * Maps option key to its raw argument; putAll keeps the first value given for a key, and
     * validate adds defaults for allowed options that were left out.
     */
    private final Map<String, String> commandOptionMap_;

    /**
     * Message texts looked up by keys such as "errmsg.args.invalid" and "errmsg.args.range" when
     * building error output.
     */
    private final Properties errMsgDef_;

    /**
     * Fetched from PublicLog.getInstance just before its first use in whichever error path runs
     * first.
     */
    private PublicLog publicLog_;

    /**
     * Static but assigned in the constructor, so it is only usable after the first getInstance
     * call.
     */
    private static Logger logger__;

    /**
     * Empties the map, including defaults added by validate, which lets a later putAll store fresh
     * values because putAll skips keys that are already present.
     */
    public void clearCommandOptionMap() {

       commandOptionMap_.clear();
    }


    /**
     * Maximum length of the -f and -c values checked in validate: a 31-character value passes and
     * a 32-character one fails.
     */
    private final int MAX_FILENAME_LEN = 31;

    /**
     * Reads the error definitions and logger from PackageDistributionTool, so those must already
     * be set up before the first getInstance call.
     */
    private CommandOptionManager()
    {
        commandOptionMap_ = new HashMap<String, String>();
        errMsgDef_ = PackageDistributionTool.getErrorMessageDefinition();
        logger__ = PackageDistributionTool.getLogger();
    }

    public static CommandOptionManager getInstance()
    {
        if (optionManager__ == null) {
            optionManager__ = new CommandOptionManager();

            if (logger__.isEnabledFor(Level.TRACE)) {
                logger__.trace("New-Instance is created. (CommandOptionManager)");
            }
        }

        return optionManager__;
    }

    public String getPointedPropertyPath() {

        return commandOptionMap_.get(KEY_PROPERTY_FILE_PATH);
    }

    /**
     * Returns -1 when "k" is missing or not an integer, because Integer.parseInt throws
     * NumberFormatException for null as well as for text like "abc"; the failure is logged at
     * error level only.
     */
    public int getKindNumber() {
        String kindNumberStr = commandOptionMap_.get(KEY_KIND_NUMBER);
        if (logger__.isEnabledFor(Level.DEBUG)) {
            logger__.debug("kindNumberStr = " + kindNumberStr);
        }

        int kindNumber = -1;

        try {
            kindNumber = Integer.parseInt(kindNumberStr);
        } catch (NumberFormatException ex) {
            logger__.error(ex.getMessage() + " (kindNumberStr: " + kindNumberStr
                           + ")");
        }

        return kindNumber;
    }

    public String getLanAddress() {
        return commandOptionMap_.get(KEY_LAN_ADDRESS);
    }

    public String getEntryNumber() {
        return commandOptionMap_.get(KEY_ENTRY_NUMBER);
    }

    /**
     * Builds the list of target numbers, preferring the -l file over -t. It returns null when
     * neither option is set or when the file cannot be read, and an empty list when the single -t
     * number fails validate4TelNumber.
     */
    public List<String> getTelList() {
        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace(">>> CommandOptionManager#getTelList() START!");
        }

        List<String> telList = null;

        String telListFile = commandOptionMap_.get(KEY_TEL_LIST_FILE);
        if (logger__.isEnabledFor(Level.DEBUG)) {
            logger__.debug("telListFile = " + telListFile);
        }

        // -t is consulted only when -l is absent or empty, so a non-empty -l always wins even if
        // -t is also given.
        if( (telListFile == null) || telListFile.isEmpty() ) {
            String telNumber = commandOptionMap_.get(KEY_TEL_NUMBER);
            if( (telNumber == null) || telNumber.isEmpty() ) {
                return null;
            }

            // An invalid -t yields an empty list rather than null, which lets callers tell a
            // rejected number apart from an absent one.
            telList = new ArrayList<String>(1);
            if( validate4TelNumber(telNumber) ) {
                telList.add(telNumber);
            }
            else {
                if (logger__.isEnabledFor(Level.DEBUG)) {
                    logger__.debug("TelNumber is invalid. (" + telNumber + ")");   
                }
            }

            if (logger__.isEnabledFor(Level.DEBUG)) {
                logger__.debug("telList[t] = " + telList);
            }
        }
        else
        {

            // Each line of the file is one candidate number, read as-is with no trimming, so a
            // line with a trailing space fails the pattern.
            BufferedReader in = null;

            try {
                in = new BufferedReader(new FileReader(telListFile));
    
                telList = new ArrayList<String>();
    
                String telNumber = in.readLine();
                while (telNumber != null) {
                    // Keeps the first valid occurrence of each number: lines "123", "123", "#1"
                    // give [123, #1]. A duplicate falls into the else branch and is logged with
                    // the same "invalid" debug text.
                    if( validate4TelNumber(telNumber) && 
                            !telList.contains(telNumber) ) {
                        telList.add(telNumber);
                    }
                    else {
                        if (logger__.isEnabledFor(Level.DEBUG)) {
                            logger__.debug("TelNumber is invalid. (" + telNumber + ")");   
                        }
                    }
    
                    telNumber = in.readLine();
                }
    
                if (logger__.isEnabledFor(Level.DEBUG)) {
                    logger__.debug("telList[l] = " + telList);
                }
            } catch (FileNotFoundException ex) {
                // A missing list file discards the whole list and returns null rather than an
                // empty list.
                StringBuffer message = new StringBuffer(errMsgDef_
                        .getProperty("errmsg.property.file.exist"));
                message.append(" (").append(telListFile).append(")");
                if (publicLog_ == null) {
                    publicLog_ = PublicLog.getInstance();
                }
                publicLog_.error(message.toString());
                logger__.error(message.toString());
                telList = null;
            } catch (IOException ex) {
                StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
                message.append(" (").append(telListFile).append(")");
                if (publicLog_ == null) {
                    publicLog_ = PublicLog.getInstance();
                }
                publicLog_.error(message.toString());
                logger__.error(message.toString());
                telList = null;
            }
            finally {
                // Closing runs whether or not reading failed, and a close failure also sets the
                // result to null, discarding a list that had been read completely.
                try {
                    if(in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    StringBuffer message = new StringBuffer(errMsgDef_.getProperty("errmsg.io.file"));
                    message.append(" (").append(telListFile).append(")");

                    if (publicLog_ == null) {
                        publicLog_ = PublicLog.getInstance();
                    }
                    publicLog_.error(message.toString());
                    logger__.error(message.toString());

                    telList = null;
                }
            }
        }

        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace("<<< CommandOptionManager#getTelList() END!");
        }

        return telList;
    }

    public String getParentDirectory() {
        return commandOptionMap_.get(KEY_PARENT_DIRECTORY);
    }

    public String getFirmwareFilePath() {
        return commandOptionMap_.get(KEY_FIRMWARE_FILE);
    }

    public String getAcquisitionParameterFilePath() {
        return commandOptionMap_.get(KEY_PARAMETER_ACQUIRE);
    }

    public String getDistributionParameterFilePath() {
        return commandOptionMap_.get(KEY_PARAMETER_DISTRIBUTE);
    }

    public String getQosTableFilePath() {
        return commandOptionMap_.get(KEY_QOSTABLE_FILE);
    }

    public String getReceiveTableFilePath() {
        return commandOptionMap_.get(KEY_RECEIVETABLE_FILE);
    }

    public String getAuthenticationTableFilePath() {
        return commandOptionMap_.get(KEY_CERTIFY_FILE);
    }

    public String getSettingFilePath() {
        return commandOptionMap_.get(KEY_SETTING_FILE);
    }

    public String getFirmwareVersionFilePath() {
        return commandOptionMap_.get(KEY_FIRMWARE_VERSION);
    }

    public String getDestinationIpAddress() {
        return commandOptionMap_.get(KEY_DESTINATION_IP_ADDRESS);
    }

    public String getDestinationPortNumber() {
        return commandOptionMap_.get(KEY_DESTINATION_PORT_NUMBER);
    }

    public String getBandwidth() {
        return commandOptionMap_.get(KEY_BANDWIDTH);
    }

    /**
     * Expects strict "-option value" pairs. For {"-k","3","-t","123"} it stores k=3 and t=123 and
     * returns true; for {"-k"} or {"3"} it returns false. The token after an option is always
     * taken as its value, so {"-k","-t"} stores k="-t".
     */
    public boolean putAll(String[] args) {
        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace(">>> CommandOptionManager#putAll() START!");
        }

        for (int i = 0; i < args.length; i++) {

            // Only even positions are checked for the dash, because the loop steps over each
            // value.
            if (!args[i].startsWith("-")) {
                return false;
            }

            if (logger__.isEnabledFor(Level.DEBUG)) {
                logger__.debug("[" + (i + 1) + "] Option is found." + "("
                               + args[i] + ")");
                if (i < (args.length - 1)) {
                    logger__.debug("Next-argument is " + args[i + 1] + ".");
                }
            }

            // An option in the last position has no value, and this stops the parse with false.
            if (i >= (args.length - 1)) {
                return false;
            }

            String option = args[i].substring(1);

            // Repeats of an option are ignored here, so only the first value counts;
            // getDuplicatedOptions and the -k count in getInvalidOptionsByKind report repeats from
            // the raw args instead.
            if (!commandOptionMap_.containsKey(option)) {
                String argument = args[i + 1];
                logger__.info("[option] " + option + ", [argument] "+ argument);
                commandOptionMap_.put(option, argument);
            }

            // Skips the value just consumed so the next iteration lands on the next option.
            i++;
        }

        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace("<<< CommandOptionManager#putAll() END!");
        }

        return true;
    }

    /**
     * Returns the stored options that the kind does not allow, plus "k" when -k was given more
     * than once, or null when there are none. It also returns null when the kind has no option
     * list. The keys "k" and "prop" are always allowed.
     */
    public ArrayList<String> getInvalidOptionsByKind(String[] args, int kindNumber) {

        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace(">>> CommandOptionManager#getInvalidateOptions() START!");
        }

        MyProperties myProperties = MyProperties.getInstance();
        String[] options = myProperties.getOptions(kindNumber);
        if ((options == null) || (options.length == 0)) {
            if (logger__.isEnabledFor(Level.DEBUG)) {
                logger__.debug("Usable-Option is zero. (kind:" + kindNumber
                               + ")");
            }

            return null;
        }

        ArrayList<String> errorOptions = new ArrayList<String>();

        Iterator<String> itr = commandOptionMap_.keySet().iterator();
        while (itr.hasNext()) {
            String option = itr.next();
            if (KEY_KIND_NUMBER.equals(option) || KEY_PROPERTY_FILE_PATH.equals(option)) {
                continue;
            }

            // Linear search; i reaches options.length only when the option is not in the allowed
            // list.
            int i = 0;
            for (i = 0; i < options.length; i++) {
                if (options[i].equals(option)) {
                    break;
                }
            }

            if (i == options.length) {
                errorOptions.add(option);
            }
        }


        // A repeated -k cannot be seen in the map because putAll keeps only the first one, so the
        // raw args are counted, matching only the exact token "-k".
        int cntK = 0;
        for( int i = 0; i < args.length; i++ ) {
            if( args[i].equals("-" + KEY_KIND_NUMBER) ) {
                cntK++;
            }
        }


        if( cntK >= 2 ) {
            errorOptions.add(KEY_KIND_NUMBER);
        }

        if (errorOptions.size() > 0) {
            return errorOptions;
        }

        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace("<<< CommandOptionManager#getInvalidateOptions() END!");
        }

        return null;
    }

    /**
     * Reports every dash-prefixed token that has already been seen, keeping the dash and repeating
     * it on each further occurrence: {"-t","1","-t","2","-t","3"} gives ["-t","-t"]. Values
     * beginning with '-' are counted as well, and null is returned when nothing repeats.
     */
    public ArrayList<String> getDuplicatedOptions(String[] args) {

        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace(">>> CommandOptionManager#getDuplicatedOptions() START!");
        }

        HashSet<String> optionSet = new HashSet<String>(20);
        ArrayList<String> duplicatedOptions = new ArrayList<String>(100);

        for (int i = 0; i < args.length; i++) {

            if (args[i].startsWith("-")) {
                if (optionSet.contains(args[i])) {
                    duplicatedOptions.add(args[i]);
                }
                else {
                    optionSet.add(args[i]);
                }
            }
        }

        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace("<<< CommandOptionManager#getDuplicatedOptions() END!");
        }

        return (duplicatedOptions.size() > 0 ? duplicatedOptions : null);
    }

    /**
     * Checks the kind range, then, for each option the kind allows in MyProperties order, fills in
     * a default or fails, applies the file-name length limit, and checks the value by its declared
     * type. It returns false at the first failure, so later options are left unchecked and
     * undefaulted.
     */
    public boolean validate(int kindNumber) {
        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace(">>> CommandOptionManager#validate() START!");
        }

        MyProperties myProperties = MyProperties.getInstance();

        // The kind's own limits are stored under the option key "k" in MyProperties.
        int maxKind = Integer.parseInt(myProperties
                        .getUpperLimit(KEY_KIND_NUMBER));
        int minKind = Integer.parseInt(myProperties
                        .getLowerLimit(KEY_KIND_NUMBER));
        // Accepts only minKind <= kindNumber <= maxKind, inclusive at both ends.
        if ((!(maxKind >= kindNumber)) || (!(kindNumber >= minKind))) {
            return false;
        }
        String[] options = myProperties.getOptions(kindNumber);
        if ((options == null) || (options.length == 0)) {
            if (logger__.isEnabledFor(Level.DEBUG)) {
                logger__.debug("Usable-Option is zero. (kind:" + kindNumber
                               + ")");
            }


            // A kind with no allowed options passes without any value checks.
            return true;
        }

        String optionL = commandOptionMap_.get(KEY_TEL_LIST_FILE);
        String optionT = commandOptionMap_.get(KEY_TEL_NUMBER);
        String priorOption = null;

        // Picks which telephone source counts: T only when -t is given and -l is not. Neither
        // given gives L, only L gives L, and both given gives L, matching the preference in
        // getTelList.
        if( (optionL == null || optionL.isEmpty()) &&
                (optionT == null || optionT.isEmpty()) ) {
            priorOption = KEY_TEL_LIST_FILE;
        }
        else if( optionL == null || optionL.isEmpty() ) {
            priorOption = KEY_TEL_NUMBER;
        }
        else if( optionT == null || optionT.isEmpty() ) {
            priorOption = KEY_TEL_LIST_FILE;
        }
        else {
            priorOption = KEY_TEL_LIST_FILE;
        }

        for (int i = 0; i < options.length; i++) {

            String value = commandOptionMap_.get(options[i]);

            // An empty string is treated the same as an absent option and gets the default or an
            // error.
            if( (value == null) || value.isEmpty()) {

                String defaultStr = null;
                // The setting-file default is looked up per kind, for example "x.3" for kind 3,
                // while every other option uses one default for all kinds.
                if(!options[i].equals(KEY_SETTING_FILE)){
                    defaultStr = myProperties.getDefault(options[i]);
                }else{

                    String optionStr = options[i] + "." + String.valueOf(kindNumber);
                    defaultStr = myProperties.getDefault(optionStr);
                }

                if ((defaultStr != null) && !defaultStr.isEmpty()) {
                    // When -t is the chosen source, writing a default -l file would make
                    // getTelList read that file instead of the -t number, so the default is
                    // skipped.
                    if( options[i].equals(KEY_TEL_LIST_FILE) && 
                            priorOption.equals(KEY_TEL_NUMBER) ) {
                        if( logger__.isEnabledFor(Level.DEBUG) ) {
                            logger__.debug("L's default-value is unset. (=" + defaultStr + ")");
                        }
                        continue;
                    }
                    else {
                        value = defaultStr;
                        // Written back into the map so later getters return the default as if it
                        // had been given on the command line.
                        commandOptionMap_.put(options[i], value);
    
                        if (logger__.isEnabledFor(Level.DEBUG)) {
                            logger__.debug("Option added. ===> [option] "
                                    + options[i] + ", [value] "
                                    + commandOptionMap_.get(options[i]));
                        }
                    }
                }
                else {
                    // A missing -m with no default is an error only for kind 2; every other kind
                    // just skips its checks.
                    if( options[i].equals(KEY_PARENT_DIRECTORY) ) {
                        if( kindNumber != 2 ) {
                            continue;
                        }
                        else {
                            String message = errMsgDef_.getProperty("errmsg.args.m.exist");
                            if (publicLog_ == null) {
                                publicLog_ = PublicLog.getInstance();
                            }
                            publicLog_.error(message);
                            logger__.error(message);

                            return false;
                        }
                    } else {
                        // priorOption is T only when -t has a value, so a missing -t always
                        // reaches this continue; the requirement for some number falls on -l,
                        // which fails below when neither option is set and -l has no default.
                        if( options[i].equals(KEY_TEL_NUMBER) && 
                                !priorOption.equals(KEY_TEL_NUMBER) ) {
                            continue;
                        }
                        
                        String message = errMsgDef_
                                .getProperty("errmsg.args.invalid");
                        if (publicLog_ == null) {
                            publicLog_ = PublicLog.getInstance();
                        }
                        publicLog_.error(message);
                        logger__.error(message);
    
                        if (logger__.isEnabledFor(Level.DEBUG)) {
                            logger__.debug(options[i] + "-option is unsetting.");
                        }
    
                        return false;
                    }
                }
            }
            // Only -f and -c are length-limited, and this failure returns false without writing
            // any error message.
            if( (options[i].equals(KEY_FIRMWARE_FILE)||
                    options[i].equals(KEY_PARAMETER_DISTRIBUTE)) && 
                    value.length() > MAX_FILENAME_LEN ) {
                return false;
            }


            // Each allowed option must have a type in MyProperties, or validation fails with
            // "errmsg.args.invalid".
            String typeStr = myProperties.getType(options[i]);

            if ((typeStr == null) || typeStr.isEmpty()) {
                String message = errMsgDef_.getProperty("errmsg.args.invalid");
                if (publicLog_ == null) {
                    publicLog_ = PublicLog.getInstance();
                }
                publicLog_.error(message);
                logger__.error(message);

                if (logger__.isEnabledFor(Level.DEBUG)) {
                    logger__.debug("Option-Type is unknown. ("
                                   + options[i] + ")");
                }

                return false;
            } else if( typeStr.equals(TYPE_NUMERIC) ) {
                // When either limit is missing the numeric value is not parsed at all, so
                // non-numeric text passes in that case.
                String upperLimitStr = myProperties.getUpperLimit(options[i]);
                String lowerLimitStr = myProperties.getLowerLimit(options[i]);
                if( (upperLimitStr == null) || upperLimitStr.isEmpty() || 
                        (lowerLimitStr == null) || lowerLimitStr.isEmpty() ) {
                    logger__.debug("Option-Range is unknown. ("
                            + options[i] + ")");
                    continue;
                }
                else {
                    try {
                        // With limits 1 and 10, "11" fails with "errmsg.args.range", "abc" fails
                        // with "errmsg.args.invalid", and "7" passes.
                        int number = Integer.parseInt(value);
                        int upperLimit = Integer.parseInt(upperLimitStr);
                        int lowerLimit = Integer.parseInt(lowerLimitStr);
                        if( number < lowerLimit || number > upperLimit ) {
                            StringBuffer message = new StringBuffer();
                            message.append(errMsgDef_.getProperty("errmsg.args.range"));
                            message.append(" (").append(options[i]);
                            message.append(":").append(value).append(")");
                            if (publicLog_ == null) {
                                publicLog_ = PublicLog.getInstance();
                            }
                            publicLog_.error(message.toString());
                            logger__.error(message.toString());
                            return false;
                        }
                        else {
                            continue;
                        }
                    }
                    catch(NumberFormatException ex) {
                        StringBuffer message = new StringBuffer();
                        message.append(errMsgDef_.getProperty("errmsg.args.invalid"));
                        if (publicLog_ == null) {
                            publicLog_ = PublicLog.getInstance();
                        }
                        publicLog_.error(message.toString());
                        logger__.error(message.toString());
                        return false;
                    }

                }
            } else if (typeStr.equals(TYPE_IPADDRESS)) {

                String upperLimitStr = myProperties.getUpperLimit(options[i]);
                String lowerLimitStr = myProperties.getLowerLimit(options[i]);
                if (logger__.isEnabledFor(Level.DEBUG)) {
                    logger__.debug("[lower]" + lowerLimitStr + ", [upper]"
                                   + upperLimitStr);
                }

                // Splitting on literal dots allows at most four parts; fewer parts are accepted
                // and produce a smaller packed value.
                String[] byteStrs = value.split("\\.");
                if ((byteStrs.length == 0) || (byteStrs.length > 4)) {
                    String message = errMsgDef_
                                    .getProperty("errmsg.args.invalid");
                    if (publicLog_ == null) {
                        publicLog_ = PublicLog.getInstance();
                    }
                    publicLog_.error(message);
                    logger__.error(message);

                    if (logger__.isEnabledFor(Level.DEBUG)) {
                        logger__.debug("[" + options[i] + "] " + value);
                        logger__.debug("byteStrs.length=" + byteStrs.length);
                    }

                    return false;
                }

                try {
                    long ipAddrValue = 0;
                    for (int j = 0; j < byteStrs.length; j++) {
                        int byteValue = Integer.parseInt(byteStrs[j]);
                        ipAddrValue <<= 8;
                        ipAddrValue |= (0xff & byteValue);
                        if ((byteValue < 0) || (byteValue > 255)) {
                            if (logger__.isEnabledFor(Level.DEBUG)) {
                                logger__.debug("[" + options[i] + "] " + value);
                            }

                            String message = errMsgDef_
                                            .getProperty("errmsg.args.range");
                            if (publicLog_ == null) {
                                publicLog_ = PublicLog.getInstance();
                            }
                            publicLog_.error(message);
                            logger__.error(message);
                            return false;
                        }
                    }

                    // The address limits are hexadecimal strings such as "C0A80000" and are parsed
                    // in base 16 for comparison with the packed value.
                    long upperLimit = Long.parseLong(upperLimitStr, 16);
                    long lowerLimit = Long.parseLong(lowerLimitStr, 16);
                    if (!validateIpAddressByOption(options[i], lowerLimit,
                                                   upperLimit, ipAddrValue)) {
                        String message = errMsgDef_
                        .getProperty("errmsg.args.range");
                        if (publicLog_ == null) {
                            publicLog_ = PublicLog.getInstance();
                        }
                        publicLog_.error(message);
                        logger__.error(message);
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    StringBuffer message = new StringBuffer();
                    message.append(errMsgDef_.getProperty("errmsg.args.invalid"));
                    message.append(" (").append(options[i]);
                    message.append(":").append(value).append(")");

                    if (publicLog_ == null) {
                        publicLog_ = PublicLog.getInstance();
                    }
                    publicLog_.error(message.toString());
                    logger__.error(message.toString());

                    logger__.info(ex.toString());

                    StackTraceElement[] elements = ex.getStackTrace();
                    for (int j = 0; j < elements.length; j++) {
                        logger__.info(elements[j].toString());
                    }

                    return false;
                }
            } else if (typeStr.equals(TYPE_ENUM)) {
                // The allowed values form a comma-separated list compared by exact, case-sensitive
                // equality with no trimming, so a list "a, b" accepts " b" but not "b".
                String paramList = myProperties.getEnum(options[i]);
                String[] params = paramList.split(",");
                // String.split drops trailing empty strings, so a list made only of commas, such
                // as ",,", has length 0 and lands here.
                if (params.length == 0) {
                    StringBuffer message = new StringBuffer();
                    message.append(errMsgDef_.getProperty("errmsg.args.invalid"));
                    message.append(" (").append(options[i]);
                    message.append(":").append(value).append(")");
                    if (publicLog_ == null) {
                        publicLog_ = PublicLog.getInstance();
                    }
                    publicLog_.error(message.toString());
                    logger__.error(message.toString());

                    if (logger__.isEnabledFor(Level.DEBUG)) {
                        logger__.debug("[" + options[i] + "] " + value);
                        logger__.debug("params.length=" + params.length);
                    }

                    return false;
                }

                if (!Arrays.asList(params).contains(value)) {
                    StringBuffer message = new StringBuffer();
                    message.append(errMsgDef_.getProperty("errmsg.args.enum"));
                    message.append(" (").append(options[i]);
                    message.append(":").append(value).append(")");

                    if (publicLog_ == null) {
                        publicLog_ = PublicLog.getInstance();
                    }
                    publicLog_.error(message.toString());
                    logger__.error(message.toString());

                    return false;
                }


            }

        }
        if (logger__.isEnabledFor(Level.TRACE)) {
            logger__.trace("<<< CommandOptionManager#validate() END!");
        }

        return true;
    }

    /**
     * Accepts an address only inside the inclusive min to max range; for -d it also rejects any
     * value whose low byte is 0xFF, so 0xC0A801FF fails for "d" even when it is in range. It is
     * static and reads no instance state.
     */
    public static boolean validateIpAddressByOption(String option, long min,
                                                    long max, long ipAddress) {
        if ((ipAddress < min) || (ipAddress > max)
            || ((option.equals(KEY_DESTINATION_IP_ADDRESS)) && (0xFF & ipAddress) == 0xFF)) {
            return false;
        }
        else if ((ipAddress < min) || (ipAddress > max)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts 1 to 32 characters of digits or '#', then rejects exact matches with a fixed list.
     * Each rejection goes to the public log at error level and to the logger at warn level.
     */
    private boolean validate4TelNumber(String telNumber) {
        
        String regex = "^[0-9#]{1,32}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(telNumber);
        
        if( !matcher.matches() ) {
            StringBuffer message = 
                new StringBuffer(errMsgDef_.getProperty("errmsg.args.invalid.tel"));
            message.append(" (").append(telNumber).append(")");
            if (publicLog_ == null) {
                publicLog_ = PublicLog.getInstance();
            }
            publicLog_.error(message.toString());
            logger__.warn(message.toString());
            return false;
        }
               
        // Compared by exact equality only, so a number such as "0110" or "1101" is not rejected by
        // this list.
        String[] ngTelNumberList = { "110", "118", "119", 
                "184110", "184118", "184119", 
                "186110", "186118", "186119" };
        
        for( int i = 0; i < ngTelNumberList.length; i++ ) {
            
            if( telNumber.equals(ngTelNumberList[i]) ) {
                StringBuffer message = 
                    new StringBuffer(errMsgDef_.getProperty("errmsg.args.invalid.tel"));
                message.append(" (").append(telNumber).append(")");
                if (publicLog_ == null) {
                    publicLog_ = PublicLog.getInstance();
                }
                publicLog_.error(message.toString());
                logger__.warn(message.toString());
                return false;
            }      
        }
        
        return true;
    }

    /**
     * Returns the integer value of -s, or 0 when it is missing or not a number; unlike
     * getKindNumber, the failure is also written to the public log.
     */
    public int getSipBye() {
        String tmp = commandOptionMap_.get(KEY_SIP_BYE);
        try {
            int result = Integer.parseInt(tmp);
            return result;
        } catch (NumberFormatException ex) {
            StringBuffer message = new StringBuffer();
            message.append(errMsgDef_.getProperty("errmsg.args.invalid"));

            if (publicLog_ == null) {
                publicLog_ = PublicLog.getInstance();
            }
            publicLog_.error(message.toString());
            logger__.error(message.toString());

            return 0;
        }
    }

}
