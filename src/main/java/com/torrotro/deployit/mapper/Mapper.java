/*
 * Computes which mappings between sources and targets exist in the old and new revisions of a
 * deployment change, and sorts them into added, deleted and modified. The constructor resolves the
 * three concrete type arguments of the subclass, and init then builds each revision's mapping list
 * and compares the two lists with isSimilar and isIdentical. A revision's list holds its explicit
 * mappings of the right class and target type, with source property overrides applied. When
 * defaults are enabled, a source that has no explicit mappings instead gets one default mapping
 * per target. The target getters read these lists.
 */
package com.torrotro.deployit.mapper;

import com.google.common.base.Preconditions;
import com.qrmedia.commons.lang.ClassUtils;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Base class that will help in processing {@link Mapping}.  The constructor figures out the old mappings, new
 * mappings, the added, deleted and modified mappings.
 *
 * A subclass should pass the change on which the mapping should be done to the constructor. This change should
 * contain the old deployment and the new deployment. The mappings will be calculated for these and used for calculating
 * the difference after matching on the source and target.
 *
 * Mappings are compared using linear search.
 *
 * This class supports TWO kind of mappings:
 * 1. that are explicitly specified.
 * 2. a default mapping between every Source and every Target (if enabled).
 *
 * @param <S> the source ci supported.
 * @param <M> is a subtype of {@link Mapping} and the class actually capturing the mapping
 * @param <T> the target ci supported.
 */
public abstract class Mapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable> {

    /**
     * These lists are filled by init, which the constructor calls, and subclasses read them
     * directly. A mapping that is both similar and identical across the two revisions lands in
     * none of added, modified or deleted.
     */
    protected Change<Deployment> change;
    protected List<M> oldMappings;
    protected List<M> newMappings;
    protected List<M> addedMappings;
    protected List<Pair<M, M>> modifiedMappings;
    protected List<M> deletedMappings;

    /**
     * These are concrete classes resolved from the subclass's type arguments. They are used for
     * isInstance filtering and for creating default mappings reflectively.
     */
    private Class<S> srcCls;
    private Class<M> mappingCls;
    private Class<T> tgtCls;

    private boolean generateDefaultMappings;

    /**
     * Rebuilt on every call to getAffectedTargets.
     */
    private HashSet<T> affectedTargets;

    protected Mapper(Change<Deployment> change, boolean generateDefaultMappings) {
        this.change = change;
        this.generateDefaultMappings = generateDefaultMappings;
        // Reads the type arguments the concrete subclass supplies to Mapper, so a subclass must
        // fix S, M and T to actual classes. The size check and checkNotNull reject any result that
        // is not three non-null classes.
        List<Class<?>> actualTypeArguments = ClassUtils.getActualTypeArguments(getClass(), Mapper.class);
        if (actualTypeArguments.size() != 3) {
            throw new IllegalArgumentException("Not exactly three parametrized types?");
        }
        srcCls = (Class<S>) Preconditions.checkNotNull(actualTypeArguments.get(0));
        mappingCls = (Class<M>) Preconditions.checkNotNull(actualTypeArguments.get(1));
        tgtCls = (Class<T>) Preconditions.checkNotNull(actualTypeArguments.get(2));
        // init runs inside the constructor, before any subclass field initializer or constructor
        // body, so an override of init or setDefaults cannot rely on subclass fields.
        init();
    }

    protected Mapper(Change<Deployment> change) {
        this(change, false);
    }

    @SuppressWarnings("unchecked")
    protected void init() {
        // Both lists must exist before the three diffs below, since each diff compares them.
        oldMappings = calculateMappings(change.getOldRevision());
        newMappings = calculateMappings(change.getNewRevision());
        // Added holds new mappings with no similar old one, and deleted is the reverse; modified
        // pairs up mappings that are similar but not identical. Example: old [A→X] and new [A→X
        // with changed properties, B→Y], where the two A→X are similar but not identical. This
        // gives added [B→Y], deleted [] and modified [(A→X, changed A→X)].
        addedMappings = substractSimilarMappings(newMappings, oldMappings);
        modifiedMappings = findModifiedMappings(oldMappings, newMappings);
        deletedMappings = substractSimilarMappings(oldMappings, newMappings);
    }

