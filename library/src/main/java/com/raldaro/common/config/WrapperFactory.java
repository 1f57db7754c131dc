package com.raldaro.common.config;

/**
 * Turns a parsed Config into the object a caller works with.
 */
public interface WrapperFactory
{
    Object createWrapper(Config config) throws InvalidConfigException, InvalidValueException;
}
