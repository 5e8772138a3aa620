/*
 * The base that the fetch, mapper and merger stages build on. Workers are kept in a LinkedHashMap
 * by key, so registration order is preserved and a key registered again replaces its worker in
 * place. process chooses between a single input and a Collection. processItem, which subclasses
 * override, decides which worker handles each item.
 */
package com.selvara.resourceprocessor.pipeline.stage;

import com.selvara.resourceprocessor.pipeline.PipelineException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stage that hands a single input to its worker, or each item of a Collection input in turn,
 * keeping the items' non-null outputs in a List.
 */
public class BasicStage implements Stage {
    private final String tag;
    private final Map<String, BasicStageWorker> workers = new LinkedHashMap<>();

    public BasicStage(String tag) {
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void register(BasicStageWorker worker, String key) {
        // Linking the worker to this stage before storing it lets the worker reach back to its
        // stage.
        worker.setStage(this);
        workers.put(key, worker);
    }

    @Override
    public BasicStageWorker getWorker(String key) {
        return workers.get(key);
    }

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        if (!(input instanceof Collection)) {
            return processItem(input, extras);
        }
        // For [a, b, c] where b's output is null the result is [out(a), out(c)]. An empty
        // collection gives an empty list without consulting any worker.
        List<Object> output = new ArrayList<>();
        for (Object item : (Collection<?>) input) {
            Object itemOutput = processItem(item, extras);
            if (itemOutput != null) {
                output.add(itemOutput);
            }
        }
        return output;
    }

    /**
     * Hands the item to the first worker registered.
     */
    protected Object processItem(Object item, Map<String, Object> extras) throws PipelineException {
        // With no worker registered, next() throws NoSuchElementException.
        return workers.values().iterator().next().process(item, extras);
    }
}
