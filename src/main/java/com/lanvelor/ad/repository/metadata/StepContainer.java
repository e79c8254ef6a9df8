/*
 * Persists one step of a change plan as a JPA entity, keeping the step object as serialized bytes
 * next to its position, state, description and a capped execution log. serializeStep turns the
 * live step into bytes and records whether it is a plain Java object or a Jython proxy. After
 * loading, getStep rebuilds the step lazily from those bytes. Java steps come back through
 * standard object deserialization, or as an OldStep placeholder when the class no longer matches.
 * Jython steps are rebuilt by running the script recorded in definingFile, and every rebuilt step
 * is linked back to this container.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.support.Idable;
import com.lanvelor.ad.support.Positionable;
import com.lanvelor.ad.support.SystemConstants;
import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.hibernate.annotations.ForeignKey;
import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyInstance;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyProxy;
import org.python.core.imp;
import org.python.util.PythonInterpreter;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Contains a single, atomic operation ({@link Step step}) that is part of a {@link
 * com.lanvelor.ad.repository.metadata.ChangePlan change plan}.
 */
@Entity
@Table(name = "STEP")
class StepContainer implements Idable, Positionable {
    @Id
    @Column(name = "STEP_ID")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(name = "POS")
    private int position;

    /**
     * New containers start as PENDING; the value is stored by enum name, so renaming a StepState
     * constant makes existing rows unreadable.
     */
    @Column(name = "STATE")
    @Enumerated(EnumType.STRING)
    private StepState state = StepState.PENDING;

