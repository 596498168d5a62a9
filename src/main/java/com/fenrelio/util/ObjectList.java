package com.fenrelio.util;

import java.util.ArrayList;

/**
 * Variable-sized object container, as FloatList is for floats.
 */
public final class ObjectList extends ArrayList {
}
