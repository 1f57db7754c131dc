/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.raldaro.common.tools.log.ant;

class LogMessageCatalogAntTask$1 {

}
