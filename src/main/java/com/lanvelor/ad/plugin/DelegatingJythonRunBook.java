/*
 * Resolves a change plan by running a Jython script loaded through the plugin class loader.
 * resolve binds the plan and two Java callbacks into the interpreter, then executes the script.
 * The script calls addStep to collect steps, and markChangeHandled to bundle the steps collected
 * so far into a ChangeResolution for a change. The static callbacks find the current state through
 * a thread-local that resolve sets only while the script runs, so they work only on the thread
 * inside resolve. All instances share one PySystemState.
 */
package com.lanvelor.ad.plugin;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ChangeResolution;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.Step;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * Loads and delegates to a python run book written in Jython.
 */
public class DelegatingJythonRunBook implements RunBook {
	private final ClassLoader pluginClassLoader;
	private final String jythonScriptPath;
	private final String jythonRunBookLogCategory;
	private PyObject jythonGlobals;
	private PythonInterpreter jythonInterpreter;
	private static final PySystemState jythonSystemState = new PySystemState();
	private static final ThreadLocal<RunBookState> runBookState = new ThreadLocal<DelegatingJythonRunBook.RunBookState>();

	public DelegatingJythonRunBook(ClassLoader pluginClassLoader, String jythonScriptPath) throws IOException {
		this.pluginClassLoader = pluginClassLoader;
		this.jythonScriptPath = jythonScriptPath;
		// Slashes become dots, so getBaseName only strips the last extension, e.g.
		// "scripts/deploy.py" becomes "scripts.deploy.py" and then "scripts.deploy".
		jythonRunBookLogCategory = FilenameUtils.getBaseName(jythonScriptPath.replaceAll("/", "."));
		createInterpreter();
	}

	private void createInterpreter() {
		// The globals dictionary lives as long as the instance, so names a script defines stay
		// visible to later resolve calls on the same object.
		jythonGlobals = new PyDictionary();
		jythonInterpreter = new PythonInterpreter(jythonGlobals, jythonSystemState);
		jythonInterpreter.set("__filename__", new PyString(jythonScriptPath));
		jythonInterpreter.set("__logcategory__", new PyString(jythonRunBookLogCategory));
	}

	public Collection<ChangeResolution> resolve(ChangePlan changePlan) {
		jythonInterpreter.set("changeplan", changePlan);
		// These let the script call addStep(step) and markChangeHandled(change) as plain functions
		// backed by the static methods below.
		jythonInterpreter.set("addStep", Py.newJavaFunc(DelegatingJythonRunBook.class, "addStep"));
		jythonInterpreter.set("markChangeHandled", Py.newJavaFunc(DelegatingJythonRunBook.class, "markChangeHandled"));

		// The script is read from the class loader on every call, so each resolve runs it from the
		// top.
		final InputStream scriptIn = pluginClassLoader.getResourceAsStream(jythonScriptPath);
		try {
			RunBookState rbs = new RunBookState();
			runBookState.set(rbs);
			try {
				jythonInterpreter.execfile(scriptIn, jythonScriptPath);
			} finally {
				// Cleared in finally so a failing script leaves no stale state that later
				// callbacks on a reused thread would pick up.
				runBookState.set(null);
			}
			// Steps added after the last markChangeHandled belong to no resolution and are not
			// returned.
			return rbs.getChangeResolutions();
		} finally {
			IOUtils.closeQuietly(scriptIn);
		}
	}

	/**
	 * Expects exactly one positional argument convertible to Step; keyword names are ignored.
	 */
	public static void addStep(PyObject[] args, String[] keywords) {
			RunBookState rbs = runBookState.get();
			if (rbs == null) {
				throw new RuntimeException("No run book state in thread local");
			}
			if (args == null || args.length != 1) {
				throw new RuntimeException("Expected one argument");
			}
			Step step = (Step) args[0].__tojava__(Step.class);
			rbs.addStep(step);
	}

	/**
	 * Expects exactly one positional argument convertible to Change.
	 */
	public static void markChangeHandled(PyObject[] args, String[] keywords) {
			RunBookState rbs = runBookState.get();
			if (rbs == null) {
				throw new RuntimeException("No run book state in thread local");
			}
			if (args == null || args.length != 1) {
				throw new RuntimeException("Expected one argument");
			}
			Change<?> change = (Change<?>) args[0].__tojava__(Change.class);
			rbs.markChangeHandled(change);
	}

	/**
	 * State for the run book (which is running on a single thread).
	 * Includes modifiable fields.
	 */
	private static class RunBookState {
		private Collection<ChangeResolution> changeResolutions = new ArrayList<ChangeResolution>();
		private List<Step> steps = new ArrayList<Step>();

		public synchronized void addStep(Step step) {
			steps.add(step);
		}

		public synchronized void markChangeHandled(Change<?> c) {
			// Takes every step added since the previous call. For example, addStep(a), addStep(b),
			// markChangeHandled(c1), markChangeHandled(c2) gives c1 steps [a, b] and c2 none.
			ChangeResolution cr = new ChangeResolution(c);
			cr.addSteps(steps);
			changeResolutions.add(cr);
			// Replacing the list rather than clearing it leaves the list handed to cr untouched,
			// whether or not addSteps copies it.
			steps = new ArrayList<Step>();
		}

		public Collection<ChangeResolution> getChangeResolutions() {
			return changeResolutions;
		}
	}

	public static String getPythonErrorMessage(PyException pe) {
		// split treats CR and LF as separate delimiters and drops empty tokens, so this returns
		// the last non-blank line, typically the exception line at the end of a traceback.
		final String[] errorMessageLines = StringUtils.split(pe.toString(), "\r\n");
		return errorMessageLines[errorMessageLines.length - 1];
	}

	public String getJythonScriptPath() {
		return jythonScriptPath;
	}

}
