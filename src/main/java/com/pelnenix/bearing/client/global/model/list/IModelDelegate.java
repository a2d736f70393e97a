package com.pelnenix.bearing.client.global.model.list;

/**
 * Hears of a model's loads.
 */
public interface IModelDelegate {
    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidCancelLoad(IModel model);
}