    public List<M> getOldMappings() {
        return oldMappings;
    }

    public List<M> getNewMappings() {
        return newMappings;
    }

    public List<M> getAddedMappings() {
        return addedMappings;
    }

    public List<Pair<M, M>> getModifiedMappings() {
        return modifiedMappings;
    }

    public List<M> getDeletedMappings() {
        return deletedMappings;
    }

    /**
     * Union of the targets of both revisions; a target present in both appears once, as set
     * membership uses equals and hashCode.
     */
    public Set<T> getAllTargets() {
        HashSet<T> allTargets = new HashSet<T>();
        gatherTargets(oldMappings, allTargets);
        gatherTargets(newMappings, allTargets);
        return allTargets;
    }

    /**
     * Includes targets of added and deleted mappings plus the old and new target of each modified
     * pair. Mappings that are identical across revisions contribute nothing.
     */
    public Set<T> getAffectedTargets() {
        affectedTargets = new HashSet<T>();
        gatherTargets(addedMappings, affectedTargets);
        gatherTargets(deletedMappings, affectedTargets);
        for (Pair<M, M> mPair : modifiedMappings) {
            affectedTargets.add((T) mPair.getFirst().getTarget());
            affectedTargets.add((T) mPair.getSecond().getTarget());
        }
        return affectedTargets;
    }

    public Set<T> getOldTargets() {
        Set<T> targets = new HashSet<T>();
        gatherTargets(oldMappings, targets);
        return targets;
    }

    public Set<T> getNewTargets() {
        Set<T> targets = new HashSet<T>();
        gatherTargets(newMappings, targets);
        return targets;
    }


    private void gatherTargets(Collection<M> mappings, Set<T> targetsCollector) {
        for (M m : mappings) {
            targetsCollector.add((T) m.getTarget());
        }
    }

    /**
     * Called for each generated default mapping after its label, target and source are set. It is
     * empty here, so defaults carry only those three values unless a subclass overrides it.
     */
    public void setDefaults(Deployment d, M newDefaultMapping) {
    }

    /**
     * A null deployment yields an empty list, so when one revision is null every mapping of the
     * other counts as added or deleted.
     */
    private List<M> calculateMappings(Deployment d) {
        List<M> mappings = new ArrayList<>();
        if (d != null) {

            Collection<S> sources = d.getSource().getMembersOfType(srcCls);
            for (S eachSource : sources) {
                // Explicit mappings are looked up as any Mapping and filtered by class and target
                // type only later. A source whose explicit mappings are all of other kinds
                // therefore still gets no defaults.
                List<? extends Mapping> explicitMappings = d.getMappingsForSource(Mapping.class, eachSource);
                if (!explicitMappings.isEmpty()) {
                    filterExplicitMappings(mappings, explicitMappings);
                } else {
                    if (generateDefaultMappings) {
                        generateDefaultMappingsForSource(mappings, eachSource, d);
                    }
                }
            }
        }
        return mappings;
    }

