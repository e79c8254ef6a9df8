package com.lanvelor.ad.cli;

import com.lanvelor.ad.DeployItConfiguration;
import com.lanvelor.ad.ReleaseInfo;
import com.lanvelor.ad.conversion.ConversionException;
import com.lanvelor.ad.conversion.PropertyListConverter;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.lanvelor.ad.repository.metadata.ChangePlanState;
import com.lanvelor.ad.service.AutomatedDeploymentService;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.service.design.ui.ChangePlanView;
import com.lanvelor.ad.service.design.ui.ChangeView;
import com.lanvelor.ad.service.design.ui.StepView;
import com.lanvelor.ad.service.dto.ConfigurationItemDetailsMapDeserializer;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactory;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;
import com.torrotro.deployit.util.TemplateResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.remoting.RemoteConnectFailureException;

/**
 * Line-based command interpreter for configuration items and change plans. Each line is
 * template-resolved, tokenized and dispatched on its first word to AutomatedDeploymentService.
 */
public class Interpreter {

    @Autowired(required=true)
    public AutomatedDeploymentService automatedDeploymentService;
    
    /**
     * Used only to list command names in help and error text. Dispatch happens in eval.
     */
    private static final String[] commands = { "help", "source", "create", "delete", "modify", "undo", "describe", "show", "show_type", "show_name", "check", "execute", "deployit", "skip", "clear", "deployit_nosteps", "export", "exit", "shutdown", "changeplan", "cleanrepository", "start", "stop", "forciblystop", "set", "unset", "import" };

    private ConfigurationItemTypeDescriptorRepository descriptorRepository;
    /**
     * Holds the text of the last command. Helpers such as show, export and modify write into it,
     * and eval returns it.
     */
    private String result;
    
    // name/value pairs defined with 'set', used to resolve templates in entered command lines
    private Map<String, String> attributes;
    /**
     * Built over the current attributes map and rebuilt whenever set or unset replaces that map.
     */
    private TemplateResolver resolver;

