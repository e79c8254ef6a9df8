/*
 * Overrides Spring's placeholder parsing so that each string it parses goes through
 * StringCoder.decode first, and encoded property values reach beans decoded.
 */
package com.lanvelor.ad.spring;

import com.lanvelor.ad.conversion.StringCoder;

import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Extension of {@link PropertyPlaceholderConfigurer} that
 * decodes encoded values.
 */
public class DecodingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    @SuppressWarnings({"unchecked"})
	@Override
	protected String parseStringValue(String strVal, Properties props, Set visitedPlaceholders) throws BeanDefinitionStoreException {
        // Decoding comes first, so placeholders in the decoded text are still resolved by the
        // superclass.
        String decodedString = StringCoder.decode(strVal);
        // Only the fact of decoding is logged, never the value.
        if (logger.isDebugEnabled() && !strVal.equals(decodedString)) {
            logger.debug("Decoded an encoded property value");
        }
        return super.parseStringValue(decodedString, props, visitedPlaceholders);
	}
	
	private static Logger logger = Logger.getLogger(DecodingPropertyPlaceholderConfigurer.class);
}
