package com.pelnenix.bearing.client.global.model.list;

/**
 * Data a list screen shows, loaded in the background; its delegates hear when loads start and end.
 */
public interface IModel {
    boolean isEmpty();
}
