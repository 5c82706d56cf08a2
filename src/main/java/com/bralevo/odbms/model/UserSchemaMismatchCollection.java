package com.bralevo.odbms.model;

import java.util.ArrayList;

/**
 * The SchemaMismatches found between a user schema and a datastore schema, in the order found.
 */
public final class UserSchemaMismatchCollection extends ArrayList {
}
