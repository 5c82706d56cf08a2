package com.bralevo.core.vds.tools.jdo;

import java.util.List;
import java.util.Map;

/** A persistent test class: values, a reference, a List, an array and a Map of Items. */
class Holder {
    static int created;
    transient Object cache;
    String name;
    int count;
    Item ref;
    List<Item> list;
    Item[] array;
    Map<Item, Item> map;
}

/** A persistent test class: a reference to another Item and a List of values. */
class Item {
    String name;
    Item next;
    List<String> tags;
}