    /**
     * With no cascade, persisting or removing a step leaves its change plan untouched; the plan is
     * loaded together with the step.
     */
    @ManyToOne(cascade = {}, fetch = FetchType.EAGER)
    @JoinColumn(name = "CHANGEPLAN_ID")
    @ForeignKey(name = "FK_STEP_CHANGEPLAN")
    private ChangePlan changePlan;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "LOG", length = 4096)
    @Lob
    private String log;

    /**
     * Excluded from SQL updates, so serializeStep must run before the entity is first inserted for
     * these bytes to be stored at all.
     */
    @Column(name = "DETAILS", updatable = false, length = 7000)
    @Lob
    private byte[] serializedStep;

    /**
     * Not persisted; after loading from the database it is null until getStep rebuilds it from
     * serializedStep.
     */
    @Transient
    private Step step;

	@Column(name="LANGUAGE")
	@Enumerated(EnumType.STRING)
	private Language language = Language.JAVA;

    /**
     * Classpath path of the script that rebuilds a Jython step; only serializeStep sets it, and
     * only for Jython proxies.
     */
    @Column(name="DEFININGFILE")
    private String definingFile;
    
    StepContainer() {
    }

    /**
     * Descriptions longer than 255 characters are cut to their first 254, so a 300-character text
     * keeps characters 0 to 253; null stays null.
     */
    StepContainer(Step step, String stepDescription) {
        this.step = step;
        if (stepDescription != null && stepDescription.length() > 255) {
            description = stepDescription.substring(0, 254);
        } else {
            description = stepDescription;
        }
    }

    @Override
    public String toString() {
        return description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public StepState getState() {
        return state;
    }

    public void setState(StepState state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (description != null && description.length() > 255) {
            this.description = description.substring(0, 254);
        } else {
            this.description = description;
        }
    }

    public String getLog() {
        return log;
    }

    /**
     * Leaves an empty string rather than null, so the next addLogLine appends to it.
     */
    public void clearLog() {
        this.log = "";
    }
    
    public ChangePlan getChangePlan() {
        return changePlan;
    }

    void internalSetChangePlan(ChangePlan changePlan) {
        this.changePlan = changePlan;
    }

    /**
     * Requires step to be set. Language and definingFile are recorded here so that deserializeStep
     * later takes the matching path.
     */
    void serializeStep() {
        try {
            final ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
            try {
                final ObjectOutputStream objectStream = new ObjectOutputStream(bytesStream);
                try {
                	String name = step.getClass().getName();
                	// A Jython-implemented step reaches Java as a proxy whose class name starts
                	// with this prefix; the script path comes from the Python instance's
                	// definingFile attribute.
                	if (name.startsWith("org.python.proxies")){
                		language = Language.JYTHON;
                	
                    	PyProxy proxy = (PyProxy) step;
                    	PyInstance pyinst = proxy._getPyInstance();
                    	definingFile = pyinst.__getattr__("definingFile").toString();
                    } else
                		language = Language.JAVA;
                	
                    objectStream.writeObject(step);
                } finally {
                    objectStream.close();
                }
            } finally {
                bytesStream.close();
            }
            // The bytes are taken after both streams are closed, so everything the object stream
            // buffered has been flushed into the array.
            this.serializedStep = bytesStream.toByteArray();
        } catch (IOException exc) {
            logger.error("Cannot serialize step details for " + step.getClass(), exc);
            throw new RuntimeIOException("Cannot serialize step details for " + step.getClass(), exc);
        }
    }


    Step getStep() {
        if (step == null) {
            deserializeStep();
        }
        return step;
    }

    void deserializeStep() {
    	// Check the language being used.
    	if (language.equals(Language.JAVA)){
	        try {
	            final InputStream bytesStream = new ByteArrayInputStream(serializedStep);
	            try {
	                final ObjectInputStream objectStream = new ObjectInputStream(bytesStream);
	                try {
	                    step = (Step) objectStream.readObject();
	                    step.setStepContainer(this);
	                } finally {
	                    objectStream.close();
	                }
	            } finally {
	                bytesStream.close();
	            }
	            step.setStepContainer(this);
	        } catch (InvalidClassException exc) {
	            createOldStep(exc);
	        } catch (ClassNotFoundException exc) {
	            createOldStep(exc);
	        } catch (IOException exc) {
	            throw new RuntimeIOException("Cannot deserialize step details for " + this, exc);
	        }
    	} else if (language.equals(Language.JYTHON)) {
    		// Jython steps are rebuilt by the script named in definingFile, not by Java
    		// deserialization.
    		// Invoke proper method returning the Step object.
    		Object theResult = deserialize(new ByteArrayInputStream(serializedStep));
			// convert result (PyObject) to a Java Step object
			Step javaEquivalent = (Step) ((PyInstance) theResult).__tojava__(Step.class);
			javaEquivalent.setStepContainer(this);
			step = javaEquivalent;
    	} else {
    		throw new RuntimeIOException("Cannot deserialize step details for " + this + " because of unknown step language: "+language);
    	}
    }
    
    /**
     * The script must define a class named JythonStepDeserializer whose deserialize method takes
     * the stream; the caller converts the Python object it returns into a Step.
     */
    private Object deserialize(InputStream inStream) {
		PyModule mod = imp.addModule("__main__"); // Define a module where to create the instances and access the
													// atributes where the scripts are defined
		PythonInterpreter interpreter = new PythonInterpreter();
		// Script definitions land in the __main__ module dictionary, which is where eval then
		// looks up the deserializer class.
		interpreter.setLocals(mod.__dict__); // configure to use the same local module to store the information
		Resource script = new ClassPathResource(definingFile);
		// Loading of the script
		try (InputStream scriptIn = script.getInputStream()) {
			interpreter.execfile(scriptIn); // Load the script file
		} catch (IOException e) {
			throw new RuntimeIOException("Cannot read the script " + definingFile + " that defines the step of " + this, e);
		}
				
		// get the class
		PyClass deserializerClass = (PyClass) interpreter.eval("JythonStepDeserializer");
		// create instance
		PyInstance deserializer = new PyInstance(deserializerClass);
		//initialize the instance
		deserializer.__init__(new PyObject[] {}, new String[] {});
				
		return deserializer.invoke("deserialize", Py.java2py(inStream));
	}
    
    /**
     * The placeholder's own description replaces the stored one and goes through the same
     * 255-character cut.
     */
    private void createOldStep(Throwable exc) {
        step = new OldStep();
        setDescription(step.getDescription());
        step.setStepContainer(this);
        if (logger.isDebugEnabled()) {
            logger.debug("Could not deserialize step details for " + this + ", replacing with an instance of " + step.getClass().getName(), exc);
        }
    }

    public void addLogLine(String logline) {

        // The cap is checked before appending, so a log at 3990 characters still accepts one more
        // line and may pass 4000; after that every line is dropped.
        if (log != null && log.length() > 4000) {
            //Don't log anymore. The length of the log is exceeded.
            return;
        }

        // Null lines are ignored; each accepted line gets the separator from SystemConstants
        // appended.
        if (logline != null) {
            logline = logline + SystemConstants.getLineSeparator();
            if (log != null) {
                log = log + logline;
            } else {
                log = logline;
            }
        }
    }

    private static Logger logger = Logger.getLogger(StepContainer.class);

}
