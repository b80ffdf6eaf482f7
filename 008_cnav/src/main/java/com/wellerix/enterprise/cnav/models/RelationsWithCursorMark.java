package com.wellerix.enterprise.cnav.models;

/** A page of relations. */
public class RelationsWithCursorMark extends ObjectsWithCursorMark {
}
