/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.raldaro.common.launcher.runner;

class InputMultiplexerDispatcher$1 {
}
