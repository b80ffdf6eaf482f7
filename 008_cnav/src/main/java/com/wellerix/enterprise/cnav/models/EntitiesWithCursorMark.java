package com.wellerix.enterprise.cnav.models;

/** A page of entities. */
public class EntitiesWithCursorMark extends ObjectsWithCursorMark {
}
