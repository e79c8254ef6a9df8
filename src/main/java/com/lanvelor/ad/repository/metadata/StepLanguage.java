/*
 * Names the two languages a step can be written in: JAVA and JYTHON.
 */
package com.lanvelor.ad.repository.metadata;

public enum StepLanguage {
	JAVA,
	JYTHON
}
