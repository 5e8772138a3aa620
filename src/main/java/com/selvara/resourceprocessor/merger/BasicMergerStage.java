/*
 * Subclasses supply the two abstract answers. Besides BasicStage's keyed map, the stage keeps a
 * direct reference to its merger worker.
 */
package com.selvara.resourceprocessor.merger;

import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

/**
 * Base of the stages that merge mapped resources into a store through their merger worker.
 */
public abstract class BasicMergerStage extends BasicStage {
    protected BasicStageWorker mergerWorker = null;

    public BasicMergerStage() {
        super("DefaultPipeline.MERGER_TAG");
    }

    @Override
    public void register(BasicStageWorker worker, String key) {
        // Each call replaces mergerWorker, so with several workers it holds the last one
        // registered, while the inherited processItem uses the first.
        super.register(worker, key);
        mergerWorker = worker;
    }

    /**
     * Whether a resource missing from the stage's preloaded objects is known to be new.
     */
    public abstract boolean expectedInCache(MappedResource resource);

    /**
     * Whether the items could be merged concurrently; this pipeline merges them one after the other.
     */
    public abstract boolean canPerformConcurrently();
}
