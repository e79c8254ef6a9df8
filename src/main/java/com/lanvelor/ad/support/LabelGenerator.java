package com.lanvelor.ad.support;

import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;

import org.apache.commons.lang.StringUtils;

/**
 * Generator for labels.
 */
public class LabelGenerator
{
    /**
     * Joins application, version and entry name, e.g. "shop" + "1.0" + "web.war" gives
     * "shop/1.0/web.war".
     */
    public static final String NAMESPACE_SEPARATOR = "/";

    /**
     * Finds the best alternative for the "Name" property for a DeployIt System Type object, using the system
     * descriptor as input
     *
     * @param item The CI
     * @param descriptor The descriptor for that CI, system type.
     */
    public static String generateLabelFromTypeDescriptor ( BaseConfigurationItem item, ConfigurationItemDescriptor descriptor ) {
        // Uses the "name" property, else the first identifying property, else the uncapitalized
        // simple type name.
        ConfigurationItemPropertyDescriptor propertyDescriptor = findIdentifyingPropertyDescriptor ( descriptor );
        if ( propertyDescriptor != null ) {
            // The chosen property must hold a String, or the cast throws ClassCastException.
            return ( String ) propertyDescriptor.getPropertyValueFromConfigurationItem ( item );
        }
        else {
            String ciName = descriptor.getType ();
            // "a.b.FooServer" becomes "FooServer", then "fooServer". A type without a dot keeps
            // its whole name, since lastIndexOf returns -1.
            ciName = ciName.substring ( ciName.lastIndexOf ( "." ) + 1 );
            return StringUtils.uncapitalize ( ciName );
        }
    }

    private static ConfigurationItemPropertyDescriptor findIdentifyingPropertyDescriptor ( ConfigurationItemDescriptor descriptor ) {
        // "name" wins even when other properties are identifying. Otherwise the first identifying
        // property in descriptor order is used, and null is returned if there is none.
        ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor ( "name" );

        if ( propertyDescriptor == null ) {
            for ( ConfigurationItemPropertyDescriptor eachPropertyDescriptor : descriptor.getPropertyDescriptors () ) {
                if ( eachPropertyDescriptor.isIdentifying () ) {
                    propertyDescriptor = eachPropertyDescriptor;
                    break;
                }
            }

        }

        return propertyDescriptor;
    }
    /**
     * Returns the DeployIt label, based on the application name, its version and the "view-less" label
     *
     * @param applicationName A application name.
     * @param packageVersion A package version.
     * @param entryName The name of an entry.
     *
     * @return The full lanvelor deployit ad label.
     */
    public static String makeLabelOfApplicationVersionAndName(String applicationName, String packageVersion, String entryName) {
        return makePrefixOfApplicationAndVersion(applicationName, packageVersion) + entryName;
    }

    /**
     * Returns the "view-less" label of a handle of a member in the package.
     *
     * @param packageHandle A deployment package.
     * @param packageMemberHandle A package member (we need it's relationship with the application/version)
     * @param view The repository.
     *
     * @return The label without the application version information.
     */
    public static String makeApplicationAndVersionLessLabel(ConfigurationItemHandle packageHandle, ConfigurationItemHandle packageMemberHandle, RepositoryView view) {
        // Without a package handle, the member label is returned unstripped; without a member, null.
        if ((packageHandle == null) || (packageMemberHandle == null))
            return packageMemberHandle == null ? null : packageMemberHandle.getLabel();

        ConfigurationItemRevision deploymentPackageRevision = view.getViewRevision(packageHandle);
        DeploymentPackage deploymentPackage = (DeploymentPackage) deploymentPackageRevision.getDetailsObject(view);

        ConfigurationItemHandle applicationHandle = deploymentPackageRevision.getRelatedCiHandle("application");
        // The prefix is rebuilt from the package's own application and version. For "shop" and
        // "1.0", the member label "shop/1.0/web.war" yields "web.war". A label from another
        // application or version is returned whole.
        String prefix = makePrefixOfApplicationAndVersion(applicationHandle.getLabel(), deploymentPackage.getVersion());

        if (packageMemberHandle.getLabel().startsWith(prefix)) {
            return packageMemberHandle.getLabel().substring(prefix.length());
        }

        return packageMemberHandle.getLabel();
    }

    private static String makePrefixOfApplicationAndVersion(String application, String version) {
        return application + NAMESPACE_SEPARATOR + version + NAMESPACE_SEPARATOR;
    }

    /**
     * Add or upgrades a number at the end of a label.
     *
     * @param label The label.
     * @return The label with a number at the end.
     */
    public static String addOrUpgradeNumberOnLabel(String label) {
        // "item" gives "item(1)", "item(1)" gives "item(2)", and "item(x)" gives "item(x)(1)"
        // because its bracket text is not a number.
        int number = getNumber(label);
        String labelWithoutNumber = stripNumber(label, number);
        return labelWithoutNumber + "(" + (number + 1) + ")";
    }

    private static String stripNumber(String label, int number) {
        // Number 0 means there is no suffix to remove, so "a(0)" becomes "a(0)(1)".
        if (number == 0)
            return label;

        String lastPart = "(" + number + ")";

        // Removes exactly the length of "(" + number + ")", which assumes the label ends with that
        // suffix.
        return label.substring(0, label.length() - lastPart.length());
    }

    private static int getNumber(String label) {
        int lastOpeningBracketIndex = label.lastIndexOf('(');
        int lastClosingBracketIndex = label.lastIndexOf(')');

        // Without a '(' and a ')' that ends the label, the label counts as unnumbered.
        if (lastOpeningBracketIndex == -1 || lastClosingBracketIndex != label.length() - 1)
            return 0;

        String possibleNumber = label.substring(lastOpeningBracketIndex + 1, lastClosingBracketIndex);
        try {
            return Integer.parseInt(possibleNumber);
        } catch (NumberFormatException nfe) {
            // Non-numeric bracket text also counts as unnumbered.
            return 0;
        }
    }
}