    public static void main(String[] args) {
        
        DeployItConfiguration config = DeployItConfiguration.loadForUse();
        
        String applicationContextName;
        if (config.isSecured()) {
            // Secure mode needs at least "-user <name> -password", in that order. A fourth
            // argument is taken as the password.
            if (args.length <= 2) {
                System.err.println("Deployit is running in secure mode. Please specify -user <username> and -password as the first three command line arguments");
                System.exit(1);
            }
            applicationContextName = "/cli/secured/ad-cli-context.xml";
            if (!args[0].equalsIgnoreCase("-user")) {
                System.err.println("Deployit is running in secure mode. Please specify -user as the first argument");
                System.exit(1);
            }
            System.setProperty("cli.username", args[1]);
            if (!args[2].equalsIgnoreCase("-password")) {
                System.err.println("Deployit is running in secure mode. Please specify -password as the third argument");
                System.exit(1);
            }
            String password = null;
            // With exactly three arguments the password is read from the console and trimmed. Any
            // failure while reading leaves an empty password.
            if (args.length == 3) {
                try {
                    password = PwdConsole.readPassword();
                    password = password.trim();
                } catch (Exception e) {
                    password = "";
                }            
            } else if (args.length > 3) {
                password = args[3];
            }
            System.setProperty("cli.password", password);
        } else {
            applicationContextName = "/cli/unsecured/ad-cli-context.xml";
        }
        
        // If config property "ssl" is set, set jvm truststore for SSL
        if (config.isSsl()) {
            System.setProperty("cli.protocol", "https");
            System.setProperty("javax.net.ssl.trustStore", config.getKeyStorePath());
            System.setProperty("javax.net.ssl.trustStorePassword", config.getKeyStorePassword());
        } else {
            System.setProperty("cli.protocol", "http");
        }
        
        // Every cli.* and javax.net.ssl.* property is set before this point. This constructor
        // loads and refreshes the context at once, so beans created here see those values.
        ApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] { applicationContextName });

        Interpreter interpreter = (Interpreter) ctx.getBean("interpreter");

        if (interpreter != null) {
            // The class implements no Spring callback interface, so the repository is built here
            // by hand. It must exist before interpret, because modify, show, export and
            // addDeploymentPackage all read it.
            interpreter.afterPropertiesSet();
            interpreter.interpret();
        } else {
            System.out.println("Can't find bean 'interpreter' in Spring context... giving up...");
        }

    }

    public void afterPropertiesSet() {
        this.descriptorRepository = new ConfigurationItemTypeDescriptorRepository(automatedDeploymentService.getConfigurationItemDescriptors());
        ConfigurationItemDescriptorFactory.setHelper(descriptorRepository);
    }

    public void interpret() {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        final String prompt;
        
        ReleaseInfo rel = ReleaseInfo.getReleaseInfo();
        if (rel.isEnterpriseEdition()) {
            prompt = "deployit> ";
        } else {
            prompt = "deployit PERSONAL EDITION> ";
        }

        // Runs until readLine returns null, which happens at end of input or, through read, after
        // an IOException.
        while (true) {
            System.out.print(prompt);
            System.out.flush();

            String line = read(stdin);
            if (line == null)
                return;

            interpret(line);
        }
    }

    public void interpret(File f) {
        try {
            // A missing file is only reported by a stack trace, and no command from it runs.
            interpret(new FileInputStream(f));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void interpret(InputStream is) {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(is));

        String line = null;
        // Only CliException is handled per line. Any other runtime exception leaves this loop,
        // skips the rest of the script and reaches the handler of the outer interpret(String) that
        // ran "source".
        try {
            while ((line = read(stdin)) != null) {

                try {
                    // Inside a sourced script, mutating lines are not resolved one by one. Instead the
                    // change plan is resolved right before a bare "deployit" line, so that it executes
                    // an up-to-date plan.
                    if (shouldChangePlanBeResolvedBeforeEvaluation(line.trim())) {
                        this.automatedDeploymentService.resolveCurrentChangePlan();
                    }
                    result = eval(line.trim());
                    printResult(result);
                } catch (CliException ce) {
                    printResult(ce.getMessage());
                }

            }
        } finally {
            try {
                stdin.close();
            } catch (IOException e) {
            }
        }
    }
    
    public void interpret(String line) {
        try {
            result = eval(line);
            // Resolution happens only after eval returns normally. A command that throws
            // CliException leaves the change plan unresolved. Because "source" is in the prefix
            // list, a whole script is resolved once at its end.
            if (shouldChangePlanBeResolved(line.trim())) {
                this.automatedDeploymentService.resolveCurrentChangePlan();
            }
            
            printResult(result);
        } catch (CliException ce) {
            result = ce.getMessage();
            printResult(result);
        }
        catch (RemoteConnectFailureException e) {
        	result = "Can't access backend service. Did you start the server?";
        	printResult(result);
        } catch (RuntimeException exc) {
        	result = "An internal error occurred: " + exc.toString();
        	exc.printStackTrace();
        }
    }

	/**
	 * Same flow as interpret(String), but CliException and runtime exceptions reach the caller,
	 * and result holds no error text when eval throws.
	 */
	public void interpretAndThrowExceptions(String line) {
		 result = eval(line);
         if (shouldChangePlanBeResolved(line.trim())) {
             this.automatedDeploymentService.resolveCurrentChangePlan();
         }
         printResult(result);
	}
    
    /**
     * This is a case-insensitive prefix test on the trimmed line, so any line beginning with one
     * of these words counts, whether or not eval knows it as a command.
     */
    private boolean shouldChangePlanBeResolved(String line) {
        if (StringUtils.isNotBlank(line)) {
            String lineInLowerCase = line.toLowerCase();
            if (lineInLowerCase.startsWith("create"))
                return true;
            if (lineInLowerCase.startsWith("add"))
                return true;
            if (lineInLowerCase.startsWith("modify"))
                return true;
            if (lineInLowerCase.startsWith("delete"))
                return true;
            if (lineInLowerCase.startsWith("undo"))
                return true;
            if (lineInLowerCase.startsWith("source"))
                return true;
            if (lineInLowerCase.startsWith("remove"))
                return true;
            if (lineInLowerCase.startsWith("import"))
                return true;
        }
        return false;
    }

    /**
     * Only the exact word "deployit" qualifies. "execute" and "deployit" with arguments do not.
     */
    private boolean shouldChangePlanBeResolvedBeforeEvaluation(String line) {
        if (StringUtils.isNotBlank(line)) {
            String lineInLowerCase = line.toLowerCase();
            if (lineInLowerCase.equals("deployit"))
                return true;
        }
        return false;
    }

    public void interpret(List<String> input) {
        for (String line : input) {
            interpret(line);
        }
    }

    private void printResult(String result) {
        if (result != null) {
            System.out.println(result);
        }
    }

    public String eval(String line) throws CliException {
        // Lines starting with '#' and empty lines produce no output, because printResult skips
        // null. The test is made on the line as passed in. interpret(InputStream) trims before
        // calling, but interpret(String) does not.
        if (line != null && line.startsWith("#"))
            return null;
        if (line != null && line.equals(""))
            return null;
        // A command that leaves result unset then returns nothing rather than the previous line's text.
        result = null;

        // Created on first use, so 'set' and template resolution work even when no earlier line
        // has run.
        if (attributes == null) {
          attributes = new HashMap<String, String>();
        }
        if (resolver == null) {
          resolver = new TemplateResolver(attributes);
        }
        // resolve entered command line here, if and where needed
        // Here, attributes contains set of name/value pairs used,
        // if not, an empty set is provided
        String resolvedLine = resolver.resolveLenient(line.trim());

        String savedLine = new String(resolvedLine);
  
        
        // at this point the command line has been resolved, if and where possible
        String[] tokens;
        try {
          tokens = PropertyListConverter.tokenize(resolvedLine);
        } catch (ConversionException e) {
          throw new CliException(e.getMessage());
        }

        // Commands are matched case-insensitively on the first token only.
        String command = tokens[0];
        
        if (command.equalsIgnoreCase("help")) {
            if (tokens.length == 1) {
                return "Basic commands are " + makeAllCommands() + ". Use 'help <command> to get details'";
            } else {
                return makeHelpFor(tokens[1]);
            }
        } else if (command.equalsIgnoreCase("source")) {
            File input = new File(tokens[1]);
            interpret(input);
        } else if (command.equalsIgnoreCase("create")) {
            String addedCiLabel = addCI(tokens, savedLine);
            // A three-token create for anything other than "application" is reported as a
            // relation, whatever addCI actually created.
            if (tokens.length == 3 && !tokens[1].equals("application")) {
                return "Added a generic relation CI";
            } else {
                return "Added a " + tokens[1] + " CI - " + addedCiLabel;
            }
        } else if (command.equalsIgnoreCase("delete")) {
            delete(tokens, savedLine);
            return "Deleted a CI";
        } else if (command.equalsIgnoreCase("modify")) {
            modify(tokens, savedLine);
            // This is an identity comparison. It holds because modify assigns the interned literal
            // "", while any appended warning produces a new String. A warning-free run therefore
            // gets the default message, and a run with warnings returns the warning text instead.
            if (result == "") {
                return "Modified a CI";
            } else {
                return result;
            }
        } else if (command.equalsIgnoreCase("import")) {
            final String location = importDeploymentPackage(tokens, savedLine);
            // Works the same way as for modify: importDeploymentPackage resets result to the
            // literal "", so a normal import shows the location.
            if (result == "") {
                return "Imported DeploymentPackage from " + location;
            } else {
                return result;
            }
        } else if (command.equalsIgnoreCase("undo")) {
            undo(tokens, savedLine);
            return "Reverted a CI";
        } else if (command.equalsIgnoreCase("describe")) {
            describe(tokens, savedLine);
        } else if (command.equalsIgnoreCase("show")) {
            show(tokens, savedLine);
            return result;
        } else if (command.equalsIgnoreCase("show_type")) {
            show_type(tokens, savedLine);
            return result;
        } else if (command.equalsIgnoreCase("show_name")) {
            show_name(tokens, savedLine);
            return result;
        } else if (command.equalsIgnoreCase("shutdown")) {
            shutdownServer();
        } else if (command.equalsIgnoreCase("cleanrepository")) {
            cleanrepository(tokens);
        } else if (command.equalsIgnoreCase("export")) {
            export(tokens, savedLine);
            return result;
        } else if (command.equalsIgnoreCase("execute") || command.equalsIgnoreCase("deployit")) {
            System.out.println("Executing and committing change plan...");

            String retval;
            // The plan is fetched first so that "nothing to execute" can be told apart from a
            // failed run.
            ChangePlanView initialCpv = this.automatedDeploymentService.findCurrentChangePlan();
            
            if (initialCpv == null) {
                retval = "No change plan to execute";
            } else {
                this.automatedDeploymentService.executeAndCommitCurrentChangePlan();
                ChangePlanView cpv = this.automatedDeploymentService.findCurrentChangePlan();

                // A plan that is still current after executeAndCommitCurrentChangePlan is taken as
                // a failure. Its resolution error, state and step logs are then reported.
                if (cpv == null) {
                    retval = "Change plan executed";
                } else {
                    retval = "ERROR during execution of change plan: " + cpv.getResolutionError() + "\nChange plan state: " + cpv.getState() + makeStepsLogs(cpv);
                }
            }
            return retval;
        } else if (command.equalsIgnoreCase("skip") || command.equalsIgnoreCase("deployit_nosteps")) {
            System.out.println("Skipping and committing change plan....");
            ChangePlanView cpv = this.automatedDeploymentService.skipAndCommitCurrentChangePlan();

            String retval;
            if (cpv == null) {
                retval = "No changeplan to skip";
            } else if (cpv.getState().equals(ChangePlanState.SKIPPED.toString())) {
                retval = "Changeplan skipped";
            } else {
                retval = "ERROR during skipping of change plan: " + cpv.getResolutionError() + "\nChange plan state: " + cpv.getState() + makeStepsLogs(cpv);
            }

            return retval;

        } else if (command.equalsIgnoreCase("clear")) {
            System.out.println("Clearing change plan...");
            ChangePlanView cpv = this.automatedDeploymentService.clearCurrentChangePlan();

            String retval;
            if (cpv == null) {
                retval = "No change plan to clear";
            } else if (cpv.getState().equals(ChangePlanState.CLEARED.toString())) {
                retval = "Change plan cleared";
            } else {
                retval = "ERROR during clearing of change plan: " + cpv.getResolutionError() + "\nChange plan state: " + cpv.getState() + makeStepsLogs(cpv);
            }

            return retval;

        } else if (command.equalsIgnoreCase("check")) {
            System.out.println("Checking existence of CI's...");

            boolean checkPassed = true;
            try {
                checkPassed = checkConfigurationItemCreation(tokens);
            } catch (ConversionException e) {
                throw new CliException(e.getMessage());
            }

            // Passes only when every label given exists in Design.
            return "check " + (checkPassed ? "passed" : "failed");

        } else if (command.equalsIgnoreCase("exit")) {
            System.exit(0);
        } else if (command.equalsIgnoreCase("changeplan")) {
            changeplan(tokens, savedLine);
            return result;
        } else if (command.equalsIgnoreCase("set")) {
          set(tokens, savedLine);
          return result;
        } else if (command.equalsIgnoreCase("unset")) {
          unset(tokens, savedLine);
          return result;
        } else {
            throw new CliException("I do not understand \"" + line + "\" as the first word is not " + makeAllCommands());
        }
        return null;
    }

    private void cleanrepository(String[] tokens) throws CliException {
        // A new SimpleDateFormat is lenient by default, so out-of-range fields roll over (for
        // example, 32/01/2009 parses as 1 February 2009). parse(String) reads from the start of
        // the text and may ignore trailing characters.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        try {
            this.automatedDeploymentService.removeLoggingInformationOlderThan(dateFormat.parse(tokens[1]));
            System.out.println("Repository cleaned up successfully");
        } catch (ParseException exc) {
            throw new CliException(exc.getMessage());
        }

    }

    /**
     * Appends the position and log of every step to an error message.
     */
    private String makeStepsLogs(ChangePlanView cpv) {
        List<StepView> steps = cpv.getSteps();
        final StringBuilder sb = new StringBuilder();
        sb.append("\nStep logs:");
        for (StepView step : steps) {
            sb.append("Step " + step.getPosition() + "\n");
            sb.append(step.getLog() + "\n");
        }
        return sb.toString();
    }

    private void shutdownServer() {
        System.out.println("Shutting down the server...");
        this.automatedDeploymentService.shutdownServer();
    }

    /**
     * Resolves the target by label in Design. It then validates and applies property changes to
     * the stored details, applies membership and relation changes, updates the metadata, and saves
     * everything with a single update call.
     */
    private void modify(String[] tokens, String savedLine) throws CliException {
        result = "";
        String whatToModify = tokens[1];

        ConfigurationItemMetaData item = automatedDeploymentService.findDesignConfigurationItemByLabel(whatToModify);
        if (item == null) {
            throw new CliException("Can't modify properties of a CI with label \"" + whatToModify + "\" as such a CI does not exist");
        }
        Map <String, String> attributes = null;
        try {
            // The membership triples are removed before makeAttributes sees the tokens. Otherwise
            // "members", "+=" and the label would be read as attribute tokens. The index 2 skips
            // the command word and the target label.
            attributes = PropertyListConverter.makeAttributes(2, filterMembershipChanges(tokens, true));
        } catch (ConversionException e) {
            throw new CliException(e.getMessage());
        }

        Map<String, Object> detailsMap = automatedDeploymentService.getConfigurationItem(item.getRevisionId());

        ConfigurationItemDescriptor itemDescriptor = descriptorRepository.getDescriptor(item.getConfigurationItemClassName());
        ConfigurationItemPropertyDescriptor[] propertyDescriptors = itemDescriptor.getPropertyDescriptors();
        
        for (String attribute : attributes.keySet()) {
            // label, description and permissionscheme are metadata held on the item itself, not
            // descriptor properties, so they skip the editable check.
            if (!("label".equals(attribute) || "description".equals(attribute) || "permissionscheme".equals(attribute))) {
                if (!(editable(attribute, propertyDescriptors))) {
                    throw new CliException("Can't modify property \"" + attribute + "\" of CI with label \"" + whatToModify + "\" as it is not editable");
                }
            }            
        }
        try {
            PropertyListConverter.populateMap(attributes, detailsMap, propertyDescriptors);
        } catch (ConversionException e) {
            throw new CliException(e.getMessage());
        }

        String [] membershipChangesTokens = filterMembershipChanges(tokens, false);
        if ((membershipChangesTokens != null) && (membershipChangesTokens.length > 0)) {
            try {
                processMembershipChanges(item, membershipChangesTokens, itemDescriptor);            
            } catch (CliException ce) {
                throw new CliException("don't understand: " + savedLine + " as I " + ce.getMessage());    
            }
        }
        
        // process relations
        try {
            // Runs after the membership changes. A property that also appears as property=value
            // has its relation list cleared and rebuilt here, so the assignment wins over any +=
            // or -= on the same property.
            processRelations(item, attributes, itemDescriptor);
        } catch (CliException ce) {
            throw new CliException("don't understand: " + savedLine + " as I " + ce.getMessage());
        }
        
        String label = attributes.get("label");
        
        // Only a non-empty value replaces the label or description. This means modify can never
        // clear them to an empty string.
        if (StringUtils.isNotEmpty(label)) {
            item.setLabel(label);
        }
        String description = attributes.get("description");
        
        if (StringUtils.isNotEmpty(description)) {
            item.setDescription(description);
        }
        
        String permissionSchemeLabel = attributes.get("permissionscheme");
        if (StringUtils.isNotEmpty(permissionSchemeLabel)) {
            ConfigurationItemMetaData permissionSchemeMetaData = automatedDeploymentService.findActualConfigurationItemByLabel(permissionSchemeLabel);
            if (permissionSchemeMetaData == null) {
                throw new CliException("Can't set permission scheme \"" + permissionSchemeLabel + "\" on CI with label \"" + item.getLabel() + "\" as such a scheme is not yet defined in Actual");
            } else {
                item.setPermissionSchemeHandleId(permissionSchemeMetaData.getHandleId());
            }
        }
        automatedDeploymentService.updateConfigurationItem(item, detailsMap);
    }
    
    /**
     * An empty or null descriptor array makes every attribute non-editable. A name that matches no
     * descriptor is also non-editable.
     */
    private boolean editable(String attribute, ConfigurationItemPropertyDescriptor [] propertyDescriptors) {
        if ((propertyDescriptors == null) || (propertyDescriptors.length == 0)) {
            return false;
        }
        if (attribute.equalsIgnoreCase("label") || (attribute.equalsIgnoreCase("description"))) {
            return true;
        }                
        for (int i = 0; i < propertyDescriptors.length; i++) {
            ConfigurationItemPropertyDescriptor propertyDescriptor = propertyDescriptors[i];
            if (propertyDescriptor.getName().equalsIgnoreCase(attribute)) {
                return propertyDescriptor.isEditable();
            }
        }
        return false; /* property not found -> not editable */
    }

    
    /**
     * Walks the tokens in groups of three: property, operator, label or list.
     */
    private void processMembershipChanges(ConfigurationItemMetaData item, String[] membershipChangesTokens, ConfigurationItemDescriptor itemDescriptor) {
        for (int i = 0; i < membershipChangesTokens.length; i+=3) {
            final String setProperty = membershipChangesTokens[i];
            final String memberLabel = membershipChangesTokens[i+2];
            // Only "+=" adds. The filter passes through only "+=" and "-=", so everything else
            // here is a removal.
            if (isMembershipAddition(membershipChangesTokens[i+1])) {
                processMembershipAddition(item, itemDescriptor, setProperty, memberLabel);
            }  else {
                processMembershipRemoval(item, itemDescriptor, setProperty, memberLabel);
            }
        }
    }

    private void processMembershipRemoval(ConfigurationItemMetaData item, ConfigurationItemDescriptor itemDescriptor, String setProperty, String memberLabel) {
        // check that item has a property named setProperty
        if (!hasProperty(itemDescriptor, item.getLabel(), setProperty)) {
            throw new CliException("CI with label \"" + item.getLabel() + "\" does not have property " + setProperty + " so you can't remove a member from it");
        }
        List<Integer> relatedHandleIds = item.getCiRelationsHandleIds().get(itemDescriptor.getPropertyDescriptor(setProperty).getName());
        if (relatedHandleIds == null) {
            relatedHandleIds = new ArrayList<Integer>();
            item.getCiRelationsHandleIds().put(itemDescriptor.getPropertyDescriptor(setProperty).getName(), relatedHandleIds);
        }
        ConfigurationItemMetaData member = automatedDeploymentService.findDesignConfigurationItemByLabel(memberLabel);
        if (member == null) {
            final ConfigurationItemPropertyDescriptor pd = findPropertyDescriptor(itemDescriptor, item.getLabel(),  setProperty);
            final List<String> theMemberList = stringToList(memberLabel); 
            final List<Integer> idsToRemove = new ArrayList<Integer>();
            for (String memberInList: theMemberList) {
                member = automatedDeploymentService.findDesignConfigurationItemByLabel(memberInList);
                if (member == null) {
                    throw new CliException("Cannot modify property " + setProperty + " of CI with label \"" + item.getLabel() + "\" as member CI with label " + memberInList + " does not exist");    
                }
                final Class<?> clazz = pd.getCollectionMemberClass();
                if (!clazz.isAssignableFrom(descriptorRepository.getDescriptor(member.getConfigurationItemClassName()).getTypeClass())) {
                    throw new CliException("Cannot modify property " + setProperty + " of CI with label \"" + item.getLabel() + "\" as member CI with label " + memberInList + " is of the wrong Type. It is a " + member.getConfigurationItemClassName() + " but should be a " + clazz.getName());    
                }
                final Integer handleId = member.getHandleId();
                if (isMemberOf(relatedHandleIds, handleId)) {
                    idsToRemove.add(handleId);
                } else {
                    result+="Warning: CI with label " + member.getLabel() + " was not a member of property " + setProperty + " in CI " + item.getLabel() + " so it can't be removed from it\n";
                }
            }
            // removeAll drops every occurrence of each collected id, not only the first.
            relatedHandleIds.removeAll(idsToRemove);
        } else {
            final Integer handleId =  member.getHandleId();
            if (isMemberOf(relatedHandleIds, handleId)) {
                // handleId is an Integer, so this calls List.remove(Object) and drops the first
                // equal element. An int argument would instead remove by position.
                relatedHandleIds.remove(handleId);
            } else {
                result+="Warning: CI with label " + member.getLabel() + " was not a member of property " + setProperty + " in CI " + item.getLabel() + " so it can't be removed from it\n";
            }
        }
    }

    /**
     * Parses "[a, b]" or "a, b" into trimmed labels. StringTokenizer skips empty fields, so
     * "[a,,b]" gives [a, b] and "[]" gives an empty list.
     */
    private List<String> stringToList(String labelListAsString) {
        labelListAsString = labelListAsString.trim();
        if (labelListAsString.startsWith("[")) {
            labelListAsString = labelListAsString.substring(1);
        }
        if (labelListAsString.endsWith("]")) {
            labelListAsString = labelListAsString.substring(0,labelListAsString.length()-1);
        }
        final List<String> theLabelList = new ArrayList<String>();
        final StringTokenizer st = new StringTokenizer(labelListAsString, ",");
        while(st.hasMoreTokens()) {
            String item = st.nextToken();
            theLabelList.add(item.trim());
        }
        return theLabelList;
    }

    private void processMembershipAddition(ConfigurationItemMetaData item, ConfigurationItemDescriptor itemDescriptor, String setProperty, String memberLabel) {
        // check that item has a property named setProperty
        if (!hasProperty(itemDescriptor, item.getLabel(), setProperty)) {
            throw new CliException("CI with label \"" + item.getLabel() + "\" does not have property " + setProperty + " so you can't add a member to it");
        }
        // The map key is the descriptor's own property name rather than the token as typed. This
        // keeps additions, removals and processRelations on the same list.
        List<Integer> relatedHandleIds = item.getCiRelationsHandleIds().get(itemDescriptor.getPropertyDescriptor(setProperty).getName());
        if (relatedHandleIds == null) {
            relatedHandleIds = new ArrayList<Integer>();
            item.getCiRelationsHandleIds().put(itemDescriptor.getPropertyDescriptor(setProperty).getName(), relatedHandleIds);
        }
        
        // The whole value is first tried as a single label. Only when no CI has that exact label
        // is it parsed as a bracketed, comma-separated list. A label that itself contains commas
        // is therefore still matched as one CI.
        ConfigurationItemMetaData member = automatedDeploymentService.findDesignConfigurationItemByLabel(memberLabel);
        if (member == null) {
            final ConfigurationItemPropertyDescriptor pd = findPropertyDescriptor(itemDescriptor, item.getLabel(),  setProperty);
            final List<String> theMemberList = stringToList(memberLabel); 
            final List<Integer> idsToAdd = new ArrayList<Integer>();
            for (String memberInList : theMemberList) {
                member = automatedDeploymentService.findDesignConfigurationItemByLabel(memberInList);
                if (member == null) {
                    throw new CliException("Cannot modify property " + setProperty + " of CI with label \"" + item.getLabel() + "\" as member CI with label " + memberInList + " does not exist");    
                }
                final Class<?> clazz = pd.getCollectionMemberClass();
                if (!clazz.isAssignableFrom(descriptorRepository.getDescriptor(member.getConfigurationItemClassName()).getTypeClass())) {
                    throw new CliException("Cannot modify property " + setProperty + " of CI with label \"" + item.getLabel() + "\" as member CI with label " + memberInList + " is of the wrong Type. It is a " + member.getConfigurationItemClassName() + " but should be a " + clazz.getName());    
                }
                final Integer handleId = member.getHandleId();
                if (isMemberOf(relatedHandleIds, handleId)) {
                    // Warnings accumulate in result, which modify reset to "". eval then returns
                    // them in place of "Modified a CI".
                    result+="Warning: CI with label " + member.getLabel() + " was already a member of property " + setProperty + " in CI " + item.getLabel() + " so it is not added again\n";
                } else {
                    idsToAdd.add(handleId);
                }
            }
            // The ids are collected first and applied only after every listed member has been
            // found. An unknown label throws before any of the list is added. The empty relation
            // list may already have been put in the map above.
            relatedHandleIds.addAll(idsToAdd);
        } else {
            final Integer handleId =  member.getHandleId();
            if (isMemberOf(relatedHandleIds, handleId)) {
                result+="Warning: CI with label " + member.getLabel() + " was already a member of property " + setProperty + " in CI " + item.getLabel() + " so it is not added again\n";
            } else {
                relatedHandleIds.add(handleId);
            }
        }
    }

    /**
     * Compares with equals, so boxed ids from different sources still match. A null or empty list
     * holds nothing.
     */
    private boolean isMemberOf(List<Integer> ids, Integer id) {
        if ((ids == null) || (ids.isEmpty())) {
            return false;
        }
        for (Integer currentId : ids) {
            if (currentId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The property name is matched ignoring case.
     */
    private ConfigurationItemPropertyDescriptor findPropertyDescriptor(ConfigurationItemDescriptor itemDescriptor, String label, String setProperty) {
        ConfigurationItemPropertyDescriptor[] propertyDescriptors = itemDescriptor.getPropertyDescriptors();
        for (int i = 0; i < propertyDescriptors.length; i++) {
            if (propertyDescriptors[i].getName().equalsIgnoreCase(setProperty)) {
                return propertyDescriptors[i];
            }

        }
        return null;
    }

    private boolean hasProperty(ConfigurationItemDescriptor itemDescriptor, String label, String setProperty) {
        ConfigurationItemPropertyDescriptor[] propertyDescriptors = itemDescriptor.getPropertyDescriptors();
        for (int i = 0; i < propertyDescriptors.length; i++) {
            if (propertyDescriptors[i].getName().equalsIgnoreCase(setProperty)) {
                return true;
            }
        }
        return false;
    }

    private boolean isMembershipAddition(String token) {
        return (token != null) && (token.equals("+="));
    }

    /**
     * Splits a modify line into its membership triples and everything else. Each "+=" or "-="
     * token takes the token before it (the property) and the token after it (the label or list)
     * along with it. When cutMemberShipChangeTokens is true the triples are removed and the rest
     * is returned. When it is false only the triples are returned. With no operator present, the
     * first mode returns the original array and the second returns an empty one. An operator must
     * stand alone as a token and must not be first or last, because the indexes one before and one
     * after it are always read.
     */
    private String[] filterMembershipChanges(String[] tokens, boolean cutMemberShipChangeTokens) {
        final int count = countMembershipOperators(tokens);
        if (count == 0 ) {
            if (cutMemberShipChangeTokens) {
                return tokens;
            } else {
                return new String[0];
            }
        } else {
            if (cutMemberShipChangeTokens) {
                // Each operator removes three tokens. For example, [modify, env, members, +=, x,
                // name=y] has one operator, so this array holds 3 slots and ends up as [modify,
                // env, name=y].
                final String[] tokensWithoutMembershipChanges = new String[tokens.length-3*count];                
                int nextOperatorIndex = 0;
                int cnt = 0;
                int tokenIndex = 0;
                // Copies the plain tokens up to the property token just before the operator, then
                // jumps tokenIndex past the property, operator and value. The search then restarts
                // one past the operator.
                while ((nextOperatorIndex = nextIndex(tokens, nextOperatorIndex)) != -1 ) {
                    for (int i = tokenIndex; i < nextOperatorIndex-1; i++) {
                        tokensWithoutMembershipChanges[cnt++] = tokens[tokenIndex++];                        
                    }
                    tokenIndex+=3;
                    nextOperatorIndex++;
                }
                // Copies whatever follows the last triple.
                nextOperatorIndex = tokens.length;
                for (int i = tokenIndex; i < nextOperatorIndex; i++) {
                    tokensWithoutMembershipChanges[cnt++] = tokens[tokenIndex++]; 
                }
                return tokensWithoutMembershipChanges;
            } else {
                // Keeps the operator's neighbours in order, so the result always has the form
                // property, operator, value, repeated once per operator.
                final String[] tokensWithOnlyMembershipChanges = new String[3*count];                
                int newIndex = 0;
                int nextOperatorIndex = 0;
                while ((nextOperatorIndex = nextIndex(tokens, nextOperatorIndex)) != -1 ) {
                    tokensWithOnlyMembershipChanges[newIndex++] = tokens[nextOperatorIndex-1];
                    tokensWithOnlyMembershipChanges[newIndex++] = tokens[nextOperatorIndex];
                    tokensWithOnlyMembershipChanges[newIndex++] = tokens[nextOperatorIndex+1];
                    nextOperatorIndex++;
                }
                return tokensWithOnlyMembershipChanges;
            }
        }
    }

    private int nextIndex(String[] tokens, int nextOperatorIndex) {
        for (int i = nextOperatorIndex; i < tokens.length; i++) {
            if (isMembershipChangeOperator(tokens[i])) {
                return i;
            }
        }
        return -1;
    }
    
    private boolean isMembershipChangeOperator(String token) {
        return (token != null) && ((token.equals("+=")) || (token.equals("-=")));
    }

    private int countMembershipOperators(String[] tokens) {
        int cnt = 0;
        if (tokens == null) {
            return cnt;
        }
        
        for (int i = 0; i < tokens.length; i++) {
            if (isMembershipChangeOperator(tokens[i])) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Reverts the pending change of the Design CI with this label.
     */
    private void undo(String[] tokens, String savedLine) throws CliException {

        String whatToUndo = tokens[1];

        ConfigurationItemMetaData item = automatedDeploymentService.findDesignConfigurationItemByLabel(whatToUndo);
        if (item == null) {
            throw new CliException("Can't undo the change of CI with label " + whatToUndo + " as such a CI does not exist");
        }
        automatedDeploymentService.undoConfigurationItem(item);

    }

    private String makeAllCommands() {

        final StringBuilder sb = new StringBuilder();

        // Quotes and separates the names. For example, {"a", "b"} gives "'a', 'b'".
        for (int i = 0; i < commands.length; i++) {
            if (i != 0) {
                sb.append("', ");
            }

            sb.append("'");
            sb.append(commands[i]);
        }
        sb.append("'");
        return sb.toString();
    }

    private String makeHelpFor(String command) {

        final StringBuilder sb = new StringBuilder();

        if ("help".equalsIgnoreCase(command)) {
            sb.append("Command help\n");
            sb.append("Use 'help' to get help for a command\n");
        } else if ("source".equalsIgnoreCase(command)) {
            sb.append("Command source\n");
            sb.append("Use 'source' to read in a number of commands from a file\n");
            sb.append("EXAMPLES\n");
            sb.append("To read a series of commands from a file use: source /home/deployer/workspace/mycommands.deployit\n");
            sb.append("Note that file names containing spaces need to be quoted\n");
        } else if ("create".equalsIgnoreCase(command)) {
            sb.append("Command create\n");
            sb.append("Use 'create' to add a CI, or to add a relation\n");
            sb.append("EXAMPLES\n");
            sb.append("To add a (hypethetical) JeeAppServer CI, use: create JeeAppServer label=\"Test server\" name=server1 soapconnectoraddress=localhost:8881 bootstrapaddress=*:2810\n");
            sb.append("Note how properties are set and note that property values containing spaces need to be quoted\n");
            sb.append("To list all properties you can set, use 'describe <CI type>', so to get all properties for a JeeAppServer, use: describe JeeAppServer\n");
            sb.append("To fill an attribute with a list value, use a list within '[' and ']' and use list items enclosed in '[' and ']' characters as well. Separate list items with a ','\n");
            sb.append("For example, to set the network ports of a JeeAppServer use:\n");
            sb.append("create JeeAppServer ... ports=\"[[name=BOOTSTRAP_ADDRESS host=192.168.1.110 port=11], [name=WC_adminhost, host=192.168.1.120 port=22], [name=SOAP_CONNECTOR_ADDRESS host=192.168.1.130 port=33]]\"");
            sb.append("so note the additional '[' to open the list and the closing ']' to end it.");
            sb.append("Similarly, you set any list of system property on a deployment using:\n");
            sb.append("create Deployment ... systemproperties=\"[[name=property_1_name value=property_1_value], [name=property_2_name value=property_2_value], [name=property_3_name value=property_3_value]]\"");
            sb.append("Finally, you set any list of access control entries on a security domain using:\n");
            sb.append("create PermissionScheme ... accesscontrolentries =\"[[groupname=groupname1 canRedeploy=true canModify=true canView=true], [groupname=groupname2 canRedeploy=true canModify=true], [groupname=groupname3 canView=true]]\"");
            sb.append("Relations");
            sb.append("Properties that are relations to other CIs are set in the same way as other properties, using the label(s) of the related CI(s) as the value.\n");
            sb.append("For instance, to set the 'host' property of a (hypothetical) JeeAppServer CI, use:\n");
            sb.append("create JeeAppServer ... host=\"appServer host 1\"\n");
            sb.append("where \"appServer host 1\" is the label of an existing Host CI.\n");
            sb.append("Many-valued relations are specified using the same list syntax as for other properties. To specify the members of an Environment, for instance, use::\n");
            sb.append("create Environment members=\"[server 1,server 2,host 1, host 2]\"\n");      
            sb.append("where \"server 1\" etc. are the labels existing CIs.\n");
            sb.append("Note the position of the '\"' and '[' and ']' characters.\n");
            
        } else  if ("modify".equalsIgnoreCase(command)) {
            sb.append("Command modify\n");
            sb.append("Use 'modify' to modify/edit properties of a CI.\n");
            sb.append("EXAMPLES\n");
            sb.append("To modify a (hypothetical) JeeAppServer CI, use: modify \"Test Server\" label=\"A Renamed Test server\" name=server2 soapconnectoraddress=localhost:8884 bootstrapaddress=*:3810\n");
            sb.append("Note how properties are set and note that property values containing spaces need to be quoted\n");
            sb.append("You can add and remove one or multiple members from a many-valued property using the following commands:\n");
            sb.append("modify dev-environment members += \"new server\"\n");
            sb.append("modify dev-environment members += \"[new server,new host]\"\n");
            sb.append("modify dev-environment members -= existingServer\n");
            sb.append("modify dev-environment members -= [existingServer,existingHost]\n");            
            sb.append("Note how properties are set and note that property values containing spaces need to be quoted\n");
            sb.append("To list all properties you can set, use 'describe <CI type>', so to get all properties for a JeeAppServer, use: describe JeeAppServer\n");
        } else  if ("undo".equalsIgnoreCase(command)) {
            sb.append("Command undo\n");
            sb.append("Use 'undo' to undo the changes made to a CI.\n");
            sb.append("EXAMPLES\n");
            sb.append("To undo modifications to a (hypothetical) JeeAppServer CI, use: undo \"Test Server\"\n");
        } else if ("delete".equalsIgnoreCase(command)) {
            sb.append("Command delete\n");
            sb.append("Use 'delete' to delete a CI, or to delete a relation. Use labels to indicate which CI to delete\n");
            sb.append("EXAMPLES\n");
            sb.append("To delete a (hypothetical) JeeAppServer CI, use: delete \"Test server\"\n");
            sb.append("Note that label values containing spaces need to be quoted\n");
        } else if ("describe".equalsIgnoreCase(command)) {
            sb.append("Command describe\n");
            sb.append("Use 'describe' to get an overview of all CIs, or get an overview of all properties of a particular CI type\n");
            sb.append("EXAMPLES\n");
            sb.append("To list all CI types, use: describe\n");
            sb.append("To describe all CI types, use: describe *\n");
            sb.append("To list all properties of the (hypothetical) JeeAppServer CI type, use: describe JeeAppServer\n");
        } else if ("check".equalsIgnoreCase(command)) {
            sb.append("Command check\n");
            sb.append("Use 'check' to see if the system knows about the existence of a particular CI. Indicate the CI by using its label\n");
            sb.append("EXAMPLES\n");
            sb.append("To see if there is an environment known as \"Test environment\", use: check \"Test environment\"\n");
            sb.append("Note that label values containing spaces need to be quoted\n");
            sb.append("To see if there is (hypothetical) JeeAppServer CI known as \"Test server\", use: check \"Test server\"\n");
        } else if ("deployit".equalsIgnoreCase(command)) {
            sb.append("Command deployit\n");
            sb.append("Use 'deployit' to instruct the system to execute all steps necessary to turn the design into reality\n");
        } else if ("execute".equalsIgnoreCase(command)) {
            sb.append("Command execute\n");
            sb.append("Use 'execute' to instruct the system to execute all steps necessary to turn the design into reality\n");
        } else if ("deployit_nosteps".equalsIgnoreCase(command)) {
            sb.append("Command deployit_nosteps\n");
            sb.append("Use 'deployit_nosteps' to tell the system that CIs that are currently in Design are actually reality\n");
            sb.append("This is useful for importing CIs and the actual relations between them in the system's CMDB\n");
            sb.append("EXAMPLES\n");
            sb.append("Suppose we have a (hypothetical) JeeAppServer running in the real world. To make the system aware of this CI, we use two commands:\n");
            sb.append("   create JeeAppServer label=\"Test server\" name=server1\n");
            sb.append("   deployit_nosteps\n");
            sb.append("Note that label values containing spaces need to be quoted\n");
            sb.append("You can add any number of CIs and relations between them before executing a single 'deployit_nosteps'\n");
        } else if ("skip".equalsIgnoreCase(command)) {
            sb.append("Command skip\n");
            sb.append("Use 'skip' to tell the system that CIs that are currently in Design are actually reality\n");
            sb.append("This is useful for importing CIs and the actual relations between them in the system's CMDB\n");
            sb.append("EXAMPLES\n");
            sb.append("Suppose we have a (hypothetical) JeeAppServer running in the real world. To make the system aware of this CI, we use two commands:\n");
            sb.append("   create JeeAppServer label=\"Test server\" name=server1\n");
            sb.append("   skip\n");
            sb.append("Note that label values containing spaces need to be quoted\n");
            sb.append("You can add any number of CIs and relations between them before executing a single 'skip'\n");
        } else if ("show".equalsIgnoreCase(command)) {
            sb.append("Command show\n");
            sb.append("Use 'show' to inspect the actual values of all properties of a particular CI, or to simply list all labels of CIs known to the system\n");
            sb.append("EXAMPLES\n");
            sb.append("To list all CIs in the system's CMDB, just use: 'show'\n");
            sb.append("Note that label values containing spaces need to be quoted\n");
            sb.append("To list all properties of a (hypothetical) JeeAppServer CI with label \"Test server\", use: show \"Test server\"\n");
        } else if ("show_type".equalsIgnoreCase(command)) {
            sb.append("Command show_type\n");
            sb.append("Use 'show_type' to inspect the actual values of all properties of a particular CI or a particular type\n");
            sb.append("EXAMPLES\n");
            sb.append("To list all CIs of type 'Host' in the system's CMDB, use: 'show_type Host'\n");
            sb.append("To list all CIs of (hypothetical) type 'JeeAppServer' in the system's CMDB, use: 'show_type JeeAppServer'\n");
        } else if ("show_name".equalsIgnoreCase(command)) {
            sb.append("Command show_name\n");
            sb.append("Use 'show_name' to inspect the actual values of all properties of a particular CI of which the label matches the pattern argument\n");
            sb.append("'show_label' uses simplified SQL regular expressions for matching\n");
            sb.append("use a '%' to match any number of label characters. A '%' can only be at the start, at the end of your pattern, or both\n");
            sb.append("EXAMPLES\n");
            sb.append("To list all CIs with labels starting with 'AppServer' in the system's CMDB, use: 'show_name AppServer%'\n");
            sb.append("To list all CIs with labels ending with 'server' in the system's CMDB, use: 'show_name %server'\n");
            sb.append("To list all CIs with labels containing 'test' in the system's CMDB, use: 'show_name %test%'\n");
        } else if ("undo".equalsIgnoreCase(command)) {
            sb.append("Command undo\n");
            sb.append("Use 'undo' to undo an earlier change. One may, for example, use 'undo' after an erroneous modification\n");
            sb.append("EXAMPLES\n");
            sb.append("To undo a change on a (hypothetical) JeeAppServer CI, you e.g. first use: modify \"Test server\" name=wrongname\n");
            sb.append("Then undo that change using: undo \"Test server\"\n");
            sb.append("The CI labelled \"Test server\" will now have the name it had before changing it to 'wrongname'\n");
            sb.append("Note that label values containing spaces need to be quoted\n");
        } else if ("export".equalsIgnoreCase(command)) {
            sb.append("Command export\n");
            sb.append("Use 'export' to create CLI scripts based on the CMDB. \n");
            sb.append("EXAMPLES\n");
            sb.append("To export to the console, use 'export'\n");
            sb.append("To export to a file, use 'export /tmp/myexportedfile.txt'\n");
        } else if ("import".equalsIgnoreCase(command)) {
            sb.append("Command import\n");
            sb.append("Use 'import' to create Application Package and containing Deployable artifact CIs from a source directory.\n");
            sb.append("Note that backslashes in the location need to be escaped by prefixing them with ''\n");
            sb.append("EXAMPLES\n");
            sb.append("import location=\"C:\\package\\PetClinic\\1.0\"\n");
            sb.append("import location=\"/var/package/PetClinic/1.0\"\n");
        } else if ("exit".equalsIgnoreCase(command)) {
            sb.append("Command exit\n");
            sb.append("Use 'exit' to stop the command line interpreter\n");
        } else if ("shutdown".equalsIgnoreCase(command)) {
            sb.append("Command shutdown\n");
            sb.append("Use 'shutdown' to shutdown the server. \n");
        } else if ("changeplan".equalsIgnoreCase(command)) {
            sb.append("Command changeplan\n");
            sb.append("Use 'changeplan' to inspect the changeplan. Information is available for its 'state', its 'steps', and for its 'changes' \n");
            sb.append("EXAMPLES\n");
            sb.append("To list all changes corresponding to the current changeplan, use 'changeplan changes'\n");
            sb.append("To list all steps corresponding to the current changeplan, use 'changeplan steps'\n");
            sb.append("To list the state of the current changeplan including a resolution error, if any, use 'changeplan state'\n");
        } else if ("cleanrepository".equalsIgnoreCase(command)) {
            sb.append("Command cleanrepository\n");
            sb.append("Use 'cleanrepository' to clear up the database with old execution information\n");
            sb.append("EXAMPLES\n");
            sb.append("cleanrepository 26/01/2009\n");
            sb.append("Removes all the steps corresponding to changeplans which were executed before 26/01/2009");
        } else if ("start".equalsIgnoreCase(command) || "stop".equalsIgnoreCase(command) || "forciblystop".equalsIgnoreCase(command)) {
            sb.append("Command start/stop/forciblystop\n");
            sb.append("Use 'start/stop/forciblystop' to start/stop/forciblystop deployments i.e. corresponding targets of the deployments which can be application servers, clusters etc\n");
            sb.append("EXAMPLES\n");
            sb.append("start deployment label=\"PetClinic on Test server (#1)\"\n");
            sb.append("stop deployment label=\"PetClinic on Staging server (#2)\"\n");
            sb.append("forciblystop deployment label=\"PetClinic on Production Environment\"\n");
        } else if ("clear".equalsIgnoreCase(command)) {
            sb.append("Command clear\n");
            sb.append("Use 'clear' to clear the changeplan. Removes any changes to CI's from the changeplan.\n");
        } else if ("set".equalsIgnoreCase(command)) {
          sb.append("Command set\n");
          sb.append("Use 'set' to define a list of name/value pairs that are used when resolving templates in the CLI.\n");
          sb.append("This is useful when template CLI scripts are used.\n");
          sb.append("EXAMPLES\n");
          sb.append("To define variables 'target.env', 'version' and 'application' use:\n");
          sb.append("set target.env=test version=1.0 application=PetClinic\n");
          sb.append("To use these values, just enter CLI lines like: ");
          sb.append("modify ${target.env} members += \"${application}-${version}\"\n");
          sb.append("Please note:\n");
          sb.append("- values defined with 'set' are in CLI memory only and are not persisted, nor exported\n");
          sb.append("- values defined with 'set' are applied in entered CLI command lines only, that is, they have CLI client scope\n");
          sb.append("- any 'set' command overwrites a previous 'set' command's name/value pairs");
          sb.append("SEE ALSO 'unset' \n");
        } else if ("unset".equalsIgnoreCase(command)) {
          sb.append("Command unset\n");
          sb.append("Use 'unset' to clear the list of name/value pairs that are used when resolving templates in the CLI.\n");
          sb.append("SEE ALSO 'set' \n");
        } else {
            return "I do not understand 'help " + command + "' as the command is not " + makeAllCommands();
        }
        return sb.toString();
    }

    private void show_name(String[] tokens, String savedLine) {

        final StringBuilder sb = new StringBuilder();

        if (tokens.length == 2) {
            sb.append("All known CIs with labels matching: " + tokens[1] + ":\n");

            Collection<ConfigurationItemMetaData> all = automatedDeploymentService.getActuals();
            for (ConfigurationItemMetaData meta : all) {
                String fullClassName = meta.getConfigurationItemClassName();
                // lastIndexOf returns -1 when there is no dot, so the +1 keeps the whole name. For
                // example, "a.b.Host" gives "Host".
                String type = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
                if (matches(meta.getLabel(), tokens[1])) {
                    sb.append(meta.getLabel() + " (" + type + ")\n");
                }
            }
            result = sb.toString();
        }
    }

    private boolean matches(String s, String pattern) {

        // A '%' is honoured only at the start, the end, or both, and matching is case-sensitive.
        // For example, "%test%" tests containment, "AppServer%" tests the prefix and "%server"
        // tests the suffix. A pattern without '%' matches nothing.
        if (pattern.startsWith("%")) {
            if (pattern.endsWith("%") && pattern.length() > 1) {
                return s.indexOf(pattern.substring(1, pattern.length() - 1)) != -1;
            } else {
                return s.endsWith(pattern.substring(1, pattern.length()));
            }
        } else if (pattern.endsWith("%")) {
            return s.startsWith(pattern.substring(0, pattern.length() - 1));
        } else {
            return false;
        }
    }

    private void show_type(String[] tokens, String savedLine) {

        final StringBuilder sb = new StringBuilder();

        if (tokens.length == 2) {
            sb.append("All known CIs of type " + tokens[1] + ":\n");

            Collection<ConfigurationItemMetaData> all = automatedDeploymentService.getActuals();
            for (ConfigurationItemMetaData meta : all) {
                String fullClassName = meta.getConfigurationItemClassName();
                String type = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
                // The simple type name is compared case-insensitively. Only Actual CIs are
                // searched.
                if (type.equalsIgnoreCase(tokens[1])) {
                    sb.append(meta.getLabel() + "\n");
                }
            }
            result = sb.toString();
        }
    }

    /**
     * Writes create commands for every Actual CI, either to a file or to result.
     */
    private void export(String[] tokens, String savedLine) {

        final StringBuilder sb = new StringBuilder();

        if (tokens.length != 1 && tokens.length != 2) {
            return;
        }

        // A comment line, which a replay passes over.
        sb.append("# All known CIs:");

        Collection<ConfigurationItemMetaData> all = automatedDeploymentService.getActuals();
        boolean exportedAtLeastOnePermissionScheme = false;
        // Permission schemes are written first and followed by a "deployit" line. The create
        // command looks up a permissionscheme label only among Actual CIs, so replaying the export
        // commits the schemes before any later create line refers to them.
        for (ConfigurationItemMetaData meta : all) {
        	if (meta.getConfigurationItemClassName().equals(PermissionScheme.class.getName())) {
        		// On the first CI that cannot be found in Design, exportSingleCI has already put
        		// the partial output plus an error into result, and the export stops there without
        		// writing a file.
        		if (!exportSingleCI(sb, meta)) {
					return;
				}
        		exportedAtLeastOnePermissionScheme = true;
        	}
        }
        if (exportedAtLeastOnePermissionScheme) {
        	sb.append( "\ndeployit");
        }
        Set<Integer> exported = new HashSet<Integer>();
        for (ConfigurationItemMetaData meta : all) {
        	if (!meta.getConfigurationItemClassName().equals(PermissionScheme.class.getName())) {
        		if (!exportAfterRelatedCIs(sb, meta, all, exported)) {
					return;
				}
        	}
        }
        // The replay records the CIs as reality without running steps.
        sb.append("\ndeployit_nosteps");
        if (tokens.length == 2) {
            final File exportFile =  new File(tokens[1]);

            try {
                FileUtils.writeStringToFile(exportFile, sb.toString());
                result = "Exported to file " + tokens[1];
            } catch (IOException e) {
                result = "Export to file failed because; " + e.getMessage();
            }
        } else {
            result = sb.toString();
        }
    }

    /**
     * Appends the create lines of the CIs that a CI refers to before its own, each CI once, so that a replay
     * finds every CI that a line names. Returns false as exportSingleCI does.
     */
    private boolean exportAfterRelatedCIs(StringBuilder sb, ConfigurationItemMetaData meta, Collection<ConfigurationItemMetaData> all, Set<Integer> exported) {
        if (!exported.add(meta.getHandleId())) {
            return true;
        }
        for (List<Integer> relatedHandleIds : meta.getCiRelationsHandleIds().values()) {
            for (ConfigurationItemMetaData related : all) {
                if (relatedHandleIds.contains(related.getHandleId()) && !exportAfterRelatedCIs(sb, related, all, exported)) {
                    return false;
                }
            }
        }
        return exportSingleCI(sb, meta);
    }

    /**
     * Appends one create line for an Actual CI, built from its Design metadata. Returns false and
     * stops the export when no Design CI has that label.
     */
    private boolean exportSingleCI(final StringBuilder sb, ConfigurationItemMetaData meta) {
    	
    	String label = meta.getLabel();
        ConfigurationItemMetaData item = automatedDeploymentService.findDesignConfigurationItemByLabel(label);
        if (item == null) {
            sb.append("Can't show properties of a CI with label " + label + " as such a CI does not exist. Exiting...");
            result = sb.toString();
            return false;
        }

        Map<String, Object> detailsMap = automatedDeploymentService.getConfigurationItem(item.getRevisionId());

        Object details = convertConfigurationItemDetailsMapToObject(item, detailsMap);
        String basicPropertiesAsString = PropertyListConverter.convertObjectToString(details);
        
        String fullClassName = meta.getConfigurationItemClassName();
        String type = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
     
    	sb.append( "\ncreate " + type + " ");
    	
    	String permissionSchemeLabel = null;
    	// A handle id of 0 means no permission scheme is assigned.
    	if (item.getPermissionSchemeHandleId() != 0) {
    		ConfigurationItemMetaData permissionSchemeItem = automatedDeploymentService.findActualConfigurationItemByHandleId(item.getPermissionSchemeHandleId());
    		if (permissionSchemeItem != null) {
    			permissionSchemeLabel = permissionSchemeItem.getLabel();
    		}
    	}
    	
    	Map<String, List<Integer>> ciRelationsHandleIds = item.getCiRelationsHandleIds();
    	
    	ConfigurationItemDescriptor configurationItemDescriptor = descriptorRepository.getDescriptor(item.getConfigurationItemClassName());

    	showSingleCI(configurationItemDescriptor, sb, label, item.getDescription(), detailsMap, basicPropertiesAsString, permissionSchemeLabel, ciRelationsHandleIds);
    	return true;
	}

    private Object convertConfigurationItemDetailsMapToObject(ConfigurationItemMetaData metaData, Map<String, Object> detailsMap) {

        ConfigurationItemDescriptor configurationItemDescriptor = descriptorRepository.getDescriptor(metaData.getConfigurationItemClassName());

        return ConfigurationItemDetailsMapDeserializer.toConfigurationItemDetails(configurationItemDescriptor, detailsMap);
    }

    private void changeplan(String[] tokens, String savedLine) {

        // Expects exactly one argument: changes, steps or state.
        final StringBuilder sb = new StringBuilder();

        if (tokens.length == 2) {
            if (tokens[1].equalsIgnoreCase("changes")) {

                ChangePlanView planView = this.automatedDeploymentService.findCurrentChangePlan();

                if (planView != null) {
                    List<ChangeView> changesViews = planView.getChanges();

                    for (ChangeView changeView : changesViews) {
                        sb.append(changeView.getDescription());
                        sb.append("\n");
                    }
                } else {
                    sb.append("There are no changes\n");
                }

                result = sb.toString();
            } else if (tokens[1].equalsIgnoreCase("steps")) {

                ChangePlanView planView = this.automatedDeploymentService.findCurrentChangePlan();
                if (planView != null) {
                    List<StepView> stepViews = planView.getSteps();

                    for (StepView stepView : stepViews) {
                        sb.append(stepView.getDescription());
                        sb.append(" | ");
                        sb.append(stepView.getState());
                        sb.append(" | ");
                        sb.append(stepView.getLog());
                        sb.append("\n");
                    }
                } else {
                    sb.append("There are no steps\n");
                }
                result = sb.toString();
            } else if (tokens[1].equalsIgnoreCase("state")) {
                ChangePlanView planView = this.automatedDeploymentService.findCurrentChangePlan();
                if (planView != null) {
                    sb.append(planView.getState());
                    sb.append(" | ");
                    sb.append(planView.getResolutionError());
                } else {
                    sb.append("No changeplan exists\n");
                }

                result = sb.toString();
            } else {
                sb.append("I do not understand " + savedLine + " as the 'changeplan' command's argument is not one of 'steps', 'changes', or 'state'");
                result = sb.toString();
            }
        } else {
            sb.append("I do not understand " + savedLine + " as the 'changeplan' command is not given an additional argument (one of 'steps', 'changes' or 'state')");
            result = sb.toString();
        }

    }


    /**
     * With no pairs, the current ones are printed directly to the console and result stays null.
     */
    private void set(String[] tokens, String savedLine) throws CliException {

        if (tokens.length == 1) {
          if (attributes.size() == 0 ) {
            System.out.println("No attributes set!");
          } else {
            for (Map.Entry<String, String> attributePair : attributes.entrySet()) {
              String attributeName = attributePair.getKey();
              String attributeValue = attributePair.getValue();
              System.out.println(attributeName + "=" + attributeValue);
            }
          }
        } else {
          try {
            // A set line with pairs replaces the whole map instead of merging into it. The new
            // resolver applies from the next line on. The set line itself was already resolved
            // with the previous values, so "set a=${b}" uses the earlier b.
            attributes = PropertyListConverter.makeAttributes(1, tokens);
            resolver = new TemplateResolver(attributes);
            result = "name/value pair(s) defined.";
          } catch (ConversionException e) {
            throw new CliException(e.getMessage());
          }
        }

    }
    
    /**
     * Replaces the map, so later lines resolve without any defined pairs.
     */
    private void unset(String[] tokens, String savedLine) throws CliException {

      attributes = new HashMap<String, String>();
      resolver = new TemplateResolver(attributes);
      result = "All 'set' values were cleared.";

    }
    
    private void show(String[] tokens, String savedLine) {

        final StringBuilder sb = new StringBuilder();

        if (tokens.length == 1) {
            sb.append("All known CIs:\n");

            Collection<ConfigurationItemMetaData> all = this.getActualAndDesignConfigurationItems();
            for (ConfigurationItemMetaData meta : all) {
                String fullClassName = meta.getConfigurationItemClassName();
                String type = fullClassName.substring(fullClassName.lastIndexOf(".") + 1, fullClassName.length());
                sb.append(meta.getLabel() + " (" + type + ")\n");
            }
            result = sb.toString();
        } else {
            // Looks the label up in Design, unlike the listing above, which merges Actual with the
            // current change plan.
            ConfigurationItemMetaData itemMetaData = automatedDeploymentService.findDesignConfigurationItemByLabel(tokens[1]);
            if (itemMetaData == null) {
                sb.append("Can't show properties of a CI with label " + tokens[1] + " as such a CI does not exist");
                result = sb.toString();
                return;
            }

            String label = itemMetaData.getLabel();
            String description = itemMetaData.getDescription();
            Map<String, Object> detailsMap = automatedDeploymentService.getConfigurationItem(itemMetaData.getRevisionId());

            Object details = convertConfigurationItemDetailsMapToObject(itemMetaData, detailsMap);
            final String basicPropertiesAsString = PropertyListConverter
                    .convertObjectToString(details);

            sb.append("The CI with label " + label + " contains the following properties: \n");

            int permissionSchemeHandleId = itemMetaData.getPermissionSchemeHandleId();
            String permissionSchemeLabel = null;
            if (permissionSchemeHandleId != 0) {
                ConfigurationItemMetaData permissionSchemeMetaData = automatedDeploymentService.findActualConfigurationItemByHandleId(permissionSchemeHandleId);
                permissionSchemeLabel = permissionSchemeMetaData == null ? null : permissionSchemeMetaData.getLabel();
            }

            Map<String, List<Integer>> ciRelationsHandleIds = itemMetaData.getCiRelationsHandleIds();

            ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(itemMetaData.getConfigurationItemClassName());
            showSingleCI(descriptor, sb, label, description, detailsMap, basicPropertiesAsString, permissionSchemeLabel, ciRelationsHandleIds);

            result = sb.toString();
        }
    }

    /**
     * Merges Actual CIs with the current change plan, so newly added or modified CIs appear as
     * they will after commit.
     */
    private Collection<ConfigurationItemMetaData> getActualAndDesignConfigurationItems() {
        Collection<ConfigurationItemMetaData> toReturn = new ArrayList<ConfigurationItemMetaData>();
        Collection<ConfigurationItemMetaData> actual = this.automatedDeploymentService.getActuals();
        
        ChangePlanView currentChangePlan = this.automatedDeploymentService.findCurrentChangePlan();
        
        if (currentChangePlan != null) {
            List<ChangeView> changes = currentChangePlan.getChanges();
            for (ConfigurationItemMetaData configurationItemMetaData : actual) {
                ConfigurationItemMetaData cimdToAdd = configurationItemMetaData;
                for (ChangeView changeView : changes) {
                    ConfigurationItemMetaData newMetaData = changeView.getNewMetaData();
                    ConfigurationItemMetaData oldMetaData = changeView.getOldMetaData();
                    // A change that has both old and new metadata is a modification. The actual
                    // item is then shown with its pending new metadata. When several changes match
                    // a handle, the last one wins.
                    if (oldMetaData != null && newMetaData != null && configurationItemMetaData.getHandleId() == newMetaData.getHandleId()) {
                        cimdToAdd = newMetaData;
                    }
                }
                toReturn.add(cimdToAdd);
            }
            
            for (ChangeView changeView : changes) {
                ConfigurationItemMetaData newMetaData = changeView.getNewMetaData();
                ConfigurationItemMetaData oldMetaData = changeView.getOldMetaData();
                
                // A change with no old metadata is an addition and is appended. Deletions still
                // show as their actual item.
                if (oldMetaData == null && newMetaData != null) {
                    toReturn.add(newMetaData);
                }
            }
        } else {
            // With no current change plan the service's own collection is returned as it stands.
            toReturn = actual;
        }        
        return toReturn;
    }

    /**
     * Writes a CI in the same property=value form that create accepts: label and description
     * (empty when null), an optional permissionscheme, the relations, and then the basic
     * properties.
     */
    private void showSingleCI(ConfigurationItemDescriptor descriptor, final StringBuilder sb, String label, String description, Map<String, Object> map, final String basicProperties, String permissionSchemeLabel, Map<String, List<Integer>> ciRelationsHandleIds) {
        String desc = "";
        if (description != null) {
            desc = description;
        }

        sb.append(new StringBuilder().append("label=\"").append(label).append("\"").append(" description=\"")
                .append(desc).append("\"").append(" ").toString());
        if (permissionSchemeLabel != null) {
            sb.append("permissionscheme=\"" + permissionSchemeLabel + "\" ");
        }

        
        if (ciRelationsHandleIds != null) {
            // The lookup covers pending additions as well as Actual, so relations to CIs created
            // in the current change plan still resolve to labels.
            Collection<ConfigurationItemMetaData> allCiMetaData = getActualAndDesignConfigurationItems();
            for (String propertyName : ciRelationsHandleIds.keySet()) {
                List<Integer> handlesOfRelatedProperty = ciRelationsHandleIds.get(propertyName);
                
                if (handlesOfRelatedProperty != null) {
                    // SET_OF_CIS relations print as "[a, b]". Any other relation prints only the
                    // first handle, as a single quoted label.
                    if (relationPropertyIsSet(descriptor, map, propertyName)) {
                        sb.append(propertyName + "=\"[");
                        Iterator<Integer> it = handlesOfRelatedProperty.iterator();
                        while (it.hasNext()) {
                            Integer handleId = it.next();
                            // A handle with no matching CI in the combined collection contributes
                            // no label.
                            ConfigurationItemMetaData relatedCiMetaData = lookupCiMetaDataByHandle(allCiMetaData, handleId);
                            if (relatedCiMetaData != null) {
                                sb.append(relatedCiMetaData.getLabel());
                                if (it.hasNext()) {
                                    sb.append(", ");
                                }
                            }
                        }
                        sb.append("]\" ");
                    } else {
                        if (handlesOfRelatedProperty.size() > 0) {
                            sb.append(propertyName + "=\"");
                            ConfigurationItemMetaData relatedCiMetaData = lookupCiMetaDataByHandle(allCiMetaData, handlesOfRelatedProperty.get(0));
                            if (relatedCiMetaData != null) {
                                sb.append(relatedCiMetaData.getLabel());
                            }
                            sb.append("\" ");
                        }
                    }
                } else {
                    sb.append("=[] ");
                }
            }            
        }

        sb.append(basicProperties);
    }

    /**
     * Returns true only for properties of type SET_OF_CIS. The details map is not consulted.
     */
    private boolean relationPropertyIsSet(ConfigurationItemDescriptor descriptor, Map<String, Object> details, String propertyName) {
        ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(propertyName);

        return propertyDescriptor.getType() == ConfigurationItemPropertyType.SET_OF_CIS;
    }

    private ConfigurationItemMetaData lookupCiMetaDataByHandle(Collection<ConfigurationItemMetaData> allCiMetaData, Integer handleId) {
        for (ConfigurationItemMetaData metaData : allCiMetaData) {
            // Compares primitive ints, so the handle is unboxed rather than compared by reference.
            if (metaData.getHandleId() == handleId.intValue()) {
                return metaData;
            }
        }
        return null;
    }

    /**
     * Without a type the command fails, listing every known simple name.
     */
    private void describe(String[] tokens, String savedLine) throws CliException {

        if (tokens.length == 1) {
            Collection<ConfigurationItemDescriptor> descriptors = automatedDeploymentService.getConfigurationItemDescriptors();

            throw new CliException("The 'describe' command needs a type. This type should be one of: " + makeAllSimpleNames(descriptors));
        }

        String type = tokens[1];

        List<ConfigurationItemDescriptor> descriptors = new ArrayList<ConfigurationItemDescriptor>();
        descriptors.addAll(automatedDeploymentService.getConfigurationItemDescriptors());
        // The descriptors are copied before sorting, so the service's collection is left in its
        // own order.
        Collections.sort(descriptors);
        
        boolean found = false;
        for (ConfigurationItemDescriptor descriptor : descriptors) {
            if (type.equals("*")) {
                // "*" prints every type, in the sorted order of the descriptors.
                printAttributesFor(descriptor);
                found = true;
            } else if (descriptor.getSimpleName().equalsIgnoreCase(type)) {
                printAttributesFor(descriptor);
                found = true;
            }
        }

        if (!found) {
            throw new CliException("I do not understand " + savedLine + " as the type provided " + type + " is unknown. I do understand: " + makeAllSimpleNames(descriptors));
        }
    }

    private void printAttributesFor(ConfigurationItemDescriptor descriptor) throws CliException {
    	
    	System.out.println("Description of " + descriptor.getSimpleName());
    	System.out.println("|| Description | " + descriptor.getDescription() + " |");
    	System.out.println();
    	
        System.out.println("Properties:");
        System.out.println("|| *=mandatory || Name || Type || Description ||");
        List<String> propertyList = new ArrayList<String>();
        propertyList.add("| * | label | String | The label of this CI as used only by DeployIT. |");
        propertyList.add("| * | description | String | The description of this CI as used only by DeployIT. |");
        propertyList.add("|  | permissionscheme | String | The label of the applied PermissionScheme. |");
        for (ConfigurationItemPropertyDescriptor each : descriptor.getPropertyDescriptors()) {

            String isRequired = each.isRequired() ? "*" : "";
            String description = each.getDescription();
            ConfigurationItemPropertyType type = each.getType();

            propertyList.add("| " + isRequired + " | " + each.getName() + " | " + type + " | " + description + " |");
        }

        // Sorting and then reversing puts required rows first, because "| * " sorts after "|  "
        // (the '*' character ranks above the space). Within each group the names run in descending
        // order.
        Collections.sort(propertyList);
        Collections.reverse(propertyList);
        for (String property : propertyList) {
            System.out.println(property);
        }
        System.out.println("");
    }

    private String makeAllSimpleNames(Collection<ConfigurationItemDescriptor> descriptors) {

        final StringBuilder sb = new StringBuilder();

        for (ConfigurationItemDescriptor descriptor : descriptors) {
            sb.append(descriptor.getSimpleName());
            sb.append(", ");
        }

        final String all = sb.toString();
        // Drops the final ", ". For example, [A, B] gives "A, B".
        return all.substring(0, all.length() - 2);
    }
    
    private String addCI(String[] tokens, String savedLine) throws CliException {

	    String type = tokens[1];
	
	    Collection<ConfigurationItemDescriptor> descriptors = automatedDeploymentService
	        .getConfigurationItemDescriptors();
	
	    for (ConfigurationItemDescriptor descriptor : descriptors) {
	      if (type.equalsIgnoreCase(descriptor.getSimpleName())) {
	        // DeploymentPackage gets its own path, which builds a label from label and version.
	        if (type.equalsIgnoreCase("DeploymentPackage")) {
	          return addDeploymentPackage(tokens, savedLine, descriptor);
	        }
	
	        // add it
	        return addConfigurationItem(tokens, savedLine, descriptor, descriptors);
	      }
	
	    }
	    throw new CliException("don't understand: " + savedLine
	        + " as type is unequal to " + makeAllSimpleNames(descriptors)
	        + ". It is: " + type);
	  }

  /**
   * Checks mandatory properties, builds metadata (label, default description and scheme), converts
   * the attributes, resolves relations, and only then adds the CI. Any failure before the final
   * call adds nothing.
   */
  private String addConfigurationItem(final String[] tokens, final String savedLine, ConfigurationItemDescriptor descriptor, Collection<ConfigurationItemDescriptor> descriptors) throws CliException {
	Map<String, String> attributes = null;
	try {
	  attributes = PropertyListConverter.makeAttributes(2, tokens);
	} catch (ConversionException e) {
	  throw new CliException(e.getMessage());
	}

	checkMandatoryProperties(attributes, descriptor);
	
	final ConfigurationItemMetaData itemMetaData = new ConfigurationItemMetaData();
	itemMetaData.setConfigurationItemClassName(descriptor.getType());
	String label = attributes.get("label");
	itemMetaData.setLabel(label);

	String description = attributes.get("description");
	// The descriptor's default description is used only when none, or an empty one, was given.
	if (StringUtils.isEmpty(description) && descriptor.getDefaultDescription() != null) {
		description = descriptor.getDefaultDescription();
	}
	
	if (!StringUtils.isEmpty(description)) {
		itemMetaData.setDescription(description);
	}
	
	String permissionSchemeLabel = attributes.get("permissionscheme");
	// A descriptor's default scheme is used only when none was typed. Like a typed one, it must
	// then exist in Actual.
	if (StringUtils.isEmpty(permissionSchemeLabel) && descriptor.getDefaultPermissionSchemeLabel() != null) {
		permissionSchemeLabel = descriptor.getDefaultPermissionSchemeLabel();
	}
	
	if (!StringUtils.isEmpty(permissionSchemeLabel)) {
		// The scheme must already exist in Actual. A scheme created earlier in the same
		// uncommitted change plan is not found and causes this command to fail.
		ConfigurationItemMetaData permissionSchemeMetaData = automatedDeploymentService.findActualConfigurationItemByLabel(permissionSchemeLabel);
		if (permissionSchemeMetaData == null) {
			throw new CliException("Can't set permission scheme \"" + permissionSchemeLabel + "\" on CI with label \"" + itemMetaData.getLabel() + "\" as such a scheme is not yet defined in Actual");
		} else {
			itemMetaData.setPermissionSchemeHandleId(permissionSchemeMetaData.getHandleId());
		}
	}
	
	Object detailsObject;
	try {
	  detailsObject = PropertyListConverter.convertAttributesToObject(attributes, descriptor);
	} catch (ConversionException e) {
	  throw new CliException(e.getMessage());
	}
	
	// process relations
	try {
		processRelations(itemMetaData, attributes, descriptor);
	} catch (CliException ce) {
        throw new CliException("don't understand: " + savedLine + " as I " + ce.getMessage());
	}
	
	// a PermissionScheme keeps only the allowed CI types that are known
	if (descriptor.getTypeClass().equals(PermissionScheme.class)) {
	  PermissionScheme permissionScheme = (PermissionScheme) detailsObject;
	  Set<String> types = permissionScheme.getAllowedCiTypes();
	  permissionScheme.setAllowedCiTypes(filterKnownTypes(types, descriptors));
	}
	
	automatedDeploymentService.addConfigurationItem(itemMetaData, detailsObject);
	return label;
  }

private void processRelations(ConfigurationItemMetaData itemMetaData, Map<String, String> attributes, ConfigurationItemDescriptor descriptor) {
	ConfigurationItemPropertyDescriptor[] propertyDescriptors = descriptor.getPropertyDescriptors();
	
	if (propertyDescriptors != null && propertyDescriptors.length > 0) {
		for (int i = 0; i < propertyDescriptors.length; i++) {
			if (propertyDescriptors[i].getType() == ConfigurationItemPropertyType.CI) {
				String propertyName = propertyDescriptors[i].getName();
				// Attribute keys are looked up by the lower-cased property name, so the map must
				// use lower-case keys.
				String label = attributes.get(propertyName.toLowerCase());
				if (label != null) {
					if (itemMetaData.getCiRelationsHandleIds() != null) {
						// Any earlier relation for this property is dropped first, so an assigned
						// value replaces the old targets instead of adding to them.
						itemMetaData.getCiRelationsHandleIds().remove(propertyName);
					}
					addTargetHandleToRelation(itemMetaData, propertyName, label);
				}
			} else if (propertyDescriptors[i].getType() == ConfigurationItemPropertyType.SET_OF_CIS) { 
				// multivalued property
				final String propertyName = propertyDescriptors[i].getName();
				String labelListAsString = attributes.get(propertyName.toLowerCase());
				if (labelListAsString != null) { 
					if (itemMetaData.getCiRelationsHandleIds() != null) {
						itemMetaData.getCiRelationsHandleIds().remove(propertyName);
					}
					// Brackets are optional. For example, "[server 1,server 2, host 1]" yields
					// "server 1", "server 2" and "host 1".
					labelListAsString = labelListAsString.trim();
					if (labelListAsString.startsWith("[") ) {
						labelListAsString = labelListAsString.substring(1);
					}
					if (labelListAsString.endsWith("]") ) {
						labelListAsString = labelListAsString.substring(0,labelListAsString.length()-1);
					}
					final List<String> theLabelList = new ArrayList<String>();
					final StringTokenizer st = new StringTokenizer(labelListAsString, ",");
					while(st.hasMoreTokens()) {
						String item = st.nextToken();
						theLabelList.add(item.trim());
					}
					// Each label must exist in Design. The first unknown label throws, after the
					// earlier labels have already been added to itemMetaData.
					for (String label: theLabelList) {
						addTargetHandleToRelation(itemMetaData, propertyName, label);				
					}
				} 
			}
		}
	}
}

/**
 * Appends the handle of the Design CI with this label to the relation list of propertyName. The
 * map and list are created when absent, but they are stored back only when the target is found. An
 * unknown label throws. A null label is ignored.
 */
private void addTargetHandleToRelation(
		ConfigurationItemMetaData itemMetaData, final String propertyName, String label) {
	if (label == null) {
		return;
	}
	Map<String, List<Integer>> relationsMap = itemMetaData.getCiRelationsHandleIds();
	if (relationsMap == null) {
		relationsMap = new HashMap<String, List<Integer>>();
	}
	List<Integer> relatedHandlesThisPropertyPointsAt = relationsMap.get(propertyName);
	if (relatedHandlesThisPropertyPointsAt == null) {
		relatedHandlesThisPropertyPointsAt = new ArrayList<Integer>();
	}
	ConfigurationItemMetaData relationTarget = automatedDeploymentService.findDesignConfigurationItemByLabel(label);
	if (relationTarget != null) {
		relatedHandlesThisPropertyPointsAt.add(new Integer(relationTarget.getHandleId()));
		relationsMap.put(propertyName,  relatedHandlesThisPropertyPointsAt);
		itemMetaData.setCiRelationsHandleIds(relationsMap);
	} else {
		throw new CliException("can't find a CI with label " + label);
	}
}

private Set<String> filterKnownTypes(Set<String> types, Collection<ConfigurationItemDescriptor> descriptors) {
	Set<String> validTypes = new HashSet<String>();
	
	for (String type : types) {
		boolean isValidType  = false;
		for (ConfigurationItemDescriptor descriptor : descriptors) {
			if (descriptor.getSimpleName().equalsIgnoreCase(type)) {
				isValidType = true;
			}
		}
		
		if (isValidType) {
			validTypes.add(type);
		}
	}
	
	return validTypes;
}

/**
 * Prints one existence line per label and returns false if any label is missing.
 */
private boolean checkConfigurationItemCreation(String[] tokens) throws CliException, ConversionException {

    boolean checkPassed = true;
    // The index 1 skips the "check" word. Only the attribute values are used, as labels, and the
    // keys are ignored.
    Map<String, String> attributes = PropertyListConverter.makeAttributes(1, tokens);

    Iterator<String> iterator = attributes.keySet().iterator();
    while (iterator.hasNext()) {
        String configurationItemLabelKey = iterator.next();
        String configurationItemLabel = attributes.get(configurationItemLabelKey);

        ConfigurationItemMetaData ci = this.automatedDeploymentService.findDesignConfigurationItemByLabel(configurationItemLabel);
        if (ci != null) {
            System.out.println("Configuration Item : " + configurationItemLabel + " exists");
        } else {
            System.out.println("Configuration Item : " + configurationItemLabel + " doesn't exist");
            checkPassed = false;
        }
    }

    return checkPassed;
}

/**
 * Throws when a Design CI already has the label in attributes.
 */
private void checkUniqueLabel(final String savedLine,
		Map<String, String> attributes) throws CliException {
	ConfigurationItemMetaData ci = automatedDeploymentService.findDesignConfigurationItemByLabel(attributes.get("label"));

	if (ci != null) {
	  throw new CliException("don't understand: " + savedLine + " as there is already a CI with label "  + attributes.get("label"));
	}
}

private String addDeploymentPackage(String[] tokens, final String savedLine, ConfigurationItemDescriptor descriptor) throws CliException {
	Map<String, String> attributes = null;
	try {
	  attributes = PropertyListConverter.makeAttributes(2, tokens);
	} catch (ConversionException e) {
	  throw new CliException(e.getMessage());
	}
	
	final ConfigurationItemMetaData itemMetaData = new ConfigurationItemMetaData();
	itemMetaData.setConfigurationItemClassName(descriptor.getType());
	
	if (attributes.get("version") == null || attributes.get("label") == null) {
	  throw new CliException("don't understand: " + savedLine + " as there is no location specified. In this case both 'label' as well as 'version' are mandatory. One or both are missing");
	}
	
	// The stored label joins the label and version. For example, label=PetClinic version=1.0
	// becomes "PetClinic - 1.0". A label that already ends with the version, as an exported one
	// ("PetClinic - 1.0", or "PetClinic/1.0" of an imported package), is kept.
	final String labelAndVersion = attributes.get("label").endsWith(attributes.get("version")) ? attributes.get("label") : attributes.get("label") + " - " + attributes.get("version");
	DeploymentPackage item = new DeploymentPackage();
	
	item.setVersion(attributes.get("version"));
	item.setLabel(labelAndVersion);
	itemMetaData.setLabel(labelAndVersion);
	
	// The "label" attribute is overwritten before the uniqueness check and before populateObject,
	// so both use the combined label.
	attributes.put("label", labelAndVersion);
	
	// check that label is unique
	checkUniqueLabel(savedLine, attributes);
	
	try {
		ConfigurationItemDescriptor itemDescriptor = descriptorRepository.getDescriptor(item.getClass().getName());
		PropertyListConverter.populateObject(attributes, item, itemDescriptor.getPropertyDescriptors());
	} catch (ConversionException e) {
		throw new CliException(e.getMessage());
	}

	// process relations
	try {
		processRelations(itemMetaData, attributes, descriptor);
	} catch (CliException ce) {
	    throw new CliException("don't understand: " + savedLine + " as I " + ce.getMessage());
	}
	
	automatedDeploymentService.addConfigurationItem(itemMetaData, item);
	return labelAndVersion;
}

private String importDeploymentPackage(String[] tokens, String savedLine) throws CliException {
    result = "";

    Map<String, String> attributes = null;

    try {
        attributes = PropertyListConverter.makeAttributes(1, tokens);
    } catch (ConversionException e) {
        throw new CliException(e.getMessage());
    }

    final String sourceLocation = attributes.get("location");
    final String username = attributes.get("username");
    final String password = attributes.get("password");
    final String permissionSchemeLabel = attributes.get("permissionscheme");

    System.out.println("Import Source Location: " + sourceLocation);

    try {
        // http and https locations are fetched as URLs using the optional username and password.
        // Any other location is passed to the server as a path it validates and imports itself.
        if (sourceLocation.startsWith("http://") || sourceLocation.startsWith("https://")) {
            this.automatedDeploymentService.validateAndImportDeploymentPackageFromUrl(sourceLocation,
                    username, password, permissionSchemeLabel);
        } else {
            this.automatedDeploymentService.validateAndImportDeploymentPackageOnServer(
                    sourceLocation, permissionSchemeLabel);
        }
    } catch (Throwable t) {
        // A FileNotFoundException is reported as a missing location. Every other failure is
        // wrapped with its message.
        if (t instanceof FileNotFoundException) {
            throw new CliException("don't understand: " + savedLine + " as location " + sourceLocation
                    + " does not exist");
        } else {
            throw new CliException("don't understand: " + savedLine + " because: " + t.getMessage());
        }
    }

    return sourceLocation;
}

  private void checkMandatoryProperties(Map<String, String> attributes,
      ConfigurationItemDescriptor descriptor) throws CliException {
    final StringBuilder missingAttributes = new StringBuilder();
    final StringBuilder allAttributes = new StringBuilder();
    boolean missedAttribute = false;

    for (ConfigurationItemPropertyDescriptor each : descriptor
        .getPropertyDescriptors()) {
      // Properties that are required but have a default value may be left out. Missing names are
      // reported in lower case, together with "label", which is always required.
      if (each.isRequired() && each.getDefaultValue() == null) {
        final String mandatoryProperty = each.getName().toLowerCase();
        allAttributes.append(mandatoryProperty).append(" ");
        if (attributes.get(mandatoryProperty) == null) {
          missingAttributes.append(mandatoryProperty).append(" ");
          missedAttribute = true;
        }
      }
    }
    // "label" is required for every CI type on top of the descriptor's own required properties.
    List<String> allMandatoryProps = new ArrayList<String>();
    allMandatoryProps.add("label");

    allAttributes.append("label");
    for (String attribute : allMandatoryProps) {
      if (attributes.get(attribute) == null) {
        missingAttributes.append(" ");
        missingAttributes.append(attribute);
        missedAttribute = true;
      }
    }

    if (missedAttribute) {
      throw new CliException("The following attributes are missing: "
          + missingAttributes.toString()
          + " from the required attributes: " + allAttributes.toString());
    }
  }

private void delete(String[] tokens, final String savedLine) throws CliException {
	
    // Exactly one label is accepted. The CI must exist in Design.
    if (tokens.length == 2) {
        String label = tokens[1];
        ConfigurationItemMetaData configurationItemMetaData = this.automatedDeploymentService.findDesignConfigurationItemByLabel(label);
        
        if (configurationItemMetaData != null) {
            this.automatedDeploymentService.deleteConfigurationItem(configurationItemMetaData);
        } else {
            throw new CliException("don't understand: " + savedLine + " as I can't find a CI with label provided");
        }
    } else {
        throw new CliException("don't understand: " + savedLine + " as I expected a single label to be provided");
    }
}

/**
 * Turns an IOException into null, which callers treat the same as end of input.
 */
private String read(BufferedReader stdin) {
        try {
            return stdin.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Exposes the last command's text to callers.
     */
    public String getResult() {
        return result;
    }
}
