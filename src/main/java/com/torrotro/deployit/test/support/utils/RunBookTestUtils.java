/*
 * JUnit helpers for checking the steps produced for a change: picking out steps by exact class,
 * gathering steps from change resolutions after checking how many there are, and asserting that
 * steps of chosen types appear in a given order. Ordered checks drop unrelated steps before
 * comparing, and a mismatch is reported as a ComparisonFailure listing simple class names, so the
 * expected and actual sequences can be compared side by side.
 */
package com.torrotro.deployit.test.support.utils;

import com.torrotro.deployit.ChangeResolution;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.util.ExtendedStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.junit.Assert;
import org.junit.ComparisonFailure;

public class RunBookTestUtils {

    /**
     * Fails unless exactly one step has exactly the expected class, then returns that step;
     * subclasses of expected are not counted.
     */
    public static <T> T assertStepOccursOnce(List<Step> steps, Class<T> expected) {
        Collection<T> specificSteps = getStepsOfClass(steps, expected);
        Assert.assertEquals(1, specificSteps.size());
        return specificSteps.iterator().next();
    }

    public static <T> List<T> getStepsOfClass(List<Step> steps, Class<T> expected) {
        List<T> specificSteps = new ArrayList<T>();
        for (Step each : steps) {
            // The class must be equal, not merely assignable, which also makes the unchecked cast
            // to T hold.
            if (each.getClass() == expected) specificSteps.add((T) each);
        }
        return specificSteps;
    }

    public static <T> Predicate getStepClassPredicate(final Class<T> stepClass) {
        return new Predicate() {
            public boolean evaluate(Object object) {
                // Matches the exact class only, as getStepsOfClass does.
                return object.getClass() == stepClass;
            }
        };
    }

    public static List<Step> assertOneResolutionAndGetItsSteps(Collection<ChangeResolution> changeResolutions) {
        return assertResolutionLengthAndGetItsSteps(changeResolutions, 1);
    }

    public static List<Step> assertResolutionLengthAndGetItsSteps(Collection<ChangeResolution> changeResolutions,
            int length) {
        // Checks the number of resolutions, not the number of steps; the steps are then
        // concatenated in the collection's iteration order.
        Assert.assertEquals(length, changeResolutions.size());

        List<Step> changeSteps = new ArrayList<Step>();
        for (ChangeResolution changeResolution : changeResolutions) {
            changeSteps.addAll(changeResolution.getSteps());
        }
        return changeSteps;
    }
    
    /**
     * <p>
     * Asserts that the given list of steps has the supplied elements in the supplied sequence.
     * 
     * @param steps
     *            the steps
     * @param stepClasses
     *            the expected types (or types that are assignable from them)
     */
    public static <T> void assertTypeSequence(List<T> steps, final Class<?>... stepClasses) {
        if (!containsTypeSequence(steps, stepClasses)) {
            String message = "Actual type sequence does not match expected type sequence";
            String expected = classesToString(stepClasses);
            String actual = itemsClassNamesToString(steps);
            throw new ComparisonFailure(message, expected, actual);
        }
    }

    private static <T> boolean containsTypeSequence(List<T> steps, final Class<?>... classes) {
        // Keeps only non-null steps assignable to at least one expected class, so unrelated steps
        // in between are ignored.
        List<T> selectedSteps = (List<T>) CollectionUtils.select(steps, new Predicate() {
            public boolean evaluate(Object object) {
                if (object == null) return false;
                Class<?> stepType = object.getClass();
                for (Class<?> requiredType : classes) {
                    if (requiredType.isAssignableFrom(stepType)) return true;
                }
                return false;
            }
        });
        // Example with expected (A, B): steps [A, X, B] with X unrelated select [A, B] and pass;
        // [B, A] fails at position 0; [A, A, B] selects three steps against two classes and fails
        // here.
        if (selectedSteps.size() != classes.length) return false;
        for (int i = 0; i < selectedSteps.size(); ++i) {
            if (!classes[i].isAssignableFrom(selectedSteps.get(i).getClass())) return false;
        }
        return true;
    }

    /* internal */

    private static String classesToString(Class<?>[] stepClasses) {
        // Simple names joined with a comma and no space, for example Foo,Bar.
        return ExtendedStringUtils.join(Arrays.asList(stepClasses), new Transformer() {
            public Object transform(Object clazz) {
                return ((Class<?>) clazz).getSimpleName();
            }
        });
    }

    private static String itemsClassNamesToString(List<?> steps) {
        return ExtendedStringUtils.join(steps, new Transformer() {
            public Object transform(Object step) {
                return step.getClass().getSimpleName();
            }
        });
    }
}
