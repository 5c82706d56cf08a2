package com.bralevo.core.vds;

/**
 * The datastore objects a state writes its secondary fields to.
 */
public class DSOList {
}