    /**
     * Creates one mapping per target member of type T; for example, 2 sources without explicit
     * mappings and 3 targets give 6 default mappings.
     */
    private void generateDefaultMappingsForSource(List<M> mappings, S source, Deployment d) {
        for (T eachTarget : d.getTarget().getMembersOfType(tgtCls)) {
            M newMapping;
            try {
                // Requires M to have an accessible no-argument constructor; reflective failures
                // are rethrown as unchecked exceptions.
                newMapping = mappingCls.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            newMapping.setLabel("Default mapping from " + source + " to " + eachTarget);
            newMapping.setTarget(eachTarget);
            newMapping.setSource(source);
            setDefaults(d, newMapping);
            mappings.add(newMapping);
        }
    }

    private void filterExplicitMappings(List<M> mappings, List<? extends Mapping> explicitMappings) {
        for (Mapping each : explicitMappings) {
            // Keeps a mapping only if it is an M and its target is a T. The raw list cast is
            // needed because explicitMappings is not typed as M.
            if (mappingCls.isInstance(each) && tgtCls.isInstance(each.getTarget())) {
                applySourcePropertyOverrides(each);
                ((List)mappings).add(each);
            }
        }
    }

    /**
     * Only SourcePropertyOverridingMapping instances are changed. The mapping's source is replaced
     * with whatever overrideProperties returns, on the same mapping object the deployment
     * supplied.
     */
    private void applySourcePropertyOverrides(Mapping mapping) {
        if (mapping instanceof SourcePropertyOverridingMapping) {

            Serializable copyOfsourceWithPropertiesOverridden = applyPropertyOverrides(
                    mapping.getSource(), 
                    ((SourcePropertyOverridingMapping)mapping).getSourcePropertyOverrides()
            );

            mapping.setSource(copyOfsourceWithPropertiesOverridden);
        }
    }

    /**
     * Collects the overrides into a map; a later pair with the same key replaces an earlier one,
     * and a null list gives an empty map.
     */
    private static Serializable applyPropertyOverrides(Serializable source, List<KeyValuePair> sourcePropertyOverrides) {
        Map<String, String> overrides = new HashMap<String, String>();
        if (sourcePropertyOverrides != null) {
            for (KeyValuePair override : sourcePropertyOverrides) {
                overrides.put(override.getKey(), override.getValue());
            }
        }
        // An IllegalArgumentException from overrideProperties is rethrown as a ResolutionException
        // naming the source, the override map and the original message.
        try {
            return ConfigurationItemReflectionUtils.overrideProperties(source, overrides);
        } catch (IllegalArgumentException exception) {
            throw new ResolutionException(String.format("Invalid property override specified for %s in %s: %s", source, overrides, exception.getMessage()));
        }
    }

    /**
     * Returns, in order, the elements of lhs for which no element of rhs is similar according to
     * lhs.isSimilar. An empty rhs returns all of lhs.
     */
    private List<M> substractSimilarMappings(List<M> lhs, List<M> rhs) {
        List<M> result = new ArrayList<M>();
        for (final M l : lhs) {
            if (!CollectionUtils.exists(rhs, new Predicate() {
                @Override
                public boolean evaluate(Object r) {
                    return l.isSimilar((Mapping)r);
                }

            })) {
                result.add(l);
            }
        }
        return result;
    }

    /**
     * Each old mapping is paired with at most one new mapping: the first in newMappings order that
     * is similar but not identical. The same new mapping may be paired with several old ones.
     */
    private List<Pair<M, M>> findModifiedMappings(List<M> oldMappings, List<M> newMappings) {
        List<Pair<M, M>> modifiedMappings = new ArrayList<Pair<M, M>>();
        for (M l : oldMappings) {
            for (M r : newMappings) {
                // captured as Mapping<S, T> so both sides can be compared with each other
                Mapping<S, T> correctlyCapturedL = (Mapping<S, T>)l;
                Mapping<S, T> correctlyCapturedR = (Mapping<S, T>)r;
                boolean mappingsAreSimilar = correctlyCapturedL.isSimilar(correctlyCapturedR);
                boolean mappingsAreIdentical = correctlyCapturedL.isIdentical(correctlyCapturedR);

                if (mappingsAreSimilar && !mappingsAreIdentical) {
                    modifiedMappings.add(new Pair<M, M>(l, r));
                    // Stops the search for this old mapping at its first match.
                    break;
                }
            }
        }
        return modifiedMappings;
    }

}
