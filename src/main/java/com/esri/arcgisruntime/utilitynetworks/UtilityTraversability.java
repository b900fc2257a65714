/*
 * Wraps an internal core traversability object and forwards barrier, scope and function-barrier
 * settings to it. The barrier condition and the function-barrier list are cached in fields. The
 * condition is cached when it is set or first read, and the list on first read. Scope is wrapped
 * again from the core object on every read. createFromInternal wraps an existing core object,
 * while the public constructor creates a fresh one.
 */
package com.esri.arcgisruntime.utilitynetworks;

import com.esri.arcgisruntime.internal.jni.CoreUtilityTraversability;
import com.esri.arcgisruntime.internal.util.ArgumentChecks;
import com.esri.arcgisruntime.internal.util.CoreVectorList;

import java.util.List;

/**
 * Traversability settings of a trace: barriers, function barriers and scope.
 */
public final class UtilityTraversability {

    /**
     * Created on the first getFunctionBarriers call and returned by every later call.
     */
    private List<UtilityTraceFunctionBarrier> mFunctionBarriers;

    /**
     * Filled by setBarriers or by the first getBarriers read, so repeated reads return the same
     * wrapper.
     */
    private UtilityTraceCondition mUtilityTraceCondition;

    private final CoreUtilityTraversability mCoreUtilityTraversability;

    /**
     * Instantiates an empty traversability object.
     */
    public UtilityTraversability() {
        this(new CoreUtilityTraversability());
    }

    private UtilityTraversability(CoreUtilityTraversability coreUtilityTraversability) {
        mCoreUtilityTraversability = coreUtilityTraversability;
    }

    /**
     * Wraps the given internal object, or returns null if it is null.
     */
    public static UtilityTraversability createFromInternal(CoreUtilityTraversability traversability) {
        // A null core object gives a null wrapper rather than a wrapper around nothing.
        return traversability != null ? new UtilityTraversability(traversability) : null;
    }

    /**
     * Sets barriers.
     */
    public void setBarriers(UtilityTraceCondition barriers){
        mUtilityTraceCondition = barriers;
        // The Java cache and the core object are updated together, and a null condition passes
        // null to the core.
        mCoreUtilityTraversability.setBarriers(barriers != null ? barriers.getInternal() : null);
    }

    /**
     * Returns barriers conditional expression.
     *
     * @return a utilityTraceCondition
     */
    public UtilityTraceCondition getBarriers(){
        // A null cache, from no earlier set or a set with null, makes the getter read from the
        // core object.
        if (mUtilityTraceCondition == null) {
            mUtilityTraceCondition = UtilityTraceCondition.createFromInternal(mCoreUtilityTraversability.getBarriers());
        }
        return mUtilityTraceCondition;
    }

    /**
     * Sets scope.
     */
    public void setScope(UtilityTraversabilityScope scope){
        // Scope must be non-null, because its internal value is read on the next line.
        ArgumentChecks.checkArgument(scope, "utilityTraversabilityScope");
        mCoreUtilityTraversability.setScope(scope.getInternal());
    }

    /**
     * Returns scope.
     *
     * @return a scope
     */
    public UtilityTraversabilityScope getScope(){
        // Not cached, so each call builds a new wrapper from the core's current scope.
        return UtilityTraversabilityScope.createFromInternal(mCoreUtilityTraversability.getScope());
    }

    /**
     * Returns function barriers.
     *
     * @return a functionBarriers
     */
    public List<UtilityTraceFunctionBarrier> getFunctionBarriers(){
        // The wrapping list over the core vector is built once and then reused.
        if (mFunctionBarriers == null) {
            mFunctionBarriers = new CoreVectorList<>(mCoreUtilityTraversability.getFunctionBarriers());
        }
        return mFunctionBarriers;
    }

    public CoreUtilityTraversability getInternal() {
        return mCoreUtilityTraversability;
    }
}
