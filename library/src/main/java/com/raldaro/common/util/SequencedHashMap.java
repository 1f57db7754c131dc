package com.raldaro.common.util;

import java.util.LinkedHashMap;

/**
 * A Map that iterates in the order its keys were first inserted.
 */
public class SequencedHashMap extends LinkedHashMap
{
    private static final long serialVersionUID = 1L;
}
